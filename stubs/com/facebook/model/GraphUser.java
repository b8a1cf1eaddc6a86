/* Stand-in for the Facebook Android SDK's GraphUser: the user fields read from its JSONObject. */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}

	public String getFirstName() {
		return getInnerJSONObject().optString("first_name", null);
	}

	public String getBirthday() {
		return getInnerJSONObject().optString("birthday", null);
	}

	public String getLocation() {
		return getInnerJSONObject().optString("location", null);
	}
}
