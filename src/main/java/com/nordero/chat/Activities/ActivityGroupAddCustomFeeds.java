/*
 * Collects custom feeds for a group, a channel or a feed subscription. The user picks a provider
 * button and types a URL, and each URL is sent to the custom-feed data layer. Each returned feed
 * id becomes an entry in curSelection and a removable chip in the horizontal strip, and
 * setUserChecked keeps the two in step. The menu bar action then takes one of three paths, chosen
 * by chatId and initiator: add the ids to an existing chat, create a closed group through the
 * subscribe popup, or continue to the group details screen. Network steps run inside Promise
 * chains, and view changes are posted back with runOnUiThread.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedSelectedItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.popups.ComponentPopupFeedSubscribe;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerCustomFeedAdd;
import com.nordero.chat.DataAccessLayer.DataAccessLayerImageUpload;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.ResultCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupAddCustomFeeds extends Activity {

    /**
     * Resolves to this activity's simple class name through an anonymous subclass's enclosing
     * class, and is passed as the sender tag with the group-info push.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
    /**
     * Enforced on the URL field by a LengthFilter in init, so input longer than 400 characters is
     * cut off as it is typed or pasted.
     */
    private static final int MAX_CHARS = 400;

    private Context context;

    /**
     * When non-null, the menu action adds the selected feeds to this existing chat. When null, the
     * screen runs the create or subscribe flow instead.
     */
    private String chatId;
    private JSONObject pendingContacts;
    /**
     * Selection handed in by the caller. It is merged into curSelection only in the no-chatId
     * branch of the menu action, so it never reaches the add-to-chat request.
     */
    private JSONObject oldSelection;
    private boolean isShowMembers;
    /**
     * Maps each feed's userId to its user data object. It holds only feeds added or kept on this
     * screen until the merge with oldSelection, and its size drives the header, strip and shadow
     * visibility.
     */
    private JSONObject curSelection;

    /**
     * Chooses which menu bar buttons show, the subtitle and title text, and what the menu action
     * does.
     */
    private Initiator initiator;

    /**
     * Kept as a field so that onActivityResult can pass an edited feed name into the popup that is
     * currently open.
     */
    private ComponentPopupFeedSubscribe componentPopupFeedSubscribe;

    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private HorizontalScrollView scrollView;
    private LinearLayout layoutMembers;
    private RelativeLayout layoutScrollView;
    private RelativeLayout layoutAddMore;
    private ImageView imageViewShadow;
    private RelativeLayout layoutProgressBar;
    private RelativeLayout layoutHeader;
    private RelativeLayout layoutButtonYouTube;
    private RelativeLayout layoutButtonTwitter;
    private RelativeLayout layoutButtonInstagram;
    private RelativeLayout layoutMessageBox;
    private TextView textViewUrlError;
    private ImageView imageViewYouTube;
    private ImageView imageViewTwitter;
    private ImageView imageViewInstagram;
    private ComponentEditText componentEditTextUrl;
    private ImageView imageViewSend;

    /**
     * Each constant carries a string label that is used in tracking events. getEnum maps such a
     * label back to its constant.
     */
    public enum Initiator {
        SUBSCRIBE("Subscribe"),
        CREATE_PRIVATE_GROUP("CreatePrivateGroup"),
        CREATE_PUBLIC_GROUP("CreatePublicGroup"),
        CREATE_PRIVATE_CHANNEL("CreatePrivateChannel"),
        CREATE_PUBLIC_CHANNEL("CreatePublicChannel"),
        UPDATE_GROUP("UpdateGroup"),
        STREAM_SETTINGS("StreamSettings"),
        UPDATE_CHANNEL("UpdateChannel"),
        ;

        private final String value;

        private Initiator(String value) {
            this.value = value;
        }

        public String getString() {
            return value;
        }

        /**
         * Linear scan over all constants comparing labels. An unknown label, or null, matches none
         * and yields null.
         */
        public static Initiator getEnum(String string) {
            for (Initiator enumInstance : values()) {
                if (enumInstance.getString().equals(string)) {
                    return enumInstance;
                }
            }

            return null;
        }
    }

    /********************************
     *
     * Activity Life Cycle
     *
     ********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Order matters here. The window feature must be requested before setContentView, and the
     * theme is loaded first so that the inflated layout picks it up. The views are bound before
     * the listeners and the initial state calls use them, and prepareMenuBar sets the base buttons
     * before updateMenuBarStatus adjusts next and skip.
     */
    public void init() {

        context = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UtilsTheme.loadTheme(context);
        setContentView(R.layout.activity_group_add_custom_feeds);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        layoutMembers = (LinearLayout) findViewById(R.id.layoutMembers);
        layoutScrollView = (RelativeLayout) findViewById(R.id.layoutScrollView);
        imageViewShadow = (ImageView) findViewById(R.id.imageViewShadow);
        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
        layoutHeader = (RelativeLayout) findViewById(R.id.layoutHeader);
        layoutButtonYouTube = (RelativeLayout) findViewById(R.id.layoutButtonYouTube);
        layoutButtonTwitter = (RelativeLayout) findViewById(R.id.layoutButtonTwitter);
        layoutButtonInstagram = (RelativeLayout) findViewById(R.id.layoutButtonInstagram);
        layoutAddMore = (RelativeLayout) findViewById(R.id.layoutAddMore);
        layoutMessageBox = (RelativeLayout) findViewById(R.id.layoutMessageBox);
        textViewUrlError = (TextView) findViewById(R.id.textViewUrlError);
        imageViewYouTube = (ImageView) findViewById(R.id.imageViewYouTube);
        imageViewTwitter = (ImageView) findViewById(R.id.imageViewTwitter);
        imageViewInstagram = (ImageView) findViewById(R.id.imageViewInstagram);
        componentEditTextUrl = (ComponentEditText) findViewById(R.id.componentEditTextUrl);
        imageViewSend = (ImageView) findViewById(R.id.imageViewSend);

        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        chatId = getIntent().getStringExtra("chatId");
        oldSelection = UtilsJSON.createJSONObject(getIntent().getStringExtra("selectedUsers"));
        pendingContacts = UtilsJSON.createJSONObject(getIntent().getStringExtra("pendingContacts"));
        isShowMembers = getIntent().getBooleanExtra("isShowMembers", false);
        // Reads the extra as a serializable object and casts it, so the caller must put the
        // Initiator constant itself, not its string label.
        initiator = (Initiator) getIntent().getExtras().get("initiator");

        // Starts empty even when the caller passed selectedUsers. Those entries stay in
        // oldSelection until the menu action merges them.
        curSelection = new JSONObject();

        //
        // init edit text url
        //

        componentEditTextUrl.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARS)});
        // Any edit hides the previous URL error. The send icon appears only while the field has
        // text, and INVISIBLE rather than GONE keeps its space in the row.
        componentEditTextUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                textViewUrlError.setVisibility(View.GONE);

                if (componentEditTextUrl.getText().length() > 0) {
                    imageViewSend.setVisibility(View.VISIBLE);
                } else {
                    imageViewSend.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Done or a plain enter key only hides the keyboard and consumes the event. Sending is
        // left to the send icon.
        componentEditTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                textViewUrlError.setVisibility(View.GONE);

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_NULL:
                        Utils.setKeyboardVisible(componentEditTextUrl.getContext(), componentEditTextUrl, false);
                        return true;
                }
                return false;
            }
        });

        //
        // init button send
        //

        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSend();
            }
        });

        //
        // init buttons
        //

        layoutButtonYouTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonYouTube();
            }
        });
        layoutButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonTwitter();
            }
        });
        layoutButtonInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonInstagram();
            }
        });

        //
        // misc
        //

        layoutProgressBar.setVisibility(View.GONE);

        resetButtonsState();
        prepareMenuBar();
        updateMenuBarStatus();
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
        // The keyboard is raised for the URL field on every resume and lowered in onPause, so it
        // does not stay open over other screens.
        Utils.setKeyboardVisible(context, componentEditTextUrl, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.setKeyboardVisible(context, componentEditTextUrl, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A GO_BACK result from a child screen is passed on with the same code, so a chain of
        // screens unwinds back to where it began. Execution still continues to the edit-text check
        // below.
        if (resultCode == ResultCodes.RESULT_CODE_GO_BACK) {
            finish(ResultCodes.RESULT_CODE_GO_BACK);
        }

        //
        // EditText
        //

        if (resultCode == RESULT_OK && requestCode == RequestCodes.REQUEST_CODE_EDIT_TEXT) {
            // The edited name comes back in the editText extra and only reaches the subscribe
            // popup if one has been created.
            String editText = data.getStringExtra("editText");
            if (componentPopupFeedSubscribe != null) {
                componentPopupFeedSubscribe.setFeedName(editText);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller receives the default cancelled result
        // rather than GO_BACK.
        UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", "Back", "", 0);
        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }

    /**
     * Sets the result before finishing so the caller's onActivityResult sees it, then applies the
     * shared transition animation.
     */
    private void finish(int resultCode) {
        setResult(resultCode);
        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }

    /********************************
     *
     * Menu Bar
     *
     ********************************/

    private void prepareMenuBar() {

        //
        // menu bar buttons
        //

        componentMenuBar.setButtonVisible("next", false);
        componentMenuBar.setButtonVisible("skip", false);
        componentMenuBar.setButtonVisible("done", false);
        componentMenuBar.setButtonVisible("add", false);

        // All four buttons were hidden above, so exactly one is revealed: done for updates, add
        // for stream settings and next for every other initiator, including a null one.
        if (initiator == Initiator.UPDATE_GROUP || initiator == Initiator.UPDATE_CHANNEL) {
            componentMenuBar.setButtonVisible("done", true);
        } else if (initiator == Initiator.STREAM_SETTINGS) {
            componentMenuBar.setButtonVisible("add", true);
        } else {
            componentMenuBar.setButtonVisible("next", true);
        }

        //
        // Icon
        //

        componentMenuBar.setIcon(null, "");
        // The icon stays hidden until refreshScreenWithSelectedMembers builds one, which it does
        // in the subscribe flow only.
        componentMenuBar.setIconVisible(false);

        //
        // Listeners
        //

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String itemId) {
                // All four ids share one handler. The id is passed along so that the handler can
                // disable the button that was actually pressed.
                if (itemId.equals("next") || itemId.equals("skip") || itemId.equals("done") || itemId.equals("add")) {
                    onClickMenuBarButtonNext(itemId);
                }
            }
        });
    }

    /**
     * Handles every menu bar action. With a chatId it sends the new ids to that chat and closes
     * the screen. Otherwise it merges oldSelection into curSelection, then either opens the
     * subscribe popup or moves on to group details, sending funnel tracking events for each
     * initiator.
     */
    private void onClickMenuBarButtonNext(final String itemId) {

        if (chatId != null) {
            //
            // Update add users to group / channel
            //
            componentMenuBar.setButtonEnabled(itemId, false);

            // The button stays disabled from here until the request completes on the UI thread,
            // which blocks a second tap from sending the request twice.
            new Promise()
            .then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] argumentsFromPreviousThen) throws Exception {

                    // The keys are the feed userIds added on this screen. If none were added, no
                    // request is made, isLimitReached stays false and the screen simply finishes
                    // with GO_BACK.
                    JSONArray selectionKeys = UtilsJSON.getKeys(curSelection);
                    boolean isLimitReached = false;
                    if (selectionKeys.length() > 0) {
                        JSONObject dataChatUpdate = DataAccessLayerChatUpdate.getData(chatId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL, selectionKeys);
                        if (dataChatUpdate != null) {
                            // The limit flag is read even when status reports an error. The push
                            // to this user's own devices goes out only when status.error equals 0.
                            isLimitReached = dataChatUpdate.optBoolean("isLimitReached");
                            if (dataChatUpdate.optJSONObject("status").optInt("error", -1) == 0) {
                                ServicePush.sendPushToMyselfGroupInfo(TAG, dataChatUpdate);
                            }
                        }
                    }

                    // Copied into a final local so the UI-thread Runnable can capture it.
                    final boolean finalIsLimitReached = isLimitReached;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            componentMenuBar.setButtonEnabled(itemId, true);
                            // When the member limit is reached, the screen stays open and shows
                            // the limit popup. Otherwise it finishes with GO_BACK, which also
                            // closes the screens that forwarded that code.
                            if (finalIsLimitReached) {
                                Utils.showAddMembersGroupLimitErrorPopup(context);
                            } else {
                                if (initiator == Initiator.STREAM_SETTINGS) {
                                    UtilsTracking.sendDBEvent("AddCustomFeeds", "StreamSettings", UtilsJSON.createJSONObjectFromList("numberOfFeeds", selectionKeys.length()));
                                }
                                finish(ResultCodes.RESULT_CODE_GO_BACK);
                            }
                        }
                    });

                    return null;
                }
            }).fulfill(null);

        } else {

            // build curSelection
            curSelection = UtilsJSON.JSONObjectConcatenate(curSelection, oldSelection);

            //
            // Add participants / create group / channel
            //

            int childCount = layoutMembers.getChildCount();

            // childCount counts only chips on this screen, not oldSelection entries. So a
            // subscribe with zero new chips shows the no-selection popup even if the caller passed
            // feeds.
            if (initiator == Initiator.SUBSCRIBE) {
                if (childCount > 0) {
                    showSubscribePopup();

                    // Tracking
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedSubscriptionFunnel", "AddCustomFeedsDone", "", 0);
                    UtilsTracking.sendFBEvent(context, "FeedSubscriptionFunnel_AddCustomFeedsDone");
                    UtilsTracking.sendDBEvent("FeedSubscriptionFunnel:AddCustomFeedsDone", "", null);
                } else {
                    showNoSelectionPopup();
                }
            } else {
                ActivityGroupAddDetails.Initiator initiatorGroupAddDetails = null;
                if (initiator == Initiator.CREATE_PRIVATE_GROUP) {
                    initiatorGroupAddDetails = ActivityGroupAddDetails.Initiator.CREATE_PRIVATE_GROUP;
                } else if (initiator == Initiator.CREATE_PUBLIC_GROUP) {
                    initiatorGroupAddDetails = ActivityGroupAddDetails.Initiator.CREATE_PUBLIC_GROUP;
                } else if (initiator == Initiator.CREATE_PRIVATE_CHANNEL) {
                    initiatorGroupAddDetails = ActivityGroupAddDetails.Initiator.CREATE_PRIVATE_CHANNEL;
                } else if (initiator == Initiator.CREATE_PUBLIC_CHANNEL) {
                    initiatorGroupAddDetails = ActivityGroupAddDetails.Initiator.CREATE_PUBLIC_CHANNEL;
                }
                // Receives the values of the merged map, meaning the user data objects from both
                // the caller's selection and this screen, not just their ids.
                UtilsGoToActivity.goToActivityGroupAddDetails(context, UtilsJSON.getValues(curSelection));

                if (initiator == Initiator.CREATE_PRIVATE_CHANNEL || initiator == Initiator.CREATE_PUBLIC_CHANNEL) {
                    // Reports the provider whose button is selected at the time of the tap, or
                    // OTHER when none is. For example, three chips added with Twitter selected
                    // send that provider's value and "3".
                    DataAccessLayerCustomFeedAdd.Provider provider = getSelectedProvider();
                    UtilsTracking.sendGAEvent(context, "CreateChannelFunnel", provider.getValue()  + "", childCount + "", 0);
                    UtilsTracking.sendFBEvent(context, "CreateChannelFunnel_AddCustomFeeds");
                    UtilsTracking.sendDBEvent("CreateChannelFunnel:AddCustomFeeds", childCount + "", null);
                } else if (initiator == Initiator.CREATE_PRIVATE_GROUP || initiator == Initiator.CREATE_PUBLIC_GROUP) {
                    DataAccessLayerCustomFeedAdd.Provider provider = getSelectedProvider();
                    UtilsTracking.sendGAEvent(context, "CreateGroupFunnel", provider.getValue()  + "", childCount + "", 0);
                    UtilsTracking.sendFBEvent(context, "CreateGroupFunnel_AddCustomFeeds");
                    UtilsTracking.sendDBEvent("CreateGroupFunnel:AddCustomFeeds", childCount + "", null);
                }
            }
        }

        int childCount = layoutMembers.getChildCount();
        // Runs after either branch. With chips the label is Next, and without chips it is Skip.
        // For example, two chips send "Next" with "2".
        UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", childCount > 0 ? "Next" : "Skip", childCount + "", 0);
    }

    /**
     * Recomputes subtitle, add-more row, next/skip buttons and title from the chip count and
     * initiator. It is called once in init and again 300 ms after each selection change.
     */
    private void updateMenuBarStatus() {
        if (layoutMembers.getChildCount() == 0) {
            String title;

            // With no chips, the subscribe and stream-settings flows show no subtitle. Every other
            // flow prompts the user to add participants.
            if (initiator == Initiator.SUBSCRIBE || initiator == Initiator.STREAM_SETTINGS) {
                title = "";
            } else {
                title = getResources().getString(R.string.activity_group_add_feeds_add_participants);
            }

            componentMenuBar.setSubTitle(title);
            layoutAddMore.setVisibility(View.GONE);
        } else {
            // set subtitle
            String title = getResources().getString(R.string.activity_group_add_feeds_number_of_selected_members)
                    .replaceAll("%%numberOfSelectedMembers%%", layoutMembers.getChildCount() + "");

            // The placeholder is swapped for the chip count, so three chips turn
            // %%numberOfSelectedMembers%% into 3 in the localized string.
            componentMenuBar.setSubTitle(title);
            layoutAddMore.setVisibility(View.VISIBLE);
        }

        // In creation flows, next and skip are exclusive: next appears once at least one chip
        // exists, and skip appears while the strip is empty.
        if (initiator == Initiator.CREATE_PRIVATE_GROUP || initiator == Initiator.CREATE_PUBLIC_GROUP || initiator == Initiator.CREATE_PRIVATE_CHANNEL || initiator == Initiator.CREATE_PUBLIC_CHANNEL) {
            componentMenuBar.setButtonVisible("next", false);
            componentMenuBar.setButtonVisible("skip", false);

            if (layoutMembers.getChildCount() > 0) {
                componentMenuBar.setButtonVisible("next", true);
            } else {
                componentMenuBar.setButtonVisible("skip", true);
            }
        }

        //
        // Apply visibilities
        //

        if (componentMenuBar.getSubTitle().getText().toString().equals("")) {
            // An empty subtitle is hidden rather than shown as a blank line, which covers the
            // empty-title case chosen above.
            componentMenuBar.setSubTitleVisible(false);
        } else {
            componentMenuBar.setSubTitleVisible(true);
        }

        //
        // Name
        //

        String defaultTitle = getResources().getString(R.string.activity_add_custom_feeds_title);
        String name;

        // Only the subscribe flow with a non-empty selection gets the generated chat name. Every
        // other case shows the fixed screen title.
        if (initiator == Initiator.SUBSCRIBE && curSelection.length() > 0) {
            name = getNameToDisplayAccordingToSelection();
        } else {
            name = defaultTitle;
        }
        componentMenuBar.setTitle(name);
    }

    private String getNameToDisplayAccordingToSelection() {
        // The own user name comes from the users cache for the current user id and fills the
        // %%myUserName%% placeholder.
        String myUserName = DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId()));
        String chatName = getResources().getString(R.string.messages_subscribe_to_news_feeds_chat_name_with_no_category);
        // For example, a 62-character result is cut to its first 50 characters, while a
        // 30-character one is returned whole because of Math.min.
        chatName = chatName.replace("%%myUserName%%", myUserName);
        // chat name is limited to 50 characters
        return chatName.substring(0, Math.min(50, chatName.length()));
    }

    /********************************
     *
     * Feeds selection
     *
     ********************************/

    private void setUserChecked(JSONObject dataUser, boolean isChecked) {
        // Single place where a feed enters or leaves the selection. It updates curSelection and
        // the chip strip together, keyed by userId, and then refreshes the screen. Removing an id
        // that is absent leaves both unchanged apart from the tracking event and the refresh.
        String userId = dataUser.optString("userId");

        // isNull is true for a missing key or a JSON null value, so only an existing non-null
        // entry stops a duplicate add and a second chip.
        if (isChecked && !curSelection.isNull(userId)) return; // item is already selected

        if (isChecked) {
            UtilsJSON.JSONObjectPut(curSelection, userId, dataUser);

            // The tracking label comes from initiator.getString(), so this path expects an
            // initiator to have been passed in.
            UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", "AddCustomFeed", initiator.getString(), 0);
            UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeedsLocations", "AddCustomFeeds", "", 0);
        } else {
            curSelection.remove(userId);

            UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", "RemoveFeed", initiator.getString(), 0);
        }

        if (!isChecked) {
            // remove item from selected members
            for (int i = 0 ; i < layoutMembers.getChildCount() ; i++) {
                // Finds the first chip whose item data has the same userId and removes it.
                // Breaking after one match is enough because the duplicate guard allows one chip
                // per id.
                ComponentGroupAddFeedSelectedItem item = (ComponentGroupAddFeedSelectedItem) layoutMembers.getChildAt(i);
                String userIdLookup = item.getItemData().optString("userId");

                if (userId.equals(userIdLookup)) {
                    layoutMembers.removeView(item);
                    break;
                }
            }
        } else {
            // add item to selected members
            ComponentGroupAddFeedSelectedItem item = new ComponentGroupAddFeedSelectedItem(context);
            // Closing a chip calls back into this method with false, so the chip and its
            // curSelection entry are removed together.
            item.resetItemData();
            item.setItemData(dataUser);
            item.setOnActionListener(new ComponentGroupAddFeedSelectedItem.OnActionListener() {
                @Override
                public void onClose(JSONObject itemData) {
                    setUserChecked(itemData, false);
                }
            });
            layoutMembers.addView(item);
        }

        refreshScreenWithSelectedMembers();
    }

    private void refreshScreenWithSelectedMembers() {
        // Header and strip swap by selection size. The strip uses INVISIBLE so its height is kept,
        // while the header and shadow use GONE.
        layoutHeader.setVisibility(curSelection.length() == 0 ? View.VISIBLE : View.GONE);
        layoutScrollView.setVisibility(curSelection.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        imageViewShadow.setVisibility(curSelection.length() == 0 ? View.GONE : View.VISIBLE);

        // Runs 300 ms later, after the strip has laid out any new chip. It scrolls to the right
        // end so the newest chip is in view, and then refreshes the menu bar.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
                updateMenuBarStatus();
            }
        }, 300);

        new Promise()
        .then(new PromiseRunnableThen() {
            @Override
            public Object run(final Object[] argumentsFromPreviousThen) throws Exception {
                // Only the subscribe flow builds a menu icon. It uses the bitmaps of the first two
                // chips at most, so five chips give two images and zero chips fall back to the
                // bundled new_feed drawable. The chip icons are cast to BitmapDrawable.
                if (initiator == Initiator.SUBSCRIBE) {
                    Bitmap[] arrayBitmap = new Bitmap[Math.min(layoutMembers.getChildCount(), 2)];
                    for (int i = 0; i < arrayBitmap.length; i++) {
                        ComponentGroupAddFeedSelectedItem item = (ComponentGroupAddFeedSelectedItem) layoutMembers.getChildAt(i);
                        arrayBitmap[i] = ((BitmapDrawable) item.getComponentIconUser().getImageView().getDrawable()).getBitmap();
                    }
                    Bitmap icon = UtilsImage.createBitmapFromList(arrayBitmap.length == 0 ? new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.new_feed)} : arrayBitmap);

                    // The combined image is rounded, then set and shown on the UI thread.
                    // showSubscribePopup and createChatFromFeeds later read it back from the menu
                    // bar.
                    icon = UtilsImage.getRoundedBitmap(icon);
                    final Drawable drawableIcon = new BitmapDrawable(getResources(), icon);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            componentMenuBar.getIcon().getImageView().setImageDrawable(drawableIcon);
                            componentMenuBar.setIconVisible(true);
                        }
                    });
                }

                return null;
            }
        })
        .fulfill(null);
    }

    /**
     * Two-step chain. The first step resolves the chat icon URL: it takes the popup's chatIcon if
     * present, and otherwise uploads the menu bar icon and uses the returned url. The URL stays
     * null when there is no drawable or the upload reports an error. The second step opens the
     * chat.
     */
    private void createChatFromFeeds(final JSONObject itemData) {
        new Promise()
        .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] argumentsFromPreviousThen) throws Exception {

                String imageUrl = itemData.optString("chatIcon", null);

                if (imageUrl == null) {
                    Bitmap icon;
                    Drawable drawableIcon = componentMenuBar.getIcon().getImageView().getDrawable();

                    if (drawableIcon != null) {
                        icon = ((BitmapDrawable) drawableIcon).getBitmap();

                        if (icon != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // show progress bar
                                    layoutProgressBar.setVisibility(View.VISIBLE);
                                }
                            });

                            // The progress bar is shown only when an upload actually happens, and
                            // the first argument is passed to the upload as 0.
                            JSONObject dataImageUpload = DataAccessLayerImageUpload.getData(0, icon);
                            if (dataImageUpload.optJSONObject("status").optInt("error") == 0) {
                                imageUrl = dataImageUpload.optString("url");
                            }
                        }
                    }
                }

                return imageUrl;
            }
        })
        .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] argumentsFromPreviousThen) throws Exception {

                // The value returned by the previous step arrives as the first argument, and it
                // may be null.
                String imageUrl = (String) argumentsFromPreviousThen[0];
                // The members are the keys of curSelection, which by now include the caller's
                // oldSelection because the menu action merged it before opening the popup.
                JSONArray usersArray = UtilsJSON.getKeys(curSelection);
                // Uses the name from the popup if it provided one, otherwise the generated name
                // truncated to 50 characters.
                String nameClosedGroup = itemData.optString("chatName", getNameToDisplayAccordingToSelection());
                String method = "feedsCreatedByClient";

                JSONObject initData = new JSONObject();
                // Opens the closed group chat with these ids, then finishes with GO_BACK so the
                // screens that led here close as well.
                UtilsGoToActivity.goToActivityChat(context, null, "closedGroup", usersArray, nameClosedGroup, imageUrl);

                // Tracking
                UtilsTracking.sendGAEvent(context, "ui_action_FeedSubscriptionFunnel", "FeedCreatedPopupDone", "" + usersArray.length(), 0);
                UtilsTracking.sendDBEvent("FeedSubscriptionFunnel:FeedCreatedPopupDone", "", UtilsJSON.createJSONObjectFromList("numberOfFeeds", usersArray.length()));

                // activity transition
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish(ResultCodes.RESULT_CODE_GO_BACK);
                    }
                });

                return null;
            }
        })
        .fulfill(null);
    }

    /**
     * Prefills the popup with the current menu bar title and icon. OK hands the popup's item data
     * to createChatFromFeeds, and the keyboard is lowered before the popup appears.
     */
    private void showSubscribePopup() {
        componentPopupFeedSubscribe = new ComponentPopupFeedSubscribe(context);
        componentPopupFeedSubscribe.setFeedName(componentMenuBar.getTitle().getText().toString());
        componentPopupFeedSubscribe.setFeedIcon(componentMenuBar.getIcon().getImageView().getDrawable());
        componentPopupFeedSubscribe.setOnActionListener(new ComponentPopupFeedSubscribe.OnActionListener() {
            @Override
            public void onClickOk(JSONObject itemData) {
                createChatFromFeeds(itemData);
            }
        });

        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);

        componentPopupFeedSubscribe.show();
    }

    /**
     * One-button popup. Only closing it is tracked, and nothing else changes.
     */
    private void showNoSelectionPopup() {
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(null,
                getResources().getString(R.string.activity_group_add_feeds_popup_no_selection),
                getResources().getString(R.string.activity_group_add_feeds_popup_no_selection_button),
                null, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                UtilsTracking.sendGAEvent(context, "ui_action_NoFeedsSelectedPopup", "Close", "", 0);
            }

            @Override
            public void onButtonClicked1(View view) {
            }

            @Override
            public void onButtonClicked2(View view) {
            }
        });
        componentPopupGeneral.show();

        UtilsTracking.sendGAEvent(context, "ui_action_NoFeedsSelectedPopup", "PopUpShown", "", 0);
    }

    /**
     * Trims the URL, clears the field and reads the provider before the request starts. The first
     * step posts the URL and, if a userId comes back, fetches that user's data. The second step,
     * on the UI thread, shows an error for the status code and adds the returned feed with
     * setUserChecked, which reads the user from the cache.
     */
    private void onClickButtonSend() {
        UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", "Add", "", 0);

        final String url = componentEditTextUrl.getText().toString().trim();

        // Clearing the field fires the TextWatcher, which hides the send icon until new text is
        // typed.
        componentEditTextUrl.setText("");

        // Captured once, so switching provider buttons while the request runs does not change what
        // is tracked for this URL.
        final DataAccessLayerCustomFeedAdd.Provider provider = getSelectedProvider();
        layoutProgressBar.setVisibility(View.VISIBLE);

        new Promise()
        .then(new PromiseRunnableThen() {
            @Override

            public Object run(Object[] argumentsFromPreviousThen) throws Exception {

                JSONObject data = DataAccessLayerCustomFeedAdd.getData(url, provider);

                String userId = data.optString("userId", null);

                if (userId != null) {
                    // get user information
                    DataAccessLayerUsers.getData(userId, false);
                }

                return data;
            }
        })
        .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] argumentsFromPreviousThen) throws Exception {
                final JSONObject response = (JSONObject) argumentsFromPreviousThen[0];

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutProgressBar.setVisibility(View.GONE);

                        // A response without status or error yields 0 and counts as success. The
                        // message defaults to an empty string.
                        int error = UtilsJSON.JSONObjectOptInt(response, 0, "status", "error");
                        String message = UtilsJSON.JSONObjectOptString(response, "", "status", "message");

                        if (error != 0) {
                            // Codes 50 and 51 each have their own text, and any other non-zero
                            // code gets the generic URL error.
                            switch (error) {
                                case 50: {
                                    textViewUrlError.setText(getResources().getString(R.string.activity_add_custom_feeds_url_error_50));
                                    textViewUrlError.setVisibility(View.VISIBLE);
                                } break;
                                case 51: {
                                    textViewUrlError.setText(getResources().getString(R.string.activity_add_custom_feeds_url_error_51));
                                    textViewUrlError.setVisibility(View.VISIBLE);
                                } break;
                                default: {
                                    textViewUrlError.setText(getResources().getString(R.string.activity_add_custom_feeds_url_error));
                                    textViewUrlError.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            textViewUrlError.setVisibility(View.GONE);
                        }

                        if (error == 0) {
                            UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeedStatus", "" + provider.getValue(), "AddFeedSuccess", 0);
                            UtilsTracking.sendDBEvent("AddFeedSuccess", "" + provider.getValue(), null);
                        } else {
                            UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeedStatus", message, "AddFeedFailure", 0);
                            UtilsTracking.sendDBEvent("AddFeedFailure", message, null);
                        }

                        // A chip is added whenever the response carries a userId, whatever the
                        // error code was.
                        String userId = response.optString("userId", null);

                        if (userId != null) {
                            JSONObject dataUser = DataAccessLayerUsers.getDataFromCache(userId);
                            setUserChecked(dataUser, true);
                        }
                    }
                });

                return null;
            }
        })
        .fulfill(null);
    }

    /**
     * Clears every provider button, hides the message box and error, empties the field and hides
     * the send icon. It is called in init and before each provider choice, so at most one provider
     * is ever selected.
     */
    private void resetButtonsState() {
        layoutMessageBox.setVisibility(View.GONE);
        textViewUrlError.setVisibility(View.GONE);

        layoutButtonYouTube.setSelected(false);
        layoutButtonTwitter.setSelected(false);
        layoutButtonInstagram.setSelected(false);
        imageViewYouTube.setVisibility(View.INVISIBLE);
        imageViewTwitter.setVisibility(View.INVISIBLE);
        imageViewInstagram.setVisibility(View.INVISIBLE);

        componentEditTextUrl.setText("");
        imageViewSend.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets first, then selects this provider, opens the message box and sets its URL hint. The
     * tracking event uses the provider just selected.
     */
    private void onClickButtonYouTube() {
        resetButtonsState();

        layoutButtonYouTube.setSelected(true);
        layoutMessageBox.setVisibility(View.VISIBLE);
        imageViewYouTube.setVisibility(View.VISIBLE);
        componentEditTextUrl.setHint(context.getResources().getString(R.string.activity_add_custom_feeds_edit_text_hint_youtube));

        DataAccessLayerCustomFeedAdd.Provider provider = getSelectedProvider();
        UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", provider.getValue() + "", "Attempt", 0);
    }

    /**
     * Same sequence as the first provider button, with this button's icon and hint.
     */
    private void onClickButtonTwitter() {
        resetButtonsState();

        layoutButtonTwitter.setSelected(true);
        layoutMessageBox.setVisibility(View.VISIBLE);
        imageViewTwitter.setVisibility(View.VISIBLE);
        componentEditTextUrl.setHint(context.getResources().getString(R.string.activity_add_custom_feeds_edit_text_hint_twitter));

        DataAccessLayerCustomFeedAdd.Provider provider = getSelectedProvider();
        UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", provider.getValue() + "", "Attempt", 0);
    }

    /**
     * Same sequence again for the third provider, so getSelectedProvider afterwards returns its
     * constant.
     */
    private void onClickButtonInstagram() {
        resetButtonsState();

        layoutButtonInstagram.setSelected(true);
        layoutMessageBox.setVisibility(View.VISIBLE);
        imageViewInstagram.setVisibility(View.VISIBLE);
        componentEditTextUrl.setHint(context.getResources().getString(R.string.activity_add_custom_feeds_edit_text_hint_instagram));

        DataAccessLayerCustomFeedAdd.Provider provider = getSelectedProvider();
        UtilsTracking.sendGAEvent(context, "ui_action_AddCustomFeeds", provider.getValue() + "", "Attempt", 0);
    }

    /**
     * Checks the buttons in a fixed order and returns the first selected. With none selected, as
     * right after init, it returns OTHER.
     */
    private DataAccessLayerCustomFeedAdd.Provider getSelectedProvider() {
        DataAccessLayerCustomFeedAdd.Provider provider = DataAccessLayerCustomFeedAdd.Provider.OTHER;
        if (layoutButtonYouTube.isSelected()) {
            provider = DataAccessLayerCustomFeedAdd.Provider.YOUTUBE;
        } else if (layoutButtonTwitter.isSelected()) {
            provider = DataAccessLayerCustomFeedAdd.Provider.TWITTER;
        } else if (layoutButtonInstagram.isSelected()) {
            provider = DataAccessLayerCustomFeedAdd.Provider.INSTAGRAM;
        }

        return provider;
    }

}
