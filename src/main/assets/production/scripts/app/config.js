/*
 * The page half of the reader, loaded into every book page by EpubWebView. `Android` is the
 * WebAppInterface bridge. A highlight is kept as text offsets {start, end, cls, id} within the
 * body's text, so it can be rebuilt on the unchanged page.
 */
(function () {
	// EpubWebView injects the script again after an in-page navigation: set up once per page.
	if (window.litpubLoaded) {
		Android.startEpubReading();
		return;
	}
	window.litpubLoaded = true;
	var key = window.location.pathname;
	var tool = 'high';
	var color = 'yellow';
	var highlights = [];
	var styleElement = null;
	var currentNote = null;
	var created = 0;

	// Runs fn at most once per ms. The time of the last run is kept on fn itself, because the
	// Java side makes a new wrapper for every call; a call that comes too early is run at the end
	// of the window instead, with the latest arguments, so the last position is never lost.
	window.throttle = function (fn, ms) {
		return function () {
			var args = arguments;
			var wait = (fn.lastRun || 0) + ms - Date.now();
			clearTimeout(fn.pending);
			if (wait <= 0) {
				fn.lastRun = Date.now();
				fn.apply(null, args);
			} else {
				fn.pending = setTimeout(function () {
					fn.lastRun = Date.now();
					fn.apply(null, args);
				}, wait);
			}
		};
	};

	function applyStyles() {
		if (!styleElement) {
			styleElement = document.createElement('style');
			document.head.appendChild(styleElement);
		}
		styleElement.textContent = JSON.parse(Android.getModel(key)).styles + ' .litpub-note::after{content:"\\270E";}';
	}

	// The number of body text characters before the point (container, offset).
	function textOffset(container, offset) {
		var range = document.createRange();
		range.setStart(document.body, 0);
		range.setEnd(container, offset);
		return range.toString().length;
	}

	function textNodes() {
		var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT | NodeFilter.SHOW_CDATA_SECTION, null, false);
		var nodes = [];
		while (walker.nextNode()) {
			nodes.push(walker.currentNode);
		}
		return nodes;
	}

	function wrap(h) {
		var position = 0;
		textNodes().forEach(function (node) {
			var from = Math.max(h.start - position, 0);
			var to = Math.min(h.end - position, node.data.length);
			position += node.data.length;
			if (from >= to) {
				return;
			}
			if (to < node.data.length) {
				node.splitText(to);
			}
			if (from > 0) {
				node = node.splitText(from);
			}
			var span = document.createElement('span');
			span.className = 'litpub-highlight ' + h.cls;
			span.setAttribute('data-highlight', h.id);
			node.parentNode.replaceChild(span, node);
			span.appendChild(node);
		});
	}

	// A src or href of the page as a decoded path from the book root, which the Java side puts in
	// front of it; the value itself when it points outside the book.
	function bookPath(value) {
		var url = decodeURIComponent(new URL(value, window.location.href).href);
		var root = Android.getBaseUrl();
		return url.indexOf(root) === 0 ? url.slice(root.length) : value;
	}

	function spansOf(h) {
		return document.querySelectorAll('[data-highlight="' + h.id + '"]');
	}

	function unwrap(h) {
		removeIcon(h);
		Array.prototype.forEach.call(spansOf(h), function (span) {
			var parent = span.parentNode;
			while (span.firstChild) {
				parent.insertBefore(span.firstChild, span);
			}
			parent.removeChild(span);
			parent.normalize();
		});
	}

	function showIcon(h) {
		var spans = spansOf(h);
		if (spans.length && !document.querySelector('[data-note="' + h.id + '"]')) {
			var icon = document.createElement('sup');
			icon.className = 'litpub-note';
			icon.setAttribute('data-note', h.id);
			spans[spans.length - 1].appendChild(icon);
		}
	}

	function removeIcon(h) {
		var icon = document.querySelector('[data-note="' + h.id + '"]');
		if (icon) {
			icon.parentNode.removeChild(icon);
		}
	}

	function save() {
		Android.saveHighlights(key, JSON.stringify(highlights));
	}

	function clearSelection() {
		window.getSelection().removeAllRanges();
	}

	// Highlights the current selection with class cls and saves; returns the highlight, or null
	// when nothing is selected.
	function highlightSelection(cls) {
		var selection = window.getSelection();
		if (!selection.rangeCount || selection.isCollapsed) {
			return null;
		}
		var range = selection.getRangeAt(0);
		var h = {
			start: textOffset(range.startContainer, range.startOffset),
			end: textOffset(range.endContainer, range.endOffset),
			cls: cls,
			id: 'h' + Date.now().toString(36) + (created++)
		};
		if (h.end <= h.start) {
			return null;
		}
		highlights.push(h);
		wrap(h);
		save();
		return h;
	}

	function caretAt(x, y) {
		if (document.caretRangeFromPoint) {
			return document.caretRangeFromPoint(x, y);
		}
		var position = document.caretPositionFromPoint && document.caretPositionFromPoint(x, y);
		if (!position) {
			return null;
		}
		var range = document.createRange();
		range.setStart(position.offsetNode, position.offset);
		return range;
	}

	function select(range) {
		var selection = window.getSelection();
		selection.removeAllRanges();
		selection.addRange(range);
	}

	window.startSelection = function (x, y) {
		var range = caretAt(x, y);
		if (!range) {
			return;
		}
		var node = range.startContainer;
		if (node.nodeType === Node.TEXT_NODE) {
			var start = range.startOffset;
			var end = start;
			var word = /[^\s.,;:!?()"]/;
			while (start > 0 && word.test(node.data.charAt(start - 1))) {
				start--;
			}
			while (end < node.data.length && word.test(node.data.charAt(end))) {
				end++;
			}
			range.setStart(node, start);
			range.setEnd(node, end);
		}
		select(range);
		var rect = range.getBoundingClientRect();
		Android.startSelectionMode(Math.round(rect.top + window.scrollY), Math.round(rect.left + window.scrollX),
			Math.round(rect.right + window.scrollX), Math.round(rect.bottom + window.scrollY), tool);
	};

	window.selectText = function (top, left, right, bottom) {
		var selection = window.getSelection();
		if (!selection.rangeCount) {
			return;
		}
		var range = selection.getRangeAt(0).cloneRange();
		var start = top !== null && left !== null ? caretAt(left, top) : null;
		var end = right !== null && bottom !== null ? caretAt(right, bottom) : null;
		if (start) {
			range.setStart(start.startContainer, start.startOffset);
		}
		if (end) {
			range.setEnd(end.startContainer, end.startOffset);
		}
		if (!range.collapsed) {
			select(range);
		}
	};

	window.highlightThenClearSelection = function () {
		highlightSelection(tool + '-' + color);
		clearSelection();
	};

	window.highlightSelectedText = function (cls) {
		var h = highlightSelection(cls);
		clearSelection();
		Android.endSelectionMode();
		return h;
	};

	window.unhighlightSelection = function () {
		var selection = window.getSelection();
		if (!selection.rangeCount) {
			return;
		}
		var range = selection.getRangeAt(0);
		var start = textOffset(range.startContainer, range.startOffset);
		var end = textOffset(range.endContainer, range.endOffset);
		highlights = highlights.filter(function (h) {
			var touched = start === end ? h.start <= start && start <= h.end : h.start < end && start < h.end;
			if (touched) {
				unwrap(h);
				Android.removeNote(key, h.id);
			}
			return !touched;
		});
		save();
		clearSelection();
	};

	window.setTool = function (newTool) {
		tool = newTool;
	};

	window.setHighlightColor = function (newColor, apply) {
		color = newColor;
		if (apply) {
			window.highlightSelectedText(tool + '-' + color);
		}
	};

	window.addNote = function (text) {
		var h = window.highlightSelectedText(tool + '-' + color);
		if (h) {
			Android.setNote(key, h.id, text);
			showIcon(h);
		}
	};

	window.startAddNoteToSelection = function () {
		var h = highlightSelection(tool + '-' + color);
		clearSelection();
		if (h) {
			showIcon(h);
			currentNote = h;
			Android.showNoteForHighlight(key, h.id);
		}
	};

	window.removeCurrentNoteIcon = function () {
		if (currentNote) {
			removeIcon(currentNote);
		}
	};

	// The script shows nothing floating over the text of its own, so there is nothing to close.
	window.hidePopups = function () {
	};

	window.increaseFontSize = function () {
		Android.increaseFontSize();
		applyStyles();
	};

	window.decreaseFontSize = function () {
		Android.decreaseFontSize();
		applyStyles();
	};

	var reportScroll = window.throttle(function () {
		Android.setScroll(Math.round(window.scrollY), Math.round(window.scrollX));
	}, 250);

	document.addEventListener('click', function (event) {
		var target = event.target;
		var link = target.closest && target.closest('a[href]');
		if (/^img$/i.test(target.tagName) && target.getAttribute('src')) {
			event.preventDefault();
			Android.openImage(bookPath(target.getAttribute('src')));
		} else if (target.getAttribute && target.getAttribute('data-note')) {
			event.preventDefault();
			currentNote = highlights.filter(function (h) {
				return h.id === target.getAttribute('data-note');
			})[0] || null;
			Android.showNoteForHighlight(key, target.getAttribute('data-note'));
		} else if (link && !/^([a-z]+:|#)/i.test(link.getAttribute('href'))) {
			event.preventDefault();
			Android.loadPage(bookPath(link.getAttribute('href')));
		}
	}, true);

	applyStyles();
	var saved = Android.getHighlights(key);
	highlights = (saved && JSON.parse(saved)) || [];
	var length = document.body.textContent.length;
	highlights.forEach(function (h) {
		if (h.end <= length) {
			wrap(h);
			if (Android.hasNote(key, h.id)) {
				showIcon(h);
			}
		}
	});
	Android.startEpubReading();
	window.addEventListener('scroll', reportScroll);
})();
