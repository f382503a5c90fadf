/*
 * A chat list row that shows a text message with its time, a delivery status icon, a retry
 * control, a selection cover and a bubble whose shape depends on whether the message follows
 * another one. setItemData stores the row's JSON and pushes its text, date, checked flag and
 * status into the child views, and picks the bubble from isDescendant. Link taps inside the text
 * go to CustomLink.onClickLink. Taps and long presses on the text, bubble, outer layout and cover
 * go to the one OnActionListener with the stored JSON, and the retry control sends taps to retry.
 * resetItemData restores a blank state so the row can be reused.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

import org.json.JSONObject;

/**
 * Inflates its own layout into itself, and shows its Checkable state through the visibility of the
 * cover layer.
 */
public class ComponentChatMeText extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    // CONSTANTS
    private static final String TAG = "ComponentChatMe";

    // EVENTS
    private OnActionListener onActionListener = null;

    // VARS
    // Context
    private Context context;

    // Checkable
    private boolean isChecked;

    // Data
    private JSONObject itemData;

    // Components
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private RelativeLayout layoutRetry;
    private RelativeLayout layoutDate;
    private TextView textViewDate;
    private ComponentTextView componentTextView;
    private RelativeLayout layoutCover;
    private ImageView imageViewStatus;
    /**
     * Spacer looked up by the id spaceBubbleTop; setBubbleImage shows it only with the arrow
     * bubble.
     */
    private Space bubbleSpace;

    // Init
    public ComponentChatMeText(Context context) {
        // Every constructor chains to the three-argument one, so init runs exactly once per
        // instance.
        this(context, null, 0);
    }

    public ComponentChatMeText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatMeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle );
    }

    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view, so the
        // findViewById calls below can resolve them.
        inflater.inflate(R.layout.component_chat_me_text, this, true);

        // get components
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        layoutRetry = (RelativeLayout) findViewById(R.id.layoutRetry);
        layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextView = (ComponentTextView) findViewById(R.id.componentTextView);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
        bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);

        // In the layout editor the view stops here, after the lookups but before state and
        // listeners are set up.
        if (isInEditMode()) {
            return;
        }

        itemData = null;

        isChecked = false;
        // Hides the cover at start so a new row is not shown as selected.
        setChecked(false);

        // With no key listener, keyboard input cannot edit the message text shown here.
        componentTextView.setKeyListener(null);
        componentTextView.setOnActionListener(
                new ComponentTextView.OnActionListener() {
                    @Override
                    public void onClickLink(String matchString, String replaceString, int replaceStart, int replaceEnd, String regex) {
                        // Passes the matched text, its replacement and its range, together with
                        // the fixed action name "ui_action_UserChatScreen", on to
                        // CustomLink.onClickLink.
                        CustomLink.onClickLink(context, matchString, replaceString, replaceStart, replaceEnd, regex, "ui_action_UserChatScreen");
                    }
                }
        );
        // The same click and long-press pair is set on the text, the bubble and the outer layout,
        // so a tap on any of them reaches the listener; returning true consumes the long press so
        // no click follows it.
        componentTextView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ComponentChatMeText.this.onLongClickMessage();
                        return true;
                    }
                }
        );
        componentTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeText.this.onClickMessage();
                    }
                }
        );
        layoutContent.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ComponentChatMeText.this.onLongClickMessage();
                        return true;
                    }
                }
        );
        layoutContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeText.this.onClickMessage();
                    }
                }
        );
        layoutMain.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ComponentChatMeText.this.onLongClickMessage();
                        return true;
                    }
                }
        );
        layoutMain.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeText.this.onClickMessage();
                    }
                }
        );
        // While the row is checked the cover is visible and handles taps, which still reach
        // onClick; the cover has no long-press handler.
        layoutCover.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeText.this.onClickMessage();
                    }
                }
        );
        layoutRetry.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeText.this.onClickRetry();
                    }
                }
        );
        // A long press on the retry control is reported as a message long press, while a plain tap
        // on it asks for a retry.
        layoutRetry.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ComponentChatMeText.this.onLongClickMessage();
                        return true;
                    }
                }
        );
    }

    public void setDate(long date) {
        // Formatting is left to Utils.formatMillisToTime; resetItemData calls this method with -1.
        String dateString = Utils.formatMillisToTime(date);
        textViewDate.setText(dateString);
    }

    public void setMessage(String message) {
        // resetItemData passes an empty string here to clear the text.
        componentTextView.setText(message);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        // Stored before the fields are read, so later click callbacks carry this row.
        this.itemData = itemData;

        itemData.optString("userId");
        String text = itemData.optString("text");
        long date = itemData.optLong("date");
        itemData.optString("fileId");
        itemData.optString("lineId");
        boolean isChecked = itemData.optBoolean("isChecked");
        // A missing status becomes -1, which setStatus sends to its default branch and so hides
        // both the date and the retry control.
        int status = itemData.optInt("status", -1);
        // A missing flag reads as false, which gives the arrow bubble.
        boolean isDescendant = itemData.optBoolean("isDescendant");

        setDate(date);
        setMessage(text);
        setChecked(isChecked);
        setStatus(status);
        setBubbleImage(isDescendant);
    }

    // follow-up messages get a round bubble, the first one an arrow bubble; padding is kept
    private void setBubbleImage(boolean isDescendant) {
        // Padding is saved first because setting a background resource can replace a view's
        // padding with the drawable's own padding.
        int paddingLeft = layoutContent.getPaddingLeft();
        int paddingRight = layoutContent.getPaddingRight();
        int paddingTop = layoutContent.getPaddingTop();
        int paddingBottom = layoutContent.getPaddingBottom();

        if(isDescendant) {
            // A follow-up message gets the round bubble and no top spacer, so it sits closer to
            // the message above.
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
            bubbleSpace.setVisibility(View.GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
            bubbleSpace.setVisibility(View.VISIBLE);
        }

        // Restores the saved padding so switching the bubble does not shift the text.
        layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void resetItemData() {
        // Clears the date, text and status and resets to the arrow bubble; the checked state and
        // the stored itemData are left as they were.
        layoutContent.setVisibility(View.VISIBLE);
        setDate(-1);
        setMessage("");
        setStatus(-1);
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

    private void onClickMessage() {
        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    private void onLongClickMessage() {
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    private void onClickRetry() {
        if (onActionListener != null) {
            onActionListener.onClickRetry(itemData);
        }
    }

    // Checkable
    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (checked) {
            layoutCover.setVisibility(View.VISIBLE);
        } else {
            layoutCover.setVisibility(View.GONE);
        }
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the cover and the flag change together.
        setChecked(!isChecked());
    }

    // Status
    public void setStatus(int status) {
        // The four delivery states set their icon and show the date row while hiding retry. The
        // unsent state hides the date and shows retry. Any other value, including -1, hides both.
        // The last two branches leave the status icon image as it was.
        switch (status) {
            case DataBaseChat.CHAT_STATUS_CREATED: { // sending
                imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_SENT: { // sent
                imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_READ: { // read
                imageViewStatus.setImageResource(R.drawable.chatstatus_read);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_DELIVERED: { // delivered
                imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_UNSENT: { // failed, offer retry
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
        }
    }

}
