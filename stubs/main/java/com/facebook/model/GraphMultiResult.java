// Stand-in for the Facebook SDK's GraphMultiResult: a Graph API answer holding a "data" list.
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
