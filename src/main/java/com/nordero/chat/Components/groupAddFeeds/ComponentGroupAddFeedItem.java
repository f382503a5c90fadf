/*
 * Renders one selectable feed row in a list. Given item JSON, it looks up the user in the users
 * cache and shows the icon and a name with the current menu-bar search query highlighted. It
 * switches between a select and a selected button. Checked and enabled states are kept in fields
 * and mirrored onto the name text view and the two buttons. Taps on the icon or either button
 * write a subAction and the current checked state into the same item JSON and pass it to the
 * listener, which decides whether to change the selection.
 */
package com.nordero.chat.Components.groupAddFeeds;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsRegex;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ComponentGroupAddFeedItem extends LinearLayout implements ComponentListViewDataItem, Checkable {

    /**
     * HIDDEN collapses the feed layout while the row has no data; VISIBLE shows it once
     * setItemData has filled it.
     */
    private enum Type {HIDDEN, VISIBLE}

    private Context context;

    /**
     * The caller's JSON object, held by reference; the click handlers write subAction and
     * isChecked back into it.
     */
    private JSONObject itemData;

    private String googleAnalyticsCategory;
    private String googleAnalyticsAction;

    /**
     * Taken from the item data and read only for its current search query, which drives the name
     * highlighting.
     */
    private ComponentMenuBar componentMenuBar;

    private RelativeLayout layoutMain;

    private RelativeLayout layoutFeed;
    private ComponentIconUser componentIconFeed;
    private TextView textViewFeedName;
    private Button buttonSelect;
    private Button buttonSelected;

    private boolean isChecked;
    private boolean isEnabled;

    private Type type;

    private OnActionListener onActionListener = null;

    public ComponentGroupAddFeedItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupAddFeedItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGroupAddFeedItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout and findViewById below can reach them.
        inflater.inflate(R.layout.component_group_add_feed_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        layoutFeed = (RelativeLayout) findViewById(R.id.layoutFeed);
        componentIconFeed = (ComponentIconUser) findViewById(R.id.componentIconFeed);
        textViewFeedName = (TextView) findViewById(R.id.textViewFeedName);
        buttonSelect = (Button) findViewById(R.id.buttonSelect);
        buttonSelected = (Button) findViewById(R.id.buttonSelected);

        itemData = null;

        googleAnalyticsCategory = "";
        googleAnalyticsAction = "";

        isChecked = false;
        isEnabled = true;

        setType(Type.HIDDEN);

        componentIconFeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFeedIcon();
            }
        });

        // Both buttons share one handler, so either tap reports the same subAction.
        buttonSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSelection();
            }
        });

        buttonSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSelection();
            }
        });
    }

    private void setFeedId(String userId) {
        componentIconFeed.setUserId(userId);
    }

    private void setFeedName(String feedName) {
        // The name is parsed as HTML so the highlight markup from getFeedNameToDisplay renders;
        // its text parts are already escaped there.
        textViewFeedName.setText(Html.fromHtml(feedName));
    }

    private void setFeedIconUrl(String iconUrl) {
        componentIconFeed.setIconUrl(iconUrl);
    }

    private void setType(Type type) {
        this.type = type;
        layoutFeed.setVisibility(GONE);

        switch (type) {
            case HIDDEN:
                layoutFeed.setVisibility(GONE);
                break;
            // Showing the row resets the buttons to the unselected look, with Select visible and
            // Selected hidden.
            case VISIBLE:
                layoutFeed.setVisibility(VISIBLE);
                buttonSelect.setVisibility(VISIBLE);
                buttonSelected.setVisibility(INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        // The item JSON carries a live ComponentMenuBar object, not a JSON value. It must be
        // present since getQuery is called on it below, and that query must be non-null for
        // getFeedNameToDisplay.
        componentMenuBar = (ComponentMenuBar) this.itemData.opt("componentMenuBar");

        googleAnalyticsCategory = this.itemData.optString("googleAnalyticsCategory");
        googleAnalyticsAction = this.itemData.optString("googleAnalyticsAction");

        // A missing key or an explicit JSON null both give null here, rather than a string form of
        // the null value.
        String userId = (this.itemData.isNull("userId")) ? null : this.itemData.optString("userId", null);

        // The cached user object is dereferenced directly, so the cache must return a non-null
        // object for this id.
        JSONObject jsonObject = DataAccessLayerUsers.getDataFromCache(userId);
        String feedName = DataAccessLayerUsers.getUserName(jsonObject);
        String feedIconUrl = jsonObject.optString("icon");
        String feedNameToDisplay = getFeedNameToDisplay(feedName, componentMenuBar.getQuery());

        // Absent flags default to unchecked and enabled.
        boolean isChecked = this.itemData.optBoolean("isChecked", false);
        boolean isEnabled = this.itemData.optBoolean("isEnabled", true);

        setFeedId(userId);
        setFeedName(feedNameToDisplay);
        setFeedIconUrl("");
        setFeedIconUrl(feedIconUrl);
        setEnabled(isEnabled);
        setChecked(isChecked);

        // Run last so the row becomes visible only after every field has been filled.
        setType(Type.VISIBLE);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Clears the displayed values and collapses the row; itemData and the listener keep their
        // values.
        setFeedId("");
        setFeedName("");
        setFeedIconUrl("");
        setChecked(false);

        setType(Type.HIDDEN);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void setChecked(boolean isChecked) {
        // Keeps the field, the text view's selected state and the shown button in step: checked
        // shows Selected and hides Select.
        this.isChecked = isChecked;

        textViewFeedName.setSelected(isChecked);

        buttonSelect.setVisibility((isChecked) ? INVISIBLE : VISIBLE);
        buttonSelected.setVisibility((isChecked) ? VISIBLE : INVISIBLE);

        // Rebuilds the drawable state so selectors that depend on it are redrawn.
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

    @Override
    public void setEnabled(boolean isEnabled) {
        // Only the field and the name text view are updated; isEnabled reports the field.
        this.isEnabled = isEnabled;

        textViewFeedName.setEnabled(isEnabled);

        refreshDrawableState();
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Highlights the first case-insensitive match of query inside feedName using the search_string
     * template. An empty query returns the name HTML-escaped. For example, "Alice Smith" with query
     * "smi" matches 6..9 and yields first "Alice ", middle "Smi", last "th". The result is later
     * parsed by Html.fromHtml.
     */
    private String getFeedNameToDisplay(String feedName, String query) {
        if (query.length() == 0) {
            return TextUtils.htmlEncode(feedName);
        }

        // Both sides are lowercased for a case-insensitive search. Pattern.quote makes the query
        // literal, so a query such as "a.c" matches only the text a.c and not "abc".
        MatchResult[] matches = UtilsRegex.findMatches(Utils.toLowerCase(feedName), Pattern.quote(Utils.toLowerCase(query)));

        if (matches.length > 0) {
            int indexStart = matches[0].start();

            if (indexStart > -1) {
                int indexEnd = matches[0].end();

                // Each part is escaped separately so only the search_string template contributes
                // markup; a name containing "<b>" is shown as text.
                String strFirst = TextUtils.htmlEncode(feedName.substring(0, indexStart));
                String strMiddle = TextUtils.htmlEncode(feedName.substring(indexStart, indexEnd));
                String strLast = TextUtils.htmlEncode(feedName.substring(indexEnd));

                // Substrings come from the original feedName at indices found in the lowercased
                // copy, so the displayed text keeps its original case.
                String strFinal = getResources().getString(R.string.search_string).replace("%%strFirst%%", "" + strFirst).replace("%%strMiddle%%", "" + strMiddle).replace("%%strLast%%", "" + strLast);
                return strFinal;
            }
        }

        return TextUtils.htmlEncode(feedName);
    }

    private void onClickFeedIcon() {
        // Reports the checked state as it is now; this handler does not toggle it, leaving that to
        // the listener.
        UtilsJSON.JSONObjectPut(itemData, "subAction", "selectFeedIcon");
        UtilsJSON.JSONObjectPut(itemData, "isChecked", isChecked());

        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    private void onClickButtonSelection() {
        // Same flow as the icon tap but with a different subAction, so the listener can tell the
        // two taps apart.
        UtilsJSON.JSONObjectPut(itemData, "subAction", "selectFeedButton");
        UtilsJSON.JSONObjectPut(itemData, "isChecked", isChecked());

        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    private String getType() {
        return (type != null) ? type.toString() : "";
    }
}
