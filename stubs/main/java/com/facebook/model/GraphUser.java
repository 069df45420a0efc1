// Stand-in for the Facebook SDK's GraphUser: a Graph API user with an id and a name.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
