/*
 * Renders a chat-list row that acts as a day separator. setItemData reads the "date" millisecond
 * value from the row's JSON and shows a localized "today" or "yesterday" string or a dd-MM-yyyy
 * date, depending on the day difference from the current clock. Click and long-click on the
 * content layout pass the stored JSON to the listener set by setOnActionListener; before
 * setItemData runs, that JSON is null.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

import org.json.JSONObject;

@SuppressWarnings("all")
public class ComponentChatSystemDate extends RelativeLayout implements ComponentListViewDataItem {

    private Context context;
    private RelativeLayout layoutContent;
    private TextView textViewMessage;

    private JSONObject itemData;

    // Initialize

    public ComponentChatSystemDate(Context context) { this(context, null, 0); }

    public ComponentChatSystemDate(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public ComponentChatSystemDate(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context, attrs, defStyle); }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.component_chat_system_date, this, true);

        this.layoutContent = this.findViewById(R.id.layoutContent);

        this.textViewMessage = this.findViewById(R.id.textViewMessage);

        // The layout editor stops here, so no listeners are attached in preview mode while the
        // inflated views above still render.
        if (isInEditMode()) return;

        itemData = null;

        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onActionListener != null) onActionListener.onClick(itemData);
            }
        });

        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // True is returned only when a listener exists, which consumes the long press;
                // with no listener the press is left unconsumed.
                boolean result = false;

                if (onActionListener != null) { onActionListener.onLongClick(itemData); result = true; }

                return result;
            }
        });
    }

    public JSONObject getItemData() {

        return this.itemData;
    }

    /**
     * Only the shown text is cleared; itemData keeps the last JSON, so clicks still report it.
     */
    public void resetItemData() {

        textViewMessage.setText("");
    }

    public void setItemData(JSONObject itemData) {

        this.itemData = itemData;

        // Prepare date

        long messageDate = itemData.optLong("date");

        // messageDate is 0 when "date" is missing, because optLong defaults to 0, and it then goes
        // through the same comparison as any other value.
        long todayDate = System.currentTimeMillis();

        // Get

        long timeDifferenceInDays = Utils.getTimeDifferenceInDays(messageDate, todayDate);

        // Only a difference of exactly 0 or 1 picks a localized word; any other value falls
        // through to the numeric date below.
        if (timeDifferenceInDays == 0) {

            String messageDate2 = context.getResources().getString(R.string.chats_date_today);

            this.textViewMessage.setText(messageDate2);
        }
        else if (timeDifferenceInDays == 1) {

            String messageDate2 = context.getResources().getString(R.string.chats_date_yesterday);

            this.textViewMessage.setText(messageDate2);
        }
        else {

            // Day and month are zero-padded to two digits and the year has four, so day 5 of month
            // 3 shows as 05-03 followed by the year.
            String messageDate2 = Utils.formatMillis(messageDate, "dd-MM-yyyy");

            this.textViewMessage.setText(messageDate2);
        }
    }

    // OnAction

    private OnActionListener onActionListener = null;

    public void setOnActionListener(OnActionListener onActionListener) { this.onActionListener = onActionListener; }
}
