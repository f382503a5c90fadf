/*
 * Renders one person row of a feed. setItemData takes a user id, a menu bar, analytics labels and
 * dates from the item data, and loads the user from the DataAccessLayerUsers cache. It highlights
 * the menu bar's current search query inside the user name, shows the icon and a category label,
 * and shows an add or a remove button depending on whether the user is already in the stream chat.
 * Tapping the row or the avatar plays the avatar's click animation before reporting a feedItem
 * action; an avatar tap also sends an analytics event first. The two stream buttons report
 * subscribe and unsubscribe actions, and every action goes to one OnActionListener with the bound
 * itemData.
 */
package com.nordero.chat.Components.homePeople;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ComponentHomePeopleFeedItem extends LinearLayout implements ComponentListViewDataItem {
    /**
     * Controls which stream button is visible: IDLE shows neither button, ADD_TO_STREAM the add
     * button, and REMOVE_FROM_STREAM the remove button.
     */
    private enum Status {
        IDLE,
        ADD_TO_STREAM,
        REMOVE_FROM_STREAM
    }

    // views
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContainer;
    private TextView textViewUserName;
    private TextView textViewComment;
    private ComponentIconUser componentIconUser;
    private Button buttonAddToStream;
    private Button buttonRemoveFromStream;

    // private variables
    private OnActionListener onActionListener;
    private JSONObject itemData;
    private Context context;
    /**
     * Taken from itemData on each bind; its query drives the name highlighting.
     */
    private ComponentMenuBar componentMenuBar;
    /**
     * Both analytics labels are empty until a bind supplies them. The category labels avatar tap
     * events, and the action is handed to the icon as its click origin.
     */
    private String googleAnalyticsCategory;
    private String googleAnalyticsAction;

    public ComponentHomePeopleFeedItem(Context context) {
        this(context, null);
    }

    public ComponentHomePeopleFeedItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomePeopleFeedItem( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, AttributeSet attrs,  int defStyle) {
        this.context = context;

        // load layout file
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_people_feed_item, this, true);

        // search for views
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout)findViewById(R.id.layoutContainer);
        componentIconUser = (ComponentIconUser)findViewById(R.id.componentIconUser);
        textViewUserName = (TextView)findViewById(R.id.textViewUserName);
        textViewComment = (TextView)findViewById(R.id.textViewComment);
        buttonAddToStream = (Button)findViewById(R.id.buttonAddToStream);
        buttonRemoveFromStream = (Button)findViewById(R.id.buttonRemoveFromStream);

        // initialization
        itemData = null;
        googleAnalyticsCategory = "";
        googleAnalyticsAction = "";

        // event listeners
        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item action runs inside the Runnable handed to the avatar's
                // performAnimationClick. Row taps and avatar taps therefore reach onClickItem
                // through the same animated path.
                componentIconUser.performAnimationClick(null, new Runnable() {
                    @Override
                    public void run() {
                        onClickItem();
                    }
                });
            }
        });
        componentIconUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only avatar taps are tracked, using the bound category, the action "Avatar", an
                // empty label and value 0.
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0L);
                componentIconUser.performAnimationClick(null, new Runnable() {
                    @Override
                    public void run() {
                        onClickItem();
                    }
                });
            }
        });
        buttonAddToStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddToStream();
            }
        });
        buttonRemoveFromStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRemoveFromStream();
            }
        });
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        // menu bar
        componentMenuBar = (ComponentMenuBar)this.itemData.opt("componentMenuBar");

        // analytics
        googleAnalyticsCategory = this.itemData.optString("googleAnalyticsCategory");
        googleAnalyticsAction = this.itemData.optString("googleAnalyticsAction");

        // get identifier
        String userId = this.itemData.isNull("userId") ? null : this.itemData.optString("userId", null);

        // get dates
        long date = this.itemData.optLong("date");
        long lastSeenAt = this.itemData.optLong("lastSeenAt");

        // get status
        Status status = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), userId) ? Status.REMOVE_FROM_STREAM : Status.ADD_TO_STREAM;

        // get user data
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(userData);
        String icon = userData.optString("icon");
        // The plain name is replaced by the HTML that getUserNameToDisplay builds, which
        // setUserName then parses.
        userName = getUserNameToDisplay(userName, componentMenuBar.getQuery());

        // category: only the first part is shown
        String categoryId = userData.optString("category", "");
        // The category is split on a literal dot, and only the first segment is mapped to a
        // display name; e.g. "music.rock" keeps "music". An empty category yields a single empty
        // segment.
        String catSplit[] = categoryId.split("\\.");
        categoryId = catSplit[0];
        categoryId = DataAccessLayerSettings.getFeedCategoryName(categoryId);
        for (int n = 1; n < catSplit.length; n++) {
        }

        setUserId(userId);
        setUserName(userName);
        // The icon is set to empty before the real URL, so every bind passes the icon component
        // through the empty state first.
        setUserIconUrl("");
        setUserIconUrl(icon);
        setStatus(status);
        setComment(categoryId);
    }

    @Override
    public void resetItemData() {
        itemData = null;

        // Fields are reset to empty strings rather than null, and IDLE hides both stream buttons.
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setStatus(Status.IDLE);
        setComment("");
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void setUserId(String userId) {
        componentIconUser.setUserId(userId);
        // Whenever the user id is set, the icon also receives the current analytics action as its
        // click origin, so setItemData must read the labels before calling this.
        componentIconUser.setOriginClickAnalytics(googleAnalyticsAction, "");
    }

    private void setUserName(String userName) {
        textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setComment(String comment) {
        // In this row the comment line holds the category display name, parsed as HTML.
        textViewComment.setText(Html.fromHtml(comment));
    }

    private void setUserIconUrl(String iconUrl) {
        componentIconUser.setIconUrl(iconUrl);
    }

    /**
     * An empty query returns the name HTML-escaped, and the query must not be null. Only the first
     * match is used. The offsets come from lower-cased copies but are applied to the original
     * name, so they line up only while lower-casing keeps the length. Example: the name "Alice"
     * with the query "li" gives f=1 and l=3, which splits into "A", "li" and "ce" and fills the
     * search_string template. The result is later parsed as HTML, so the name parts are inserted
     * HTML-escaped.
     */
    private String getUserNameToDisplay(String userName, String query) {
        if (query.length() == 0) {
            return TextUtils.htmlEncode(userName);
        }

        // find match
        MatchResult[] matches = UtilsRegex.findMatches(Utils.toLowerCase(userName), Pattern.quote(Utils.toLowerCase(query)));
        if (matches.length > 0) {
            int f = matches[0].start();
            if (f > -1) {
                int l = matches[0].end();
                String strFirst = TextUtils.htmlEncode(userName.substring(0, f));
                String strMiddle = TextUtils.htmlEncode(userName.substring(f, l));
                String strLast = TextUtils.htmlEncode(userName.substring(l));

                // The search_string resource is a template: each %%...%% placeholder is replaced
                // with its escaped part, so any markup in the template surrounds those parts.
                String searchString = getResources().getString(R.string.search_string);
                searchString = searchString.replace("%%strFirst%%", "" + strFirst);
                searchString = searchString.replace("%%strMiddle%%", "" + strMiddle);
                searchString = searchString.replace("%%strLast%%", "" + strLast);

                return searchString;
            }
        }

        // With no match the name is returned escaped but unhighlighted, which keeps it consistent
        // with the HTML parsing in setUserName.
        return TextUtils.htmlEncode(userName);
    }

    private void onClickItem() {
        if (onActionListener != null) {
            // Row taps and avatar taps send this same payload, so only the analytics event
            // distinguishes an avatar tap.
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "feedItem", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }

    private void setStatus(Status status) {
        // Both buttons are hidden first, so each status only has to reveal one, and IDLE leaves
        // both hidden.
        buttonAddToStream.setVisibility(GONE);
        buttonRemoveFromStream.setVisibility(GONE);

        switch (status) {
            case IDLE:
                break;
            case ADD_TO_STREAM:
                buttonAddToStream.setVisibility(VISIBLE);
                break;
            case REMOVE_FROM_STREAM:
                buttonRemoveFromStream.setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    public JSONObject getItemData() {
        // Always returns null; listeners get the bound item from the action payloads instead.
        return null;
    }

    private void onClickAddToStream() {
        if (onActionListener != null) {
            // Subscribe and unsubscribe payloads carry the same itemData; only the action name,
            // feedItemSubscribe or feedItemUnSubscribe, tells them apart.
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "feedItemSubscribe", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }

    private void onClickRemoveFromStream() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "feedItemUnSubscribe", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }
}
