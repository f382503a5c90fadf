/*
 * Shows a tappable action row in the list with an HTML title and an icon resource taken from the
 * item JSON. A tap on the container shakes the icon through Utils.performAnimationShake. The
 * Runnable passed to that call clears subAction in the item JSON and sends the JSON to the
 * listener.
 */
package com.nordero.chat.Components.groupAddFeeds;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class ComponentGroupAddFeedsButtonItem extends LinearLayout implements ComponentListViewDataItem {
    private Context context;
    private JSONObject itemData;

    private RelativeLayout layoutMain;

    private RelativeLayout layoutContainer;
    private TextView textViewTitle;
    private ImageView imageViewIcon;

    private OnActionListener onActionListener;

    public ComponentGroupAddFeedsButtonItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupAddFeedsButtonItem(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ComponentGroupAddFeedsButtonItem(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        onActionListener = null;

        init(context, attributeSet, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_group_add_feeds_button_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);

        itemData = null;


        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing, not even the shake.
                if (onActionListener != null) {
                    Utils.performAnimationShake(imageViewIcon, null, new Runnable() {
                        @Override
                        public void run() {
                            // The listener always reads an empty subAction for this row, whatever
                            // the shared JSON held before.
                            UtilsJSON.JSONObjectPut(itemData, "subAction", "");
                            onActionListener.onClick(itemData);
                        }
                    });
                }
            }
        });
    }

    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }


    private void setIcon(int iconResourceId) {
        // The icon is set as the view's background, not its image source.
        imageViewIcon.setBackgroundResource(iconResourceId);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        String title = this.itemData.optString("title");
        String action = this.itemData.optString("action");
        // optInt gives 0 when the key is missing, and a background resource of 0 removes the
        // background, leaving no icon.
        int iconResourceId = this.itemData.optInt("iconResourceId");

        setTitle(title);
        setIcon(iconResourceId);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Restores the default new-group icon; itemData keeps its last value.
        setTitle("");
        setIcon(R.drawable.new_group);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
