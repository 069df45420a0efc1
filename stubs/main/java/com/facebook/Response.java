// Stand-in for the Facebook SDK's Response: a graph request's answer, an object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final FacebookRequestError error;
	private final GraphObject graphObject;

	Response(FacebookRequestError error, GraphObject graphObject) {
		this.error = error;
		this.graphObject = graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	/** The answer seen as the given kind of object (the stand-in's objects are every kind). */
	public <T extends GraphObject> T getGraphObjectAs(Class<T> type) {
		return graphObject == null ? null : type.cast(graphObject);
	}
}
