/*
 * Shows allow and block buttons for a message from a stranger. Taps on both buttons reach the one
 * OnClickListener stored by setOnClickListener, and the caller tells them apart by the view's id.
 * The item data is only stored and returned, and resetItemData leaves the view as it is.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentChatStrangerChoice extends RelativeLayout implements View.OnClickListener, ComponentListViewDataItem {

    private CardView allow;

    private CardView block;

    private JSONObject itemData;
    /**
     * The listener for both buttons, held here in place of the row's own click listener.
     */
    private OnClickListener onClickListener;


    public ComponentChatStrangerChoice(Context context) {
        this(context, null, 0);
    }

    public ComponentChatStrangerChoice(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatStrangerChoice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chat_stranger_block, this, true);

        this.allow = (CardView) findViewById(R.id.button_stranger_allow);
        this.block = (CardView) findViewById(R.id.button_stranger_block);

        // The layout editor preview skips wiring the buttons.
        if (!isInEditMode()) {
            allow.setOnClickListener(this);
            block.setOnClickListener(this);
        }

    }

    /**
     * Keeps the listener for the buttons instead of registering it on the row, so a tap on the row
     * outside the buttons does not reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    /**
     * Both button ids forward the tapped view unchanged. A listener must be set before the first
     * tap, because it is called without a null check.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_stranger_block:
                onClickListener.onClick(view);
                break;
            case R.id.button_stranger_allow:
                onClickListener.onClick(view);
                break;
        }
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
    }

    private OnActionListener onActionListener;

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
