package com.dalralor.nativegame;

import com.dalralor.EngineCore;
import com.dalralor.FacebookUser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library's side of EngineCore: each native method is logged and
 * answered through NativeGame.
 */
@Implements(EngineCore.class)
public class ShadowEngineCore {
	@Implementation
	protected static boolean pm(boolean isDiamond, String szCurrency, String szSKU, long price, String szHash, String callbackData) {
		NativeGame.record("pm", isDiamond, szCurrency, szSKU, price, szHash, callbackData);
		return true;
	}

	@Implementation
	protected static boolean kip(String szSignedData, String isDiamond, String callbackData) {
		NativeGame.record("kip", szSignedData, isDiamond, callbackData);
		return true;
	}

	@Implementation
	protected static boolean isSkipPauseResumeBackgroundCode() {
		NativeGame.record("isSkipPauseResumeBackgroundCode");
		return NativeGame.skipPauseResumeBackgroundCode;
	}

	@Implementation
	protected static void setSkipPauseResumeBackgroundCode() {
		NativeGame.record("setSkipPauseResumeBackgroundCode");
		NativeGame.skipPauseResumeBackgroundCode = true;
	}

	@Implementation
	protected static void setResumeFlag() {
		NativeGame.record("setResumeFlag");
	}

	@Implementation
	protected static boolean canHandleTransactionNow() {
		NativeGame.record("canHandleTransactionNow");
		return true;
	}

	@Implementation
	protected static String[] getProductIDs() {
		NativeGame.record("getProductIDs");
		return NativeGame.productIDs;
	}

	@Implementation
	protected static void loginCallback(boolean success, long facebookId, String accessToken) {
		NativeGame.record("loginCallback", success, facebookId, accessToken);
	}

	@Implementation
	protected static void reauthorizeCallback(boolean success, long facebookId, String accessToken) {
		NativeGame.record("reauthorizeCallback", success, facebookId, accessToken);
	}

	@Implementation
	protected static void uploadPhotoCallback(boolean success) {
		NativeGame.record("uploadPhotoCallback", success);
	}

	@Implementation
	protected static void inviteFriendCallback(boolean success) {
		NativeGame.record("inviteFriendCallback", success);
	}

	@Implementation
	protected static void getAppUserCallback(boolean success, FacebookUser[] friendlist) {
		NativeGame.record("getAppUserCallback", success, ShadowAndroidFacebookAPI.describe(friendlist));
	}

	@Implementation
	protected static void dialogCallback(boolean success) {
		NativeGame.record("dialogCallback", success);
	}

	@Implementation
	protected static void setSU(String product_id, String package_name) {
		NativeGame.record("setSU", product_id, package_name);
	}

	@Implementation
	protected static String[] getOneTimePurchaseProductIDs() {
		NativeGame.record("getOneTimePurchaseProductIDs");
		return NativeGame.oneTimePurchaseProductIDs;
	}

	@Implementation
	protected static void setAPKResourcePath(String pPath) {
		NativeGame.record("setAPKResourcePath", pPath);
	}

	@Implementation
	protected static void setDocumentPath(String pPath) {
		NativeGame.record("setDocumentPath", pPath);
	}

	@Implementation
	protected static void onCreateFinished(int pScreenWidth, int pScreenHeight) {
		NativeGame.record("onCreateFinished", pScreenWidth, pScreenHeight);
	}

	@Implementation
	protected static void onScreenRotation(int rotationType) {
		NativeGame.record("onScreenRotation", rotationType);
	}

	@Implementation
	protected static void onActivityPause() {
		NativeGame.record("onActivityPause");
	}
}
