/*
 * Shows the signed-in user's picture, name and tagline from the user cache, lets the user edit
 * name and tagline in place, and starts picture changes. Edits are saved when a text field loses
 * focus or after a picture upload finishes. The save compares the fields with the cached user,
 * sends any changes through a Promise and writes them back into the cache. Tapping the edit icon,
 * or a user icon with no picture, hides the keyboard, checks permissions and opens the picture
 * popup, whose start and finish callbacks send showLoading and hideLoading actions to the
 * listener. The shared flag UtilsPictureAdd.isUploadingImageInProgress blocks both new picture
 * edits and saves while an upload runs.
 */
package com.nordero.chat.Components.myProfile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopupUserPicture;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPermissions;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

public class ComponentMyUserPageInfo extends RelativeLayout implements ComponentListViewDataItem {
    /**
     * The maximums are enforced by length filters on the fields. The minimum is checked against
     * Utils.getLengthWithoutSpaces of the typed name, both when the editor action fires and when
     * saving.
     */
    private static final int MAX_CHARS_NAME = 50;
    private static final int MAX_CHARS_TAGLINE = 100;
    private static final int MIN_CHARS_NAME = 3;
    private Context context;
    private ImageView imageViewEditIcon;
    private EditText editTextName;
    private EditText editTextTagline;
    private ComponentIconUser iconUser;
    /**
     * Handles the result of a picture upload; the finish callback in editIconAction calls it
     * directly with the callback's first argument.
     */
    private PubSubRunnable pubSubRunnableProfilePhotoUploadFinished;
    /**
     * Receives JSON such as {"action":"showLoading"} or {"action":"hideLoading"}; while null, no
     * loading notifications are sent.
     */
    private OnActionListener onActionListener = null;

    /**
     * The one-argument constructor passes null attrs to the two-argument one, which passes
     * defStyle 0 to this one, so init runs exactly once per instance.
     */
    public ComponentMyUserPageInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentMyUserPageInfo(Context context) {
        this(context, null);
    }

