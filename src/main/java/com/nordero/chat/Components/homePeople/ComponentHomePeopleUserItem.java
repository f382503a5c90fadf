/*
 * Renders one person row in a people list from a JSON item. The user id in the item is looked up
 * in the user cache to get the name, icon and tagline. The name is HTML-escaped, and the search
 * query taken from the menu bar carried in the item is highlighted in it. The last-seen time
 * becomes either an online label or a date text. Taps on the row or on the avatar play the
 * avatar's click animation, then let the icon handle the click and send an action object to the
 * listener given through setOnActionListener.
 */
package com.nordero.chat.Components.homePeople;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
import com.nordero.chat.Utils.UtilsTracking;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *
 * Description: This component is a user item view for the people list.
 *
 * The layout is layout/component_home_people_user_item.xml.
 *
 * Usage:
 * 1) Add to view hierarchy.
 * 2) Set init values
 *
 */

public class ComponentHomePeopleUserItem extends LinearLayout implements ComponentListViewDataItem {

    /**
     * Layout related member variables. They are initialized in the init function
     * via findViewById and used to modify the layout.
     */
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContainer;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private TextView textViewComment;
    private TextView textViewDate;
    private TextView textViewOnline;

    /**
     * Other member variables.
     */
    private Context context;
    private JSONObject itemData;

    /**
     * Receives every row and avatar tap. It stays null until setOnActionListener is called, and
     * until then taps still animate but report nothing.
     */
    private OnActionListener onActionListener;

    /**
     * This is taken from the item data rather than found in the layout. setItemData reads its
     * query to highlight the name, so each item must carry it under "componentMenuBar".
     */
    private ComponentMenuBar componentMenuBar;
    /**
     * Both analytics strings start empty and are replaced by the item's values in setItemData.
     * optString turns a missing key into an empty string.
     */
    private String googleAnalyticsCategory;
    private String googleAnalyticsAction;

    public ComponentHomePeopleUserItem(Context context) {
        this(context, null, 0);
    }

    public ComponentHomePeopleUserItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomePeopleUserItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        /**
         * Init member variables.
         */
        this.context = context;

        /**
         * Inflate the layout and get the layout objects.
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_people_user_item, this, true);

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout) this.findViewById(R.id.layoutContainer);
        componentIconUser = (ComponentIconUser) this.findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) this.findViewById(R.id.textViewUserName);
        textViewComment = (TextView) this.findViewById(R.id.textViewComment);
        textViewDate = (TextView) this.findViewById(R.id.textViewDate);
        textViewOnline = (TextView) this.findViewById(R.id.textViewOnline);

        /**
         * Prepare layout.
         */
        this.itemData = null;
        this.googleAnalyticsCategory = "";
        this.googleAnalyticsAction = "";

