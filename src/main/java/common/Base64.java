package common;

import java.io.UnsupportedEncodingException;

public class Base64 {

	/**
	 * Standard Base64 of the string's UTF-8 bytes.
	 */
	public static String encode(String text) throws UnsupportedEncodingException {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}
}
