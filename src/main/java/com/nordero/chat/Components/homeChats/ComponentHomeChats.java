package com.nordero.chat.Components.homeChats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerChats;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupRadioOptions;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatExit;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatRemove;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Firebase.PresenceNotifier;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.pushwoosh.badge.PushwooshBadge;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentHomeChats
        extends RelativeLayout
        implements ComponentTabItem {

    private static final String TAG = new Object() {}
            .getClass()
            .getEnclosingClass()
            .getSimpleName();

    public static PubSub pubSubUserBlocked = new PubSub();

    private Context context;
    private ComponentMenuBar componentMenuBar;
    private ComponentListView componentListView;
    private BaseAdapter baseAdapter;
    private JSONArray responseChats;
    private JSONArray adapterData;
    private Promise promise;
    private boolean isDataReceivedFirstTime;
    private ComponentTabItem.OnActionListener onActionListener;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutNothingToShowYet;
    private PresenceNotifier presenceNotifier;

    private PubSubRunnable pubSubRunnableChat;

    private enum ListItemType {
        SINGLE, GROUP, CHANNEL, SHARE, BLANK;
        private final int value;

        public int getIntValue() {
            return value;
        }

        public static int getNumberOfItems() {
            return values().length;
        }

        public static ListItemType getEnum(int value) {
            for (ListItemType listItemType : ListItemType.values()) {
                if (listItemType.getIntValue() == value) {
                    return listItemType;
                }
            }
            return null;
        }
        ListItemType() {
            value = ListItemTypeIndex++;
        }
    }
    private static int ListItemTypeIndex;


    public ComponentHomeChats(Context context) {
        this(context, null);
    }

    public ComponentHomeChats(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeChats(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.component_home_chats, this, true);
        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        componentListView = (ComponentListView) this.findViewById(R.id.componentListView);
        layoutNothingToShowYet =
                (RelativeLayout) this.findViewById(R.id.layoutNothingToShowYet);

        if (isInEditMode()) {
            return;
        }

        setClipChildren(false);
        setClipToPadding(false);

        //region Footer
        ComponentListViewLoading componentListViewLoading;
        componentListViewLoading = new ComponentListViewLoading(context);
        componentListView.addViewFooter(componentListViewLoading);
        componentListView.getViewFooter().setVisibility(View.VISIBLE);
        //endregion

        //region Header
        ComponentListViewBlank componentListViewBlank;
        componentListViewBlank = new ComponentListViewBlank(context);
        int heightToolbar = (int)UtilsScreen.convertDpToPixel(context, 73);
        componentListViewBlank.setHeight(heightToolbar);
        componentListView.addViewHeader(componentListViewBlank);
        int start = (int)UtilsScreen.convertDpToPixel(context, 0);
        int end = (int)UtilsScreen.convertDpToPixel(context, 120);
        componentListView.getSwipeRefreshLayout().setProgressViewOffset(
                false, start, end);
        //endregion

        isDataReceivedFirstTime = false;

        pubSubRunnableChat = new PubSubRunnable() {
            @Override
            public void run(Object data) {
                onPubSubRunnableChat(data);
            }
        };

        prepareAdapter();
    }

    @Override
    public void onTabResume() {
        Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);



        if (!isDataReceivedFirstTime) {
            isDataReceivedFirstTime = true;
            refreshData(false, true, true);
        } else {
            refreshData(false, false, true);
        }

        { // PushWoosh
            ServicePush.pubSubChat.subscribe(pubSubRunnableChat);
        }

        // select the first item of the listview
        componentListView.getListView().setSelection(0); // it have to be zero here to select the header view

        updateUnreadMessagesBadge();
    }

    @Override
    public void onTabPause() {
        { // PushWoosh
            ServicePush.pubSubChat.unsubscribe(pubSubRunnableChat);
        }

        if (presenceNotifier != null) {
            presenceNotifier.removeListeners();
            presenceNotifier = null;
        }
    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onTabRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onTabSelected() {
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
        componentMenuBar.setMainTitleVisible(true);
        componentMenuBar.setQuery("");
        componentMenuBar.setButtonVisible("search", true);
        componentMenuBar.setButtonVisible("stream", false);
        setSearchBarListeners();

        Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);

        refreshData(false, false, true);
    }

    @Override
    public void onTabUnselected() {
        componentMenuBar.setActionListenerSearch(null);
    }

    @Override
    public boolean onTabBackPressed() {
        if (ComponentPopup.isVisible()) {
            ComponentPopup popup = ComponentPopup.getInstance();
            if (popup instanceof ComponentPopupBlockUnblockUser) {
                ((ComponentPopupBlockUnblockUser)popup).callOnClickButton1();
            } else if (popup instanceof ComponentPopupRadioOptions) {
                UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", "Cancel", "Chats Tab", 0);
            } else if (popup instanceof ComponentPopupGeneral) {
                String title = ((ComponentPopupGeneral)popup).getPopupTitle();
                if (title.equals(context.getResources().getString(R.string.messages_popup_delete_chat_title))) {
                    UtilsTracking.sendGAEvent(context, "ui_action_DeleteChatPopup", "Cancel", "", 0);
                } else if (title.equals(context.getResources().getString(R.string.messages_popup_remove_and_exit_group_title))) {
                    UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Cancel", "", 0);
                } else {
                    return false;
                }
            } else {
                return false;
            }
            ComponentPopup.hide();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTabAction(JSONObject params) {

    }

    @Override
    public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    @Override
    public void setTabOnActionListener(ComponentTabItem.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void setSearchBarListeners() {
        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch(){
            @Override
            public void OnTextChanged(String query) {
                JSONArray filteredChats = filterAdapterData(query);
                adapterData = prepareAdapterData(filteredChats);
                baseAdapter.notifyDataSetChanged();
            }

            @Override
            public void OnSearchStarted() {
                UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "SearchSign", "", 0);
            }

            @Override
            public void OnPerformSearch(String query) {

            }

            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                componentMenuBar.setMainTitleVisible(true);
                componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
                componentMenuBar.setButtonVisible("search", true);
            }
        });

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String name) {
                if (name.equals("search") && componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS) {
                    componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
                    componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.NONE);
                    componentMenuBar.setButtonVisible("search", false);
                    componentMenuBar.setMainTitleVisible(false);
                }
            }
        });
    }

    private void prepareAdapter() {
        this.promise = null;
        this.adapterData = new JSONArray();
        this.responseChats = new JSONArray();
        this.baseAdapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return ListItemType.getNumberOfItems();
            }

            @Override
            public int getItemViewType(int position) {
                ListItemType listItemType = ListItemType.BLANK;
                JSONObject item = adapterData.optJSONObject(position);
                String chatType = item.optString("chatType");
                if (chatType.equals("pm")) {
                    listItemType = ListItemType.SINGLE;
                } else if (chatType.equals("closedGroup")) {
                    listItemType = ListItemType.GROUP;
                } else if (chatType.equals("channel")) {
                    listItemType = ListItemType.CHANNEL;
                } else if (chatType.equals("share")) {
                    listItemType = ListItemType.SHARE;
                }
                return listItemType.getIntValue();
            }

            @Override
            public int getCount() {
                return adapterData.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView instanceof ComponentListViewLoading ||
                        convertView instanceof ComponentListViewBlank) {
                    ComponentListViewBlank componentListViewBlank =
                            new ComponentListViewBlank(parent.getContext());
                    return componentListViewBlank;
                }

                if (convertView == null)
                {
                    ListItemType listItemType = ListItemType.getEnum(getItemViewType(position));
                    switch (listItemType) {
                        case SINGLE:
                            convertView = new ComponentHomeChatsSingleItem(parent.getContext());
                            break;

                        case GROUP:
                            convertView = new ComponentHomeChatsGroupItem(parent.getContext());
                            break;

                        case CHANNEL:
                            convertView = new ComponentHomeChatsChannelItem(parent.getContext());
                            break;

                        case SHARE:
                            convertView = new ComponentHomeChatsShareItem(parent.getContext());
                            break;

                        default:
                            convertView = new ComponentListViewBlank(parent.getContext());
                            break;
                    }

                    ((ComponentListViewDataItem) convertView).setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                        @Override
                        public void onClick(JSONObject params) {
                            onClickItem(params);
                        }

                        @Override
                        public void onClickRetry(JSONObject params) {
                        }

                        @Override
                        public void onLongClick(JSONObject params) {
                            return;
                        }
                    });
                }

                JSONObject item = adapterData.optJSONObject(position);
                ((ComponentListViewDataItem) convertView).resetItemData();
                ((ComponentListViewDataItem) convertView).setItemData(item);

                return convertView;
            }
        };

        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScrollStop() {

            }

            @Override
            public void onScrollReachedTop() {

            }

            @Override
            public void onScrollReachedBottom() {

            }

            @Override
            public void onRefreshTop() {
                refreshData(true, false, true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int headerViewHeight, int toolbarHeight, int maxTranslation, int minTranslation, int translation) {
                Utils.setToolbarPositionForScroll(context, componentListView, componentMenuBar, null);
            }
        });
    }

    private void onClickContextMenuBlock(JSONObject itemData) {
        String chatId = itemData.optString("chatId");
        Utils.unPinChat(context, chatId);
        Utils.deleteChat(chatId);
        pubSubUserBlocked.publish(chatId);

        refreshData(false, false, true);
    }

    private void onClickContextMenuMute(final JSONObject itemData) {
        String title = getResources().getString(R.string.messages_users_popup_mute_title);
        String[] list = getResources().getStringArray(R.array.messages_users_popup_mute_list);

        // popupRadioOptions

        ComponentPopupRadioOptions popupRadioOptions = new ComponentPopupRadioOptions(context);
        int selectedItemIndex = 0;
        popupRadioOptions.set(title, list, selectedItemIndex);
        popupRadioOptions.show();
        popupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
            @Override
            public void onClickItem(int index) {

            }

            @Override
            public void onClickButtonOk(int selectedItemIndex) {
                long timeInterval = Utils.getMuteUntilTimeInterval(selectedItemIndex);

                String chatId = itemData.optString("chatId");
                DataBaseFileReceivedMessages.setChatMuteDate(UtilsUser.getUserId(), chatId, timeInterval);
                updateMuteStatusInResponse(chatId, true);
                refreshData(false, false, false);

                String[] list_en = getResources().getStringArray(R.array.messages_users_popup_mute_list_en);
                String value = list_en[selectedItemIndex];
                UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", value, "", 0);
                UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", "Ok", "Chats Tab", 0);

                UtilsTracking.sendDBEvent("MuteGroupOrChat", "ChatsTab", null);
            }

            @Override
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", "Cancel", "Chats Tab", 0);
            }
        }); // popupRadioOptions
    }

    private void onClickContextMenuUnMute(JSONObject itemData) {
        String chatId = itemData.optString("chatId");
        DataBaseFileReceivedMessages.setChatMuteDate(UtilsUser.getUserId(), chatId, -1);
        updateMuteStatusInResponse(chatId, false);
        refreshData(false, false, false);
    }

    private void onClickContextMenuRemove(JSONObject itemData) {
        final String chatId = itemData.optString("chatId");

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] prevPromiseData) throws Exception {
                DataAccessLayerChatRemove.getData(chatId);
                return null;
            }
        }).fulfill(null);

        Utils.unPinChat(context, chatId);
        Utils.deleteChat(chatId);

        refreshData(false, false, true);
    }

    private void onClickContextMenuRemoveAndExitGroup(JSONObject itemData) {
        final String chatId = itemData.optString("chatId");
        JSONObject itemDataFull = DataAccessLayerChats.getDataFromCache(chatId);
        final String chatType = itemDataFull.optString("chatType");

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] prevPromiseData) throws Exception {
                JSONObject data = DataAccessLayerChatExit.getData(chatId, false);
                if ((data != null)&&(data.optJSONObject("status").optInt("error", -1) == 0)) {
                    ServicePush.sendPushToMyselfGroupInfo(TAG, data);

                    if (chatType.equals("channel")) {
                        JSONArray jsonArray = UtilsJSON.createJSONArrayFromList(chatId);
                        UtilsPushwoosh.updatePushwooshListItems("CM_channelsIds", jsonArray, false);
                    }
                }

                return null;
            }
        }).fulfill(null);

        Utils.unPinChat(context, chatId);
        Utils.deleteChat(chatId);

        refreshData(false, false, true);
    }

    public void refreshData(final boolean isRefreshingTop,
                            final boolean isShowLoading, final boolean isSendRequestForData) {
        if (this.promise != null) {
            return;
        }

        if (isRefreshingTop) {
            componentListView.setRefreshingTop(true);
        }

        if (isShowLoading) {
            componentListView.getViewFooter().setVisibility(View.VISIBLE);
        }

        layoutNothingToShowYet.setVisibility(GONE);

        this.promise = new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] prevPromiseData) throws Exception {
                if (isSendRequestForData) {
                    Promise promise = BusinessLogicLayerChats.getData(context);
                    promise.fulfill(null);
                    return promise;
                } else {
                    return UtilsJSON.createJSONObjectFromList(
                            "chats", responseChats
                    );
                }
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] prevPromiseData) throws Exception {
                JSONObject data = (JSONObject) prevPromiseData[0];

                responseChats = data.optJSONArray("chats");
                final JSONArray srcAdapterData = filterAdapterData(componentMenuBar.getQuery());
                final JSONArray adapterDataTemp = prepareAdapterData(srcAdapterData);

                Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapterData = adapterDataTemp;

                        componentListView.setRefreshingTop(false);
                        componentListView.getViewFooter().setVisibility(View.INVISIBLE);
                        if (srcAdapterData.length() == 0) {
                            layoutNothingToShowYet.setVisibility(View.VISIBLE);
                        }

                        baseAdapter.notifyDataSetChanged();
                        setPresenceListener();

                        ComponentHomeChats.this.promise = null;
                    }
                });

                return null;
            }
        }).fulfill(null);
    }

    private JSONArray filterAdapterData(String query) {
        JSONArray filteredChats = new JSONArray();
        for (int i = 0; i < responseChats.length(); i++) {
            JSONObject chat = responseChats.optJSONObject(i);
            String chatId = chat.optString("chatId");

            JSONObject itemData = DataAccessLayerChats.getDataFromCache(chatId);
            String name = itemData.optString("name");
            String icon = itemData.optString("icon");
            String chatType = itemData.optString("chatType");
            itemData.optString("description");

            if (chatType.equals("pm")) {
                String otherUserId = DataAccessLayerChats.getOtherUserId(itemData);
                JSONObject user = DataAccessLayerUsers.getDataFromCache(otherUserId);
                name = DataAccessLayerUsers.getUserName(user);
                icon = user.optString("icon");
            }

            String nameLowerCase = Utils.toLowerCase(name);

            // find in names only for now
            int index_1 = nameLowerCase.indexOf(Utils.toLowerCase(query));
            if ((index_1 != -1) || (query.length() == 0)) {
                String str1 = name.substring(0, index_1);
                String str2 = name.substring(index_1, index_1 + query.length());
                String str3 = name.substring(index_1 + query.length());

                String nameToDisplay = getResources().getString(R.string.search_string)
                        .replace("%%strFirst%%", "" + str1)
                        .replace("%%strMiddle%%", "" + str2)
                        .replace("%%strLast%%", "" + str3);

                UtilsJSON.JSONObjectPut(chat, "nameToDisplay", nameToDisplay);
                UtilsJSON.JSONObjectPut(chat, "iconToDisplay", icon);
                UtilsJSON.JSONObjectPut(chat, "chatType", chatType);
                UtilsJSON.JSONObjectPut(chat, "name", name);

                filteredChats.put(chat);
            }
        }

        return filteredChats;
    }

    private void updateMuteStatusInResponse(String chatId, boolean isMute) {
        for (int i = 0; i < responseChats.length(); i++) {
            JSONObject response_chat = responseChats.optJSONObject(i);
            if (chatId.equals(response_chat.optString("chatId"))) {
                UtilsJSON.JSONObjectPut(response_chat, "isMute", isMute);
                break;
            }
        }
    }

    private void setPresenceListener() {
        if (presenceNotifier == null) {
            JSONArray chatUsers = getPresenceChatUsers();
            PresenceNotifier.UserTypingNotify userTypingNotify = new PresenceNotifier.UserTypingNotify() {
                @Override
                public void stateChanged(String userId, String chatId, Boolean isTyping) {
                    onTypingEventChanged(userId, chatId, isTyping);
                }
            };
            presenceNotifier = new PresenceNotifier(chatUsers, null, userTypingNotify);
        }
    }

    private void onTypingEventChanged(final String userId, final String chatId, final boolean isTyping) {
        updateIsTypingInResponse(chatId, userId, isTyping);

        JSONArray srcAdapterData = filterAdapterData(componentMenuBar.getQuery());
        adapterData = prepareAdapterData(srcAdapterData);
        baseAdapter.notifyDataSetChanged();
    }

    private JSONArray getPresenceChatUsers() {
        JSONArray chatUsers = new JSONArray();
        for (int i = 0; i < responseChats.length(); i++) {
            JSONObject responseChat = responseChats.optJSONObject(i);
            JSONObject chatUser = UtilsJSON.createJSONObjectFromList(
                    "userId", null, "chatId", responseChat.optString("chatId")
            );
            chatUsers.put(chatUser);
        }

        return chatUsers;
    }

    private void updateIsTypingInResponse(String chatId, String userIdTyping, boolean isTyping) {
        for (int i = 0; i < responseChats.length(); i++) {
            JSONObject response_chat = responseChats.optJSONObject(i);

            if (chatId.equals(response_chat.optString("chatId"))) {
                UtilsJSON.JSONObjectPut(response_chat, "isTyping", isTyping);
                UtilsJSON.JSONObjectPut(response_chat, "userIdTyping", userIdTyping);
                break;
            }
        }
    }

    private JSONArray prepareAdapterData(JSONArray srcAdapterData) {
        srcAdapterData = (srcAdapterData == null) ? new JSONArray() : srcAdapterData;

        JSONArray adapterData = UtilsJSON.JSONArrayCopy(srcAdapterData);

        if (adapterData.length() > 0) {
            // add a share item
            JSONObject share_item = new JSONObject();
            UtilsJSON.JSONObjectPut(share_item, "chatType", "share");
            adapterData.put(share_item);
        }

        return adapterData;
    }

    private JSONObject getAdapterItemByChatId(JSONObject params) {
        String chatId = params.optString("chatId");
        for (int i = 0; i < adapterData.length(); i++) {
            JSONObject adapterItem = adapterData.optJSONObject(i);
            if (adapterItem.optString("chatId").equals(chatId)) {
                return adapterItem;
            }
        }

        return null;
    }

    private void onClickContextMenuClear(JSONObject itemData) {
        String chatId = itemData.optString("chatId");
        Utils.clearChat(chatId);
        DataBaseFileReceivedMessages.setIsRead(UtilsUser.getUserId(), chatId, true);
        DataBaseFileReceivedMessages.clearMessage(UtilsUser.getUserId(), chatId);

        UtilsToast.show(context, context.getString(R.string.tooltip_chat_cleared));

        refreshData(false, false, true);
    }

    private void onClickContextMenuPin(JSONObject itemData) {
        String chatId = itemData.optString("chatId");
        updatePinChatStatusInResponse(chatId, true);
        Utils.pinChat(context, chatId);
        refreshData(false, false, true);
    }

    private void onClickContextMenuUnPin(JSONObject itemData) {
        String chatId = itemData.optString("chatId");
        Utils.unPinChat(context, chatId);
        updatePinChatStatusInResponse(chatId, false);
        refreshData(false, false, true);
    }

    private void updatePinChatStatusInResponse(String chatId, boolean isChatPin) {
        for (int i = 0; i < responseChats.length(); i++) {
            JSONObject response_chat = responseChats.optJSONObject(i);
            if (chatId.equals(response_chat.optString("chatId"))) {
                UtilsJSON.JSONObjectPut(response_chat, "isPin", isChatPin);
                break;
            }
        }
    }

    private JSONObject onClickItem(JSONObject params) {
        String action = params.optString("action", "");
        JSONObject itemData = params.optJSONObject("itemData");

        if (action.equals("onRemove")) {
            onClickContextMenuRemove(itemData);
        } else if (action.equals("onBlock")) {
            onClickContextMenuBlock(itemData);
        } else if (action.equals("onRemoveAndExitGroup")) {
            onClickContextMenuRemoveAndExitGroup(itemData);
        } else if (action.equals("onMute")) {
            onClickContextMenuMute(itemData);
        } else if (action.equals("onUnMute")) {
            onClickContextMenuUnMute(itemData);
        } else if (action.equals("onClear")) {
            onClickContextMenuClear(itemData);
        } else if (action.equals("onPin")) {
            onClickContextMenuPin(itemData);
        } else if (action.equals("onUnPin")) {
            onClickContextMenuUnPin(itemData);
        }

        return null;
    }

    private void onPubSubRunnableChat(Object _data) {
        updateUnreadMessagesBadge();

        Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {  // no delay here
            @Override
            public void run() {
                refreshData(false, false, true);
            }
        });
    }

    private void updateUnreadMessagesBadge() {
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] prevPromiseData) throws Exception {
                int count = DataBaseFileReceivedMessages.getUnreadMessagesCount();
                PushwooshBadge.setBadgeNumber(count);

                if (onActionListener != null) {
                    JSONObject params = UtilsJSON.createJSONObjectFromList(
                            "action", "updateUnreadMessagesBadge",
                            "unreadMessagesCount", count
                    );
                    onActionListener.onAction(params);
                }

                return null;
            }
        }).fulfill(null);
    }
}
