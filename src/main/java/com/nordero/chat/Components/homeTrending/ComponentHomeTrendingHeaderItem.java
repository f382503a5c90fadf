/*
 * Renders a section header row with a title and a "more" link in the trending list. setItemData
 * shows the "title" entry as HTML. Tapping "more" does its own work before notifying anyone. It
 * opens the public groups "more" screen for the row's "categoryFilter" with type "closedGroup" and
 * sends an analytics event with that category. Only then, if a listener is set, does it tag the
 * data with action "more" and pass it on.
 */
package com.nordero.chat.Components.homeTrending;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentHomeTrendingHeaderItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain;
    private TextView textViewTitle, textViewMore;
    private OnActionListener onActionListener;

    /**
     * All constructors route here with no listener set.
     */
    public ComponentHomeTrendingHeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onActionListener = null;
        init(context, attrs, defStyleAttr);
    }

    public ComponentHomeTrendingHeaderItem(Context context) {
        this(context, null);
    }

    public ComponentHomeTrendingHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_trending_header_item, this, true);

        layoutMain      = findViewById(R.id.layoutMain);
        textViewTitle   = findViewById(R.id.textViewTitle);
        textViewMore    = findViewById(R.id.textViewMore);

        itemData = null;

        // Click on more
        textViewMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickMore();
            }
        });

    }

    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        // A missing "title" yields "", which renders as an empty header.
        setTitle(itemData.optString("title"));
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        this.itemData = null;
        // Both the data and the title are cleared so a recycled row shows nothing stale.
        setTitle("");
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickMore() {

        // optString gives "" for missing keys, so the next screen and the analytics event receive
        // an empty category or title rather than null.
        String category = itemData.optString("categoryFilter");
        String title    = itemData.optString("title");

        // Go to closed groups more activity
        UtilsGoToActivity.goToActivityPublicGroupsMore(context,
                "closedGroup",
                category,
                title);

        // Throw google analytics event
        UtilsTracking.sendGAEvent(context,
                "ui_action_GroupsTab",
                "More",
                category,
                0L);

        // The navigation and tracking above run whether or not a listener is attached; the
        // listener only adds a notification afterwards.
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "more");
            onActionListener.onClick(itemData);
        }

    }

}
