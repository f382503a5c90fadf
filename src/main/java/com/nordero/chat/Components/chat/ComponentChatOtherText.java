/*
 * Renders one text message from another user as a checkable list row, following the same
 * setItemData, resetItemData and listener contract as the sticker row. setItemData reads text,
 * date, checked and isDescendant flags from the message JSON, looks up chat type and sender first
 * name in caches, and fills the views; isDescendant then picks a rounded bubble with no top space
 * or an arrow bubble with it. Links in the message text are handled by CustomLink, while clicks
 * and long clicks on the message text, content and main layouts, and clicks on the cover, are
 * forwarded with the stored object to the OnActionListener.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

import org.json.JSONObject;

public class ComponentChatOtherText extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    private static final String TAG = "ComponentChatOther";
    private Context context;
    private OnActionListener onActionListener = null;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private TextView textViewDate;
    private ComponentTextView componentTextViewUserName;
    private ComponentTextView componentTextViewMessage;
    private Space bubbleSpace;
    private RelativeLayout layoutCover;

    private boolean isChecked;
    private JSONObject itemData;

    public ComponentChatOtherText(Context context) {
        this(context, null);
    }

    public ComponentChatOtherText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatOtherText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the text layout and caches its children before anything else; the setters rely on
     * these fields. Listener wiring and the unchecked start state are skipped in the layout
     * editor's edit mode.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chat_other_text, this, true);

        layoutMain =  (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent =  (RelativeLayout) findViewById(R.id.layoutContent);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
        componentTextViewMessage = (ComponentTextView) findViewById(R.id.componentTextViewMessage);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);

        if (!isInEditMode()) {
            itemData = null;
            isChecked = false;
            setChecked(false);
            // Removing the key listener keeps the message view from taking keyboard input, so it
            // only displays text.
            componentTextViewMessage.setKeyListener(null);
            // A tapped link hands its matched text, replacement, range and pattern to CustomLink
            // together with this view's context and a fixed action name.
            componentTextViewMessage.setOnActionListener(new ComponentTextView.OnActionListener() {
                @Override
                public void onClickLink(String matchString, String replaceString, int replaceStart, int replaceEnd, String regex) {
                    CustomLink.onClickLink(context, matchString, replaceString, replaceStart, replaceEnd, regex, "ui_action_UserChatScreen");
                }
            });
            // The message, content and main layouts each get click and long-click handlers routed
            // to the same two methods, so a tap on any of them is reported the same way.
            componentTextViewMessage.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    // True consumes the long press so no click follows it.
                    return true;
                }
            });
            componentTextViewMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });
            layoutContent.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    return true;
                }
            });
            layoutContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });
            layoutMain.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    return true;
                }
            });
            layoutMain.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });
            // The cover, visible while the row is checked, has only a click handler, so tapping a
            // selected row still reaches onClickMessage.
            layoutCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });



        }
    }

    public void setDate(long createdAt) {
        String date = Utils.formatMillisToTime(createdAt);
        textViewDate.setText(date);
    }

    public void setUserName(String userName) {
        componentTextViewUserName.setText(userName);
    }

    public void setUserNameColor(int color) {
        componentTextViewUserName.setTextColor(color);
    }

    /**
     * Hides the sender name only when getEnum maps chatType to PRIVATE_MESSAGE; any other result
     * shows it.
     */
    public void setUserNameVisibility(String chatType) {
        DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
        if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE)
            componentTextViewUserName.setVisibility(View.GONE);
        else
            componentTextViewUserName.setVisibility(View.VISIBLE);
    }

    public void setMessage(String messageText) {
        componentTextViewMessage.setText(messageText);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        String messageText = itemData.optString("text");
        long messageDate = itemData.optLong("date");
        itemData.optString("fileId");
        itemData.optString("lineId");
        boolean messageIsChecked = itemData.optBoolean("isChecked");
        boolean messageIsDescendant = itemData.optBoolean("isDescendant");

        // Chat type and first name come from caches keyed by the message's ids; the name colour is
        // derived from the user id alone.
        JSONObject chatObject = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chatObject.optString("chatType");

        JSONObject userObject = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = userObject.optString("firstName");

        int userNameColor = Utils.getColorForUserName(userId);

        setDate(messageDate);
        setMessage(messageText);
        // Restoring isChecked from the data keeps selection correct when a row is reused for
        // another message.
        setChecked(messageIsChecked);
        setUserName(userName);
        setUserNameColor(userNameColor);
        setUserNameVisibility(chatType);
        // The bubble shape is chosen after the text and name are set, based only on isDescendant.
        setBubbleImage(messageIsDescendant);

    }

    private void setBubbleImage(boolean isDescendant) {
        // setBackgroundResource resets padding, so keep the current one
        int paddingLeft = layoutContent.getPaddingLeft();
        int paddingRight = layoutContent.getPaddingRight();
        int paddingTop = layoutContent.getPaddingTop();
        int paddingBottom = layoutContent.getPaddingBottom();

        // When isDescendant is true the rounded background is used and the top space is removed
        // from layout; when false the arrow background is used and the space is shown.
        if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
            bubbleSpace.setVisibility(View.GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
            bubbleSpace.setVisibility(View.VISIBLE);
        }
        // Reapplies the saved padding in the order setPadding expects: left, top, right, bottom.
        layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }

    @Override
    public void resetItemData() {
        setDate(-1);
        setMessage("");
        setUserName("");
        setUserNameColor(0);
        setUserNameVisibility("");
        setBubbleImage(false);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Both callbacks do nothing without a listener and pass itemData, which is null until
     * setItemData has run.
     */
    private void onClickMessage() {
        if (onActionListener != null)
            onActionListener.onClick(itemData);
    }

    private void onLongClickMessage() {
        if (onActionListener != null)
            onActionListener.onLongClick(itemData);
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (isChecked)
            layoutCover.setVisibility(View.VISIBLE);
        else
            layoutCover.setVisibility(View.GONE);

        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

}
