// Stand-in for the Facebook SDK's GraphObject: an object of the Graph API, read by property.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public interface GraphObject {
	Object getProperty(String name);

	/** The stand-in's graph object: a map of properties, seen as a user or a list result alike. */
	class Node implements GraphUser, GraphMultiResult {
		private final Map<String, Object> properties = new HashMap<String, Object>();

		public Node put(String name, Object value) {
			properties.put(name, value);
			return this;
		}

		@Override
		public Object getProperty(String name) {
			return properties.get(name);
		}

		@Override
		public String getId() {
			return (String) getProperty("id");
		}

		@Override
		public String getName() {
			return (String) getProperty("name");
		}

		@SuppressWarnings("unchecked")
		@Override
		public GraphObjectList<GraphObject> getData() {
			return (GraphObjectList<GraphObject>) getProperty("data");
		}
	}
}
