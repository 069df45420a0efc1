// Stand-in for the Facebook SDK's UiLifecycleHelper: gives the active Session the activity's
// status callback and hands a presented share dialog's result to its FacebookDialog.Callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Makes a new active session when there is none, so that a sign-in finds one. */
	public void onCreate(Bundle savedInstanceState) {
		Session.statusCallback = callback;
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		if (Session.statusCallback == callback) {
			Session.statusCallback = null;
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	/** Only the tracked dialog's result is handed on: complete when RESULT_OK, else an error. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		// The result is never given to the active Session, unlike the Facebook SDK, which passes
		// it on for a sign-in.
		FacebookDialog.PendingCall call = pendingCall;
		if (call == null || requestCode != call.requestCode) {
			return;
		}
		pendingCall = null;
		Bundle values = data == null ? null : data.getExtras();
		if (resultCode == Activity.RESULT_OK) {
			dialogCallback.onComplete(call, values);
		} else {
			dialogCallback.onError(call, new FacebookException("Share dialog result " + resultCode), values);
		}
	}
}
