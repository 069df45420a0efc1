package com.dalralor;

/**
 * A Facebook friend handed to the native game.
 */
public class FacebookUser {
	/**
	 * The numeric Facebook id; name is the display name.
	 */
	public long uid;
	public String name;

	public FacebookUser(long uid, String name) {
		this.uid = uid;
		this.name = name;
	}
}
