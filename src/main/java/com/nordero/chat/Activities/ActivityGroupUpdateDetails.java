/*
 * Lets the user edit an existing group or channel: its name, public subject, description, tags and
 * icon, and then saves the changes through DataAccessLayerChatUpdate. init reads the chat's
 * current values from intent extras and fills the fields. It then attaches text watchers that
 * enable or disable the "next" button and send one tracking event per field, and wires up the icon
 * editing path. That path runs from editIconAction through a permission request, which
 * onRequestPermissionsResult retries once granted, to the UtilsPictureAdd popup, whose upload
 * callback feeds pubSubRunnableGroupPhotoUploadFinished. Saving runs a three-step Promise chain in
 * which the first two steps call the server and the last finishes the activity on the UI thread.
 */
package com.nordero.chat.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate.ChatUpdateMethod;
import com.nordero.chat.Misc.GoogleVision;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPermissions;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupUpdateDetails extends Activity{

    /**
     * Gets the simple name of the class enclosing an anonymous Object subclass, so TAG always
     * equals this class's name; it is passed to ServicePush as the sender tag.
     */
    private final static String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private Context context;
    private String chatId;
    private String chatName;
    private String chatDescription;
    private String chatTags;
    private String chatIcon;
    private boolean isPublicGroup;
    /**
     * True only when the group is public and arrives with an empty description. It switches the
     * menu title and sends "toPublic" as the "convert" value in the update payload.
     */
    private boolean isConvertToPublic;
    private boolean isChannel;
    private ComponentMenuBar componentMenuBar;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutProgressBar;
    private RelativeLayout layoutEditClosedGroup;
    private RelativeLayout layoutEditPublicGroup;
    private EditText editTextGroupName;
    private EditText editTextGroupSubject;
    private EditText editTextGroupDescription;
    private EditText editTextGroupTags;
    /**
     * These four flags start false and are only ever set to true, so each field's tracking event
     * is sent at most once per screen, even if the user later types the original text back.
     */
    private boolean isUserChangedTitle;
    private boolean isUserChangedGroupSubject;
    private boolean isUserChangedGroupDescription;
    private boolean isUserChangedGroupHashTags;
    private ComponentIconUser componentIconUserGroup;
    private ImageView imageViewEditIcon;
    /**
     * Created in init and run from the upload-finished callback in editIconAction, so init must
     * run before any icon edit can start.
     */
    private PubSubRunnable pubSubRunnableGroupPhotoUploadFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The order of steps matters: requestWindowFeature has to come before setContentView, and the
     * theme is loaded before inflation so the layout picks it up.
     */
    public void init(){
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UtilsTheme.loadTheme(context);
        setContentView(R.layout.activity_group_update_details);
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar)findViewById(R.id.componentMenuBar);
        editTextGroupName = (EditText)findViewById(R.id.editTextGroupName);
        editTextGroupSubject = (EditText)findViewById(R.id.editTextGroupSubject);
        editTextGroupDescription = (EditText)findViewById(R.id.editTextGroupDescription);
        editTextGroupTags = (EditText)findViewById(R.id.editTextGroupTags);
        componentIconUserGroup = (ComponentIconUser) findViewById(R.id.componentIconUserGroup);
        imageViewEditIcon = (ImageView) findViewById(R.id.imageViewEditIcon);
        layoutProgressBar = (RelativeLayout)findViewById(R.id.layoutProgressBar);
        layoutEditClosedGroup = (RelativeLayout)findViewById(R.id.layoutEditClosedGroup);
        layoutEditPublicGroup = (RelativeLayout)findViewById(R.id.layoutEditPublicGroup);
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);
        // chatDescription, chatName and chatIcon are later dereferenced with length() and
        // equals(), so the caller must pass all three extras. A missing chatDescription fails
        // right away on the next lines.
        chatId = getIntent().getStringExtra("chatId");
        chatName = getIntent().getStringExtra("chatName");
        chatDescription = getIntent().getStringExtra("chatDescription");
        chatTags = getIntent().getStringExtra("chatTags");
        chatIcon = getIntent().getStringExtra("chatIcon");
        isPublicGroup = getIntent().getBooleanExtra("isPublicGroup", false);
        isChannel = getIntent().getBooleanExtra("isChannel", false);
        // For example, a public group with description "" opens in convert mode, while a public
        // group with description "Hi", or a private group with an empty description, does not.
        isConvertToPublic = chatDescription.length() == 0 && isPublicGroup;
        isUserChangedTitle = false;
        isUserChangedGroupSubject = false;
        isUserChangedGroupDescription = false;
        isUserChangedGroupHashTags = false;

        // The fields are filled before the watchers are attached, so these setText calls send no
        // tracking events and set no change flags.
        populateGroupLayout();

        //Edittext input change
        editTextGroupName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsStatus();

                //Send GA event (only if the user has changed the title)
                if(!editTextGroupName.getText().toString().trim().equals(chatName) && !isUserChangedTitle){
                    isUserChangedTitle = true;
                    UtilsTracking.sendGAEvent(context, "ui_action_EditGroupInfo", "EditGroupName", "", 0);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        //Edittext group subject change
        editTextGroupSubject.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsStatus();

                //Send GA event (only if the user has changed the subject)
                if (!editTextGroupSubject.getText().toString().trim().equals(chatName) && !isUserChangedGroupSubject) {
                    isUserChangedGroupSubject = true;
                    if(isChannel){
                        UtilsTracking.sendGAEvent(context, "ui_action_EditChannelInfo", "EditChannelName", "", 0);
                    }
                    else {
                        UtilsTracking.sendGAEvent(context, "ui_action_EditGroupInfo", "EditGroupName", "", 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        //Edittext group description change
        editTextGroupDescription.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsStatus();

                //Send GA event (only if the user has changed the description)
                if (!editTextGroupDescription.getText().toString().trim().equals(chatDescription) && !isUserChangedGroupDescription) {
                    isUserChangedGroupDescription = true;
                    if(isChannel){
                        UtilsTracking.sendGAEvent(context, "ui_action_EditChannelInfo", "EditChannelDescription", "", 0);
                    }
                    else {
                        UtilsTracking.sendGAEvent(context, "ui_action_EditGroupInfo", "EditGroupDescription", "", 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        //Edittext group tags change
        editTextGroupTags.addTextChangedListener(new TextWatcher() {
            // Tags do not affect whether "next" is enabled, so unlike the other watchers this one
            // only tracks changes.
            public void afterTextChanged(Editable s) {
                //Send GA event (only if the user has changed the tags)
                if (!editTextGroupTags.getText().toString().trim().equals(chatTags) && !isUserChangedGroupHashTags) {
                    isUserChangedGroupHashTags = true;
                    if(isChannel){
                        UtilsTracking.sendGAEvent(context, "ui_action_EditChannelInfo", "EditHashTags", "", 0);
                    }
                    else{
                        UtilsTracking.sendGAEvent(context, "ui_action_EditGroupInfo", "EditHashTags", "", 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        //Click on edit
        componentIconUserGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.setKeyboardVisible(context, editTextGroupName, false);
                // editIconAction runs as the completion runnable, so the permission check or
                // picture popup appears only after the shake animation ends.
                Utils.performAnimationShake(componentIconUserGroup, null, new Runnable() {
                    public void run() {
                        editIconAction();
                    }
                });

                //Send GA event
                if(isChannel){
                    UtilsTracking.sendGAEvent(context, "ui_action_EditChannelInfo", "EditChannelPicture", "", 0);
                }
                else {
                    UtilsTracking.sendGAEvent(context, "ui_action_EditGroupInfo", "EditGroupPicture", "", 0);
                }
            }
        });

        //Click on pencil
        imageViewEditIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Forwards to the icon's click handler, so the pencil produces the same keyboard
                // hiding, animation and tracking event.
                componentIconUserGroup.callOnClick();
            }
        });

        //Pubsubs
        pubSubRunnableGroupPhotoUploadFinished = new PubSubRunnable() {
            @Override
            public void run(Object object) {
                // Expects the upload response as a JSONObject; any other object, or null, is
                // ignored. When the response has a "url" field, that URL becomes the new icon,
                // which the save step later sends.
                if(object != null && object instanceof JSONObject) {
                    final JSONObject response = (JSONObject)object;

                    //Update the group picture
                    String responseIconUrl = response.optString("url", null);
                    if(responseIconUrl != null){
                        componentIconUserGroup.setIconUrl(responseIconUrl);
                    }

                    //Run on ui thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutProgressBar.setVisibility(View.GONE);
                            //Check for inappropriate picture
                            int errorPictureViolation = response.optJSONObject("status").optInt("error");
                            // When the server's status error matches
                            // UtilsPictureAdd.unSafePictureErrorCode, the user sees the picture
                            // violation popup after the progress bar is hidden.
                            if(errorPictureViolation == UtilsPictureAdd.unSafePictureErrorCode){
                                UtilsPictureAdd.showPopupPictureViolation(context, "UpdateGroup");
                            }
                        }
                    });

                    //Send error report to google vision
                    GoogleVision.sendDBErrorReport(context, chatId);
                }
            }
        };

        //Prepare layout
        prepareMenuBar();
        // updateMenuBarButtonsStatus runs after the fields are filled, so "next" starts in a state
        // that matches the prefilled text.
        prepareGroupLayout();
        updateMenuBarButtonsStatus();
        layoutProgressBar.setVisibility(View.GONE);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();

        //Set focus on title input
        if (!UtilsPictureAdd.isUploadingImageInProgress && !ComponentPopup.isVisible()) {
            if(isPublicGroup || isChannel){
                // In public groups and channels, an empty description gets focus first because
                // "next" needs it; otherwise the subject field gets focus.
                if(chatDescription.length() == 0) {
                    Utils.setKeyboardVisible(context, editTextGroupDescription, true);
                }
                else{
                    Utils.setKeyboardVisible(context, editTextGroupSubject, true);
                }
            }
            else{
                Utils.setKeyboardVisible(context, editTextGroupName, true);
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // Uses the name field as the anchor to hide the keyboard, whichever field currently has
        // focus.
        Utils.setKeyboardVisible(context, editTextGroupName, false);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes picture results to UtilsPictureAdd along with the request code.
        UtilsPictureAdd.activityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The icon edit is retried only when the required permissions list comes back empty,
        // meaning both storage and camera are granted; a denial leaves the screen as it is.
        // Tracking runs for every request code.
        if (requestCode == RequestCodes.REQUEST_CODE_PERMISSIONS_EDIT_PROFILE) {
            String[] neededPermissions = UtilsPermissions.getNeededPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            if (neededPermissions != null && neededPermissions.length == 0) {
                editIconAction();
            }
        }

        //Track user response
        UtilsTracking.sendRunTimePermissionsTracking(context, permissions, grantResults, "GroupUpdateDetails");
    }

    /**
     * The checks run in order: an upload in progress blocks leaving, then an open popup is closed,
     * and only otherwise does the activity finish.
     */
    public void onBackPressed(){

        //Check if the user is trying to exit in the middle of uploading a picture
        boolean pictureAddStatus = UtilsPictureAdd.onBackPressed(context, "UpdateGroup");
        if(pictureAddStatus){
            return;
        }

        //Close popup
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
            return;
        }

        //Go back
        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }

    private void prepareMenuBar(){

        //Set title
        String title = isConvertToPublic ? getResources().getString(R.string.activity_group_add_details_title_public_group) : isPublicGroup ? getResources().getString(R.string.activity_group_update_details_title_public) : isChannel ? getResources().getString(R.string.activity_group_update_details_title_public_channel) : getResources().getString(R.string.activity_group_update_details_title_private);
        componentMenuBar.setTitle(title);

        //Set menu bar button press action
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons(){
            public void onClickButton(String buttonName) {
                // "search" toggles the menu bar between its buttons and search layouts; "next"
                // saves.
                if(buttonName.equals("search")){
                    onClickMenuBarButtonSearch();
                }
                else if(buttonName.equals("next")){
                    onClickMenuBarButtonNext();
                }
            }
        });
    }

    private void onClickMenuBarButtonSearch(){
        if(componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS){
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
        }
        else {
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        }
    }

    private void onClickMenuBarButtonNext(){

        //Prepare
        JSONArray data = UtilsJSON.createJSONArrayFromList(editTextGroupName.getText().toString());
        ChatUpdateMethod method = ChatUpdateMethod.UPDATE_NAME;
        if(isPublicGroup || isChannel){
            String subject = editTextGroupSubject.getText().toString().trim();
            String description = editTextGroupDescription.getText().toString().trim();
            String tags = editTextGroupTags.getText().toString().trim();
            method = ChatUpdateMethod.UPDATE_PUBLIC_GROUP_DETAILS;
            String convert = isConvertToPublic ? "toPublic" : "";
            // Public groups and channels send one object wrapped in an array. It includes the
            // current icon URL, so the icon is saved in the same call and the second step skips
            // it.
            data = UtilsJSON.createJSONArrayFromList(UtilsJSON.createJSONObjectFromList("name", subject, "icon", componentIconUserGroup.getIconUrl(), "description", description, "tags", tags, "convert", convert));
        }

        //Update group data
        layoutProgressBar.setVisibility(View.VISIBLE);
        final ChatUpdateMethod finalMethod = method;
        final JSONArray finalData = data;
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] results) throws Exception {

                        //Skip for a private group whose name hasn't changed
                        if(isPublicGroup || isChannel || !chatName.equals(editTextGroupName.getText().toString())) {

                            //Update
                            JSONObject responseJson = DataAccessLayerChatUpdate.getData(chatId, finalMethod, finalData);

                            //Send push to myself to update group info
                            ServicePush.sendPushToMyselfGroupInfo(TAG, responseJson);
                        }
                        return null;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] results) throws Exception {

                        //Public/group channel (already updated)
                        if(isPublicGroup || isChannel){
                            return null;
                        }

                        //Update icon only if changed
                        String newIcon = componentIconUserGroup.getIconUrl();
                        // For private groups, the icon update runs only when the URL differs from
                        // the one passed in at launch; an unchanged icon makes no server call.
                        if(!chatIcon.equals(newIcon)){

                            //Update
                            JSONArray updatedIcon = UtilsJSON.createJSONArrayFromList(componentIconUserGroup.getIconUrl());
                            DataAccessLayerChatUpdate.getData(chatId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ICON, updatedIcon);
                        }
                        return null;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] results) throws Exception {
                        // Views may only be changed on the UI thread. Returning this promise makes
                        // the chain wait for the runnable that hides the progress bar and closes
                        // the screen.
                        return Utils.runOnUiThreadWithPromise(context, new Runnable() {
                            @Override
                            public void run() {

                                //Done
                                layoutProgressBar.setVisibility(View.GONE);
                                finish();
                            }
                        });
                    }
                })
                .fulfill(null);
    }

    private void updateMenuBarButtonsStatus(){
        // Public groups and channels need a trimmed description longer than two characters and a
        // non-empty subject; private groups need only a non-empty name. For example, a description
        // of " ab " trims to "ab", length 2, so "next" stays disabled.
        boolean nextStatus = isPublicGroup || isChannel ? editTextGroupDescription.getText().toString().trim().length() > 2 && editTextGroupSubject.getText().toString().trim().length() > 0 : editTextGroupName.getText().toString().trim().length() > 0;
        componentMenuBar.setButtonEnabled("next", nextStatus);
    }

    private void prepareGroupLayout(){
        // Only one of the two edit sections is visible. Public groups and channels use the
        // subject, description and tags section; private groups use the name section.
        if(isPublicGroup || isChannel){
            layoutEditPublicGroup.setVisibility(View.VISIBLE);
            layoutEditClosedGroup.setVisibility(View.GONE);
        }
        else{
            layoutEditClosedGroup.setVisibility(View.VISIBLE);
            layoutEditPublicGroup.setVisibility(View.GONE);
        }
    }

    private void populateGroupLayout(){

        //Group info
        editTextGroupName.setText(chatName);
        // Both name fields get chatName because only one of them is visible, depending on the
        // group type.
        editTextGroupSubject.setText(chatName);
        editTextGroupDescription.setText(chatDescription);
        editTextGroupTags.setText(chatTags);

        //Group icon
        componentIconUserGroup.setSilhouette(Utils.getIconSilhouetteResId(chatId));
        componentIconUserGroup.setIconUrl(chatIcon);

        //Group name hint
        String nameHint = getResources().getString(R.string.activity_group_add_details_group_name_private);
        String subjectHint = getResources().getString(R.string.activity_group_add_details_group_name_public);
        if(isChannel){
            nameHint = getResources().getString(R.string.activity_group_add_details_channel_name_private);
            subjectHint = getResources().getString(R.string.activity_group_add_details_channel_name_public);
        }
        editTextGroupName.setHint(nameHint);
        editTextGroupSubject.setHint(subjectHint);
    }

    private void editIconAction(){

        //Check required permissions
        String[] neededPermissions = UtilsPermissions.getNeededPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // When any permissions are still missing, they are requested and the flow resumes in
        // onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS_EDIT_PROFILE.
        if (neededPermissions != null && neededPermissions.length > 0) {

            //Request permission
            UtilsPermissions.requestPermissions(ActivityGroupUpdateDetails.this, neededPermissions, RequestCodes.REQUEST_CODE_PERMISSIONS_EDIT_PROFILE);
        }
        else{

            //Edit picture
            String title = context.getString(R.string.user_pictures_popup_add_profile_title);
            String picture = componentIconUserGroup.getIconUrl();
            // True only when a non-empty icon URL is already set; it is passed to the popup to say
            // whether a current picture exists.
            boolean pictureEnabled = picture != null && picture.length() > 0;
            String origin = "UpdateGroup";
            if(isChannel){
                origin = "UpdateChannel";
            }
            // The first callback shows the progress bar on the UI thread when an upload starts.
            // The second passes the upload result in args[0] to the shared runnable, which hides
            // the progress bar again.
            UtilsPictureAdd.showPopup(context, title, true, true, pictureEnabled, origin, new RunnableArgs() {
                @Override
                public void run(Object... args) {

                    //Show progress
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutProgressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, new RunnableArgs() {
                @Override
                public void run(Object... args) {

                    //Inform that the picture has been uploaded
                    pubSubRunnableGroupPhotoUploadFinished.run(args[0]);
                }
            });
        }
    }

}
