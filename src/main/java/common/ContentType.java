/*
 * Shared MIME type strings for plain text and JSON.
 */
package common;

public class ContentType {

	public final static String TEXT_PLAIN = "text/plain";
	public final static String JSON = "application/json";
}
