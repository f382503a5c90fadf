/*
 * Runs the profile-completion screen, where the user sets a display name, a tagline and a profile
 * picture, or imports the name and picture from Facebook, then submits them and moves on to
 * contact sync. init wires the views and listeners, and refreshData prefills the fields from the
 * user's cached server data. Network work runs inside Promise chains whose steps post UI changes
 * back through runOnUiThread. A shared progress-bar overlay is shown before each request and
 * hidden when its result is handled. The photo-upload handler is kept in a field so both picture
 * entry points route their upload result through the same code.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupUserPicture;
import com.nordero.chat.DataAccessLayer.DataAccessLayerCompleteProfile;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.SocialNetworks.SocialNetwork;
import com.nordero.chat.SocialNetworks.SocialNetworkFactory;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsTracking;

import org.acra.ACRA;
import org.json.JSONObject;

public class ActivityMyProfileSettings extends Activity {
	private static final String TAG = "ActivityMyProfileSettings";
	/**
	 * The save button is enabled only when the name, after newline removal, has at least this many
	 * characters. For example, "Al" keeps it disabled and "Ali" enables it.
	 */
	private final static int MIN_CHARS_NAME = 3;
	/**
	 * Enforced by the LengthFilter set in init, so longer typed or pasted text is cut to 50
	 * characters.
	 */
	private final static int MAX_CHARS_NAME = 50;
	private final static int MAX_CHARS_TAGLINE = 100;

	private Context context;

	private RelativeLayout layoutMain;
	private ComponentMenuBar componentMenuBar;
	private ComponentIconUser iconUser;
	private ImageView imageViewEditIcon;
	private EditText editTextName;
	private TextView textViewPhotoTitle;
	private EditText editTextTagline;
	private RelativeLayout layoutFacebookImport;
	private RelativeLayout layoutProgressBar;
	
	// PubSub
	private PubSubRunnable pubSubRunnableProfilePhotoUploadFinished;

	/**
	 * requestWindowFeature must run before setContentView, which happens inside init; doing it
	 * after content is set makes Android throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();

	}

	/**
	 * Builds the whole screen, so it should run once per activity instance. The click listeners
	 * read pubSubRunnableProfilePhotoUploadFinished, which is assigned further down, but they only
	 * read it when a click fires, so by then it is set.
	 */
	public void init() {
		context = this;
		setContentView(R.layout.activity_my_profile_settings);
		layoutMain = findViewById(R.id.layoutMain);
		componentMenuBar = findViewById(R.id.componentMenuBar);
		iconUser = findViewById(R.id.iconUser);
		imageViewEditIcon = findViewById(R.id.imageViewEditIcon);
		editTextName = findViewById(R.id.editTextName);
		textViewPhotoTitle = findViewById(R.id.textViewPhotoTitle);
		editTextTagline = findViewById(R.id.editTextTagline);
		layoutFacebookImport = findViewById(R.id.layoutFacebookImport);
		layoutProgressBar = findViewById(R.id.layoutProgressBar);

		// Fix status bar height - if needed
		Utils.fixStatusBarHeight(context, layoutMain);

		// setFilters replaces any filters the layout declared, so the length limit is the only
		// input filter on each field.
		editTextName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CHARS_NAME) });
		editTextTagline.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CHARS_TAGLINE) });

		editTextName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Remove any "\n"'s that are still there
				int index = e.toString().indexOf("\n");
				// Each pass removes one newline and rescans the current text. Editing e here can
				// re-enter this watcher, but the loop still ends because every pass leaves one
				// fewer newline.
				while (index != -1) {
					e.replace(index, index + 1, "");
					index = e.toString().indexOf("\n");
				}

				// The check runs on the stripped text. Pasting "Jo\n", for example, leaves "Jo"
				// (length 2), so save stays disabled.
				if (e.length() >= MIN_CHARS_NAME) {
					componentMenuBar.setButtonEnabled("save", true);
				} else {
					componentMenuBar.setButtonEnabled("save", false);
				}
			}
		});

		// Returning true for ENTER swallows both its down and up events, so the key never inserts
		// a newline. The text watcher above covers newlines that arrive by paste.
		editTextName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consume any event of the "enter" button
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
		});

		editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				// IME_NULL is reported for a plain enter key rather than an action button, so both
				// ways of finishing the input hide the keyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					Utils.setKeyboardVisible(context, editTextName, false);
					handled = true;
				}
				return handled;
			}
		});

		editTextName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP is tracked, so one tap sends one event. Returning false leaves
				// the touch to the EditText, so focus and cursor placement still work.
				if ((event != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
					UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "FirstAndLastName", "", 0L);
				}

				return false;
			}
		});

		editTextTagline.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Remove any "\n"'s that are still there
				int index = e.toString().indexOf("\n");
				while (index != -1) {
					e.replace(index, index + 1, "");
					index = e.toString().indexOf("\n");
				}
			}
		});

		// Mirrors the name field's behaviour for the tagline. The tagline has no minimum length,
		// so it never affects the save button.
		editTextTagline.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					Utils.setKeyboardVisible(editTextTagline.getContext(), editTextTagline, false);
					handled = true;
				}
				return handled;
			}
		});

		editTextTagline.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consume any event of the "enter" button
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
		});

		editTextTagline.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
					UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "EditStatus", "", 0L);
				}

				return false;
			}
		});

		// With no picture yet, tapping the icon opens the add-picture popup. With a picture, it
		// opens a full view of the current one.
		iconUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.setKeyboardVisible(context, editTextName, false);
				final String iconUrl = iconUser.getIconUrl();
				// iconUrl is captured before the shake animation starts. The else branch shows
				// this captured URL, even if the icon changes while the animation runs.
				if ((iconUrl == null) || (iconUrl.length() == 0)) {
					// Animate the user-icon
					Utils.performAnimationShake(iconUser, null, new Runnable() {
						@Override
						public void run() {
							String title = context.getString(R.string.user_pictures_popup_add_profile_title);
							String iconUrl = iconUser.getIconUrl();
							// This is computed after the shake finishes, so it reflects the icon
							// state at the moment the popup opens. The accept button is enabled
							// only when there is still no picture.
							boolean acceptButtonEnabled = (iconUrl == null) || (iconUrl.length() == 0);
							// The first callback shows the progress bar on the UI thread. The
							// second forwards the upload result to the shared handler, which hides
							// the progress bar again.
							UtilsPictureAdd.showPopup(context, title, true, true, acceptButtonEnabled, "Complete Profile", new RunnableArgs() {
								@Override
								public void run(Object... arg) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											layoutProgressBar.setVisibility(View.VISIBLE);
										}
									});
								}
							}, new RunnableArgs() {
								@Override
								public void run(Object... arg) {
									// arg[0] is passed as is. The handler ignores anything that is
									// not a JSONObject.
									pubSubRunnableProfilePhotoUploadFinished.run(arg[0]);
								}
							});
						}
					});

					UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "AddPhoto", "", 0L);
				} else {
					// Animate the user-icon
					Utils.performAnimationShake(iconUser, null, new Runnable() {
						@Override
						public void run() {
							ComponentPopupUserPicture componentPopupUserPicture = new ComponentPopupUserPicture(context);
							componentPopupUserPicture.set(iconUrl);
							componentPopupUserPicture.show();
						}
					});

					UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "ShowCurrentPicture", "", 0L);
				}
			}
		});

		// Both fields lose focus before the popup opens, so neither pulls the keyboard back up
		// over it.
		imageViewEditIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.setKeyboardVisible(context, editTextName, false);
				editTextName.clearFocus();
				editTextTagline.clearFocus();

				// Animate the edit-icon
				Utils.performAnimationShake(imageViewEditIcon, null, new Runnable() {
					@Override
					public void run() {
						String title = context.getString(R.string.user_pictures_popup_add_profile_title);
						String iconUrl = iconUser.getIconUrl();
						boolean acceptButtonEnabled = (iconUrl == null) || (iconUrl.length() == 0);
						UtilsPictureAdd.showPopup(context, title, true, true, acceptButtonEnabled, "Complete Profile", new RunnableArgs() {
							@Override
							public void run(Object... arg) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										layoutProgressBar.setVisibility(View.VISIBLE);
									}
								});
							}
						}, new RunnableArgs() {
							@Override
							public void run(Object... arg) {
								pubSubRunnableProfilePhotoUploadFinished.run(arg[0]);
							}
						});
					}
				});

				UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "EditProfilePicture", "", 0L);
			}
		});
		
		// Handles an upload result: it reads the new image URL, resets the user's cached data and
		// updates the icon on the UI thread. A null or non-JSONObject argument is skipped
		// entirely.
		pubSubRunnableProfilePhotoUploadFinished = new PubSubRunnable() {
			@Override
			public void run(Object arg) {
				if ((arg != null) && (arg instanceof JSONObject)) {
					// Get the URL of the uploaded image
					final String iconUrl = ((JSONObject)arg).optString("url", null);

					// Prepare userId
					String userId = Utils.getUserId();
					// An empty user id skips the cache reset.
					if (userId.length() > 0) {
						DataAccessLayerUsers.markToReset(userId);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Hide the Progress-Bar
							layoutProgressBar.setVisibility(View.GONE);
	
							if (iconUrl != null) {
								// Assign the image URL to the icon
								iconUser.setIconUrl(iconUrl);
								imageViewEditIcon.setVisibility(View.VISIBLE);
								textViewPhotoTitle.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		};

		// This is the no-picture state: INVISIBLE keeps the edit icon's layout space while hiding
		// it. It changes once refreshData, an upload or a Facebook import supplies a picture.
		imageViewEditIcon.setVisibility(View.INVISIBLE);
		textViewPhotoTitle.setVisibility(View.VISIBLE);

		layoutFacebookImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPressFacebookImport();
			}
		});

		// The menu bar is prepared before refreshData. The disabled save button can then be
		// re-enabled by the name watcher when the prefilled name is set.
		prepareMenuBar();

		refreshData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back closes the add-picture flow first if it consumes the press, then any visible
		// generic popup. Only when neither is open does it leave the screen with the standard
		// transition.
		if (UtilsPictureAdd.onBackPressed(context, "Complete Profile") == false) {
			if (ComponentPopup.isVisible()) {
				ComponentPopup.hide();
			} else {
				finish();
				UtilsGoToActivity.setActivityTransition(context);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to both handlers, so camera or gallery picks and the Facebook login flow can
		// each finish.
		UtilsPictureAdd.activityResult(context, requestCode, resultCode, data);
		SocialNetwork.handleOnActivityResult(this, requestCode, resultCode, data);
	}

	private void prepareMenuBar() {
		componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
			@Override
			public void onClickButton(String buttonId) {
				// Only the "save" id is acted on; any other button id is ignored.
				if (buttonId.equals("save")) {
					onClickMenuBarButtonSave();
				}
			}
		});

		componentMenuBar.setButtonEnabled("save", false);
	}

	private void refreshData() {
		// Skip while an image upload is in progress or when there is no user
		if (!UtilsPictureAdd.isUploadingImageInProgress) {
			if (Utils.getUserId().length() != 0) {
				// With no connection, the popup's retry calls refreshData again, which re-runs
				// every guard above, including the upload check.
				if (!UtilsDevice.isInternetConnectionExist(context)) {
					// Show a popup to the user and let him/her know that there is no internet connection at this point
					Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {
						@Override
						public void onTryAgain() {
							refreshData();
						}
					});
				} else {
					// Show the progress-bar
					layoutProgressBar.setVisibility(View.VISIBLE);
		
					// Get the user data
					final Promise promise = new Promise().then(new PromiseRunnableThen() {
						@Override
						public Object run(Object[] arg) throws Exception {
							// Fetch the user data from the server
							DataAccessLayerUsers.getData(Globals.userId, true);
		
							return null;
						}
					}).then(new PromiseRunnableThen() {
						@Override
						public Object run(Object[] arg) throws Exception {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Get the user data from the cache (in case there is one!)
									JSONObject myUser = DataAccessLayerUsers.getDataFromCache(Globals.userId);
									if (myUser != null) {
										String icon = myUser.optString("icon", "");
										if (icon.length() > 0) {
											iconUser.setIconUrl(icon);
											imageViewEditIcon.setVisibility(View.VISIBLE);
											textViewPhotoTitle.setVisibility(View.GONE);
										}
		
										// Show the existing user's name
										String name = myUser.optString("firstName");
										if (name.trim().length() > 0) {
											editTextName.setText(name);
										}
		
										// Show the existing user's tagline
										JSONObject tagline = myUser.optJSONObject("tagline");
										if (tagline != null) {
											String taglineText = tagline.optString("text", "");
											if (taglineText.length() > 0) {
												editTextTagline.setText(taglineText);
											}
										}
		
									}

									// Hide the Progress-Bar
									layoutProgressBar.setVisibility(View.GONE);
								}
							});
		
							return null;
						}
					});
					// Fulfilling the root promise is what starts the chain; none of the steps run
					// before this call.
					promise.fulfill(null);
				}
			}
		}
	}

	private void onClickMenuBarButtonSave() {
		// Show the Progress-Bar
		layoutProgressBar.setVisibility(View.VISIBLE);
		
		// Perform the complete profile action
		final String name = editTextName.getText().toString();
		final String taglineText = editTextTagline.getText().toString();

		final Promise promise = new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				// Send the data to the server
				final JSONObject response = DataAccessLayerCompleteProfile.getData(name, taglineText, iconUser.getIconUrl());
				if (response != null) {
					JSONObject status = response.optJSONObject("status");
					// A missing "status" gives -1 and counts as failure. A status without "error"
					// gives 0 and counts as success. For example, {"status":{}} succeeds and {}
					// fails.
					int error = (status != null) ? status.optInt("error", 0) : -1;
					if (error == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Identity data from the response is stored before navigating, so
								// the next activity sees the updated user id and token.
								savePhoneValidationResult(response);

								// Go to the sync-contacts activity
								UtilsGoToActivity.goToActivitySyncContacts(context);
								finish();
							}
						});

						return null;
					}
				}

				// Reached for a null response, a missing status or any non-zero error. The user
				// gets a toast and the overlay is removed so they can retry.
				Utils.runOnUiThreadWithPromise(context, new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();

						// Hide the Progress-Bar
						layoutProgressBar.setVisibility(View.GONE);
					}
				});

				return null;
			}
		});
		// The steps below do not depend on the server result. Tracking, the cache reset and the
		// tagline tag run on every save tap, successful or not.
		promise.fulfill(null);

		// Prepare the local storage for the new data
		String userId = Utils.getUserId();
		if (userId.length() > 0) {
			DataAccessLayerUsers.markToReset(userId);
		}

		// Notify the Google Analytics about the Save button that was pressed
		UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "Save", "", 0L);

		// The following tracking should occur for the first time!
		if (UtilsLocalStorage.getLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_ProfileCompleted", false) == false) {
			UtilsTracking.sendGAEvent(context, "ui_action_AppLaunchFunnel", "ProfileCompleted", "", 0L);
			UtilsTracking.sendFCMEvent(this, "LaunchFunnel_ProfileCompleted", "", "");
			UtilsTracking.sendFBEvent(context, "AppLaunchFunnel_ProfileCompleted");

			UtilsTracking.sendDBEvent("AppLaunchFunnel:ProfileCompleted", "", null);

			UtilsLocalStorage.setLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_ProfileCompleted", true);
		}

		// Pushwoosh - in case the tagline differs from the default one
		if (!taglineText.equals(getResources().getString(R.string.profile_settings_default_tagline))) {
			Pushwoosh.updatePushwooshProfilesTag(context, "CM_TaglineUpdated", "CM_LastTaglineUpdate");

			UtilsTracking.sendFBEvent(context, "CM_UpdateTagline");
		}
	}

	/**
	 * The button is disabled for the whole import. Each ending of the chain re-enables it: applied
	 * data, null data or a rejection.
	 */
	private void onPressFacebookImport() {
		// Disable the Facebook button
		layoutFacebookImport.setEnabled(false);

		// Connect to the user's Facebook account and retrieve the profile data
		final SocialNetwork network = SocialNetworkFactory.get(context, SocialNetworkFactory.SocialNetworkType.FACEBOOK);
		// The four steps are: check the connection, log in if needed, fetch profile data, and
		// apply it to the UI. Each step returns a Promise, and the next step receives that
		// promise's fulfilled value as arg[0].
		final Promise isConnected = new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				// Request to know if the user had already connected
				final Promise isConnectedPromise = new Promise();
				network.isConnected(new SocialNetwork.OnActionListener() {
					@Override
					public void onSuccess() {
						UtilsDebug.logD("social", "Facebook is connected");
						// The state check keeps a repeated callback from fulfilling the same
						// promise twice.
						if (isConnectedPromise.getState() != Promise.State.FULFILLED) {
							isConnectedPromise.fulfill(true);
						}
					}

					@Override
					public void onFailure() {
						UtilsDebug.logD("social", "Facebook failed to connect");
						if (isConnectedPromise.getState() != Promise.State.FULFILLED) {
							isConnectedPromise.fulfill(false);
						}
					}
				});

				return isConnectedPromise;
			}
		}).then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				// Connect (if needed)
				final Boolean isConnected = (Boolean)arg[0];
				final Promise loggedIn = new Promise();
				// isConnected unboxes here; it is always true or false because the previous step
				// fulfills only with those values.
				if (!isConnected) {
					// Perform a login to facebook
					network.showLogin(new SocialNetwork.OnActionListener() {
						@Override
						public void onSuccess() {
							if (loggedIn.getState() != Promise.State.FULFILLED) {
								loggedIn.fulfill(true);
							}
						}

						@Override
						public void onFailure() {
							if (loggedIn.getState() != Promise.State.FULFILLED) {
								loggedIn.fulfill(false);
							}
						}
					});

				} else {
					if (loggedIn.getState() != Promise.State.FULFILLED) {
						loggedIn.fulfill(true);
					}
				}

				return loggedIn;
			}
		}).then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				final Boolean isLoggedIn = (Boolean)arg[0];
				final Promise profilePromise = new Promise();
				if (isLoggedIn) {
					final JSONObject data = new JSONObject();
					// getData fills the passed JSONObject in place and signals completion through
					// onDataReady. The promise is then fulfilled with that same object.
					network.getData(data, new SocialNetwork.OnDataReadyListener() {
						@Override
						public void onDataReady() {
							UtilsDebug.logD("social", "Data is ready");
							profilePromise.fulfill(data);
						}
					});
				} else {
					// A declined or failed login fulfills with null, which sends the last step
					// down its toast branch instead of rejecting.
					profilePromise.fulfill(null);
				}

				return profilePromise;
			}
		}).then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				JSONObject data = (JSONObject)arg[0];
				if (data != null) {
					String firstName = data.optString("first_name", "");
					String lastName = data.optString("last_name", "");
					// The space is added only when a last name exists. "Jane" with "Doe" gives
					// "Jane Doe", "Jane" alone gives "Jane", and an empty first name with "Doe"
					// gives " Doe".
					if (lastName.length() > 0) {
						lastName = " " + lastName;
					}
					
					final String iconUrl = data.optString("icon", "");
					final String name = firstName + lastName;
					Utils.runOnUiThreadWithPromise(context, new Runnable() {
						@Override
						public void run() {
							// Assign the data
							editTextName.setText(name);
	
							// The empty-string default means iconUrl is never null here. An empty
							// URL is still passed to the icon but leaves the edit icon and photo
							// title as they were.
							if (iconUrl != null) {
								iconUser.setIconUrl(iconUrl);
								if (iconUrl.length() > 0) {
									imageViewEditIcon.setVisibility(View.VISIBLE);
									textViewPhotoTitle.setVisibility(View.GONE);
								}
							}
	
							// Enable the button
							layoutFacebookImport.setEnabled(true);
						}
					});
				} else {
					Utils.runOnUiThreadWithPromise(context, new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "connection failed. please try again", Toast.LENGTH_SHORT).show();

							// Enable the button
							layoutFacebookImport.setEnabled(true);
						}
					});
				}

				return null;
			}
		}).onReject(new PromiseRunnableReject() {
			@Override
			public void run(Exception exception) {
				Utils.runOnUiThreadWithPromise(context, new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "connection failed. please try again", Toast.LENGTH_SHORT).show();

						// Enable the button
						layoutFacebookImport.setEnabled(true);
					}
				});
			}
		});

		// Fulfill
		isConnected.fulfill(null);

		// Notify Google Analytics
		UtilsTracking.sendGAEvent(context, "ui_action_CompleteProfile", "UseFB", "", 0L);
	}

	/**
	 * Stores the identity returned by the profile request. Missing "userId" or "userIdToken" keys
	 * are saved as empty strings, because optString falls back to "".
	 */
	private void savePhoneValidationResult(JSONObject response) {
		// Store the user's basic data
		Globals.userId = response.optString("userId");
		UtilsLocalStorage.setLocalStorageString(context, "identity", "userId", Globals.userId);

		String userIdToken = response.optString("userIdToken");
		UtilsLocalStorage.setLocalStorageString(context, "identity", "userIdToken", userIdToken);

		// Clean up the candidateId from our local cache as it is not needed in this mode
		Globals.candidateId = "";
		// The candidate id is cleared both in memory and in storage, so neither copy outlives the
		// switch to a full user id.
		UtilsLocalStorage.removeLocalStorage(Globals.context, "identity", "candidateId");

		// This flag is set only on the success path of the save request, since this method is
		// called from there alone.
		UtilsLocalStorage.setLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", true);

		// In case that an error has occurred, we should just erase it (if that so)
		UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "error");
		UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "extra");
		
		// Refresh the ACRA userId
		ACRA.getErrorReporter().putCustomData("userId", Globals.userId);
	}
}
