/*
 * Shows a section header in the list with an HTML title, a hot marker when the category is
 * "hotfeeds", and a More link. Tapping More opens the public groups more screen for the item's
 * category filter and title, and sends a tracking event. Then, if a listener is set, it marks the
 * item JSON with action "more" and passes it on.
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
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentGroupAddFeedsHeaderItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private JSONObject itemData;

    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    private TextView textViewMore;
    private ImageView imageViewHot;

    private OnActionListener onActionListener = null;

    public ComponentGroupAddFeedsHeaderItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupAddFeedsHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGroupAddFeedsHeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_group_add_feeds_header_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewMore = (TextView) findViewById(R.id.textViewMore);
        imageViewHot = (ImageView) findViewById(R.id.imageViewHot);

        itemData = null;

        textViewMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMore();
            }
        });
    }

    private void setTitle(String str) {
        textViewTitle.setText(Html.fromHtml(str));
    }

    private void setHotImageVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the marker takes no space when hidden.
        imageViewHot.setVisibility((isVisible) ? VISIBLE : GONE);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        String title = this.itemData.optString("title");
        // Only the exact, case-sensitive value "hotfeeds" shows the marker; a missing categoryName
        // gives an empty string and hides it.
        boolean isHotIconVisible = (this.itemData.optString("categoryName", "").equals("hotfeeds")) ? true : false;

        setTitle(title);
        setHotImageVisible(isHotIconVisible);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // After reset itemData is null, and onClickMore reads it directly, so More relies on
        // setItemData having run again first.
        itemData = null;

        setTitle("");
        setHotImageVisible(false);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickMore() {
        String categoryFilter = itemData.optString("categoryFilter");
        String title = itemData.optString("title");

        // Navigation and the tracking event below happen whether or not a listener is set.
        UtilsGoToActivity.goToActivityPublicGroupsMore(context, "closedGroup", categoryFilter, title);

        UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "More", categoryFilter, 0L);

        if (onActionListener != null) {
            // The action is written into the shared item JSON itself, so it stays there after the
            // callback returns.
            UtilsJSON.JSONObjectPut(itemData, "action", "more");
            onActionListener.onClick(itemData);
        }
    }
}
