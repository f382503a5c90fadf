/*
 * Collects a name and an optional picture for a new group chat, lists the participants it was
 * given, and opens the chat screen when Done is tapped. init parses the "users" string extra into
 * a JSON array and wires the views. It sets up the name watcher, the picture popup, the
 * upload-finished callback, the menu bar and the list adapter, then sets the first Done state and
 * the participant count. The name field alone decides whether Done is enabled. The picture flow
 * goes through UtilsPictureAdd, whose start and finish callbacks show and hide the progress
 * overlay. The users array is shared by the adapter, the participant count and the Done handler.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.groupAddDetails.ComponentGroupAddDetailsItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupAddDetails extends Activity {

    public enum Initiator {
        CREATE_PRIVATE_GROUP,
        CREATE_PUBLIC_GROUP,
        CREATE_PRIVATE_CHANNEL,
        CREATE_PUBLIC_CHANNEL
    }

    private static final String TAG = "ActivityGroupAddDetails";

    // Context
    private Context context;

    // Root layout
    private RelativeLayout layoutMain;

    // Layouts
    private RelativeLayout layoutProgressBar;

    // Components
    private ComponentMenuBar componentMenuBar;
    private ComponentListView componentListView;
    private EditText editTextGroupName;
    private ComponentIconUser componentIconUserGroup;
    private TextView textViewNumberOfParticipants;

    // Adapter
    private BaseAdapter baseAdapter;
    /**
     * Participants parsed from the "users" extra; the Done handler reads each entry's "userId"
     * key, and each list row gets one entry as its item data.
     */
    private JSONArray users;
    /**
     * Holds the same array object as users, so the list shows exactly the participants passed in,
     * and its length matches the displayed count.
     */
    private JSONArray adapterData;

    // Misc
    private boolean isUserTypedCode;

    // Pub-Sub
    private PubSubRunnable pubSubRunnableGroupPhotoUploadFinished;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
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

        // The flag is a static field of UtilsPictureAdd, so its value is shared app-wide rather
        // than belonging to this screen.
        if (!UtilsPictureAdd.isUploadingImageInProgress) {
            // Show the keyboard unless an image upload is in progress
            Utils.setKeyboardVisible(context, editTextGroupName, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }


    //****************************************************************************************
    //**************************************  Activity  **************************************
    //****************************************************************************************

    public void init(){
        // Context
        this.context = this;

        // Set layout
        setContentView(R.layout.activity_group_add_details);

        // Layouts
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        // Components
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        editTextGroupName = (EditText) findViewById(R.id.editTextGroupName);
        componentIconUserGroup = (ComponentIconUser) findViewById(R.id.componentIconUserGroup);
        textViewNumberOfParticipants = (TextView) findViewById(R.id.textViewNumberOfParticipants);
        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

        // Keyboard
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        // Get extras
        String strUsers = getIntent().getStringExtra("users");
        // The count, the adapter and the Done handler all read this array, so it must be assigned
        // before prepareAdapter and updateNumberOfParticipants run at the end of init.
        users = UtilsJSON.createJSONArray(strUsers);

        // Misc
        isUserTypedCode = false;

        // Listener
        editTextGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s,   int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start,   int before, int count){}

            @Override
            public void afterTextChanged (Editable s) {
                // afterTextChanged fires on every edit, deletions included, so Done is
                // re-evaluated each time the name changes.
                updateMenuBarButtonsStatus();
                // Track user input (only once per activity instance)
                if (editTextGroupName.getText().toString().length() == 1 && !isUserTypedCode) {
                    isUserTypedCode = true;
                    UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddGroupInfo", "AddName", "", 0L);
                }
            }
        });


        componentIconUserGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first, and the popup is opened only in the shake
                // animation's end runnable.
                Utils.setKeyboardVisible(context, editTextGroupName, false);
                Utils.performAnimationShake(componentIconUserGroup, null, new Runnable() {
                    @Override
                    public void run() {
                        String title = context.getString(R.string.user_pictures_popup_add_profile_title);
                        String iconUrl = componentIconUserGroup.getIconUrl();
                        // A null or empty icon URL counts as having no picture yet; that boolean
                        // is passed to showPopup.
                        boolean isIconUrlEmpty = (iconUrl == null || iconUrl.length() == 0);
                        UtilsPictureAdd.showPopup(context, title, true, true, isIconUrlEmpty, "CreateGroup", new RunnableArgs() {
                            @Override
                            public void run(Object... args) {
                                // The start callback posts through runOnUiThread, so the overlay
                                // is shown on the UI thread whichever thread calls it.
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
                                // Only the first callback argument is forwarded. The runnable is
                                // assigned later in init, but a click can only arrive after init
                                // has finished, so it is set by then.
                                pubSubRunnableGroupPhotoUploadFinished.run(args[0]);
                            }
                        });
                    }
                });

                UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddGroupInfo", "AddPicture", "", 0L);
            }
        });


        pubSubRunnableGroupPhotoUploadFinished = new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                // For a JSONObject result, the icon is replaced only when a "url" field is
                // present; the overlay is hidden either way.
                if (arg != null && arg instanceof JSONObject) {
                    String iconUrl = ((JSONObject) arg).optString("url", null);
                    if (iconUrl != null) {
                        componentIconUserGroup.setIconUrl(iconUrl);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };




        // Misc
        prepareMenuBar();
        // Both calls read users, which is why they come after the extra is parsed. The name starts
        // empty, so Done starts disabled.
        prepareAdapter();

        // Menu bar
        updateMenuBarButtonsStatus();

        // Number of participants
        updateNumberOfParticipants();
    }

    @Override
    public void onActivityResult (int requestCode,   int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded without checking requestCode; UtilsPictureAdd is left to pick
        // out the results of its own picture flow.
        UtilsPictureAdd.activityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the picture flow first when it reports it consumed
        // the press, then an open popup, and only otherwise is the screen left.
        if (!UtilsPictureAdd.onBackPressed(context, "CreateGroup")) {
            if (ComponentPopup.isVisible()) {
                ComponentPopup.hide();
            } else {
                UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddGroupInfo", "Back", "", 0L);
                finish();
                // The transition is applied right after finish so that the closing animation takes
                // effect.
                UtilsGoToActivity.setActivityTransition(context);
            }
        }
    }


    //****************************************************************************************
    //****************************************  Menu  ****************************************
    //****************************************************************************************

    private void prepareMenuBar(){
        // Set on action listener
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String itemId) {
                // Search
                if (itemId.equals("search")) {
                    // Search only switches the menu bar layout; each list row is handed the same
                    // menu bar as its search bar.
                    onClickMenuBarButtonSearch();
                }

                // Done
                else if (itemId.equals("done")) {
                    onClickMenuBarButtonDone();
                }
            }
        });
    }

    private void onClickMenuBarButtonSearch(){
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
    }

    private void onClickMenuBarButtonDone(){
        // Chat information
        String chatId = null;
        // The chat type is always CLOSED_GROUP here; chatId is left null, and the chat screen gets
        // the type, members, name and icon instead.
        String chatType = DataAccessLayerChatCreate.ChatType.CLOSED_GROUP.getStringValue();
        // This local shadows the field and is built from the participants using the "userId" key.
        JSONArray users = UtilsJSON.JSONArrayToJSONArray(this.users, "userId");
        String chatName = editTextGroupName.getText().toString();
        // This may be null or empty when no picture was chosen, the same case checked before
        // opening the picture popup.
        String chatIcon = componentIconUserGroup.getIconUrl();

        // Go to chat screen
        UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);

        UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddGroupInfo", "Done", "", 0L);
        UtilsTracking.sendGAEvent(context, "CreateGroupFunnel", "AddGroupInfoDone", "", 0L);
        UtilsTracking.sendFBEvent(context, "CreateGroupFunnel_AddGroupInfoDone");
        UtilsTracking.sendDBEvent("CreateGroupFunnel:AddGroupInfoDone", "", null);
    }


    //****************************************************************************************
    //*************************************  Adapters  *************************************
    //****************************************************************************************

    private void prepareAdapter(){
        // Footer
        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        // A loading footer is added but hidden, and pull-to-refresh at the top is turned off,
        // because the list is filled once from the extra and never pages.
        componentListView.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading)componentListView.getViewFooter()).setVisible(false);
        componentListView.setRefreshingTopEnabled(false);

        // Adapter
        adapterData = users;
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The row count follows adapterData directly; for three participants the list has
                // three rows.
                return adapterData.length();
            }

            @Override
            public Object getItem(int i) {
                // No item object is returned; getView reads each row's data straight from
                // adapterData by position.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                View resultView;

                // A recycled loading or blank view is not reused as a participant row; a new blank
                // view is returned for this position instead.
                if (convertView instanceof ComponentListViewLoading || convertView instanceof ComponentListViewBlank) {
                    resultView = (View) new ComponentListViewBlank(viewGroup.getContext());
                } else {
                    // View
                    resultView = convertView;
                    if (resultView == null) {
                        resultView = new ComponentGroupAddDetailsItem(viewGroup.getContext());
                    }

                    // Data
                    final ComponentGroupAddDetailsItem componentGroupAddDetailsItem = (ComponentGroupAddDetailsItem)resultView;
                    JSONObject itemData = adapterData.optJSONObject(i);

                    // Properties
                    componentGroupAddDetailsItem.setOrigin("CreateGroup");
                    componentGroupAddDetailsItem.setGoogleAnalyticsCategory("ui_action_CreateGroup_AddGroupInfo");
                    componentGroupAddDetailsItem.setSearchBar(componentMenuBar);

                    // Update data
                    componentGroupAddDetailsItem.resetItemData();
                    componentGroupAddDetailsItem.setItemData(itemData);

                    // On action listener
                    componentGroupAddDetailsItem.setOnActionListener(new ComponentGroupAddDetailsItem.OnActionListener() {
                        @Override
                        public void onClick(JSONObject itemData) {
                        }
                    });
                }

                return resultView;
            }
        };
        componentListView.setAdapter(baseAdapter);
    }


    //****************************************************************************************
    //****************************************  UI  ******************************************
    //****************************************************************************************

    private void updateMenuBarButtonsStatus(){
        // Done enabled
        boolean isEnabled = editTextGroupName.getText().toString().trim().length() > 0;
        // Trimming keeps whitespace-only names from enabling Done: "  " trims to length 0 and
        // stays disabled, while " A " trims to "A" and enables it.
        componentMenuBar.setButtonEnabled("done", isEnabled);
    }

    private void updateNumberOfParticipants() {
        // Get value
        String text = getResources().getString(R.string.activity_group_add_details_number_of_participants);
        // replaceAll treats the placeholder as a regex, but it contains no special characters, so
        // it matches literally. With three participants, "%%numberOfSelectedParticipants%%"
        // becomes "3". The value is set once during init.
        text = text.replaceAll("%%numberOfSelectedParticipants%%", "" + users.length());

        // Set Text
        textViewNumberOfParticipants.setText(text);
    }

}
