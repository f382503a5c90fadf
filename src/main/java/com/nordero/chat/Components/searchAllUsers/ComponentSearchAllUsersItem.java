/*
 * Shows one row of a user search result: setItemData takes a JSON item with a userId and looks
 * that user up in DataAccessLayerUsers' cache. It fills in the avatar, the name and the tagline,
 * and highlights the part of the first name that matches the text in the linked menu bar's edit
 * field through the search_string resource. setSearchBar must be called before setItemData,
 * because every bind reads the search text from componentMenuBar. Tapping the row opens a
 * private-message chat with that user and sends tracking events. Tapping the avatar sends its own
 * event and passes the click to ComponentIconUser.
 */
package com.nordero.chat.Components.searchAllUsers;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentSearchAllUsersItem
        extends LinearLayout
        implements ComponentDataItem {

    private Context context;
    private ComponentMenuBar componentMenuBar;
    private RelativeLayout layoutMain;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private TextView textViewTagline;
    /**
     * Last item passed to setItemData, null until then; onClickLayoutUser reads the userId from
     * it.
     */
    private JSONObject itemData;

    public ComponentSearchAllUsersItem(Context context) {
        this(context, null, 0);
    }

    public ComponentSearchAllUsersItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentSearchAllUsersItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view and wires both click listeners; the shorter constructors
     * reach here with null attrs and style 0.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_search_all_users_item, this, true);

        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        this.textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        this.textViewTagline = (TextView) findViewById(R.id.textViewTagline);
        this.itemData = null;

        this.layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLayoutUser();
            }
        });

        this.componentIconUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the avatar tap with an empty label and value 0, then lets the icon
                // component handle the click itself.
                UtilsTracking.sendGAEvent(context, "ui_action_SearchPeopleForChat", "Avatar", "", (long)0);
                componentIconUser.onClickUserIcon();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // region Properties
    //------------------------------------------------------------------------------------------------------------------

    private void setUserIconUrl(String userIconUrl) {
        this.componentIconUser.setIconUrl(userIconUrl);
    }

    private void setUserId(String userId) {
        this.componentIconUser.setUserId(userId);

    }

    private void setUserName(String userName) {
        // The name arrives as HTML built by getUserNameToDisplay, so it is parsed here and the
        // markup from the search_string template renders instead of showing as text.
        this.textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setTagline(String userTagline) {
        // The tagline is set as plain text and is not parsed as HTML.
        this.textViewTagline.setText(userTagline);
    }

    public void setOrigin(String origin) {
        componentIconUser.setOriginClickAnalytics(origin, "");
    }

    // endregion

    //------------------------------------------------------------------------------------------------------------------
    // region ComponentDataItem
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void setItemData(JSONObject itemData) {

        this.itemData = itemData;

        String userId = itemData.optString("userId");
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        DataAccessLayerUsers.getDataFromCache(Globals.userId);
        String userName = userData.optString("firstName");
        String iconUrl = userData.optString("icon");
        // taglineText is the fallback; a tagline object, when present, overrides it with its text
        // field, or with "" if that field is absent.
        String userTagline = userData.optString("taglineText", "");

        JSONObject tagline = userData.optJSONObject("tagline");
        if (tagline != null) {
            userTagline = tagline.optString("text", "");
        }

        // Requires setSearchBar to have been called first, since componentMenuBar is otherwise
        // null.
        String searchKey = componentMenuBar.getEditText().getText().toString();
        String name = getUserNameToDisplay(userName, searchKey);

        this.setUserId(userId);
        this.setUserName(name);
        this.setUserIconUrl("");
        this.setUserIconUrl(iconUrl);
        this.setTagline(userTagline);

    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void resetItemData() {
        // Clears only the views; itemData keeps the last item, so a tap on the row after a reset
        // still uses that user.
        this.setUserId("");
        this.setUserName("");
        this.setUserIconUrl("");
        this.setTagline("");
    }

    // Wraps the part of the name that matches the search key using the search_string template
    private String getUserNameToDisplay(String userName, String searchKey) {

        // Result when the key is not found: the whole name escaped, without the template.
        String newUserName = TextUtils.htmlEncode(userName);
        // Both sides are lowercased so the match ignores case, and the positions are then applied
        // to the original userName. Example: userName "Anna" with searchKey "NN" gives pos 1,
        // strFirst "A", strMiddle "nn" and strLast "a".
        int pos = Utils.toLowerCase(userName).indexOf(Utils.toLowerCase(searchKey));

        // An empty key matches at index 0, so the whole name goes into strLast and strFirst and
        // strMiddle are empty.
        if (pos != -1 || (searchKey.length() == 0)) {
            // Each piece is escaped on its own, so characters such as < or & in the name cannot
            // form markup once Html.fromHtml parses the filled template.
            String strFirst = TextUtils.htmlEncode(userName.substring(0, pos));
            String strMiddle = TextUtils.htmlEncode(userName.substring(pos, pos + searchKey.length()));
            String strLast = TextUtils.htmlEncode(userName.substring(pos + searchKey.length()));
            // The placeholders %%strFirst%%, %%strMiddle%% and %%strLast%% in the resource string
            // are replaced in turn.
            String strSearch = getResources().getString(R.string.search_string);
            strSearch = strSearch.replace("%%strFirst%%", "" + strFirst);
            strSearch = strSearch.replace("%%strMiddle%%", "" + strMiddle);
            strSearch = strSearch.replace("%%strLast%%", "" + strLast);
            newUserName = strSearch;
        }
        return newUserName;
    }

    /**
     * Links the menu bar whose edit text supplies the search key for highlighting.
     */
    public void setSearchBar(ComponentMenuBar searchBar) {
        componentMenuBar = searchBar;
    }

    // endregion

    //------------------------------------------------------------------------------------------------------------------
    // region User Action
    //------------------------------------------------------------------------------------------------------------------

    private void onClickLayoutUser() {

        // Only the user id is passed on; chatId, name and iconUrl stay null and the type is
        // private message, so the chat screen gets just the users array built from this id.
        String userId = itemData.optString("userId");
        String chatId = null;
        String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();
        JSONArray users = DataAccessLayerUsers.createUsersFromUsersIds(userId);
        String name = null;
        String iconUrl = null;

        UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, name, iconUrl);

        // The same action is recorded three times: as a GA event, an FB event and a DB event.
        UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeopleSearchResults", "StartChat", "", (long) 0);
        UtilsTracking.sendFBEvent(context, "DiscoverPeopleSearchResults_StartChat");
        UtilsTracking.sendDBEvent("DiscoverPeopleSearchResults", "StartChat", null);
    }
    // endregion

}
