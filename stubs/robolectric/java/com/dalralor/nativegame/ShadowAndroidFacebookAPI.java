package com.dalralor.nativegame;

import com.dalralor.AndroidFacebookAPI;
import com.dalralor.FacebookUser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library's side of AndroidFacebookAPI: each result is logged.
 */
@Implements(AndroidFacebookAPI.class)
public class ShadowAndroidFacebookAPI {
	/** Friends as "uid:name" words, the way the log shows them. */
	static String[] describe(FacebookUser[] users) {
		String[] words = new String[users.length];
		for (int i = 0; i < users.length; i++) {
			words[i] = users[i].uid + ":" + users[i].name;
		}
		return words;
	}

	@Implementation
	protected static void appRequestsCallback(boolean success, int requestID) {
		NativeGame.record("appRequestsCallback", success, requestID);
	}

	@Implementation
	protected static void checkPageLikedCallback(boolean success, int requestID, boolean liked) {
		NativeGame.record("checkPageLikedCallback", success, requestID, liked);
	}

	@Implementation
	protected static void dialogCallback(boolean success, int requestID) {
		NativeGame.record("dialogCallback", success, requestID);
	}

	@Implementation
	protected static void getAppUserCallback(boolean success, int requestID, FacebookUser[] users) {
		NativeGame.record("getAppUserCallback", success, requestID, describe(users));
	}

	@Implementation
	protected static void loginCallback(boolean success, int requestID, long facebookID, String accessToken) {
		NativeGame.record("loginCallback", success, requestID, facebookID, accessToken);
	}

	@Implementation
	protected static void postToMyFeedGraphAPICallback(boolean success, int requestID) {
		NativeGame.record("postToMyFeedGraphAPICallback", success, requestID);
	}

	@Implementation
	protected static void reauthorizeCallback(boolean success, int requestID, long facebookID, String accessToken) {
		NativeGame.record("reauthorizeCallback", success, requestID, facebookID, accessToken);
	}

	@Implementation
	protected static void scoreAPIPutCallback(boolean success, int requestID) {
		NativeGame.record("scoreAPIPutCallback", success, requestID);
	}

	@Implementation
	protected static void shareDialogCallback(boolean success, int requestID) {
		NativeGame.record("shareDialogCallback", success, requestID);
	}

	@Implementation
	protected static void uploadPhotoCallback(boolean success, int requestID) {
		NativeGame.record("uploadPhotoCallback", success, requestID);
	}
}
