/*
 * Bridges the Facebook Android SDK to native code: static entry points start logins, permission
 * requests, dialogs and Graph API calls on the UI thread, and every outcome is reported back
 * through a native callback run on the activity's GL thread. Login and reauthorization share one
 * pending request ID, facebookLoginRequestID, which the session status callback reads and resets
 * to -1 once it reports. onCreate must run before any other call, because it stores the activity
 * and builds the UiLifecycleHelper that the other lifecycle forwards and onActivityResult use. A
 * pause flag set by login and reauthorization lets onResumeBeforeSuperOnResume hold the resume
 * until onPauseCompleted clears it.
 */
package com.dalralor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidFacebookAPI {

	private static final boolean ENABLED = true;

	/**
	 * Must be called first. applicationID is stored before the activity type check, so it stays
	 * set even when the check throws. The activity must implement AndroidActivityWithGLThread,
	 * because runOnGLThread casts it to that type. The UiLifecycleHelper is wired to the shared
	 * status callback, so every session state change goes through onSessionStateChange.
	 */
	public static void onCreate(String myApplicationID, Activity mainActivity, Bundle savedInstanceState) {
		Log.i("android.facebookimpl", "onCreate");
		applicationID = myApplicationID;
		if((mainActivity instanceof AndroidActivityWithGLThread) == false) {
			throw new IllegalArgumentException("Must implements AndroidFacebookMainActivity");
		}
		else
		{
			// Only a weak reference is kept, so getActivity can return null once the activity is
			// gone. Every caller below checks for that null or passes through runOnUiThread or
			// runOnGLThread, which check it.
			mainActivityWeakRef = new WeakReference<Activity>(mainActivity);
		}
		
		uiHelper = new UiLifecycleHelper(mainActivity, callback);
		uiHelper.onCreate(savedInstanceState);
	}
	
	public static void onDestroy() {
		Log.i("android.facebookimpl", "onDestroy");
		uiHelper.onDestroy();
	}
	
	public static void onSaveInstanceState(Bundle outState) {
		Log.i("android.facebookimpl", "onSaveInstanceState");
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Blocks the calling thread in 20 ms steps for as long as a login or permission request has
	 * set facebookPauseResumeAtomic and onPauseCompleted has not yet cleared it. An interrupt is
	 * printed and the wait goes on.
	 */
	public static void onResumeBeforeSuperOnResume() {
		Log.i("android.facebookimpl", "onResumeBeforeSuperOnResume");
		// Set to true while a login or permission request is pending; wait until the pause has completed
		while(facebookPauseResumeAtomic.get()){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void onResume() {
		Log.i("android.facebookimpl", "onResume");
            uiHelper.onResume();
	}

	/**
	 * Clears the flag that onResumeBeforeSuperOnResume waits on. Without this call, a resume that
	 * follows a login or reauthorization request waits for ever.
	 */
	public static void onPauseCompleted() {
		facebookPauseResumeAtomic.set(false);
	}
    
    public static void onPause() {
		Log.i("android.facebookimpl", "onPause");
    	uiHelper.onPause();
    }
    
    /**
     * Lets the helper finish the SDK's login activity and any pending call tracked by
     * facebook_shareDialog. Share results are reported with the request ID saved there, which is
     * then reset to -1.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("android.facebookimpl", "Shared Dialog Success!");
            	onShareDialogResult(true, sharedDialogRequestID);
            	sharedDialogRequestID = -1;
            }

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("android.facebookimpl", String.format("Shared Dialog Error: %s", error.toString()));
            	onShareDialogResult(false, sharedDialogRequestID);
            	sharedDialogRequestID = -1;
            }
        });

    }
    
    private static Activity getActivity() {
    	return mainActivityWeakRef.get();
    }
    
    private static AndroidActivityWithGLThread getAndroidFacebookMainActivity(){
    	return (AndroidActivityWithGLThread)getActivity();
    }
    
    /**
     * Posts to the activity's UI thread. If the activity has been collected, the runnable is
     * dropped and only logged, so no callback follows from it.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(runnable);
        }else
        {
            Log.e("android.facebookimpl", "runOnUiThread: activity is null");
        }
    }
    
    /**
     * Every native callback in this class is delivered through here, so results reach native code
     * on the GL thread. A missing activity drops the runnable, and that result is never reported.
     */
    static void runOnGLThread(Runnable runnable){
    	AndroidActivityWithGLThread activity = getAndroidFacebookMainActivity();
    	if(activity != null)
    		activity.runOnGLThread(runnable);
        else
        {
            Log.e("android.facebookimpl", "runOnGLThread: activity is null");
        }
    }
    
    static Session getSession() {
    	return Session.getActiveSession();
    }
    
    // Executes the request from the ui thread
    private static void runFacebookRequestInUIThread(final Request request) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			Request.executeBatchAsync(request);
    		}
    	});
    }
    
    public static String facebook_applicationID() {
    	return applicationID;
    }
    
    /**
     * Returns true only if the active session already holds every requested name. An empty array
     * gives true, since containsAll of an empty list always holds. The session is used without a
     * null check.
     */
    public static boolean facebook_hasPermissions(String[] requestedPermissions) {
    	Session session = getSession();
    	List<String> permissions = session.getPermissions();
    	
    	final List<String> newPermission = Arrays.asList(requestedPermissions);
    	
    	return permissions.containsAll(newPermission);
    }
    
    /**
     * Sets the pause flag first, so a resume caused by the login activity waits for the flow to
     * finish. The request ID is stored on the UI thread and read back by requestFacebookID,
     * requestFacebookIDnotNecessary or requestFacebookIDFailed when the session callback reports
     * the outcome. A still-pending ID is logged and then overwritten. If the activity is already
     * gone, the method returns with the pause flag still set.
     */
    public static void facebook_login_with_read_permissions(final int requestID, final String[] permissions) {
    	facebookPauseResumeAtomic.set(true);

    	final Activity activity = getActivity();
    	if(activity == null) {
    		Log.e("Facebook", "Activity is null!");
    		return;
    	}
    	
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		Session session = getSession();
            	if(session != null) {
        			if (facebookLoginRequestID != -1 ){
    	    			Log.e("facebook", "facebookLoginRequestID is not -1");
    	    		}
    	    		facebookLoginRequestID = requestID;
    	    		
    	    		session.openForRead(new Session.OpenRequest(activity)
					    .setPermissions(Arrays.asList(permissions)));
            	} else{
            		Log.e("com.dalralor", "Session is NULL!!!!!!!");
            	}
    		}
    	});
    }


    /**
     * Same flow as facebook_login_with_read_permissions, except that the session is opened with
     * openForPublish. The result arrives as a loginCallback through the shared session callback.
     */
    public static void facebook_login_with_publish_permissions(final int requestID, final String[] permissions) {
    	facebookPauseResumeAtomic.set(true);
    	final Activity activity = getActivity();
    	if(activity == null) {
    		Log.e("Facebook", "Activity is null!");
    		return;
    	}
    	
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		Session session = getSession();
            	if(session != null) {
        			if (facebookLoginRequestID != -1 ){
    	    			Log.e("facebook", "facebookLoginRequestID is not -1");
    	    		}
    	    		facebookLoginRequestID = requestID;
    	    		
    	    		session.openForPublish(new Session.OpenRequest(activity).setPermissions(Arrays.asList(permissions)));

            	} else{
            		Log.e("com.dalralor", "Session is NULL!!!!!!!");
            	}

    		}
    	});
    }
    
    /**
     * createReauthorizeRequest runs before the request is sent because it sets
     * reauthorizePermissions. While that field is non-null, onSessionStateChange sends the next
     * state change to onReauthorizationSessionStateChange, which answers with reauthorizeCallback
     * instead of loginCallback. With no active session, nothing is started and nothing is
     * reported.
     */
    public static void facebook_read_reauthorize(final int requestID, final String[] newPermissionsArray){
    	final Session session = getSession();
    	if(session != null) {
    		final List<String> newPermission = Arrays.asList(newPermissionsArray);
    		Log.e("FacebookSDK", "Get read reauthorization");

			final Session.NewPermissionsRequest reauthRequest = createReauthorizeRequest(newPermission);
			// This will let the activity wait before resume to finish async action
			facebookPauseResumeAtomic.set(true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (facebookLoginRequestID != -1) {
						Log.e("facebook", "facebookLoginRequestID is not -1");
					}
					facebookLoginRequestID = requestID;

					session.requestNewReadPermissions(reauthRequest);
				}
			});

    	}
    }
    
    /**
     * Publish counterpart of facebook_read_reauthorize, with the same order of steps: record the
     * permissions, set the pause flag, then store the request ID and send the request on the UI
     * thread.
     */
    public static void facebook_publish_reauthorize(final int requestID, final String[] newPermissionsArray){
    	final Session session = getSession();
    	if(session != null) {
    		final List<String> newPermission = Arrays.asList(newPermissionsArray);
    		Log.e("FacebookSDK", "Get publish reauthorization");
			final Session.NewPermissionsRequest reauthRequest = createReauthorizeRequest(newPermission);
			// This will let the activity wait before resume to finish async action
			facebookPauseResumeAtomic.set(true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (facebookLoginRequestID != -1) {
						Log.e("facebook", "facebookLoginRequestID is not -1");
					}
					facebookLoginRequestID = requestID;

					session.requestNewPublishPermissions(reauthRequest);
				}
			});

    	}
    }


    /**
     * Non-null only between createReauthorizeRequest and the next session state change.
     * onReauthorizationSessionStateChange copies it and sets it back to null.
     */
    private static List<String> reauthorizePermissions = null;

	/**
	 * Keeps a private copy of the requested names so that a later change to the caller's list
	 * cannot alter what is checked after the grant. Returns null when the activity is gone, but
	 * reauthorizePermissions is still set in that case.
	 */
	private static Session.NewPermissionsRequest createReauthorizeRequest(final List<String> newPermission) {
		reauthorizePermissions = new ArrayList<String>(newPermission);

		// Requesting new permission
		Session.NewPermissionsRequest newRequest = null;
		final Activity activity = getActivity();
		if(activity != null)
			newRequest = new Session.NewPermissionsRequest(activity, newPermission);
		else {
			Log.e("facebook", "Activity is null");
		}
		return newRequest;
	}

    
    /**
     * After clearing the token, a fresh unopened Session becomes the active one, so getSession
     * keeps returning a non-null session for later login calls.
     */
    public static void facebook_logout() {
    	Session session = getSession();
    	if(session != null){
    		session.closeAndClearTokenInformation();
    		
    		Session.setActiveSession(new Session(MyApplication.getStaticApplicationContext()));
    	}
    }
    
    /**
     * Set to true on CREATED and CREATED_TOKEN_LOADED, and to false after the user ID is fetched.
     * When it is false, an opened session reports a login with facebookID 0 instead of querying
     * /me again.
     */
    static boolean facebookIDqueryNeeded = true;
    static boolean facebookIDqueryRunning = false;
    
    /**
     * Only one /me query runs at a time. A second call made while facebookIDqueryRunning is true
     * returns at once and reports nothing. The flag is cleared on the GL thread after a success,
     * or in the SDK callback after a failure.
     */
    private static void requestFacebookID() {
    	Log.e("FacebookSDK", "Request FBID");
    	if(facebookIDqueryRunning) {
        	Log.e("FacebookSDK", "[ERROR] ID query already running. Skip");
    		return;
    	}

    	facebookIDqueryRunning = true;

    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// make request to the /me API
    			Request.newMeRequest(getSession(), new Request.GraphUserCallback() {

    				// callback after Graph API response with user object
    				@Override
    				public void onCompleted(GraphUser user, Response response) {
    					if (user != null) {
    						String facebookID = user.getId();
    						// The Graph user ID string is turned into a long for loginCallback.
    						// For example, "1234" becomes 1234L.
    						final long facebookIDLong = Long.parseLong(facebookID);
    						final String accessToken = getSession().getAccessToken();
    							
    						// Called back on GL thread

    						runOnGLThread(new Runnable() {
    							@Override
    							public void run() {
    								Log.e("FacebookSDK", "FBID retrieved");
    								facebookIDqueryNeeded = false;
    								facebookIDqueryRunning = false;
    								// The pending ID is read and reset on the GL thread right
    								// before the callback, so the next login can store its own ID
    								// without a warning.
    								int requestID = facebookLoginRequestID;
    								facebookLoginRequestID = -1;
    								loginCallback(true, requestID, facebookIDLong, accessToken);
    							}
    						});

    					} else {
    						requestFacebookIDFailed();
    						facebookIDqueryRunning = false;
    					}
    				}
    			}).executeAsync();
    		}
    	});
    }
    
    /**
     * Reports a failed login with facebookID 0 and a null token, and frees the pending request ID.
     */
    static void requestFacebookIDFailed() {
    	Log.e("FacebookSDK", "Request FBID Failed");
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				int requestID = facebookLoginRequestID;
				facebookLoginRequestID = -1;
				loginCallback(false, requestID, 0, null);
			}
		});
    }

    /**
     * Used when the ID was already fetched earlier. It reports success with facebookID 0 and the
     * session's current access token.
     */
    private static void requestFacebookIDnotNecessary() {
    	Log.e("FacebookSDK", "Request FBID Not necessary");
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				final String accessToken = getSession().getAccessToken();
				int requestID = facebookLoginRequestID;
				facebookLoginRequestID = -1;
				loginCallback(true, requestID, 0, accessToken);
			}
		});
    }
 
    public static boolean facebook_isBusyWithFacebookIDquery() {
    	return facebookIDqueryRunning;
    }
    
    /**
     * Holds -1 when no login or reauthorization is pending. Each path that reports a loginCallback
     * or reauthorizeCallback resets it to -1.
     */
    static int facebookLoginRequestID = -1;
    private static int sharedDialogRequestID = -1;
    private static UiLifecycleHelper uiHelper;
    private static WeakReference<Activity> mainActivityWeakRef;
    private static String applicationID;

    /**
     * Set to true when a login or reauthorization starts, and set back to false only by
     * onPauseCompleted.
     */
    private static AtomicBoolean facebookPauseResumeAtomic = new AtomicBoolean(false);
    
    /**
     * Expects reauthorizePermissions to be non-null, as onSessionStateChange ensures before
     * calling. Success needs an opened state whose permission list contains every requested name.
     * For example, if ["publish_actions"] was requested and the granted list includes it,
     * reauthorizeCallback gets true and the token. A null list, a missing name or any other state
     * reports false with a null token.
     */
    public static void onReauthorizationSessionStateChange(SessionState state,
                                 Exception exception) {
    	final Session session = getSession();
    	// Copied before the field is cleared so that later checks still see the requested names,
    	// while the next state change is no longer taken for a reauthorization.
    	final List<String> permissionCopy = new ArrayList<String>(reauthorizePermissions); // A copy on current thread
    	reauthorizePermissions = null;

        switch (state) {
	    	case OPENED:
	    	case OPENED_TOKEN_UPDATED:
	    		final List<String> finalPermissions = session.getPermissions();
	
	    		if (finalPermissions != null && finalPermissions.containsAll(permissionCopy)) {
	    			Log.e("FacebookSDK", "New publish permission granted");
	    			
	    			runOnGLThread(new Runnable() {
						@Override
						public void run() {
							final String accessToken = getSession().getAccessToken();
							int requestID = facebookLoginRequestID;
							facebookLoginRequestID = -1;
							reauthorizeCallback(true, requestID, 0, accessToken);
						}
					});
	    		} else {
	    			Log.e("FacebookSDK", "New publish permission NOT granted");
	    			
	    			runOnGLThread(new Runnable() {
						@Override
						public void run() {
							int requestID = facebookLoginRequestID;
							facebookLoginRequestID = -1;
			    			reauthorizeCallback(false, requestID, 0, null);
						}
					});
	    		}
	    		break;
	    	default:
    			Log.e("FacebookSDK", "[ERROR] New publish permission NOT granted. " + state.toString());
    			
    			runOnGLThread(new Runnable() {
					@Override
					public void run() {
						int requestID = facebookLoginRequestID;
						facebookLoginRequestID = -1;
		    			reauthorizeCallback(false, requestID, 0, null);
					}
				});
    			break;
        }
    }
    
    /**
     * Sends each state change to either the reauthorization branch or the login branch. An opened
     * session ends the login either with a /me query or, when the ID is already known, with an
     * immediate success report. CLOSED_LOGIN_FAILED reports failure and then installs a fresh
     * Session, so the next login starts from an unopened one.
     */
    private static void onSessionStateChange(Session session, SessionState state,
                                 Exception exception) {
        Log.e("FacebookSDK", "FacebookSessionState: " + state);
        
        // Check if this is reauthorization
        if (reauthorizePermissions != null) {
        	Log.e("FacebookSDK", "This is a reauthorization request");
        	onReauthorizationSessionStateChange(state, exception);
        	
        } else {
	        switch (state) {
		        case CREATED:
		        	facebookIDqueryNeeded = true;
		        	break;
		        	
		        case CREATED_TOKEN_LOADED:
		        	facebookIDqueryNeeded = true;
		        	break;
		
		        case OPENED:
		        case OPENED_TOKEN_UPDATED:
		    		if(facebookIDqueryNeeded) {
		    			requestFacebookID();
		    		}
		    		else {
		    			requestFacebookIDnotNecessary();
		    		}
		        	break;
		
		        	
		        case CLOSED_LOGIN_FAILED:
		        	requestFacebookIDFailed();
		    		Session.setActiveSession(new Session(MyApplication.getStaticApplicationContext()));
		
		        	break;
		        	
		        default:
		            break;
	        }
        
        }

    }
    
	/**
	 * The one status callback handed to UiLifecycleHelper in onCreate. Every session state change
	 * passes through it.
	 */
	private static Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	public void call(Session session,
	        SessionState state, Exception exception) {
	    	Log.d("android.facebookimpl", "SessionStateChange callback " + state);

	    	onSessionStateChange(session, state, exception);
	}
	};
	
	
	public static boolean facebook_hasUserLogined() {
		Session session = getSession();
		return session != null ? session.isOpened() : false;
	}
	
	/**
	 * Returns null when the response has no multi-result or no data array, so callers must check
	 * for null before iterating.
	 */
	static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> clazz) {
		List<T> list = null;
		GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
		if (multiResult != null) {
			GraphObjectList<GraphObject> data = multiResult.getData();
			if (data != null) {
				list = data.castToListOf(clazz);
			}
		}

		return list;
	}	
	
		
	/**
	 * Asks for the user's friends with the name, id and installed fields. Only friends whose
	 * installed property is Boolean TRUE are kept. success follows from the response error alone.
	 * An exception while parsing ends the loop but keeps the users added so far, and the array is
	 * still sent.
	 */
	public static void facebook_getAppUsers(final int requestID, String fql) {
		Bundle params = new Bundle();
        params.putString("fields", "name,id,installed");

        Request r = new Request(getSession(), "me/friends", params, null, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				final boolean success = response.getError() == null;
				final List<FacebookUser> facebookusers = new ArrayList<FacebookUser>();

				if(success) {
					try {
						List<GraphUser> users = typedListFromResponse(response, GraphUser.class);
						if (users != null) {
							for (GraphUser u : users) {								
								long uid = Long.parseLong( u.getId());
								String name = u.getName();									
								
								// Only friends who have installed the application are accepted
								Boolean installed = (Boolean) u.getProperty("installed");
								if (Boolean.TRUE.equals(installed)) {
									facebookusers.add(new FacebookUser(uid, name));									
								}
							}
						}
					} catch (Exception e){}
				}
				final FacebookUser[] facebookUserArray = facebookusers.toArray(new FacebookUser[0]);

				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						getAppUserCallback(success, requestID, facebookUserArray);
					}
				});
			}
		});
		
		runFacebookRequestInUIThread(r);
	}
	
	/*
	 * Result handler shared by the web dialogs (e.g. the feed dialog)
	 * */
	public static void onDialogResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				dialogCallback(success, requestID);
			}
		});
	}
	
	/**
	 * The bundle is copied on the calling thread and handed to the dialog unchanged. The dialog
	 * counts as posted only when its result holds a post_id. A null result, such as a closed
	 * dialog or an error, reports false. A missing activity reports false at once.
	 */
	public static void facebook_feeddialog(final int requestID, BundleCreator bundleCreator) {
		final Bundle bundle = bundleCreator.getBundleCopy();
			
		Log.e("Facebook", "Show Feed Dialog");
		
		final Activity activity = getActivity();
		if(activity == null) {
			Log.e("Facebook", "Activity is null!");
			onDialogResult(false, requestID);
		}
		else
		{

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebDialog feedDialog = (
							new WebDialog.FeedDialogBuilder(activity, getSession(), bundle))
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values, FacebookException error) {
									if(values == null)
									{
										onDialogResult(false, requestID);
									}
									else
									{
										// Getting the returned values
									    String postId = values.getString("post_id"); //will return the post ID

									    if (postId != null) {
									        Log.e("Facebook", "FB post feed successfully");
											onDialogResult(true, requestID);
									    } else {
									        Log.e("Facebook", "FB post feed Failed");
											onDialogResult(false, requestID);
									    }
									}
								}
							}).build();
			        feedDialog.show();
				}
			});
		}
	}
	
	public static void onShareDialogResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				shareDialogCallback(success, requestID);
			}
		});
	}

	/**
	 * Returns false when there is no activity; otherwise the SDK decides whether the native share
	 * dialog can be shown.
	 */
	public static boolean facebook_canPresentShareDialog() {
		Activity activity = getActivity(); 
		return activity != null ? FacebookDialog.canPresentShareDialog(activity,  FacebookDialog.ShareDialogFeature.SHARE_DIALOG) : false;
	}
	
	/**
	 * Reports false at once when the activity is gone or the share dialog cannot be presented.
	 * Otherwise the request ID is saved in sharedDialogRequestID, and onActivityResult reports it
	 * after the dialog returns. The present call is tracked by uiHelper so that the result can be
	 * matched to this dialog.
	 */
	public static void facebook_shareDialog(final int requestID, BundleCreator bundleCreator) {
		final Bundle bundle = bundleCreator.getBundleCopy();		
		Log.e("Facebook", "Show Share Dialog");
		
		
		final Activity activity = getActivity();
		if(activity == null) {
			Log.e("Facebook", "Activity is null!");
			onShareDialogResult(false, requestID);
		}
		else if (!FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG) ){
	        Log.e("Facebook", "Facebook App is not installed");
			onShareDialogResult(false, requestID);
		}
		else
		{
			sharedDialogRequestID = requestID;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        String name = (String)bundle.get("name");
			        String description = (String)bundle.get("description");
			        String pictureURL = (String)bundle.get("picture");
			        String link = (String)bundle.get("link");
			        String caption = (String)bundle.get("caption");
			        String to = (String)bundle.get("to"); // comma separated list of friends		         
			        
			        List<String> friendList = null;
			        if (to != null) {
			        	// Splits on commas only, with no trimming. For example, "11,22" becomes
			        	// ["11","22"], while "11, 22" gives "11" and " 22".
			        	friendList = Arrays.asList(to.split(","));
			        }

			        FacebookDialog.ShareDialogBuilder shareDialogBuilder = (
							new FacebookDialog.ShareDialogBuilder(activity))
			        		.setLink(link)
			        		.setCaption(caption)
			        		.setPicture(pictureURL)
			        		.setName(name)
			        		.setDescription(description)
							;
			        
			       if (friendList != null)
			    	   shareDialogBuilder.setFriends(friendList);
			        
			       FacebookDialog shareDialog = shareDialogBuilder.build();
			       uiHelper.trackPendingDialogCall(shareDialog.present());
				}
			});
		}
	}
	
	private static void onUploadPhotoResult(final boolean success, final int requestID) {
	    runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
	        	uploadPhotoCallback(success, requestID);
	        }
	    });
	}

	
	/**
	 * POSTs the copied bundle to me/photos. Success means only that the response carries no error.
	 */
	public static void facebook_uploadPhoto(final int requestID, BundleCreator bundleCreator) {		
		Log.e("FacebookSDK", "Upload photo request with publish permission. GO!");
	    Bundle bundle = bundleCreator.getBundleCopy();
	    
		Request r = new Request(getSession(), "me/photos", bundle, HttpMethod.POST, new Request.Callback() {
		    @Override
		    public void onCompleted(Response response) {
		        if (response.getError() == null) {
			        Log.e("FacebookSDK", "Upload photo success");
			        onUploadPhotoResult(true, requestID);
		        } else {
			        Log.e("FacebookSDK", "Upload photo failed");
			        onUploadPhotoResult(false, requestID);
		        }                
		    }
		});
		
		runFacebookRequestInUIThread(r);
	}
	
	// Not a JNI function. Just a helper function to make the AppRequests be similar to Facebook dialogs
	static void onAppRequestsResult(final boolean success, final int requestID) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				appRequestsCallback(success, requestID);
			}
		});
	}
	
	/**
	 * Shows the requests dialog with the copied bundle. It counts as sent only when its result
	 * holds a "request" value. A null result, or a result without that key, reports false.
	 */
	public static void facebook_appRequests(final int requestID, BundleCreator bundleCreator) {
		final Bundle params = bundleCreator.getBundleCopy();

		final Activity activity = getActivity();
		if(activity == null) {
			Log.e("Facebook", "Activity is null!");
			onAppRequestsResult(false, requestID);
		}
		else
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					  WebDialog feedDialog = (
								new WebDialog.RequestsDialogBuilder(activity, getSession(), params))						
								.setOnCompleteListener(new WebDialog.OnCompleteListener() {
									@Override
									public void onComplete(Bundle values, FacebookException error) {
										if (values == null) {
											onAppRequestsResult(false, requestID);
										}
										else
										{
											  String requestId = values.getString("request");
											  if (requestId != null) {

												  onAppRequestsResult(true, requestID);
											  }
											  else
											  {
												  
												  onAppRequestsResult(false, requestID);
											  }
										}
									}
								})
								.build()
					  ;
					  feedDialog.show();
				}
			});
		}
	}
	
	
	// Helper function for ScoreAPI non-JNI
	private static void onScoreAPIPutResult(final boolean success, final int requestID) {
	    runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
				scoreAPIPutCallback(success, requestID);
	        }
	    });
	}

	/**
	 * Two chained requests: a GET of /me/scores runs on the UI thread, and its callback decides
	 * whether to POST the score bundle to me/scores. newScore is used only in that comparison; the
	 * POSTed value comes from the bundle.
	 */
	public static void facebook_scoreAPIPut(final int requestID, BundleCreator bundleCreator, final int newScore) {
		
        // The stored score is read first; the new score is only posted if it is not lower

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Request readRequest =
						new Request(getSession(), "/me/scores", null, HttpMethod.GET, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								FacebookRequestError error = response.getError();
								if (error != null) {
									onScoreAPIPutResult(false, requestID);
								} else {
									// The stored score is the first of the "data" list. A missing
									// stored score is treated as no score, so the new one is
									// always posted.
									List<GraphObject> scores = typedListFromResponse(response, GraphObject.class);
									Integer oldScore = (scores == null || scores.isEmpty()) ? null
											: (Integer) scores.get(0).getProperty("score");
									// Only a stored score strictly higher than newScore stops the
									// post. For example, a stored 120 with newScore 100 returns
									// here, while a stored 100 with newScore 100 posts.
									if (oldScore != null && oldScore > newScore) {
										return; // Do nothing, if new score does not meet the requirements
									}

									final Bundle params = bundleCreator.getBundleCopy();

									// Post the score to the score api, again a POST with a score field
									Request postScoreRequest = new Request(Session.getActiveSession(),
											"me/scores", params, HttpMethod.POST, new Request.Callback() {
										@Override
										public void onCompleted(Response response) {
											FacebookRequestError error = response.getError();
											if (error != null) {

												onScoreAPIPutResult(false, requestID);
											} else {
												onScoreAPIPutResult(true, requestID);
											}
										}
									});

									postScoreRequest.executeAsync();
								}
							}
						});
				readRequest.executeAsync();
			}
		});
	}

	// Helper function for CheckPageLiked non-JNI
	static void onCheckPageLikedResult(final boolean success, final int requestID, final boolean liked) {
	    runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
				checkPageLikedCallback(success, requestID, liked);
	        }
	    });
	}
	
	/**
	 * Queries the user's likes for one page. The path for facebookID 42 and pageID 7 is
	 * "/42/likes/7". A request without an error reports success even when the page is not liked,
	 * and liked is true only when the object carries created_time.
	 */
	public static void facebook_checkPageLiked(final int requestID, BundleCreator bundleCreator, final long facebookID, final int pageID) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Bundle params = bundleCreator.getBundleCopy();

				String requestString = "/" + facebookID + "/likes/" + pageID;
				Request request = new Request(getSession(), requestString, params, HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							onCheckPageLikedResult(false, requestID, false);
						}
						else
						{
							// the page counts as liked when the returned object has a created_time
							GraphObject graph_object = response.getGraphObject();
							if ((graph_object != null) && (graph_object.getProperty("created_time") != null) ) {
								onCheckPageLikedResult(true, requestID, true);
							} else {
								onCheckPageLikedResult(true, requestID, false);
							}
						}
					}
				});
				request.executeAsync();
			}
		});

	}
	
	// Helper function for PostToMyFeedGraphAPI non-JNI
	static void onPostToMyFeedGraphAPIResult(final boolean success, final int requestID) {
	    runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
	        	postToMyFeedGraphAPICallback(success, requestID);
	        }
	    });
	}

	/**
	 * POSTs the copied bundle to /me/feed. The result reflects only whether the response had an
	 * error.
	 */
	public static void facebook_postToMyFeedGraphAPI(final int requestID, BundleCreator bundleCreator) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Bundle params = bundleCreator.getBundleCopy();

				Request request = new Request(getSession(), "/me/feed", params, HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							onPostToMyFeedGraphAPIResult(false, requestID);
						}
						else
						{
							onPostToMyFeedGraphAPIResult(true, requestID);
						}
					}
				});
				request.executeAsync();
			}
		});


	}
	
	// Callbacks implemented in native code
	public static native void appRequestsCallback(boolean success, int requestID);

	public static native void checkPageLikedCallback(boolean success, int requestID, boolean liked);

	public static native void dialogCallback(boolean success, int requestID);

	public static native void getAppUserCallback(boolean success, int requestID, FacebookUser[] users);

	/**
	 * facebookID is the numeric user ID only after a fresh /me query; the other success path and
	 * all failures pass 0.
	 */
	public static native void loginCallback(boolean success, int requestID, long facebookID, String accessToken);

	public static native void postToMyFeedGraphAPICallback(boolean success, int requestID);

	/**
	 * Every call made from this class passes 0 as facebookID. The token is non-null only on
	 * success.
	 */
	public static native void reauthorizeCallback(boolean success, int requestID, long facebookID, String accessToken);

	public static native void scoreAPIPutCallback(boolean success, int requestID);

	public static native void shareDialogCallback(boolean success, int requestID);

	public static native void uploadPhotoCallback(boolean success, int requestID);
    
}
