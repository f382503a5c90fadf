/*
 * Shows one person in the discover-people list from a JSON item, filling in name, avatar, tagline,
 * optional distance and device name from the cached user record. While binding it derives two
 * block flags from the privateMessages feature of the current user and of the shown user. Those
 * flags pick which message button is visible and steer what a tap on the message area does: a
 * blocked popup, an unblock prompt that then opens a chat, or a shake animation that leads to a
 * private chat. As a ComponentDataItem it is reused, with resetItemData clearing the view before
 * new data is bound.
 */
package com.nordero.chat.Components.discoverPeople;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentDiscoverPeopleItem extends LinearLayout implements ComponentDataItem {

    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private TextView textViewTagline;
    private RelativeLayout layoutMessageButtonEnabled;
    private RelativeLayout layoutMessageButtonDisabled;
    private RelativeLayout layoutMessagePopup;
    private RelativeLayout layoutMessage;
    private RelativeLayout layoutUserIcon;
    private TextView textViewDevice;
    private RelativeLayout layoutDevice;
    private TextView textViewAroundMe;
    private ImageView imageViewLocationPin;

    private Context context;
    /**
     * Last item passed to setItemData; null after init and after reset, and returned as is by
     * getItemData so a row can tell whether this view already holds data.
     */
    private JSONObject itemData;
    /**
     * True when the current user's blockedUsers contains this userId.
     */
    private boolean isMeBlockedUser;
    /**
     * True when this user's blockedUsers contains Globals.userId, meaning the shown user blocks
     * the current one; both flags are recomputed only when a cached user record is found.
     */
    private boolean isUserBlockedMe;
    /**
     * Taken from the item's userId key and read later by the click handlers, so a message tap
     * depends on a prior setItemData.
     */
    private String userId;

    public ComponentDiscoverPeopleItem(Context context) {
        this(context, null, 0);
    }

    public ComponentDiscoverPeopleItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentDiscoverPeopleItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        li.inflate(R.layout.component_discover_people_item, this, true);

        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewTagline = (TextView) findViewById(R.id.textViewTagline);
        textViewAroundMe = (TextView) findViewById(R.id.textViewAroundMe);
        imageViewLocationPin = (ImageView) findViewById(R.id.imageViewLocationPin);
        textViewDevice = (TextView) findViewById(R.id.textViewDevice);
        layoutMessageButtonEnabled = (RelativeLayout) findViewById(R.id.layoutMessageButtonEnabled);
        layoutMessageButtonDisabled = (RelativeLayout) findViewById(R.id.layoutMessageButtonDisabled);
        layoutMessage = (RelativeLayout) findViewById(R.id.layoutMessage);
        layoutMessagePopup = (RelativeLayout) findViewById(R.id.layoutMessagePopup); //* popup shown on message click when the other user has blocked me
        layoutDevice = (RelativeLayout) findViewById(R.id.layoutDevice);
        layoutUserIcon = (RelativeLayout) findViewById(R.id.layoutUserIcon);

        if (isInEditMode()) {

        } else {
            componentIconUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    componentIconUser.onClickUserIcon();
                    // Only taps on the avatar itself send this analytics event; the surrounding
                    // layoutUserIcon area below does the same action without it.
                    UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeople", "Avatar", "", 0L);
                }
            });

            layoutMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });

            layoutUserIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    componentIconUser.onClickUserIcon();
                }
            });

            // Starts unbound, so a containing row treats the first item it receives as new and
            // resets this view before binding.
            itemData = null;
        }
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        // A null item only clears the stored data; the views keep what they last showed.
        if (this.itemData != null) {
            userId = itemData.optString("userId");
            // -1 marks a missing distance, in which case the distance label and pin keep their
            // previous visibility (hidden after a reset).
            double distance = itemData.optDouble("distance", -1);

            // All displayed fields come from the user cache, not from the item; if the user is not
            // cached, nothing below runs and the flags, labels and buttons keep their previous
            // values.
            JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);

            if (user != null) {
                String userIcon = user.optString("icon");
                String userName = user.optString("firstName");

                componentIconUser.setUserId(userId);
                componentIconUser.setIconUrl(userIcon);
                componentIconUser.setOriginClickAnalytics("DiscoverPeople", "");
                textViewUserName.setText(userName);

                JSONObject userTagline = user.optJSONObject("tagline");

                // A tagline object wins; otherwise a plain taglineText string is used, and failing
                // that the default tagline resource.
                if (userTagline != null){
                    textViewTagline.setText(userTagline.optString("text", ""));
                }else{
                    // There's no tagline data. Check the taglineText value
                    textViewTagline.setText(user.optString("taglineText", getResources().getString(R.string.profile_settings_default_tagline)));
                }

                // Distance is in metres: under 1000 it is shown as whole metres, otherwise rounded
                // to whole kilometres. For example, 850 gives 850 with the m unit, 1500 gives
                // Math.round(1.5) = 2 with the km unit, and 2499 gives 2.
                if (distance> -1){
                    String text = getResources().getString(R.string.people_around_me_distance);

                    String unit;
                    if (distance < 1000){
                        unit = getResources().getString(R.string.people_around_me_distance_m);
                    }else{
                        unit = getResources().getString(R.string.people_around_me_distance_km);
                    }

                    double dis = distance < 0? 0:distance;
                    dis = dis < 1000? dis : Math.round(distance/1000.0);

                    // The resource string carries %%distance%% and %%unit%% placeholders;
                    // replaceAll treats them as regular expressions, which match literally here
                    // because % has no special meaning.
                    text = text.replaceAll("%%distance%%", "" + (int)dis);
                    text = text.replaceAll("%%unit%%", "" + unit);

                    textViewAroundMe.setText(text);
                    textViewAroundMe.setVisibility(VISIBLE);
                    imageViewLocationPin.setVisibility(VISIBLE);

                }

                // Blocking is stored as keys of a blockedUsers object under each side's
                // privateMessages feature; any value under the key counts as blocked.
                JSONObject myFeature = Utils.getFeature(DataAccessLayerSettings.getFeatures(), "privateMessages");
                JSONObject userFeature = DataAccessLayerUsers.getFeature(userId, "privateMessages");

                isMeBlockedUser = false;
                isUserBlockedMe = false;

                if (myFeature != null){
                    JSONObject blockedUsers = myFeature.optJSONObject("blockedUsers");

                    if (blockedUsers != null){
                        if (blockedUsers.opt(userId) != null){
                            isMeBlockedUser = true;
                        }
                    }
                }

                if (userFeature != null){
                    JSONObject blockedUsers = userFeature.optJSONObject("blockedUsers");

                    if (blockedUsers != null){
                        if (blockedUsers.opt(Globals.userId) != null){
                            isUserBlockedMe = true;
                        }
                    }
                }

                // Both are hidden first so that exactly one of the two buttons ends up visible,
                // whatever the previous binding showed.
                layoutMessageButtonEnabled.setVisibility(GONE);
                layoutMessageButtonDisabled.setVisibility(GONE);

                if (!isMeBlockedUser && !isUserBlockedMe) {
                    layoutMessageButtonEnabled.setVisibility(VISIBLE);
                }else{
                    layoutMessageButtonDisabled.setVisibility(VISIBLE);
                }

                JSONObject userInfo = user.optJSONObject("info");

                // The device row is hidden when there is no info object or no deviceName in it.
                String deviceName = userInfo == null? null : userInfo.optString("deviceName", null);

                if (deviceName == null){
                    layoutDevice.setVisibility(GONE);
                }else{
                    textViewDevice.setText(deviceName);
                    layoutDevice.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Branch order matters: being blocked by the other user is checked first, so when both flags
     * are true only the blocked popup appears.
     */
    private void onClickMessage(){

        if (isUserBlockedMe){
            //If the other is blocking me, show the popup
            Utils.performAnimationAppearDisappear(layoutMessagePopup, null, null);

        }else if (isMeBlockedUser){
            //If I am blocking the other user, show unblock popup
            JSONObject data = DataAccessLayerUsers.getDataFromCache(userId);
            // The cached record is read again for the popup title, where %%userName%% is replaced
            // with the first name.
            String userIcon = data.optString("icon");
            String userName = data.optString("firstName");
            String title = getResources().getString(R.string.user_page_unblock_user_title).replace("%%userName%%", userName);
            String buttonConfirm = getResources().getString(R.string.user_page_unblock_user_button_unblock);
            String buttonCancel = getResources().getString(R.string.user_page_unblock_user_button_cancel);

            ComponentPopupBlockUnblockUser componentPopupBlockUnblockUser = new ComponentPopupBlockUnblockUser(context);
            componentPopupBlockUnblockUser.set(title, buttonConfirm, buttonCancel, null);
            componentPopupBlockUnblockUser.setOnActionListener(new ComponentPopupBlockUnblockUser.OnActionListener() {
                @Override
                public void onButtonClicked0(View view) {
                    // Confirming unblocks the user and at once opens a private chat with null
                    // chatId, name and icon, its user list built from this single id.
                    Utils.updateBlockedUser(userId, false);
                    String chatId = null;
                    String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();//By default a private message is sent
                    JSONArray users = DataAccessLayerUsers.createUsersFromUsersIds(userId);
                    String chatName = null;
                    String chatIcon = null;
                    UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);

                    UtilsTracking.sendGAEvent(context, "ui_action_UnblockPopup", "Unblock", "Discover People", 0L);
                    UtilsTracking.sendDBEvent("UnblockUser", "Discover People", null);
                }

                @Override
                public void onButtonClicked1(View view) {
                    UtilsTracking.sendGAEvent(context, "ui_action_UnblockPopup", "Cancel", "Discover People", 0L);
                }

                @Override
                public void onButtonClicked2(View view) {

                }
            });

            componentPopupBlockUnblockUser.show();

        }else{
            // When neither side blocks, the chat is opened from the Runnable handed to the shake
            // animation rather than directly.
            Utils.performAnimationShake(layoutMessageButtonEnabled, null, new Runnable() {
                @Override
                public void run() {
                    String chatId = null;
                    String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();//By default a private message is sent
                    JSONArray users = DataAccessLayerUsers.createUsersFromUsersIds(userId);
                    String chatName = null;
                    String chatIcon = null;

                    UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);
                }
            });
        }

        // These StartChat events are sent on every tap, in all three branches, even when the popup
        // only reports being blocked.
        UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeople", "StartChat", "", 0L);
        UtilsTracking.sendFBEvent(context, "DiscoverPeople_StartChat");
        UtilsTracking.sendDBEvent("DiscoverPeople", "StartChat", null);
    }

    /**
     * Returns the view to its empty state for reuse, so leftovers from a previous user never show
     * when the next bind skips a field, for instance an item without distance; the popup is made
     * fully transparent and the enabled message button shown by default.
     */
    @Override
    public void resetItemData() {
        this.itemData = null;

        textViewAroundMe.setVisibility(GONE);
        imageViewLocationPin.setVisibility(GONE);
        textViewUserName.setText("");
        textViewTagline.setText("");
        componentIconUser.setIconUrl("");
        componentIconUser.setUserId(null);
        isMeBlockedUser = false;
        isUserBlockedMe = false;

        userId = null;

        layoutMessagePopup.setAlpha(0);
        layoutMessageButtonEnabled.setVisibility(VISIBLE);
        layoutMessageButtonDisabled.setVisibility(GONE);
        layoutDevice.setVisibility(GONE);
    }
}
