/*
 * Collects the whole request body and parses it as one JSON object, turning both a read failure
 * and a parse failure into RequestParseException; an empty body fails the parse.
 */
package common;

import exception.RequestParseException;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Reads the request body as a JSONObject.
	 */
	public static JSONObject jsonFromRequest(HttpServletRequest req) throws RequestParseException {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = req.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so one '\n' is put back per line; the JSON parser
				// reads it as whitespace.
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new RequestParseException("read apgw request body error");
		}

		try {
			return new JSONObject(text.toString());
		} catch (JSONException e) {
			throw new RequestParseException("parse apgw request json error");
		}
	}
}