    public ComponentMyUserPageInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every view field is assigned here, so all other methods rely on init having run first; the
     * layout is inflated straight into this RelativeLayout.
     */
    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_my_user_page_info, this, true);

        iconUser = (ComponentIconUser)findViewById(R.id.iconUser);
        imageViewEditIcon = (ImageView)findViewById(R.id.imageViewEditIcon);
        editTextName = (EditText)findViewById(R.id.editTextName);
        editTextTagline = (EditText)findViewById(R.id.editTextTagline);

        // setFilters replaces any filters declared in the layout, so these length caps are the
        // only input filters on the two fields.
        editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARS_NAME)});
        editTextTagline.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHARS_TAGLINE)});

        editTextTagline.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Asks the keyboard for a Done key; setRawInputType changes only the type reported to the
        // keyboard, without reconfiguring the view's own text handling.
        editTextTagline.setRawInputType(InputType.TYPE_CLASS_TEXT);




        /////////////////////////////////////////////////////////
        ///// Listeners
        /////////////////////////////////////////////////////////

        imageViewEditIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEditIcon();
            }
        });




        /// edit name

        // focus listener
        editTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Saves only on blur; gaining focus does nothing. The clearFocus calls in
                // onClickEditIcon also land here.
                if (!hasFocus) {
                    updateServerProfileData();
                }
            }
        });

        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) { // manage new lines in text
                // Strips newlines, for example from pasted text: "Ann\nLee" becomes "AnnLee". Each
                // replace re-enters this watcher, which just rescans the shorter text.
                int i = editable.toString().indexOf("\n");
                while (i != -1) {
                    editable.replace(i, i + 1, "");
                    i = editable.toString().indexOf("\n");
                }
            }
        });

        editTextName.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes every Enter key event, down and up, so a hardware Enter never reaches
                // the field; other keys return false and are handled normally.
                return (keyCode == KeyEvent.KEYCODE_ENTER);
            }
        });

        editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    // Only warns. A too-short name is not reverted here; the save path later
                    // replaces it with the cached name.
                    if(Utils.getLengthWithoutSpaces(editTextName.getText().toString()) < MIN_CHARS_NAME) {
                        UtilsToast.show(
                                context,
                                context.getResources().getString(R.string.my_profile_name_minimum_characters_required)
                        );
                    }
                    // The action is consumed after the keyboard is hidden, so the Done key has no
                    // further default handling.
                    Utils.setKeyboardVisible(context, editTextName, false);
                    return true;
                }

                return false;
            }
        });




        /// edit tagline

        // set focus listener
        editTextTagline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                // is onBlur
                if (!hasFocus) {
                    updateServerProfileData();
                }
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
            public void afterTextChanged(Editable s) { // manage new lines in text
                int i = s.toString().indexOf("\n");
                while (i!=-1) {
                    s.replace(i, i + 1, "");
                    i = s.toString().indexOf("\n");
                }
            }
        });

        editTextTagline.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done handling as the name field, but the tagline has no minimum length and
                // shows no warning.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL
                        ) {
                    Utils.setKeyboardVisible(editTextTagline.getContext(), editTextTagline, false);
                    return true;
                }
                return false;
            }
        });

        editTextTagline.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_ENTER);
            }
        });

        iconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUserIcon();
            }
        });

        this.pubSubRunnableProfilePhotoUploadFinished = new PubSubRunnable() {
            @Override
            public void run(Object data) {

                // Null or non-object data returns before anything is posted, so the listener
                // receives no hideLoading in that case.
                if(data == null || (data instanceof JSONObject) == false) {
                    return;
                }

                final JSONObject iconResponse = (JSONObject)data;

                // A missing "url" gives null, which leaves the current icon unchanged.
                final String iconUrl = iconResponse.optString("url", null);

                // The views and the listener are only touched inside the runnable posted with
                // Utils.runOnUiThread.
                Utils.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        if(iconUrl != null) {
                            iconUser.setIconUrl(iconUrl);
                        }
                        if(onActionListener != null) {
                            JSONObject onClickData = UtilsJSON.createJSONObjectFromList(
                                    "action", "hideLoading"
                            );
                            onActionListener.onClick(onClickData);
                        }

                        // When status.error equals the unsafe-picture code, the violation popup is
                        // shown; the save below still runs afterwards.
                        if(iconResponse.optJSONObject("status").optInt("error") == UtilsPictureAdd.unSafePictureErrorCode) {
                            UtilsPictureAdd.showPopupPictureViolation(
                                    context,
                                    "My Profile"
                            );
                        }
                        // Saves with the icon's current URL, so a new picture differs from the
                        // cached icon and counts as a change. If the shared upload flag is still
                        // set at this point, the save returns without sending.
                        updateServerProfileData();
                    }
                });
            }
        };
    }

    /**
     * Ignores its argument and always shows the current user's cached record.
     */
    public void setItemData(JSONObject data) {
        JSONObject userDataJSON = DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId());
        displayUserInfo(userDataJSON);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void displayUserInfo(JSONObject userData) {
        // The icon is always set, to "" when the record has none. Empty name or tagline values
        // keep the field's existing text instead of clearing it.
        String iconUrl = userData.optString("icon","");
        iconUser.setIconUrl(iconUrl);

        String name = DataAccessLayerUsers.getUserName(userData);
        if(name.trim().length() > 0) {
            editTextName.setText(name);
        }

        String tagline = userData.optString("taglineText");
        if (tagline.length() > 0) {
            editTextTagline.setText(tagline);
        }
    }



    /////////////////////////////////////////////////////////
    ///// Listeners
    /////////////////////////////////////////////////////////

    private void onClickUserIcon() {

        final String iconUrl = this.iconUser.getIconUrl();

        // no user profile picture exists, add one
        if(iconUrl == null || iconUrl.length() == 0) {
            onClickEditIcon();
            return;
        }

        // The preview popup is created in the runnable handed to the shake animation; the tracking
        // event below is sent right away, without waiting for it.
        Utils.performAnimationShake(this.iconUser, null, new Runnable() {
            @Override
            public void run() {
                ComponentPopupUserPicture componentPopupUserPicture = new ComponentPopupUserPicture(
                        ComponentMyUserPageInfo.this.context
                );
                componentPopupUserPicture.set(iconUrl);
                componentPopupUserPicture.show();
            }
        });

        // tracking
        UtilsTracking.sendGAEvent(
                ComponentMyUserPageInfo.this.context,
                "ui_action_MyProfile",
                "ProfilePicture",
                "",
                0L
        );
    }

    public void onClickEditIcon() {

        // Ignored during an upload, so a second picker cannot be started.
        if(UtilsPictureAdd.isUploadingImageInProgress) {
            return;
        }

        // hide keyboard
        Utils.setKeyboardVisible(this.context, this.editTextName, false);
        // Clearing focus fires the blur listeners, so pending name and tagline edits are saved
        // before the picker opens. The upload check above has already passed, so these saves are
        // not skipped.
        this.editTextName.clearFocus();
        this.editTextTagline.clearFocus();

        // change image
        Utils.performAnimationShake(this.imageViewEditIcon, null, new Runnable() {
            @Override
            public void run() {
                ComponentMyUserPageInfo.this.editIconAction();
            }
        });

        // tracking
        UtilsTracking.sendGAEvent(
                ComponentMyUserPageInfo.this.context,
                "ui_action_MyProfile",
                "EditProfilePicture",
                "",
                0L
        );

    }

    private void editIconAction() {


        // get missing permissions
        String[] permissions = UtilsPermissions.getNeededPermissions(
                this.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        );

        if(permissions != null && permissions.length > 0)  { // permissions missing
            // Requires the context to be an Activity. The popup is not shown in this branch.
            UtilsPermissions.requestPermissions(
                    (Activity) context,
                    permissions,
                    RequestCodes.REQUEST_CODE_PERMISSIONS_EDIT_PROFILE
            );

        } else { // permissions granted

            String title = context.getResources().getString(R.string.user_pictures_popup_add_profile_title);

            String iconUrl = ComponentMyUserPageInfo.this.iconUser.getIconUrl();
            // True only for a non-empty URL; null and "" both count as no picture.
            boolean imageExists = (iconUrl != null && iconUrl.length() > 0);

            UtilsPictureAdd.showPopup(
                    context,
                    title,
                    true,
                    true,
                    imageExists,
                    "My Profile",
                    new RunnableArgs() {
                        @Override
                        public void run(Object... args) {
                            // process start
                            if (ComponentMyUserPageInfo.this.onActionListener != null) {
                                JSONObject onClickData = UtilsJSON.createJSONObjectFromList(
                                        "action", "showLoading"
                                );
                                ComponentMyUserPageInfo.this.onActionListener.onClick(onClickData);
                            }
                        }
                    },
                    new RunnableArgs() {
                        @Override
                        public void run(Object... args) {
                            // process finished
                            ComponentMyUserPageInfo.this.pubSubRunnableProfilePhotoUploadFinished.run(args[0]);
                        }
                    }
            );
        }
    }



    /////////////////////////////////////////////////////////
    ///// Get / Set data
    /////////////////////////////////////////////////////////

    private void updateServerProfileData() {

        //  uploading image in progress
        if(UtilsPictureAdd.isUploadingImageInProgress) {
            // Skips the save during an upload; the upload-finish handler calls this method again
            // afterwards.
            return;
        }

        final JSONObject data = new JSONObject();
        String iconUrl = this.iconUser.getIconUrl();

        // get name
        String newName = this.editTextName.getText().toString();

        // get tagline
        String newTagline = this.editTextTagline.getText().toString();

        // This one count decides both whether a name change is valid and whether the cached name
        // is substituted below.
        int newNameLength = Utils.getLengthWithoutSpaces(newName);

        // The cached record is used without a null check, so a cached entry for the current user
        // must exist.
        JSONObject currentCacheData = DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId());


        String cacheName = DataAccessLayerUsers.getUserName(currentCacheData);
        String cacheTagline = (currentCacheData.optString("taglineText"));
        String cacheIcon = currentCacheData.optString("icon", "");

        // Example: cached name "Ann", field "Al" (2 characters), tagline and icon unchanged gives
        // no valid change and returns. If the tagline also changed, the save goes ahead and "Al"
        // is replaced by "Ann" below.
        boolean isValidChange = false;
        if (!cacheName.equals(newName) &&
                newNameLength >= MIN_CHARS_NAME
            ) {
            isValidChange = true;
        }

        if (!cacheTagline.equals(newTagline) ) {
            isValidChange = true;
        }

        if (!cacheIcon.equals(iconUrl)) {
            isValidChange = true;
        }

        if (!isValidChange) {
            return;
        }

        // replace invalid name with original profile name
        if(newNameLength < MIN_CHARS_NAME) {
            newName = cacheName;
        }

        // The server payload uses the key "name", while the cache record below is updated under
        // "firstName".
        UtilsJSON.JSONObjectPut(data, "name", newName);
        UtilsJSON.JSONObjectPut(data, "taglineText", newTagline);
        UtilsJSON.JSONObjectPut(data, "icon", iconUrl);

        UtilsJSON.JSONObjectPut(currentCacheData, "firstName", newName);
        UtilsJSON.JSONObjectPut(currentCacheData, "taglineText", newTagline);
        UtilsJSON.JSONObjectPut(currentCacheData, "icon", iconUrl);

        // send data to server
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                DataAccessLayerUpdate.getData(data);
                return null;
            }
        }).fulfill(null);

        // update cache
        DataAccessLayerUsers.setDataToCache(UtilsUser.getUserId(), currentCacheData, true);
    }

    /**
     * This view returns no item data to the list, and resetItemData below does nothing.
     */
    public JSONObject getItemData() {
        return null;
    }

    public void resetItemData() {

    }


}
