// Stand-in for the Facebook SDK's Session: signing the user in (no Facebook app or server here).
// Opening signs the user in at once with a fresh access token and the asked permissions; each
// state change goes, on the main thread, to the status callback of UiLifecycleHelper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
	/** Test switch standing for the user's answer: the next sign-in or permission request is declined. */
	public static boolean declineNext = false;

	private static Session activeSession;
	static StatusCallback statusCallback;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void openForRead(OpenRequest request) {
		open(request.permissions);
	}

	public void openForPublish(OpenRequest request) {
		open(request.permissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		addPermissions(request.permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		addPermissions(request.permissions);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		change(SessionState.CLOSED, null);
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	private static boolean declined() {
		boolean declined = declineNext;
		declineNext = false;
		return declined;
	}

	/**
	 * Opens again from any state, unlike the Facebook SDK, which throws
	 * UnsupportedOperationException for a session that is already opened.
	 */
	private void open(List<String> asked) {
		if (declined()) {
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Sign-in declined"));
			return;
		}
		permissions.clear();
		grant(asked, SessionState.OPENED);
	}

	private void addPermissions(List<String> asked) {
		if (!isOpened() || declined()) {
			change(state, new FacebookException("Permissions not granted"));
			return;
		}
		grant(asked, SessionState.OPENED_TOKEN_UPDATED);
	}

	private void grant(List<String> asked, SessionState newState) {
		for (String permission : asked) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		accessToken = UUID.randomUUID().toString();
		change(newState, null);
	}

	/** The callback hears a change of the session that is active when it happens. */
	private void change(final SessionState newState, final Exception exception) {
		state = newState;
		final StatusCallback callback = this == activeSession ? statusCallback : null;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}
