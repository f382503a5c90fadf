package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupUserPicture;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

/**
 * Profile screen for the signed-in user: it shows the user's icon, name and tagline from
 * DataAccessLayerUsers, lets the user edit them in place, and pushes the edits to the server when
 * the user leaves with the back button.
 */
public class ActivityMyProfile extends Activity {
    //fields
    private static final String TAG = "ActivityMyProfile";
    /**
     * Holds this activity as a Context for the anonymous listeners and helper calls; set at the
     * start of init before any listener can run.
     */
    private Context context;

    /**
     * Names shorter than this are never sent: in updateServerProfileData a typed "Jo" (2 chars)
     * neither triggers an update on its own nor replaces the stored name.
     */
    private static final int MIN_CHARS_NAME = 3;
    /**
     * Both maximums are enforced while typing through InputFilter.LengthFilter, so
     * updateServerProfileData never sees longer text.
     */
    private static final int MAX_CHARS_NAME = 50;
    private static final int MAX_CHARS_TAGLINE = 100;

    private ComponentMenuBar componentMenuBar;

    private ImageView imageViewEditIcon;
    private ImageButton imageButtonEditName;
    private ComponentIconUser iconUser;
    private EditText editTextName;
    private ImageButton imageButtonEditTagline;
    private RelativeLayout layoutProgressBar;
    private EditText editTextTagline;
    private RelativeLayout layoutMain;

    /**
     * Baseline values from the last displayUserInfo call, compared with the field contents on exit
     * to detect edits; they stay "" when the loaded profile has no usable name or tagline.
     */
    private String currentName;
    private String currentTagline;
    /**
     * Becomes true only once displayUserInfo has run; updateServerProfileData sends nothing while
     * it is false, so blank fields are never written over a profile that failed to load.
     */
    private boolean isProfileLoaded = false;

    /**
     * Handles the result of a profile-photo upload; it is invoked from the picture popup's second
     * callback, possibly off the UI thread, which is why it posts its view changes with
     * runOnUiThread.
     */
    private PubSubRunnable pubSubRunnableProfilePhotoUploadFinished;

