// Stand-in for the Facebook SDK's GraphObjectList: a list of Graph API objects.
package com.facebook.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A class here, unlike the Facebook SDK, where GraphObjectList is an interface.
 */
public class GraphObjectList<T extends GraphObject> extends ArrayList<T> {
	public GraphObjectList() {
	}

	public GraphObjectList(Collection<? extends T> items) {
		super(items);
	}

	/** The same objects seen as another kind (the stand-in's objects are every kind). */
	public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> type) {
		GraphObjectList<U> list = new GraphObjectList<U>();
		for (T item : this) {
			list.add(type.cast(item));
		}
		return list;
	}
}
