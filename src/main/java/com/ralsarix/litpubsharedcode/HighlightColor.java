package com.ralsarix.litpubsharedcode;

/**
 * Colours are kept as strings and used as given.
 */
public class HighlightColor {
	// Hold the description
	public String name;
	// Hold the background color
	public String backColor;
	// Hold the font color
	public String fontColor;
	
	/**
	 * Create a highlight color.
	 */
	public HighlightColor(String name, String backColor, String fontColor) {
		this.name = name;
		this.backColor = backColor;
		this.fontColor = fontColor;
	}
}
