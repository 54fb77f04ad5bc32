/* Stand-in for the grid's JSON array: json-simple's. */
package com.ibm.ws.xs.json.java;

public class JSONArray extends org.json.simple.JSONArray {
}
