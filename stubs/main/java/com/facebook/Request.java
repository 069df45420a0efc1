// Stand-in for the Facebook SDK's Request and the Graph API behind it: an in-memory graph for the
// signed-in user. Each request is answered on the main thread through its callback. The account
// (friends, liked pages) stands for the remote user's; only tests add to it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	public static final String USER_ID = "100004321";
	static final String USER_NAME = "Sam Player";

	private static final GraphObjectList<GraphObject> friends = new GraphObjectList<GraphObject>();
	private static final Map<String, String> likedPages = new HashMap<String, String>();
	private static final List<Bundle> posts = new ArrayList<Bundle>();
	private static Integer score;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.method = method == null ? HttpMethod.GET : method;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	/** Test data: a friend of the user, who has the app installed or not. */
	public static void addFriend(String id, String name, boolean installed) {
		friends.add(new GraphObject.Node().put("id", id).put("name", name).put("installed", installed));
	}

	/** Test data: the user likes the page from now on. */
	public static void likePage(long pageID) {
		likedPages.put(String.valueOf(pageID), String.valueOf(System.currentTimeMillis() / 1000));
	}

	/** Test data: the account as new, with no friends, likes, posts or score. */
	public static void resetAccount() {
		friends.clear();
		likedPages.clear();
		posts.clear();
		score = null;
	}

	/**
	 * Each request here runs on its own, unlike the Facebook SDK, which sends them together as one
	 * batch request.
	 */
	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
	}

	/**
	 * Returns nothing and runs the request itself on the main thread, unlike the Facebook SDK,
	 * whose executeAsync returns a RequestAsyncTask and does the work in the background.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(new FacebookRequestError("No open session"), null);
		}
		GraphObject.Node answer = new GraphObject.Node();
		String[] path = graphPath.split("/");
		boolean get = method == HttpMethod.GET;
		if (get && graphPath.equals("me")) {
			answer.put("id", USER_ID).put("name", USER_NAME);
		} else if (get && graphPath.equals("me/friends")) {
			answer.put("data", new GraphObjectList<GraphObject>(friends));
		} else if (get && graphPath.equals("me/scores")) {
			// The Graph API lists the user's score for this app under "data", empty before the first.
			GraphObjectList<GraphObject> scores = new GraphObjectList<GraphObject>();
			if (score != null) {
				scores.add(new GraphObject.Node().put("score", score));
			}
			answer.put("data", scores);
		} else if (!get && graphPath.equals("me/scores")) {
			try {
				score = Integer.valueOf(parameters.getString("score"));
			} catch (NumberFormatException e) {
				return new Response(new FacebookRequestError("Bad score"), null);
			}
			answer.put("success", true);
		} else if (get && path.length == 3 && path[0].equals(USER_ID) && path[1].equals("likes")) {
			if (likedPages.containsKey(path[2])) {
				answer.put("id", path[2]).put("created_time", likedPages.get(path[2]));
			}
		} else if (!get && (graphPath.equals("me/photos") || graphPath.equals("me/feed") || graphPath.equals("me/apprequests"))) {
			posts.add(parameters);
			answer.put("id", USER_ID + "_" + posts.size());
		} else {
			return new Response(new FacebookRequestError("Unknown path " + method + " " + graphPath), null);
		}
		return new Response(null, answer);
	}
}