        // On a row tap the avatar's animation runs first. The icon's own click handling and the
        // listener call happen only in the completion runnable.
        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                componentIconUser.performAnimationClick(null, new Runnable() {
                    @Override
                    public void run() {
                        componentIconUser.onClickUserIcon();
                        onClickItem();
                    }
                });
            }
        });

        // An avatar tap does the same as a row tap, but first sends an analytics event with the
        // item's category and the fixed action "Avatar".
        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                /**
                 * Google analytics
                 */
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0);

                componentIconUser.performAnimationClick(null, new Runnable() {
                    @Override
                    public void run() {
                        componentIconUser.onClickUserIcon();
                        onClickItem();
                    }
                });
            }
        });
    }

    /**
     * Callbacks
     */

    @Override
    public void setItemData(JSONObject itemData) {

        /**
         * Extract data from the input.
         */
        this.itemData = itemData;
        this.componentMenuBar = (ComponentMenuBar) this.itemData.opt("componentMenuBar");
        this.googleAnalyticsCategory = this.itemData.optString("googleAnalyticsCategory");
        this.googleAnalyticsAction = this.itemData.optString("googleAnalyticsAction");

        // isNull is true both for a missing key and for a JSON null. Either case keeps userId a
        // Java null, instead of the text "null" that optString gives for a JSON null value.
        String userId = null;
        if (!this.itemData.isNull("userId"))
            userId = this.itemData.optString("userId", null);
        long date = this.itemData.optLong("date");
        long lastSeenAt = this.itemData.optLong("lastSeenAt");
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = "";
        String userIconUrl = "";
        String comment = "";
        // Without a cached user the row shows an empty name, icon and comment rather than
        // stopping.
        if (user != null) {
            userName = DataAccessLayerUsers.getUserName(user);
            userIconUrl = user.optString("icon");
            comment = user.optString("taglineText", "");
        }
        // Highlights the current search query inside the name. An empty query leaves the name
        // unhighlighted but HTML-escaped.
        userName = getUserNameToDisplay(userName, this.componentMenuBar.getQuery());


        /**
         * Display the information on the item.
         */
        setUserId(userId);
        setUserName(userName);
        setUserIconUrl("");
        setUserIconUrl(userIconUrl);
        // The row shows lastSeenAt, not the item's "date" value.
        setDate(lastSeenAt);
        setComment(comment);
    }

    @Override
    public void resetItemData() {
        itemData = null;

        // Clears what setItemData filled. setDate(-1) sends a time long before now through the
        // same bucketing as real times.
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setDate(-1);
        setComment("");
    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * API
     */

    private void setUserId(String userId) {
        componentIconUser.setUserId(userId);
        // Reads googleAnalyticsAction, so the icon gets the current item's action only because
        // setItemData stores that value before calling this.
        componentIconUser.setOriginClickAnalytics(googleAnalyticsAction, "");
    }

    private void setUserName(String userName) {
        // The name arrives already HTML-escaped and possibly wrapped by the search template, so it
        // is parsed as HTML here.
        textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setComment(String comment) {
        // The tagline is also parsed as HTML, so any tags in it are rendered rather than shown as
        // text.
        textViewComment.setText(Html.fromHtml(comment));
    }

    private void setUserIconUrl(String url) {
        componentIconUser.setIconUrl(url);
    }

    /**
     * The date is given in unix time (milliseconds) as a long.
     * @param date is the date.
     */
    public void setDate(long date) {
        // Buckets by elapsed time since date. Under 2 hours shows the online label and hides the
        // date. Otherwise, zero days shows HH:mm, one day shows "yesterday" and anything more
        // shows "a while ago".
        long now = System.currentTimeMillis();

        long numberOfDays = Utils.getTimeDifferenceInDays(date, now);
        long numberOfHours = Utils.getTimeDifferenceInHours(date, now);
        long numberOfMinutes = Utils.getTimeDifferenceInMinutes(date, now);

            /**
             * Defult state for the date.
             */
        textViewOnline.setVisibility(View.GONE);
        textViewDate.setVisibility(View.VISIBLE);

        // Example: seen 30 minutes ago gives 0 hours and shows the online label. Seen 5 hours ago
        // with a day count of 0 shows a clock time such as "09:15". How days and hours are counted
        // is left to Utils.
        if (numberOfHours < 2) {
            /**
             * Seen less than 2 hours ago - display as online.
             */
            textViewOnline.setVisibility(View.VISIBLE);
            textViewDate.setVisibility(View.GONE);
        } else if (numberOfDays == 0) {
            String dateFormat = "HH:mm";
            String strDate = Utils.formatMillis(date, dateFormat);
            textViewDate.setText(strDate);
        } else if (numberOfDays == 1) {
            /**
             * Yesterday
             */
            String string = context.getResources().getString(R.string.chats_date_yesterday);
            textViewDate.setText(string);
        } else {
            /**
             * A long time ago.
             */
            String string = context.getResources().getString(R.string.chats_date_a_while_ago);
            textViewDate.setText(string);
        }
    }

    private String getUserNameToDisplay(String chatName, String query) {

        // An empty query skips matching. The name is still HTML-escaped, so Html.fromHtml later
        // shows its characters literally.
        if (query.length() == 0) {
            return TextUtils.htmlEncode(chatName);
        }

        // Both strings are lowercased so the match ignores case. The query is quoted so characters
        // such as "." or "(" match literally. Only the first match is used.
        MatchResult[] matchResults = UtilsRegex.findMatches(Utils.toLowerCase(chatName), Pattern.quote(Utils.toLowerCase(query)));
        if (matchResults.length > 0) {
            MatchResult matchResult = matchResults[0];
            int start = matchResult.start();
            int end = matchResult.end();

            if (start > -1) {
                // Example: name "Anna Lee" and query "lee" match at 5 to 8, giving first "Anna ",
                // middle "Lee" and last "". Each piece is escaped on its own and then put into the
                // search_string template's three placeholders, so the template's markup is the
                // only markup.
                String strFirst = TextUtils.htmlEncode(chatName.substring(0, start));
                String strMiddle = TextUtils.htmlEncode(chatName.substring(start, end));
                String strLast = TextUtils.htmlEncode(chatName.substring(end));
                chatName = getResources().getString(R.string.search_string).replace("%%strFirst%%", "" + strFirst);
                chatName = chatName.replace("%%strMiddle%%", "" + strMiddle);
                chatName = chatName.replace("%%strLast%%", "" + strLast);
                return chatName;
            }
        }

        return TextUtils.htmlEncode(chatName);
    }

    /**
     * Callbacks
     */

    private void onClickItem() {
        if (onActionListener!= null) {
            // A new object is sent that wraps the stored item under "itemData" with action
            // "userItem". The click therefore leaves the stored item unchanged.
            JSONObject object = UtilsJSON.createJSONObjectFromList("action", "userItem", "itemData", itemData);
            this.onActionListener.onClick(object);
        }
    }

}
