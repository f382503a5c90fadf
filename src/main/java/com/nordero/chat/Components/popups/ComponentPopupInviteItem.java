/*
 * Shows one row of the invite list by inflating component_popup_invite_item and filling a caption
 * and a text from a JSONObject. The adapter calls resetItemData and then setItemData on each bind,
 * and getItemData returns the last object bound.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentPopupInviteItem extends LinearLayout implements ComponentDataItem {
    private Context context;
    private RelativeLayout layoutMain;
    private TextView textViewCaption;
    private TextView textViewText;
    private JSONObject itemData;

    public ComponentPopupInviteItem(Context context) {
        this(context, null);
    }

    public ComponentPopupInviteItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentPopupInviteItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_invite_item, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewCaption = (TextView) findViewById(R.id.textViewCaption);
        textViewText = (TextView) findViewById(R.id.textViewText);
        itemData = null;
    }

    @Override
    public void setItemData(JSONObject data) {
        itemData = data;
        // optString returns an empty string for a missing key, so absent fields show blank rather
        // than failing.
        String text = data.optString("text");
        String caption = data.optString("caption");
        textViewCaption.setText(caption);
        textViewText.setText(text);
    }

    @Override
    public void resetItemData() {
        textViewCaption.setText("");
        textViewText.setText("");
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }
}
