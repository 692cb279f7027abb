/*
 * Builds the v3 API's failure body as JSON and writes it to the servlet response as UTF-8 JSON.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the responses of the v3 API.
 */
public class SDPAPIUtil {

	/**
	 * Writes {"response_status":{"status_code":..,"messages":[..],"status":"failed"}}.
	 */
	public static void writeFailureResponse(HttpServletResponse response, int statusCode, String message, Object details) throws IOException {
		JSONObject status = new JSONObject();
		// statusCode goes only into the body; the HTTP status of the response is left as it is.
		status.put("status_code", statusCode);
		status.put("messages", new JSONArray().put(message));
		status.put("status", "failed");
		// The content type is set before getWriter is called, because a charset set after that has
		// no effect on the writer.
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(new JSONObject().put("response_status", status).toString());
	}
}
