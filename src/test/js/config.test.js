// Tests of the page script on jsdom; a fake Android bridge records every call.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/production/scripts/app/config.js'), 'utf8');
const key = '/sdcard/litpub/Moby.epub/OEBPS/p1.xhtml';

// An HTML page at key, or an XHTML page at url when one is given.
function page(store = {}, { url, body = '<p>Call me Ishmael. Some years ago.</p><p>Never mind how long.</p>' } = {}) {
  const dom = new JSDOM('<html xmlns="http://www.w3.org/1999/xhtml"><head></head><body>' + body + '</body></html>',
    { url: url || 'file://' + key, contentType: url ? 'application/xhtml+xml' : 'text/html', runScripts: 'outside-only' });
  const calls = [];
  const answers = {
    getModel: () => JSON.stringify({ styles: '.high-pink{background-color: #FF6699;}' }),
    getHighlights: (k) => store[k],
    saveHighlights: (k, text) => { store[k] = text; },
    setNote: (k, id, note) => { store['note ' + id] = note; },
    hasNote: (k, id) => 'note ' + id in store,
    getBaseUrl: () => book + '/OPS/',
  };
  dom.window.Android = new Proxy({}, {
    get: (_, name) => (...args) => { calls.push([name, ...args]); return answers[name] && answers[name](...args); },
  });
  dom.window.eval(source);
  const called = (name) => calls.filter((call) => call[0] === name);
  return { window: dom.window, document: dom.window.document, calls, called, store };
}

function select(window, text) {
  const walker = window.document.createTreeWalker(window.document.body, window.NodeFilter.SHOW_TEXT);
  while (walker.nextNode() && !walker.currentNode.data.includes(text));
  const range = window.document.createRange();
  range.setStart(walker.currentNode, walker.currentNode.data.indexOf(text));
  range.setEnd(walker.currentNode, walker.currentNode.data.indexOf(text) + text.length);
  window.getSelection().removeAllRanges();
  window.getSelection().addRange(range);
}

test('on load the model styles are added and reading starts', () => {
  const { document, called } = page();
  assert.match(document.head.querySelector('style').textContent, /\.high-pink\{background-color: #FF6699;\}/);
  assert.deepStrictEqual(called('getModel')[0], ['getModel', key]);
  assert.strictEqual(called('startEpubReading').length, 1);
});

test('a highlight is saved and rebuilt on a fresh page', () => {
  const first = page();
  select(first.window, 'Ishmael');
  first.window.highlightSelectedText('high-pink');
  assert.strictEqual(first.called('saveHighlights')[0][1], key);
  assert.strictEqual(first.document.querySelector('.high-pink').textContent, 'Ishmael');
  assert.strictEqual(first.window.getSelection().rangeCount, 0);
  assert.strictEqual(first.called('endSelectionMode').length, 1);
  const second = page(first.store);
  assert.strictEqual(second.document.querySelector('.high-pink').textContent, 'Ishmael');
  assert.strictEqual(second.document.body.textContent, first.document.body.textContent);
});

test('unhighlightSelection removes the touched highlight and saves', () => {
  const { window, document, called, store } = page();
  select(window, 'Call me Ishmael');
  window.highlightSelectedText('under-blue');
  select(window, 'me');
  window.unhighlightSelection();
  assert.strictEqual(document.querySelector('.under-blue'), null);
  assert.strictEqual(document.body.innerHTML, '<p>Call me Ishmael. Some years ago.</p><p>Never mind how long.</p>');
  assert.strictEqual(store[key], '[]');
  assert.strictEqual(called('removeNote').length, 1);
});

// A book with its OPF in OPS/, pages in OPS/text/, and a space in its folder's name.
const book = 'file:///sdcard/litpub/Moby Dick.epub';
const links = '<p><img src="../images/map.png"/><a href="ch2.xhtml#sec">Next</a><a href="#note">*</a></p>';

function tap(window, selector) {
  window.document.querySelector(selector).dispatchEvent(new window.MouseEvent('click', { bubbles: true, cancelable: true }));
}

test('on an XHTML page below the book root, images and links are sent relative to the root', () => {
  const { window, called } = page({}, { url: book + '/OPS/text/ch1.xhtml', body: links });
  tap(window, 'img');
  tap(window, 'a[href="ch2.xhtml#sec"]');
  tap(window, 'a[href="#note"]');
  assert.deepStrictEqual(called('openImage'), [['openImage', 'images/map.png']]);
  assert.deepStrictEqual(called('loadPage'), [['loadPage', 'text/ch2.xhtml#sec']]);
});

test('on a page in the book root, an image keeps its path', () => {
  const { window, called } = page({}, { url: book + '/OPS/p1.xhtml', body: '<p><img src="images/map.png"/></p>' });
  tap(window, 'img');
  assert.deepStrictEqual(called('openImage'), [['openImage', 'images/map.png']]);
});

test('addNote stores the note for its highlight and shows the icon', () => {
  const { window, document, called, store } = page();
  window.setTool('under');
  window.setHighlightColor('green', false);
  select(window, 'Never mind');
  window.addNote('Look here');
  const saved = JSON.parse(store[key]);
  assert.strictEqual(saved[0].cls, 'under-green');
  assert.deepStrictEqual(called('setNote')[0], ['setNote', key, saved[0].id, 'Look here']);
  assert.ok(document.querySelector('.under-green [data-note="' + saved[0].id + '"]'));
});

test('a page the script is injected into twice opens a note once', () => {
  const store = {};
  const first = page(store);
  select(first.window, 'Ishmael');
  first.window.addNote('Look here');
  const { document, window, called } = page(store);
  window.eval(source);
  assert.strictEqual(document.head.querySelectorAll('style').length, 1);
  assert.strictEqual(document.querySelectorAll('.litpub-highlight').length, 1);
  tap(window, '[data-note]');
  assert.strictEqual(called('showNoteForHighlight').length, 1);
});

test('throttle keeps its timing on the function across new wrappers', () => {
  const { window } = page();
  let runs = 0;
  const count = () => { runs++; };
  window.throttle(count, 1000)();
  window.throttle(count, 1000)();
  assert.strictEqual(runs, 1);
  window.close();
});

test('scrolling reports top then left', () => {
  const { window, called } = page();
  Object.defineProperty(window, 'scrollY', { value: 120 });
  Object.defineProperty(window, 'scrollX', { value: 5 });
  window.dispatchEvent(new window.Event('scroll'));
  assert.deepStrictEqual(called('setScroll'), [['setScroll', 120, 5]]);
});
