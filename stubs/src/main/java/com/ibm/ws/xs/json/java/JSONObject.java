/* Stand-in for the grid's JSON object: json-simple's, with serialize(). */
package com.ibm.ws.xs.json.java;

public class JSONObject extends org.json.simple.JSONObject {
	public String serialize() {
		return toJSONString();
	}
}
