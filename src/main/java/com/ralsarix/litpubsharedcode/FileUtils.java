package com.ralsarix.litpubsharedcode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text reads and writes in UTF-8; failures are only logged, a failed read giving null.
 */
public class FileUtils {
	/**
	 * Any IOException, including a missing file, gives null, so callers must check the result
	 * before using the text.
	 */
	public static String ReadFromFile(String path) {
		try {
			return org.apache.commons.io.FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A failed write is not reported to the caller.
	 */
	public static void writeToFile(String path, String text) {
		try {
			org.apache.commons.io.FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
