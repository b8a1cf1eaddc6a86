/* Stand-in for the Facebook Android SDK's Response: the request it answers and its graph object (null when it failed). */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final Request request;
	private final GraphObject graphObject;

	Response(Request request, GraphObject graphObject) {
		this.request = request;
		this.graphObject = graphObject;
	}

	public Request getRequest() {
		return request;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
