/*
 * Renders one channel row. setItemData uses the item's chatId to look up the chat record in the
 * DataAccessLayerChats cache and shows the name, HTML description, follower count, icon and a
 * verified mark. It then applies the GroupsItemStatus supplied in the item data to the join
 * controls. setGroupIconUrl looks up the verified mark a second time through the stored itemData,
 * so itemData must be assigned before that setter runs. resetItemData blanks the views and hides
 * the action area for reuse. Taps on the icon, the channel area and Join go to a single
 * OnActionListener with an action name and the bound itemData.
 */
package com.nordero.chat.Components.homePeople;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsGroups;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class ComponentHomePeopleChannelsItem extends LinearLayout implements ComponentListViewDataItem {
    /**
     * The tag is the enclosing class's simple name, found through an anonymous subclass instead of
     * a typed literal.
     */
    private final static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    // views
    private ComponentIconUser componentIconGroup;
    private TextView textViewGroupName;
    private TextView textViewGroupDescription;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutGroup;
    private RelativeLayout layoutUsersNumber;
    private TextView textViewGroupCount;
    private RelativeLayout layoutAction;
    private RelativeLayout layoutButton;
    private Button buttonJoin;
    private Button buttonJoined;
    private ProgressBar progressBar;

    // private variables
    private OnActionListener onActionListener = null;
    /**
     * Holds the item bound by setItemData; setGroupIconUrl also reads it for the verified lookup.
     * It is null before the first bind and after resetItemData.
     */
    private JSONObject itemData;
    private Context context;

    public ComponentHomePeopleChannelsItem(Context context) {
        // Every constructor path ends in the three-argument form, which calls super and then init,
        // with null attributes and defStyle 0 filled in as needed.
        this(context, null);
    }

    public ComponentHomePeopleChannelsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomePeopleChannelsItem( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs,  int defStyle) {
        this.context = context;

        // load layout file
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated views are attached as children of this LinearLayout, which is why the
        // findViewById lookups that follow can find them.
        layoutInflater.inflate(R.layout.component_home_people_channels_item, this, true);

        // search for views
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        layoutGroup = (RelativeLayout)findViewById(R.id.layoutGroup);
        layoutUsersNumber = (RelativeLayout)findViewById(R.id.layoutUsersNumber);
        componentIconGroup = (ComponentIconUser)findViewById(R.id.componentIconGroup);
        textViewGroupName = (TextView)findViewById(R.id.textViewGroupName);
        textViewGroupDescription = (TextView)findViewById(R.id.textViewGroupDescription);
        textViewGroupCount = (TextView)findViewById(R.id.textViewGroupCount);
        layoutAction = (RelativeLayout)findViewById(R.id.layoutAction);
        layoutButton = (RelativeLayout)findViewById(R.id.layoutButton);
        buttonJoin = (Button)findViewById(R.id.buttonJoin);
        buttonJoined = (Button)findViewById(R.id.buttonJoined);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // initialization
        itemData = null;
        // Until a bind, the row starts in the JOIN state.
        setStatus(UtilsGroups.GroupsItemStatus.JOIN);
        componentIconGroup.setUserId(null);

        // event listeners
        componentIconGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGroupIcon();
            }
        });
        layoutGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGroupLayout();
            }
        });
        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickJoin();
            }
        });
        // The Joined button stays disabled and has no handler, so it only shows state; join
        // actions come from buttonJoin alone.
        buttonJoined.setOnClickListener(null);
        buttonJoined.setEnabled(false);
    }

    private void setGroupIconUrl(String iconUrl) {
        componentIconGroup.setIconUrl(iconUrl);
        // The verified flag comes from the cached chat record of the stored itemData's chatId, not
        // from the iconUrl argument. false is passed as the fallback value.
        boolean isVerified = UtilsJSON.JSONObjectOptBoolean(DataAccessLayerChats.getDataFromCache(UtilsJSON.JSONObjectOptString(itemData, "", "chatId")), false, "isVerified");
        componentIconGroup.setVerified(isVerified);
    }

    private void setGroupName(String userName) {
        textViewGroupName.setText(userName);
    }

    private void setGroupDescription(String userName) {
        // The description is rendered as HTML, so markup and entities in the cached text are
        // interpreted rather than shown literally.
        textViewGroupDescription.setText(Html.fromHtml(userName));
    }

    private void setGroupCount(int count) {
        // The empty-string concatenation makes a CharSequence; an int argument would instead be
        // treated as a string resource id by TextView.setText.
        textViewGroupCount.setText(""+count);
    }

    /**
     * Visibility table: JOIN shows Join, JOINED shows Joined, JOINING shows Join with the progress
     * bar, and NO_BUTTON sets layoutButton to GONE. NONE only hides layoutAction. A null status
     * throws NullPointerException at the switch.
     */
    private void setStatus(UtilsGroups.GroupsItemStatus groupsItemStatus) {
        switch (groupsItemStatus) {
            case NONE:
                layoutAction.setVisibility(View.GONE);
                break;
            case JOIN:
                layoutAction.setVisibility(View.VISIBLE);
                layoutButton.setVisibility(View.VISIBLE);
                buttonJoin.setVisibility(View.VISIBLE);
                buttonJoined.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutUsersNumber.setVisibility(View.VISIBLE);
                break;
            case JOINED:
                layoutAction.setVisibility(View.VISIBLE);
                layoutButton.setVisibility(View.VISIBLE);
                buttonJoin.setVisibility(View.INVISIBLE);
                buttonJoined.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutUsersNumber.setVisibility(View.VISIBLE);
                break;
            case JOINING:
                layoutAction.setVisibility(View.VISIBLE);
                layoutButton.setVisibility(View.VISIBLE);
                buttonJoin.setVisibility(View.VISIBLE);
                buttonJoined.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                layoutUsersNumber.setVisibility(View.VISIBLE);
                break;
            case NO_BUTTON:
                layoutAction.setVisibility(View.VISIBLE);
                layoutButton.setVisibility(View.GONE);
                buttonJoin.setVisibility(View.VISIBLE);
                buttonJoined.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                layoutUsersNumber.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void setItemData(JSONObject itemData) {
        // This is assigned before any setter runs, because setGroupIconUrl reads this.itemData to
        // find the verified flag.
        this.itemData = itemData;

        String chatId = itemData.optString("chatId", "");
        // If the chatId is missing, the empty string becomes the cache key.
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        // null check
        if (chatData == null) {
            return;
        }

        // get data
        String groupName = chatData.optString("name");
        String groupDescription = chatData.optString("description");
        String groupIconUrl = chatData.optString("icon", "");
        String memberStatus = chatData.optString("memberStatus");
        int memberCount = chatData.optInt("memberCount");
        int followCount = chatData.optInt("followCount");

        // The caller must place a GroupsItemStatus object under this key. If it is absent, opt
        // gives null; any other type throws ClassCastException here.
        UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus)itemData.opt("groupsItemStatus");

        setGroupName(groupName);
        setGroupDescription(groupDescription);
        // Unlike the groups row, this shows followCount; e.g. a channel with 3 members and 120
        // followers shows "120".
        setGroupCount(followCount);
        setGroupIconUrl(groupIconUrl);
        setStatus(groupsItemStatus);
    }

    @Override
    public JSONObject getItemData() {
        // Returns null in every case; the bound item reaches listeners only inside click payloads.
        return null;
    }

    @Override
    public void resetItemData() {
        // itemData is already null when setGroupIconUrl("") runs below, so the verified lookup
        // there works from a null item.
        itemData = null;

        setGroupIconUrl("");
        setGroupName("");
        setGroupDescription("");
        setGroupCount(0);
        setStatus(UtilsGroups.GroupsItemStatus.NONE);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The click handlers send nothing without a listener. The homePeopleChannels prefix on each
     * action name lets a shared listener tell these rows from other item types.
     */
    private void onClickGroupIcon() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "homePeopleChannelsItemIcon", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }

    private void onClickGroupLayout() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "homePeopleChannelsItemLayout", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }

    private void onClickJoin() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "homePeopleChannelsItemJoin", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }
}
