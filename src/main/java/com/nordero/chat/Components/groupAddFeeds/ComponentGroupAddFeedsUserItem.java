/*
 * Renders one selectable user entry inside the feeds row and reports its clicks. Its content comes
 * from a JSON item plus the cached user record. setItemData takes the user id, looks the user up
 * in the DataAccessLayerUsers cache and highlights the search query held by the item's menu bar in
 * the name. It then applies the checked and enabled flags and picks a display type that decides
 * which sub-layouts show. Checked and enabled flags live in fields and are pushed to the name text
 * and icon, followed by refreshDrawableState so state-based drawables update. Clicks and long
 * clicks pass the current item object to the listener and send a tracking event labelled with the
 * display type name.
 */
package com.nordero.chat.Components.groupAddFeeds;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ComponentGroupAddFeedsUserItem
        extends LinearLayout
        implements ComponentListViewDataItem, Checkable {
    private Context context;

    /**
     * Drives sub-layout visibility in setType and also serves as the tracking label returned by
     * getType.
     */
    private enum Type {
        HIDDEN,
        USER,
        ADMIN,
        FEED
    }

    private RelativeLayout layoutMain;
    private RelativeLayout layoutUser;
    private RelativeLayout layoutLogo;

    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private TextView textViewAdmin;
    private ComponentMenuBar componentMenuBar;
    private Type type;

    /** The view data */
    private JSONObject itemData;

    /** The google analytics category and action */
    private String googleAnalyticsCategory;
    /**
     * Both start empty in init and are read from the item in setItemData; the category labels
     * click events and the action is the icon's click origin.
     */
    private String googleAnalyticsAction;

    /** The is checked */
    private boolean isChecked;

    /** The is enabled */
    private boolean isEnabled;

    /** The click listener */
    private OnActionListener onActionListener = null;

    public ComponentGroupAddFeedsUserItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupAddFeedsUserItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGroupAddFeedsUserItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_group_add_feeds_user_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        layoutLogo = (RelativeLayout) findViewById(R.id.layoutLogo);
        textViewAdmin = (TextView) findViewById(R.id.textViewAdmin);

        // Before any data is bound the entry is unchecked, enabled and of type HIDDEN.
        itemData = null;
        googleAnalyticsCategory = "";
        googleAnalyticsAction = "";
        isChecked = false;
        isEnabled = true;
        setType(Type.HIDDEN);

        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLayoutUser();
            }
        });
        layoutUser.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickLayoutUser();
                // Returning true consumes the long click, so no short click follows it.
                return true;
            }
        });
    }

    /** Sets the user id. The icon is only enabled for cached users that are not feeds. */
    private void setUserId(String userId) {
        // Clearing first matters because the early return below would otherwise leave the previous
        // user's id and origin on a recycled icon. A missing "type" counts as "user".
        componentIconUser.setUserId(null);
        componentIconUser.setOriginClickAnalytics(null, null);

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        if (userData == null || userData.optString("type", "user").equals("feed")) {
            return;
        }

        componentIconUser.setUserId(userId);
        componentIconUser.setOriginClickAnalytics(googleAnalyticsAction, "");
    }

    /** Sets the user name. */
    private void setUserName(@NonNull String userName) {
        Spanned textSpan = Html.fromHtml(userName);
        textViewUserName.setText(textSpan);
    }

    /** Sets the user icon url. */
    private void setUserIconUrl(@NonNull String iconUrl) {
        componentIconUser.setIconUrl(iconUrl);
    }

    /** Sets the user logo type. */
    private void setType(Type type) {
        this.type = type;

        // Everything is hidden first, then shown per type. USER and FEED give the same layout,
        // ADMIN adds the badge, and HIDDEN shows only the user layout.
        layoutUser.setVisibility(View.GONE);
        layoutLogo.setVisibility(View.GONE);
        textViewAdmin.setVisibility(View.GONE);
        switch (type) {
            case HIDDEN: {
                layoutUser.setVisibility(View.VISIBLE);
                break;
            }
            case USER: {
                layoutUser.setVisibility(View.VISIBLE);
                layoutLogo.setVisibility(View.VISIBLE);
                break;
            }
            case ADMIN: {
                layoutUser.setVisibility(View.VISIBLE);
                layoutLogo.setVisibility(View.VISIBLE);
                textViewAdmin.setVisibility(View.VISIBLE);
                break;
            }
            case FEED: {
                layoutUser.setVisibility(View.VISIBLE);
                layoutLogo.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void setItemData(JSONObject data) {
        itemData = data;
        // The item must carry a ComponentMenuBar object under "componentMenuBar"; its query is
        // used for highlighting. A JSON null "userId" becomes a Java null.
        componentMenuBar = (ComponentMenuBar) itemData.opt("componentMenuBar");
        googleAnalyticsCategory = itemData.optString("googleAnalyticsCategory");
        googleAnalyticsAction = itemData.optString("googleAnalyticsAction");

        String userId = (itemData.isNull("userId"))
                ? null : itemData.optString("userId", null);

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(userData);
        String userIconUrl = userData.optString("icon");

        // Highlighting is applied to the cached name before it reaches setUserName, which parses
        // the result as HTML.
        userName = getUserNameToDisplay(userName, componentMenuBar.getQuery());
        boolean isAdmin = itemData.optBoolean("isAdmin", false);
        String userType = userData.optString("type", "user");
        boolean isChecked = itemData.optBoolean("isChecked", false);
        boolean isEnabled = itemData.optBoolean("isEnabled", true);

        setUserId(userId);
        setUserName(userName);
        setUserIconUrl("");
        setUserIconUrl(userIconUrl);
        setChecked(isChecked);
        setEnabled(isEnabled);

        // The signed-in user's own entry shows the localized "you" string, replacing the
        // highlighted name.
        if (userId.equals(UtilsUser.getUserId())) {
            setUserName(context.getResources().getString(R.string.you));
        }

        // Admin takes precedence, so an admin whose cached type is "feed" still shows as ADMIN.
        if (isAdmin) {
            setType(Type.ADMIN);
        } else if (userType.equals("feed")) {
            setType(Type.FEED);
        } else {
            setType(Type.USER);
        }
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Clears what is displayed for reuse; itemData and the enabled flag keep their values
        // until the next setItemData.
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setChecked(false);
        setType(Type.HIDDEN);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void setChecked(boolean checked) {
        // The row adapter calls this from the item's "isChecked" when binding, since this view is
        // Checkable.
        isChecked = checked;
        textViewUserName.setSelected(isChecked);
        componentIconUser.setChecked(isChecked);
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(! isChecked());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The flag is kept in this field, which isEnabled returns, and it is passed to the name
        // text and icon.
        isEnabled = enabled;
        textViewUserName.setEnabled(isEnabled);
        componentIconUser.setEnabled(isEnabled);
        refreshDrawableState();
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /** Gets the user name to display, highlighting the first match of the search filter. */
    private String getUserNameToDisplay(
            @NonNull String userName,
            @NonNull String searchFilter
    ) {
        // An empty query leaves the name unchanged.
        if (searchFilter.length() == 0) {
            return userName;
        }

        // Both strings are lowercased for a case-insensitive match, and the query is quoted so
        // regex characters in it match literally. The offsets are then cut from the original-case
        // name. Example: name "Alice" and query "li" match at 1..3, giving first "A", middle "li"
        // and last "ce", which fill the three placeholders of the search_string template.
        MatchResult[] matches = UtilsRegex.findMatches(
                Utils.toLowerCase(userName),
                Pattern.quote(Utils.toLowerCase(searchFilter))
        );
        if (matches.length > 0) {
            int startPosition = matches[0].start();
            if (startPosition > -1) {
                int endPosition = matches[0].end();
                String strFirst = userName.substring(0, startPosition);
                String strMiddle = userName.substring(startPosition, endPosition);
                String strLast = userName.substring(endPosition);

                userName = getResources().getString(R.string.search_string);
                userName = userName.replace("%%strFirst%%", "" + strFirst);
                userName = userName.replace("%%strMiddle%%", "" + strMiddle);
                userName = userName.replace("%%strLast%%", "" + strLast);
            }
        }

        return userName;
    }

    /** The user layout clicked callback. */
    private void onClickLayoutUser() {
        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
        // The tracking event is sent even when no listener is set, labelled with the type name
        // such as "ADMIN".
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ShortClick", getType(), 0L);
    }

    /** The user layout long clicked callback. */
    private void onLongClickLayoutUser() {
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "LongClick", getType(), 0L);
    }

    public void performIconClick() {
        // Sends the "Avatar" tracking event, then triggers the icon's own click handling.
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0L);
        componentIconUser.onClickUserIcon();
    }

    private String getType() {
        // The enum name is returned, or empty if no type has been set.
        return (type != null) ? type.toString() : "";
    }
}
