// Stand-in for the Facebook SDK's WebDialog: the feed and app-request dialogs. The user sends
// what the app filled in at once: the feed dialog posts it to the graph (values: post_id), the
// app-request dialog sends the request (values: request). Without an open session, no values.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog {
	private final Builder builder;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Builder builder) {
		this.builder = builder;
	}

	/**
	 * No window is shown and the request goes out at once, unlike the Facebook SDK's WebDialog, a
	 * Dialog where the user sends or cancels.
	 */
	public void show() {
		final Builder b = builder;
		new Request(b.session, b.graphPath, b.parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (b.listener == null) {
					return;
				}
				if (response.getError() != null) {
					b.listener.onComplete(null, new FacebookException(response.getError().toString()));
				} else {
					Bundle values = new Bundle();
					values.putString(b.resultKey, (String) response.getGraphObject().getProperty("id"));
					b.listener.onComplete(values, null);
				}
			}
		}).executeAsync();
	}

	public static class Builder {
		final Session session;
		final Bundle parameters;
		final String graphPath;
		final String resultKey;
		OnCompleteListener listener;

		Builder(Session session, Bundle parameters, String graphPath, String resultKey) {
			this.session = session;
			this.parameters = parameters;
			this.graphPath = graphPath;
			this.resultKey = resultKey;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(session, parameters, "me/feed", "post_id");
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(session, parameters, "me/apprequests", "request");
		}
	}
}