    //events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which happens inside init, or Android rejects the window
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
    }

    //methods
    public void init() {
        this.context = this;

        //setup xml
        setContentView(R.layout.activity_my_profile);

        //initiate views and variables
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);

        iconUser = (ComponentIconUser) findViewById(R.id.iconUser);
        imageViewEditIcon = (ImageView) findViewById(R.id.imageViewEditIcon);

        imageButtonEditName = (ImageButton) findViewById(R.id.imageButtonEditName);
        imageButtonEditTagline = (ImageButton) findViewById(R.id.imageButtonEditTagline);

        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextTagline = (EditText) findViewById(R.id.editTextTagline);

        //fix status bar height (if needed)
        Utils.fixStatusBarHeight(context, layoutMain);

        //set properties, handlers
        editTextName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHARS_NAME)});
        // LengthFilter truncates typed or pasted text beyond the limit instead of rejecting the
        // whole input.
        editTextTagline.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHARS_TAGLINE)});
        editTextTagline.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Setting the raw input type to plain single-line text class lets the keyboard show the
        // Done action from the previous line rather than a newline key.
        editTextTagline.setRawInputType(InputType.TYPE_CLASS_TEXT);

        imageViewEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMyProfile.this.onClickEditIcon();
            }
        });

        imageButtonEditName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMyProfile.this.onClickEditName();
            }
        });

        imageButtonEditTagline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMyProfile.this.onClickEditTagline();
            }
        });

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String menuItemId) {
                ActivityMyProfile.this.onClickMenuBarButton(menuItemId);
            }
        });

        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every newline, including ones arriving in pasted text; the index is
                // recomputed after each removal because replace shifts later characters, e.g.
                // "a\nb\n" becomes "ab".
                int indexNewLine = s.toString().indexOf("\n");
                while (indexNewLine != -1) {
                    s.replace(indexNewLine, indexNewLine + 1, "");
                    indexNewLine = s.toString().indexOf("\n");
                }
            }
        });
        // Swallows the hardware Enter key so it cannot insert a line break; other keys fall
        // through with false.
        editTextName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    consumed = true;
                }
                return consumed;
            }
        });
        editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // IME_NULL is what arrives when Enter is pressed without an explicit action, so
                // both cases just hide the keyboard and consume the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    Utils.setKeyboardVisible(context, editTextName, false);
                    consumed = true;
                }
                return consumed;
            }
        });

        editTextTagline.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same newline stripping as the name field, so the tagline stays one line whatever
                // is pasted.
                int indexNewLine = s.toString().indexOf("\n");
                while(indexNewLine != -1) {
                    s.replace(indexNewLine, indexNewLine + 1, "");
                    indexNewLine = s.toString().indexOf("\n");
                }
            }
        });

        editTextTagline.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    Utils.setKeyboardVisible(editTextTagline.getContext(), editTextTagline, false);
                    consumed = true;
                }
                return consumed;
            }
        });

        // Consumes hardware Enter on the tagline for the same reason as on the name field.
        editTextTagline.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    consumed = true;
                }
                return consumed;
            }
        });

        pubSubRunnableProfilePhotoUploadFinished = new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                // Anything other than a JSONObject result is ignored, leaving the progress bar as
                // it is.
                if (arg != null && arg instanceof JSONObject) {
                    JSONObject json = (JSONObject) arg;
                    // A missing "url" yields null, in which case the progress bar is still hidden
                    // but the current icon is kept.
                    final String iconUrl = json.optString("url", null);

                    //reset in data
                    String myUserId = Utils.getUserId();
                    // Only a non-empty user id is flagged through markToReset.
                    if (myUserId.length() > 0) {
                        DataAccessLayerUsers.markToReset(myUserId);
                    }

                    //hide progress bar and set icon
                    ActivityMyProfile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutProgressBar.setVisibility(View.GONE);
                            if (iconUrl != null) {
                                iconUser.setIconUrl(iconUrl);
                            }
                        }
                    });
                }
            }
        };

        //set values
        layoutProgressBar.setVisibility(View.GONE);
        // Starts from blank values so the screen shows nothing stale while refreshData fetches;
        // the empty baselines mean a later typed name counts as a change.
        iconUser.setIconUrl("");
        currentName = "";
        currentTagline = "";

        //refresh UI with data
        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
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
        // UtilsPictureAdd gets the back press first; only when it returns false does this screen
        // close a popup or itself.
        if (!UtilsPictureAdd.onBackPressed(context, "My Profile")) {
            //if popup window is shown - hide it and ignore other press actions
            if (ComponentPopup.isVisible()) {
                ComponentPopup.hide();
            }
            else {
                //close activity
                updateServerProfileData();
                finish();
                UtilsGoToActivity.setActivityTransition(context);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes picker and camera results on to UtilsPictureAdd, which owns the picture-add flow
        // started from onClickEditIcon.
        UtilsPictureAdd.activityResult(context, requestCode, resultCode, data);
    }

    /**
     * Loads the profile cache-first: a cache hit is displayed at once; otherwise a Promise chain
     * fetches from the server and then reads the cache again on the UI thread. Skipped during an
     * upload, when the upload callback updates the icon instead.
     */
    private void refreshData() {
        //no need to refresh data when picture upload is in progress. Image will get updated by pubsub.
        if (!UtilsPictureAdd.isUploadingImageInProgress) {
            //show progress bar
            layoutProgressBar.setVisibility(View.VISIBLE);

            //get data
            JSONObject json = DataAccessLayerUsers.getDataFromCache(Globals.userId);
            if (json != null) {
                displayUserInfo(json);
                layoutProgressBar.setVisibility(View.GONE);
            } else {
                new Promise()
                        .then(new PromiseRunnableThen() {
                            @Override
                            public Object run(Object[] arg) throws Exception {
                                boolean ignoreCache = true;
                                // ignoreCache forces a server fetch; the return value is discarded
                                // because the next step relies on getData having refreshed the
                                // cache.
                                DataAccessLayerUsers.getData(Globals.userId, ignoreCache);
                                return null;
                            }
                        })
                        .then(new PromiseRunnableThen() {
                            @Override
                            public Object run(Object[] arg) throws Exception {
                                // View updates must happen on the UI thread, while this Promise
                                // step may run elsewhere.
                                ActivityMyProfile.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject jsonUserInfo = DataAccessLayerUsers.getDataFromCache(Globals.userId);
                                        // If the fetch left nothing in the cache the fields stay
                                        // blank and isProfileLoaded stays false, so nothing is
                                        // uploaded on exit.
                                        if (jsonUserInfo != null) {
                                            displayUserInfo(jsonUserInfo);
                                        }

                                        //hide progress bar
                                        layoutProgressBar.setVisibility(View.GONE);
                                    }
                                 });
                                return null;
                            }
                        })
                        .fulfill(null);
            }
        }
    }


    private void displayUserInfo(JSONObject user) {
        // Marks the profile as loaded even when some fields below are absent.
        isProfileLoaded = true;

        //icon
        String icon = user.optString("icon", "");
        iconUser.setIconUrl(icon);
        // The icon becomes clickable only after data is shown, so onClickUserIcon always sees the
        // loaded icon URL.
        iconUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMyProfile.this.onClickUserIcon();
            }
        });

        //name
        String name = user.optString("firstName");
        if (name.trim().length() > 0) {
            editTextName.setText(name);
            currentName = name;
        }

        //tagline
        JSONObject tagline = user.optJSONObject("tagline");
        if (tagline != null) {
            String taglineText = tagline.optString("text", "");
            if (taglineText.length() > 0) {
                editTextTagline.setText(taglineText);
                currentTagline = taglineText;
            }
        }
    }

    /**
     * Builds a share of the user's own profile: a deep link to ActivityUserProfile with this
     * user's id plus share-origin data, opened in the system share sheet, then logs the attempt.
     */
    private void onClickMenuBarButton(String menuItemId) {
        String eventAction = "Share";
        String origin = "ShareMyProfile";
        String sharetype = "AndroidNativeShare";

        //get the user details
        JSONObject user = DataAccessLayerUsers.getDataFromCache(Globals.userId);

        String userName = "";
        if (user != null) {
            userName = user.optString("firstName");
        }

        String shareTitle = getResources().getString(R.string.user_page_share_profile_title);

        String shareBody = getResources().getString(R.string.user_page_share_my_profile_body);

        // JSONObject.quote escapes the name so the fragment stays valid JSON, e.g. an empty name
        // gives {"profileName":""}.
        String extraData = "{\"profileName\":" + JSONObject.quote(userName) + "}";

        //get initiated path string which will be appended to the shareUrl
        String deepLinkPathInitiated = UtilsShare.getInitiatedPathString(origin, null, extraData, null, null, sharetype);

        //get the deeplink url to go to the specific page
        String deepLinkPath = "&activityName=ActivityUserProfile" + "&userId=" + Globals.userId + deepLinkPathInitiated;

        //open android native share dialog
        UtilsShare.androidNativeShare(context, shareTitle, shareBody, deepLinkPath, "", sharetype + "_MyProfile");

        //tracking
        UtilsTracking.doAllTrackingEvents(context, null, eventAction + "Attempt" + "_ANS_MyProfile", "ui_action_Share", ("ANSAttempt"), origin, 0l, ("ANSAttempt"), "MyProfile", true, UtilsShare.getExtraObject(null, extraData));
    }

    private void onClickEditIcon() {
        // Hides the keyboard and drops focus from both text fields before the picture popup
        // appears over them.
        Utils.setKeyboardVisible(context, editTextName, false);
        editTextName.clearFocus();
        editTextTagline.clearFocus();

        Utils.performAnimationShake(imageViewEditIcon, null, new Runnable() {
            @Override
            public void run() {
                String title = context.getString(R.string.user_pictures_popup_add_profile_title);
                String icon = iconUser.getIconUrl();

                // With no icon URL (null or "") the popup opens in add mode rather than change
                // mode.
                boolean isAddImageMode = icon == null || icon.length() == 0;

                // The first callback shows the progress bar on the UI thread; the second hands its
                // first argument, the upload result, to pubSubRunnableProfilePhotoUploadFinished.
                UtilsPictureAdd.showPopup(context, title, true, true, isAddImageMode, "My Profile", new RunnableArgs() {
                    @Override
                    public void run(Object... args) {
                        ActivityMyProfile.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutProgressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, new RunnableArgs() {
                    @Override
                    public void run(Object... args) {
                        // args[0] is expected to be the upload's JSONObject; any other value is
                        // ignored by the runnable.
                        pubSubRunnableProfilePhotoUploadFinished.run(args[0]);
                    }
                });

                UtilsTracking.sendGAEvent(context, "ui_action_MyProfile", "EditProfilePicture", "", 0l);
            }
        });
    }


    private void onClickEditName() {
        // Shows the keyboard for the name field and focuses it, so the edit button puts the field
        // straight into editing.
        Utils.setKeyboardVisible(context, editTextName, true);
        editTextName.requestFocus();
        UtilsTracking.sendGAEvent(context, "ui_action_MyProfile", "EditName", "", 0l);
    }

    private void onClickEditTagline() {
        // Same as onClickEditName, for the tagline field.
        Utils.setKeyboardVisible(context, editTextTagline, true);
        editTextTagline.requestFocus();
        UtilsTracking.sendGAEvent(context, "ui_action_MyProfile", "EditStatus", "", 0l);
    }

    private void onClickUserIcon() {
        //if no user photo, navigate to add photo, else show the actual photo
        final String iconUrl = iconUser.getIconUrl();

        // Without an icon there is nothing to view, so a tap starts the same add-picture flow as
        // the edit button.
        if (iconUrl == null || iconUrl.length() == 0) {
            //add photo
            onClickEditIcon();
        }
        else {
            Utils.performAnimationShake(iconUser, null, new Runnable() {
                @Override
                public void run() {
                    //show popup picture
                    ComponentPopupUserPicture popup = new ComponentPopupUserPicture(context);
                    popup.set(iconUrl);
                    popup.show();
                }
            });

            UtilsTracking.sendGAEvent(context, "ui_action_MyProfile", "ProfilePicture", "", 0l);
        }
    }

    /**
     * Decides whether to send the profile, then sends name, tagline and icon together in one
     * update. A name change counts only at three or more characters, any tagline change counts
     * (clearing it too), and any non-null icon URL, even "", also counts.
     */
    private void updateServerProfileData() {
        boolean isUpdateNeeded = false;

        final JSONObject data = new JSONObject();

        String name = editTextName.getText().toString();
        String taglineText = editTextTagline.getText().toString();

        //check if name was updated
        if (!currentName.equals(name)) {
            if (name.length() >= MIN_CHARS_NAME) {
                isUpdateNeeded = true;
            }
        }

        //check if tagline was updated
        if (!currentTagline.equals(taglineText)) {
            isUpdateNeeded = true;
        }

        //check if icon is set
        if (iconUser.getIconUrl() != null) {
            isUpdateNeeded = true;
        }

        //if update needed
        if (isUpdateNeeded && isProfileLoaded) {
            //keep the current name if the new one is too short
            if (name.length() < MIN_CHARS_NAME) {
                name = currentName;
            }


            //update server
            UtilsJSON.JSONObjectPut(data, "name", name);
            UtilsJSON.JSONObjectPut(data, "taglineText", taglineText);
            UtilsJSON.JSONObjectPut(data, "icon", iconUser.getIconUrl());

            // The update runs as a Promise step; its result is discarded and the activity finishes
            // right after this method returns.
            new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        DataAccessLayerUpdate.getData(data);
                        return null;
                    }
                })
                .fulfill(null);

            //reset in data
            String myUserId = Utils.getUserId();
            // After the update is queued, the user's entry is flagged through markToReset, but
            // only for a non-empty user id.
            if (myUserId.length() > 0) {
                DataAccessLayerUsers.markToReset(myUserId);
            }
        }
    }
}
