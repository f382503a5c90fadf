/*
 * Shows a selected user as a small icon chip with a close control. setItemData reads the userId
 * from the item JSON and takes the icon URL from the users cache. Tapping the chip or its close
 * image hides the chip and hands the item JSON back through onClose.
 */
package com.nordero.chat.Components.groupAddFeeds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentGroupAddFeedSelectedItem extends LinearLayout {

    private Context context;

    private JSONObject itemData;

    private RelativeLayout layoutMain;

    private ComponentIconUser componentIconUser;
    private ImageView imageViewClose;

    private OnActionListener onActionListener = null;

    public ComponentGroupAddFeedSelectedItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupAddFeedSelectedItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGroupAddFeedSelectedItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_group_add_feed_selected_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        imageViewClose = (ImageView) findViewById(R.id.imageViewClose);

        // In the layout editor preview, click handling is skipped and only the views are set up.
        if (isInEditMode() == true) {
            return;
        }

        // The whole chip and the close image both trigger removal, so a tap anywhere on it removes
        // the selection.
        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        imageViewClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });
    }

    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        // optString yields an empty string for a missing userId; the cached object is used
        // directly and must not be null.
        JSONObject jsonObject = DataAccessLayerUsers.getDataFromCache(this.itemData.optString("userId"));
        String feedIconUrl = jsonObject.optString("icon");

        componentIconUser.setIconUrl("");
        componentIconUser.setIconUrl(feedIconUrl);
    }

    public void resetItemData() {
        // With itemData cleared, a close tapped after reset reports null to the listener.
        itemData = null;

        componentIconUser.setIconUrl("");
    }

    public JSONObject getItemData() {
        return itemData;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickClose() {
        // The chip hides itself before notifying, so it disappears even when no listener is set.
        setVisibility(GONE);

        // Callback to the listener
        if (onActionListener != null) {
            onActionListener.onClose(itemData);
        }
    }

    /**
     * Separate from the list item listener: it carries only the close event with the chip's item
     * JSON.
     */
    public interface OnActionListener {
        public void onClose(JSONObject jsonObject);
    }

    public ComponentIconUser getComponentIconUser() {
        return componentIconUser;
    }

}
