/*
 * Static settings store that Init must set up before any other call. Init creates the library
 * folder on external storage and a .nomedia marker, then loads config.json with Gson or creates a
 * default file. All state lives in one shared ConfigurationObject. Each setter changes it and then
 * calls save, which rewrites the whole JSON file, while the getters only read memory. getPageModel
 * turns the highlight colours and font size into CSS and adds the saved reading position.
 */
package com.ralsarix.litpubsharedcode;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationManager {
	private static File configFile;
	private static String libPath;
	/**
	 * Set to true only when Init had to create a new config file.
	 */
	private static boolean isFirstTime;
	private static ConfigurationObject configObject = null;
	public static String bookMetaDataPath = "bookMetaData.json";
	private boolean isNewOpenOfBook;
	
	public static void Init() {
		libPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/litpub/lib/";
		// mkdirs creates any missing parent folders, and its result is ignored.
		new File(libPath).mkdirs();
		configFile = new File(libPath + "config.json");
		// A .nomedia file tells Android's media scanner to skip the litpub folder tree, so cover
		// images stay out of gallery apps.
		File nomedia = new File(Environment.getExternalStorageDirectory().getPath() + "/litpub/", ".nomedia");
		if(!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {			
				e.printStackTrace();
			}
		}
		
		if(configFile.exists()) {
			String text = FileUtils.ReadFromFile(configFile.getAbsolutePath());
			Type configType = new TypeToken<ConfigurationObject>() {}.getType();
			configObject = new Gson().fromJson(text, configType);
		} else {
			configObject = new ConfigurationObject();
			// save clears isFirstTime, so the flag has to be set after it, or a new install would
			// never report first use.
			save();
			isFirstTime = true;
		}
	}
	
	public static List<BookDto> getLibrary() {
		return configObject.getLibrary();		
	}	
	
	public static String getLibPath() {
		return libPath;
	}
	
	public static boolean isFirstTime() {
		// A one-shot read: it returns true at most once after the file is created and is cleared
		// by the first read or any save.
		boolean val = isFirstTime;
		isFirstTime = false;
		return val;
	}
	
	public static void setLibrary(List<BookDto> books) {
		configObject.setLibrary(books);
		save();
	}
	
	public static void save() {
		isFirstTime = false;
		String json = new Gson().toJson(configObject);
		// The whole object is serialised on every call, so each setter writes the full file.
		FileUtils.writeToFile(configFile.getAbsolutePath(), json);
	}
	
	/**
	 * Fills in the default colours, without saving, only when the settings hold no colour list.
	 */
	public static String getHighlightsForUrl(String url){
		if (configObject.highlightColors == null) {
			configObject.highlightColors= new ArrayList<HighlightColor>();
			configObject.highlightColors.add(new HighlightColor("blue","#00FFFF","#000000"));
			configObject.highlightColors.add(new HighlightColor("pink","#FF6699","#000000"));
			configObject.highlightColors.add(new HighlightColor("green","#00FF00","#000000"));
			configObject.highlightColors.add(new HighlightColor("yellow","#FFFF00","#000000"));
			configObject.highlightColors.add(new HighlightColor("purple","#990099","#ffffff"));
		}
		// Returns null for a page with no saved highlights.
		return configObject.getHighlights().get(url);
	}
	
	public static void setHighlightsForUrl(String url, String value){
		configObject.addHighlight(url, value);
		save();
	}
	
	public static List<HighlightColor> getHighlightColors(){
		return configObject.highlightColors;
	}
	
	public static void setHighlightsColors(List<HighlightColor> newColors) {
		configObject.highlightColors = newColors;
		ConfigurationManager.save();
	}
	
	public static void removeBookByPath(String pathToCurrentBook) {
		BookDto foundBook = null;
		// A linear search that keeps only the first book with a matching path.
		for(BookDto b : configObject.library) {
			if(b.BookPath.equals(pathToCurrentBook)) {
				foundBook = b;
				break;
			}
		}
		if(foundBook != null) {
			configObject.library.remove(foundBook);
		}
		// Saves even when no book matched.
		ConfigurationManager.save();
	}

	public static void addBook(BookDto o){
		for(BookDto b : configObject.library) {
			// A duplicate path returns without adding and without saving.
			if(b.BookPath.equals(o.BookPath)) { // already added
				return;
			}
		}
		configObject.library.add(o);
		ConfigurationManager.save();
	}

	public static int getFontSize() {
		return configObject.getFontSize();
	}

	public static void removeNote(String pathname, String id) {
		configObject.removeNote(pathname, id);
		ConfigurationManager.save();
	}

	public static void setNote(String pathname, String id, String value) {

		configObject.setNote(pathname, id, value);
		ConfigurationManager.save();
	}

	public static String getNote(String pathname, String id) {
		return configObject.getNote(pathname, id);
	}

	public static boolean hasNote(String pathname, String id) {
		// Uses the same pathname + "--" + id key format that ConfigurationObject builds.
		return configObject.notes.containsKey(pathname + "--" + id);
	}
	
	/**
	 * For blue with #00FFFF and #000000 this appends ".high-blue{background-color: #00FFFF;color:
	 * #000000;} .under-blue{border-bottom: solid 2px #00FFFF;} ", and it ends with a unitless size
	 * such as "body{font-size:16}".
	 */
	public static PageModel getPageModel(String bookname, String url) {
		PageModel model = new PageModel();
		model.styles = "";
		for(HighlightColor color : ConfigurationManager.getHighlightColors() ) {
			model.styles += "." + "high-" + color.name + "{";
			model.styles += "background-color: "+ color.backColor + ";";
			model.styles += "color: "+ color.fontColor + ";";
			model.styles += "} ";
			
			model.styles += "." + "under-" + color.name + "{";
			model.styles += "border-bottom: solid 2px "+ color.backColor + ";";
			model.styles += "} ";
		}		
		
		model.styles += "body{font-size:" + ConfigurationManager.getFontSize() + "}";
		model.lastLocation = ConfigurationManager.getLastLocation(bookname);
		// Scroll entries are keyed by page url and reading positions by book name, and an unknown
		// url gives an empty list.
		model.scrolls = ConfigurationManager.getScroll(url);
		
		return model;
	}

	public static LastLocationModel getLastLocation(String bookname) {
		return configObject.getLastLocation(bookname);
	}	

	public static void setScroll(String location, String bookname, int top, int left){
		
		configObject.setScroll(location, bookname, top, left);
		ConfigurationManager.save();
	}
	
	public static List<String> getScroll(String location) {
		return configObject.getScroll(location);
	}

	/**
	 * Stores one position per title, and each call replaces the earlier one.
	 */
	public static void setLastLocation(String url, String title, int top, int left){
		configObject.setLastLocation(url, title, top, left);
		ConfigurationManager.save();
	}

	public static void setFontSize(int size) {
		configObject.setFontSize(size);
		ConfigurationManager.save();
	}
}
