package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.chat.ComponentChatLoadMore;
import com.nordero.chat.Components.chat.ComponentMentionUsers;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {

    private String chatId;
    private String chatName;
    private String chatIcon;
    private DataAccessLayerChatCreate.ChatType chatType;
    private JSONArray chatUsers;
    private Promise promise;
    /**
     * Pending media upload runnables keyed by message hashKey. The map is static, so it is shared
     * by all chat screens and must exist before refreshData runs.
     */
    public static HashMap<String, Runnable> serviceUploadCallbacks;
    private enum ActionButtonType
    {
        NONE,
        SEND,
        PAPER_CLIP,
        AUDIO
    }
    private enum RefreshProgressBarType
    {
        NO_PROGRESS_BAR,
        PROGRESS_BAR_TOP,
        PROGRESS_BAR_BOTTOM
    }
    private enum RefreshScrollType
    {
        NO_SCROLL,
        FAST_SCROLL_TO_ITEM,
        SMOOTH_SCROLL_TO_ITEM
    }
    private enum MentionListType
    {
        NONE,
        USERS
    }
    private RelativeLayout layoutMain;
    private ActionButtonType actionButtonType;
    private RelativeLayout layoutMentionLists;
    private MentionListType mentionListType;
    private ComponentListView componentListView;
    private BaseAdapter baseAdapter;
    private ComponentChatLoadMore componentChatLoadMore;
    private ComponentListViewLoading progressBarFooter;
    /**
     * Lines currently shown, oldest first. It includes systemDate separator items and may end with
     * a strangerPopup item.
     */
    private JSONArray response;
    /**
     * Hash keys whose sent or unsent status is applied to response after each load.
     */
    private JSONArray sentStatusHashKeys;
    private JSONArray unSentStatusHashKeys;
    private ImageView imageViewSend;
    private ImageView imageViewSearch;
    private ImageView imageViewPaperClip;
    private ImageView imageViewAudio;
    private ComponentEditText componentEditText;
    private ComponentMentionUsers componentMentionUsers;
    private Context context;
    private String previousSentMessage;
    private boolean isTextChangedByUserTyping;

    /**
     * Only one refresh runs at a time. While promise is non-null, further calls are dropped, and
     * it is reset to null only at the end of the UI-thread step, after the list has been updated.
     */
    private void refreshData(final RefreshScrollType refreshScrollType, final RefreshProgressBarType refreshProgressBarType)
    {
        if(promise == null)
        {
            switch (refreshProgressBarType)
            {
                case PROGRESS_BAR_TOP:
                    componentListView.setRefreshingTop(true);
                    break;
                case PROGRESS_BAR_BOTTOM:
                    progressBarFooter.setVisible(true);
                    break;
            }
            promise = new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    // A null chatId means the chat does not exist on the server yet. It is created
                    // first, so every later step has a real chatId, and presence is pointed at it.
                    if(chatId == null) {
                        JSONObject response = DataAccessLayerChatCreate.getData(chatType, chatUsers, chatName, chatIcon);
                        chatId = response.optString("chatId");
                        Presence.getInstance().setChatId(chatId);
                        if(chatType == DataAccessLayerChatCreate.ChatType.CLOSED_GROUP || chatType == DataAccessLayerChatCreate.ChatType.PUBLIC_GROUP)
                            sendPushToMyself(response);
                    }
                    DataAccessLayerChats.getData(chatId, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMenuBarTitle();
                        }
                    });
                    return null;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
                    JSONObject fromItem = null;
                    if(response.length() > 0)
                    {
                        if(refreshProgressBarType == RefreshProgressBarType.PROGRESS_BAR_TOP)
                            fromItem = getTopItem();
                        else
                            fromItem = getBottomItem();
                    }
                    JSONArray lines = dataBaseFileChat.readLines(fromItem, refreshProgressBarType == RefreshProgressBarType.PROGRESS_BAR_TOP ? DataBaseChat.Direction.OLDER : DataBaseChat.Direction.NEWER);
                    // If nothing newer was found and nothing is loaded yet (for example, the first
                    // open of a chat), fall back to reading older lines from the end.
                    if(refreshProgressBarType != RefreshProgressBarType.PROGRESS_BAR_TOP && lines.length() == 0 && response.length() == 0)
                        lines = dataBaseFileChat.readLines(fromItem, DataBaseChat.Direction.OLDER);
                    return lines;
                }
            }, new PromiseRunnableThen() {

                @Override
                public Object run(Object[] arg) throws Exception {
                    DataBaseReceivedMessages.setIsRead(Globals.userId, chatId, true);
                    return null;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    JSONArray lines = (JSONArray)arg[0];
                    JSONArray usersToRequest = new JSONArray();
                    JSONArray totalHashKeysToAcknowledgeServerAsRead = new JSONArray();
                    JSONObject usersHashKeysHashMap = new JSONObject();
                    for (int i = lines.length() - 1; i >= 0; i--) {
                        JSONObject line = lines.optJSONObject(i);
                        String userId = line.optString("userId");
                        String hashKey = line.optString("hashKey", "");
                        // A line with no status is treated as 2, so it is neither acknowledged nor
                        // retried.
                        int status = line.optInt("status", 2);
                        JSONObject media = UtilsJSON.createJSONObject(line.optString("media", "{}"));
                        String mediaType = media.optString("type", "");
                        line.put("chatId", chatId);
                        usersToRequest.put(userId);
                        if(mediaType.equals("systemMessage"))
                        {
                            String text = line.optString("text");
                            JSONObject groupInfo = UtilsJSON.createJSONObject(text);
                            JSONArray groupInfoUsers = groupInfo.optJSONArray("users");
                            for (int j = 0; j < groupInfoUsers.length(); j++) {
                                JSONObject groupInfoUser = groupInfoUsers.optJSONObject(j);
                                String groupInfoUserId = groupInfoUser.optString("userId");
                                usersToRequest.put(groupInfoUserId);
                            }
                        }
                        // Lines from other users that are not yet at status 2 are marked 2 in
                        // memory. Only those with a hashKey are acknowledged to the server and
                        // updated in the database, grouped per sender so each sender's keys go
                        // together.
                        if(!Globals.userId.equals(userId) && status != 2)
                        {
                            if(hashKey.length() > 0)
                            {
                                totalHashKeysToAcknowledgeServerAsRead.put(hashKey);
                                JSONArray hashKeysPerUser = usersHashKeysHashMap.optJSONArray(userId);
                                if(hashKeysPerUser == null)
                                    hashKeysPerUser = new JSONArray();
                                hashKeysPerUser.put(hashKey);
                                UtilsJSON.JSONObjectPut(usersHashKeysHashMap, userId, hashKeysPerUser);
                            }
                            UtilsJSON.JSONObjectPut(line, "status", 2);
                        }
                        // Own pictures or videos still at status 0 or -1 get an upload callback
                        // registered under their hashKey. The containsKey check stops a second
                        // refresh from registering the same upload twice.
                        if(Globals.userId.equals(userId) && !serviceUploadCallbacks.containsKey(hashKey) && (status == 0 || status == -1))
                        {
                            String date = line.optString("date");
                            String url = media.optString("uri");
                            String message = line.optString("message");
                            String caption = media.optString("caption");
                            String type = media.optString("type");



                            if (type.equals("picture") || type.equals("video")
                                    )
                            {
                                Intent pictureIntent = getPictureIntent(url, date, message, caption, type);
                                pictureIntent.putExtra("hashKey", hashKey);
                                pictureIntent.putExtra("media", media.toString());
                                final Intent tempPictureIntent = pictureIntent;
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        startUploadMediaController(tempPictureIntent);
                                    }
                                };
                                serviceUploadCallbacks.put(hashKey, runnable);
                            }
                        }
                    }
                    if(totalHashKeysToAcknowledgeServerAsRead.length() > 0)
                    {
                        sendAcknowledgmentsToServer(usersHashKeysHashMap);
                        DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
                        dataBaseFileChat.updateStatus(totalHashKeysToAcknowledgeServerAsRead, 2);
                    }
                    usersToRequest = DataAccessLayerUsers.createUsersObjectFromUsersIds(usersToRequest);
                    DataAccessLayerUsers.getData(usersToRequest, true);
                    // Date separators are inserted between days. oldDate starts at the date of the
                    // last loaded item, or 0 when nothing is loaded, so the first line then always
                    // gets a separator. Lines dated day1, day1, day2 become: separator, line,
                    // line, separator, line.
                    long oldDate = 0;
                    if(response.length() > 0) {
                        oldDate = response.optJSONObject(response.length() - 1).optLong("date");
                    }
                    JSONArray linesToAdd = new JSONArray();
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject item = lines.optJSONObject(i);
                        long date = item.optLong("date");
                        if(Utils.getTimeDifferenceInDays(oldDate, date) > 0) {
                            JSONObject itemDate = new JSONObject();
                            UtilsJSON.JSONObjectPut(itemDate, "date", date);
                            UtilsJSON.JSONObjectPut(itemDate, "media", "{\"type\": \"systemDate\"}");
                            linesToAdd.put(itemDate);
                        }
                        linesToAdd.put(item);
                        oldDate = date;
                    }
                    return linesToAdd;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(final Object[] arg) throws Exception {
                    final JSONArray lines = (JSONArray)arg[0];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject chatParams = getChatParameters();
                            try {
                                // Drop a trailing strangerPopup before merging. It is re-added
                                // below only if still needed, which keeps it last and never
                                // duplicated.
                                if (response.length() > 0 && response.optJSONObject(response.length() - 1).optJSONObject("media").optString("type").equals("strangerPopup")) {
                                    JSONArray list = new JSONArray();
                                    for (int i = 0; i < response.length() - 1; i++) {
                                        list.put(response.getJSONObject(i));
                                    }
                                    response = list;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if(refreshProgressBarType == RefreshProgressBarType.PROGRESS_BAR_TOP)
                            {
                                // Save the scroll position before prepending older lines, so
                                // restoreScrollState below keeps the user on the same message
                                // instead of jumping.
                                componentListView.saveScrollStateSkippingClass(ComponentChatLoadMore.class);
                                response = UtilsJSON.JSONArrayConcatenate(lines, response);
                            }
                            else {
                                response = UtilsJSON.JSONArrayConcatenate(response, lines);
                            }
                            // The popup is a local-only item with an empty hashKey and lineId -1.
                            // getBottomItem skips it, so it is never used as the anchor for
                            // reading newer lines.
                            if(chatParams != null && chatParams.optBoolean("isShowStrangersView", false) && !hasActiveChat(response))
                            {
                                try {
                                    JSONObject mediaObj = new JSONObject();
                                    mediaObj.put("type", "strangerPopup");
                                    JSONObject popupObject = new JSONObject();
                                    popupObject.put("userId", Globals.userId);
                                    popupObject.put("text", "");
                                    popupObject.put("date", Calendar.getInstance().getTimeInMillis());
                                    popupObject.put("hashKey", "");
                                    popupObject.put("media", mediaObj);
                                    popupObject.put("status", 0);
                                    popupObject.put("fileId", "0");
                                    popupObject.put("lineId", -1);
                                    popupObject.put("chatId", chatId);

                                    response.put(popupObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                            baseAdapter.notifyDataSetChanged();
                            componentListView.restoreScrollState(null);
                            componentListView.setRefreshingTop(false);
                            progressBarFooter.setVisible(false);
                            switch (refreshScrollType) {
                                case NO_SCROLL:
                                    break;
                                case SMOOTH_SCROLL_TO_ITEM:
                                    smoothScrollToBottom();
                                    break;
                                case FAST_SCROLL_TO_ITEM:
                                    // Selects the last item unless a later position is already
                                    // visible.
                                    componentListView.getListView().setSelection(Math.max(componentListView.getListView().getLastVisiblePosition(), response.length() - 1));
                                    break;
                            }
                            updateLoadMoreButtonVisibility();
                            layoutMain.invalidate();
                            layoutMain.requestLayout();
                            // Cleared only after all UI updates, which lets the next refreshData
                            // call run.
                            promise = null;
                        }
                    });
                    return null;
                }
            }).fulfill(null);
        }
    }

    /**
     * Shows "load more" only when the database holds lines older than the current top item. An
     * empty list always hides it. Pending sent or unsent status changes are also applied here,
     * after a refresh has replaced response.
     */
    private void updateLoadMoreButtonVisibility() {
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                final boolean[] isCanLoadMore = {false};
                if(response.length() > 0) {
                    JSONObject topItem = getTopItem();
                    DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
                    JSONArray lines = dataBaseFileChat.readLines(topItem, DataBaseChat.Direction.OLDER);
                    if(lines.length() > 0)
                        isCanLoadMore[0] = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isCanLoadMore[0])
                            componentChatLoadMore.setVisible(true);
                        else
                            componentChatLoadMore.setVisible(false);
                        if(sentStatusHashKeys.length() > 0) {
                            updateResponseChatStatusToSent();
                        }
                        if(unSentStatusHashKeys.length() > 0) {
                            updateResponseChatStatusToUnSent();
                        }
                    }
                });
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Returns the oldest loaded item that is not a date separator, or null if there is none. This
     * is the anchor for reading older lines.
     */
    private JSONObject getTopItem() {
        JSONObject topItem = null;
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.optJSONObject(i);
            if(!UtilsJSON.createJSONObject(item.optString("media", "{}")).optString("type").equals("systemDate"))
            {
                topItem = item;
                break;
            }
        }
        return topItem;
    }
    /**
     * Returns the newest loaded real message, skipping date separators and the stranger popup, or
     * null. This is the anchor for reading newer lines.
     */
    private JSONObject getBottomItem() {
        JSONObject topItem = null;
        for (int i = response.length() - 1; i >= 0; i--) {
            JSONObject item = response.optJSONObject(i);
            String mediaType = UtilsJSON.createJSONObject(item.optString("media", "{}")).optString("type");
            if(!mediaType.equals("systemDate") && !mediaType.equals("strangerPopup"))
            {
                topItem = item;
                break;
            }
        }
        return topItem;
    }

    /**
     * Does nothing if the type is unchanged. Otherwise all four buttons are hidden with their hide
     * animation, then only the requested ones are shown. SEND shows both send and search; NONE
     * leaves all hidden.
     */
    private void setActionButtonType(ActionButtonType actionButtonType)
    {
        if(this.actionButtonType != actionButtonType) {
            this.actionButtonType = actionButtonType;
            imageViewSend.setVisibility(View.GONE);
            imageViewSearch.setVisibility(View.GONE);
            imageViewPaperClip.setVisibility(View.GONE);
            imageViewAudio.setVisibility(View.GONE);
            Utils.performAnimation(R.anim.send_arrow_hide, imageViewSend, null, new Runnable() {
                @Override
                public void run() {
                    imageViewSend.clearAnimation();
                }
            });
            Utils.performAnimation(R.anim.send_star_hide, imageViewSearch, null, new Runnable() {
                @Override
                public void run() {
                    imageViewSearch.clearAnimation();
                }
            });
            Utils.performAnimation(R.anim.send_arrow_hide, imageViewPaperClip, null, new Runnable() {
                @Override
                public void run() {
                    imageViewPaperClip.clearAnimation();
                }
            });
            Utils.performAnimation(R.anim.send_arrow_hide, imageViewAudio, null, new Runnable() {
                @Override
                public void run() {
                    imageViewAudio.clearAnimation();
                }
            });
            switch (actionButtonType) {
                case SEND:
                    imageViewSend.setVisibility(View.VISIBLE);
                    imageViewSearch.setVisibility(View.VISIBLE);
                    Utils.performAnimation(R.anim.send_arrow_show, imageViewSend, null, null);
                    Utils.performAnimation(R.anim.send_star_show, imageViewSearch, null, null);
                    break;
                case PAPER_CLIP:
                    imageViewPaperClip.setVisibility(View.VISIBLE);
                    Utils.performAnimation(R.anim.send_arrow_show, imageViewPaperClip, null, null);
                    break;
                case AUDIO:
                    imageViewAudio.setVisibility(View.VISIBLE);
                    Utils.performAnimation(R.anim.send_arrow_show, imageViewAudio, null, null);
                    break;
            }
        }
    }

    private void onClickButtonSend()
    {
        String tempText = componentEditText.getTextBeforeSpan();
        // Text made only of spaces is not sent. Other whitespace such as newlines is not stripped
        // by this check.
        if(tempText.length() == 0 || componentEditText.getTextBeforeSpan().replace(" ", "").length() == 0)
            return;
        String textBeforeSpan = componentEditText.getTextBeforeSpan();
        String textAfterSpan = componentEditText.getTextAfterSpan();
        // Keeps the text after the span from the message just sent.
        previousSentMessage = textAfterSpan;
        // The input is cleared before sending, so the button state and mention list reset through
        // the text-change handling.
        componentEditText.setText("");
        setMentionListVisible(MentionListType.NONE);
        JSONObject media = new JSONObject();
        UtilsJSON.JSONObjectPut(media, "type", "text");
        String currentDate = "" + System.currentTimeMillis();
        // The same hashKey is used for the local and remote copies, so later status updates can be
        // matched to the local line.
        String hashKey = getHashKey(chatId, currentDate);
        sendMessageToLocal(hashKey, textBeforeSpan, media, currentDate);
        sendMessageToRemote(hashKey, textBeforeSpan, media, currentDate);
        UtilsTracking.sendGAEvent(context, "ui_action_Send", "SendMessage", media.optString("type"), 0);
        UtilsTracking.sendFBEvent(context, "SendMessage");
        UtilsTracking.sendDBEvent("SendMessage", "", UtilsJSON.createJSONObjectFromList("type", media.optString("type")));
        trackCampaignSentItem("text");
        Pushwoosh.updatePushwooshFirstMessageTag(context);
    }

    /**
     * Replaces the text from the nearest '@' before the cursor up to the cursor with a user link
     * plus a trailing space. If no '@' is found, the replacement starts at position 0; with the
     * cursor at 0, nothing is replaced and the link is inserted there.
     */
    private void onClickUserFromList(String userId)
    {
        // add link
        String text = componentEditText.getText().toString();
        int end = componentEditText.getSelectionStart();
        int start = end;
        for(int i = end - 1; i >= 0; i--)
        {
            start = i;
            if(text.charAt(i) == '@')
                break;
        }
        String userName = DataAccessLayerUsers.getDataFromCache(userId).optString("firstName");
        String link = CustomLink.getLinkUser(userId, userName);
        link += " ";
        componentEditText.insertText(link, start, end);
        // The cursor is moved by the name length plus one for the appended space, not by the
        // link's string length.
        componentEditText.setSelection(start + userName.length() + 1);
        setMentionListVisible(MentionListType.NONE);
        UtilsTracking.sendGAEvent(context, "Chat", "MentionUserAttempt", isTextChangedByUserTyping ? "Autocomplete" : "DirectType", 0);
    }

    /**
     * Runs on every text change. It switches between the send and paper-clip buttons and opens the
     * user mention list when the word at the cursor starts with '@'.
     */
    private void afterTextChangedEditText(boolean isTextChangedByUserTyping)
    {
        this.isTextChangedByUserTyping = isTextChangedByUserTyping;
        if(componentEditText.getTextBeforeSpan().replace(" ", "").length() > 0) {
            setActionButtonType(ActionButtonType.SEND);
        }
        else {
            setActionButtonType(ActionButtonType.PAPER_CLIP);
        }
        String lastWord = "";
        String text = componentEditText.getText().toString();
        int cursorPosition = componentEditText.getSelectionStart();
        // Collects characters backwards from the cursor, including the delimiter that stops the
        // scan. For "hi @jo" with the cursor at the end, lastWord is "@jo" and the search text is
        // "jo". A word delimited by a space or '#' never matches '@'.
        for (int i = cursorPosition - 1; i >= 0; i--) {
            char c = text.charAt(i);
            lastWord = c + lastWord;
            if (c == '\n' || c == ' ' || c == '@' || c == '#') {
                break;
            }
        }
        // Hide first, so the list stays hidden unless the current word is a mention.
        setMentionListVisible(MentionListType.NONE);
        if (lastWord.indexOf("@") == 0) {
            String textToSearch = lastWord.substring(1);
            setMentionListVisible(MentionListType.USERS);
            componentMentionUsers.performSearch(textToSearch);
            // Tracked only when the '@' alone has just been typed, not on each following letter.
            if(lastWord.length() == 1)
                UtilsTracking.sendGAEvent(context, "ui_action_UserChatScreen", "MentionUser", isTextChangedByUserTyping ? "DirectType" : "Shortcut", 0);
        }
        else
        {
            if (lastWord.indexOf("https://play.google.com/store/apps/") == 0) {

            }
            else if (lastWord.indexOf("http://") == 0) {

            }
        }
    }

    /**
     * Resets to the hidden state first, so each call shows at most one list. NONE hides the whole
     * container.
     */
    public void setMentionListVisible(MentionListType mentionListType)
    {
        this.mentionListType = mentionListType;
        layoutMentionLists.setVisibility(View.VISIBLE);
        componentMentionUsers.setVisibility(View.GONE);
        switch (mentionListType)
        {
            case NONE:
                layoutMentionLists.setVisibility(View.GONE);
                break;
            case USERS:
                componentMentionUsers.setVisibility(View.VISIBLE);
                break;
        }
    }
}
