/*
 * Robolectric tests of the Facebook bridge as the engine calls it. Each test starts from a new
 * MainActivity, a reset fake account and reset static login state. A request ID goes in with each
 * call and comes back in the engine callback, which expect checks was made on the GL thread. The
 * tests cover sign-in with read or publish permissions, reauthorizing, logout, Graph jobs, web
 * dialogs and the share dialog. They also check that each job fails without sign-in, and that
 * resume waits for the pause that the sign-in screen caused.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dalralor.nativegame.NativeGame;
import com.dalralor.tapboutique.MainActivity;
import com.facebook.Request;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidFacebookAPITest {
	/**
	 * The fake account's user id, which appears in callbacks when the id is returned.
	 */
	private static final String ME = Request.USER_ID;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		// Clears the static bridge state an earlier test may have left: the pause wait, the
		// id-query flags and the pending login request.
		NativeGame.reset();
		Request.resetAccount();
		Session.declineNext = false;
		Session.setActiveSession(null);
		AndroidFacebookAPI.onPauseCompleted();
		AndroidFacebookAPI.facebookIDqueryNeeded = true;
		AndroidFacebookAPI.facebookIDqueryRunning = false;
		AndroidFacebookAPI.facebookLoginRequestID = -1;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Waits for the engine's callback and checks that it came on the GL thread. */
	private static void expect(String call) {
		// Matches any thread, then drops a trailing number. Example: "loginCallback(true, 1, ...)
		// on GLThread 17" becomes "... on GLThread", which must equal the expected line.
		String line = NativeGame.await(call + " on ", 5000);
		assertEquals(call + " on GLThread", line == null ? null : line.replaceAll(" \\d+$", ""));
	}

	private static String token() {
		return Session.getActiveSession().getAccessToken();
	}

	private static boolean has(String... permissions) {
		return AndroidFacebookAPI.facebook_hasPermissions(permissions);
	}

	private static void signIn() {
		AndroidFacebookAPI.facebook_login_with_read_permissions(1, new String[] {"email"});
		// A fresh sign-in also queries the user id, so the callback carries ME along with the
		// token.
		expect("loginCallback(true, 1, " + ME + ", " + token() + ")");
	}

	private static BundleCreator bundle(String key, String value) {
		BundleCreator bundle = new BundleCreator();
		bundle.putString(key, value);
		return bundle;
	}

	@Test
	public void signInForReadThenSignOutThenForPublishWithoutIdQuery() {
		assertFalse(AndroidFacebookAPI.facebook_hasUserLogined());
		assertFalse(has("email"));
		AndroidFacebookAPI.facebook_login_with_read_permissions(7, new String[] {"email", "user_friends"});
		expect("loginCallback(true, 7, " + ME + ", " + token() + ")");
		assertTrue(AndroidFacebookAPI.facebook_hasUserLogined());
		assertTrue(has("email", "user_friends"));
		assertFalse(has("email", "publish_actions"));
		// The sign-in screen covered the app: its resume waits for the pause to end on the GL thread.
		controller.pause().resume();
		// The resume reached the engine on the main thread only after the queued pause had run on
		// the GL thread.
		assertTrue(NativeGame.calls().contains("setResumeFlag() on SDK 35 Main Thread"));

		AndroidFacebookAPI.facebook_logout();
		assertFalse(AndroidFacebookAPI.facebook_hasUserLogined());
		assertFalse(has("email"));
		// The user's id is known from before: the token alone comes back, with id 0.
		AndroidFacebookAPI.facebook_login_with_publish_permissions(8, new String[] {"publish_actions"});
		// No id query runs now, so the callback carries 0 where the user id would be.
		expect("loginCallback(true, 8, 0, " + token() + ")");
		assertTrue(has("publish_actions"));
	}

	@Test
	public void declinedSignInFailsAndLeavesAFreshSessionForTheNext() {
		// The fake session declines the next permission request.
		Session.declineNext = true;
		AndroidFacebookAPI.facebook_login_with_read_permissions(9, new String[] {"email"});
		expect("loginCallback(false, 9, 0, null)");
		assertFalse(AndroidFacebookAPI.facebook_hasUserLogined());
		// A sign-in after the declined one succeeds with a new session.
		signIn();
	}

	@Test
	public void morePermissionsGrantedOrDeclined() {
		signIn();
		AndroidFacebookAPI.facebook_publish_reauthorize(2, new String[] {"publish_actions"});
		// A reauthorize callback carries 0 in place of the user id.
		expect("reauthorizeCallback(true, 2, 0, " + token() + ")");
		assertTrue(has("email", "publish_actions"));
		Session.declineNext = true;
		AndroidFacebookAPI.facebook_read_reauthorize(3, new String[] {"user_friends"});
		expect("reauthorizeCallback(false, 3, 0, null)");
		// The declined read permission is not added to the session.
		assertFalse(has("user_friends"));
		AndroidFacebookAPI.facebook_logout();
		// Reauthorizing while signed out fails with a null token.
		AndroidFacebookAPI.facebook_read_reauthorize(4, new String[] {"email"});
		expect("reauthorizeCallback(false, 4, 0, null)");
	}

	@Test
	public void friendsWhoPlayAreTheInstalledOnes() {
		signIn();
		// The third argument marks whether the friend has the app installed; only installed
		// friends are reported.
		Request.addFriend("11", "Ann", true);
		Request.addFriend("12", "Bob", false);
		AndroidFacebookAPI.facebook_getAppUsers(2, null);
		expect("getAppUserCallback(true, 2, [11:Ann])");
	}

	@Test
	public void photoUpload() {
		signIn();
		BundleCreator photo = bundle("message", "My shop");
		photo.putByteArray("source", new byte[] {1, 2, 3});
		AndroidFacebookAPI.facebook_uploadPhoto(2, photo);
		expect("uploadPhotoCallback(true, 2)");
	}

	@Test
	public void scoreIsPostedOnlyWhenNotLowerThanTheStoredOne() {
		signIn();
		// The value after the bundle is the score compared with the stored one.
		AndroidFacebookAPI.facebook_scoreAPIPut(2, bundle("score", "50"), 50);
		expect("scoreAPIPutCallback(true, 2)");
		AndroidFacebookAPI.facebook_scoreAPIPut(3, bundle("score", "40"), 40);
		AndroidFacebookAPI.facebook_scoreAPIPut(4, bundle("score", "50"), 50);
		expect("scoreAPIPutCallback(true, 4)");
		// The lower score was read, found lower and dropped, with no callback.
		assertFalse(NativeGame.calls().toString().matches("(?s).*scoreAPIPutCallback\\(\\w+, 3\\).*"));
	}

	@Test
	public void pageLikedOrNot() {
		signIn();
		// Checks whether the user ME likes page 45, which is not yet liked.
		AndroidFacebookAPI.facebook_checkPageLiked(2, new BundleCreator(), Long.parseLong(ME), 45);
		expect("checkPageLikedCallback(true, 2, false)");
		Request.likePage(45);
		AndroidFacebookAPI.facebook_checkPageLiked(3, new BundleCreator(), Long.parseLong(ME), 45);
		expect("checkPageLikedCallback(true, 3, true)");
	}

	@Test
	public void postToFeed() {
		signIn();
		AndroidFacebookAPI.facebook_postToMyFeedGraphAPI(2, bundle("message", "Hello"));
		expect("postToMyFeedGraphAPICallback(true, 2)");
	}

	@Test
	public void feedAndAppRequestDialogsSucceedWhenSent() {
		signIn();
		AndroidFacebookAPI.facebook_feeddialog(2, bundle("name", "My shop"));
		expect("dialogCallback(true, 2)");
		AndroidFacebookAPI.facebook_appRequests(3, bundle("message", "Come and play"));
		expect("appRequestsCallback(true, 3)");
	}

	@Test
	public void everyGraphJobAndWebDialogFailsWithoutSignIn() {
		// Every job and dialog is started before any result is awaited, and each fails at once
		// because no session is signed in.
		BundleCreator empty = new BundleCreator();
		AndroidFacebookAPI.facebook_getAppUsers(1, null);
		AndroidFacebookAPI.facebook_uploadPhoto(2, empty);
		AndroidFacebookAPI.facebook_scoreAPIPut(3, bundle("score", "1"), 1);
		AndroidFacebookAPI.facebook_checkPageLiked(4, empty, Long.parseLong(ME), 45);
		AndroidFacebookAPI.facebook_postToMyFeedGraphAPI(5, empty);
		AndroidFacebookAPI.facebook_feeddialog(6, empty);
		AndroidFacebookAPI.facebook_appRequests(7, empty);
		expect("getAppUserCallback(false, 1, [])");
		expect("uploadPhotoCallback(false, 2)");
		expect("scoreAPIPutCallback(false, 3)");
		expect("checkPageLikedCallback(false, 4, false)");
		expect("postToMyFeedGraphAPICallback(false, 5)");
		expect("dialogCallback(false, 6)");
		expect("appRequestsCallback(false, 7)");
	}

	@Test
	public void shareDialogNeedsFacebooksAppAndReportsItsResult() {
		MainActivity activity = controller.get();
		BundleCreator share = bundle("link", "https://example.com/");
		share.putString("to", "11,12");
		// Without Facebook's app installed the share dialog can't be shown, and it fails at once.
		assertFalse(AndroidFacebookAPI.facebook_canPresentShareDialog());
		AndroidFacebookAPI.facebook_shareDialog(1, share);
		expect("shareDialogCallback(false, 1)");

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Installing the package makes the share dialog available.
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		assertTrue(AndroidFacebookAPI.facebook_canPresentShareDialog());
		AndroidFacebookAPI.facebook_shareDialog(2, share);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", shown.getPackage());
		// Sends RESULT_OK back to the activity for the intent that was started.
		shadowOf(activity).receiveResult(shown, Activity.RESULT_OK, new Intent());
		expect("shareDialogCallback(true, 2)");
		AndroidFacebookAPI.facebook_shareDialog(3, share);
		// A canceled result with no intent reports failure.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		expect("shareDialogCallback(false, 3)");
	}
}
