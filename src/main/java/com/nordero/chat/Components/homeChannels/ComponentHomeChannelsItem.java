/*
 * Shows one channel row in the home channels list: an icon with a verified mark, a name, an HTML
 * description, a follower count and a join control. setItemData keeps the given object, takes its
 * "chatId", and fills the row from the chat summary cached by DataAccessLayerChats. The join
 * control's state comes from a GroupsItemStatus value stored inside the item data. resetItemData
 * blanks every field and collapses the action area for reuse. Clicks on the icon, the group area
 * and the join button each become a JSON event for the registered listener, with its own action
 * name and the stored item data.
 */
package com.nordero.chat.Components.homeChannels;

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

public class ComponentHomeChannelsItem extends LinearLayout implements ComponentListViewDataItem {

    // LOG
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    // Members variable
    private Context context;
    /**
     * Current row data. setGroupIconUrl reads the chat id from it, and every click event carries
     * it. It is null from init and after resetItemData.
     */
    private JSONObject itemData;
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    // Views
    private RelativeLayout layoutMain;
    private RelativeLayout layoutGroup;
    private RelativeLayout layoutUsersNumber;
    private ComponentIconUser componentIconGroup;
    private TextView textViewGroupName;
    private TextView textViewGroupDescription;
    private TextView textViewGroupCount;
    private RelativeLayout layoutAction;
    private RelativeLayout layoutButton;
    private Button buttonJoin;
    private Button buttonJoined;
    private ProgressBar progressBar;

    // Constructor to use when creating a view from code.
    public ComponentHomeChannelsItem(Context context) {
        this(context, null);
    }

    // Constructor that is called when inflating a view from XML.
    public ComponentHomeChannelsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Constructor that is called when inflating a view from XML and apply a class-specific base style.
    public ComponentHomeChannelsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        init (context, attrs, defStyleAttr);
    }

    public void init (Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_channels_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutGroup = (RelativeLayout) findViewById(R.id.layoutGroup);
        layoutUsersNumber = (RelativeLayout) findViewById(R.id.layoutUsersNumber);
        componentIconGroup = (ComponentIconUser) findViewById(R.id.componentIconGroup);
        textViewGroupName = (TextView) findViewById(R.id.textViewGroupName);
        textViewGroupDescription = (TextView) findViewById(R.id.textViewGroupDescription);
        textViewGroupCount = (TextView) findViewById(R.id.textViewGroupCount);
        layoutAction = (RelativeLayout) findViewById(R.id.layoutAction);
        layoutButton = (RelativeLayout) findViewById(R.id.layoutButton);
        buttonJoin = (Button) findViewById(R.id.buttonJoin);
        buttonJoined = (Button) findViewById(R.id.buttonJoined);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        itemData = null;

        // Starts in the JOIN state, so a freshly built row shows the join button without a
        // progress bar until data sets another status.
        setStatus(UtilsGroups.GroupsItemStatus.JOIN);

        componentIconGroup.setUserId(null);
        componentIconGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGroupIcon();
            }
        });

        layoutGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGroupLayout();
            }
        });

        buttonJoin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickJoin();
            }
        });

        // The joined button only marks a finished join: it has no click handler and is disabled,
        // so tapping it sends no event.
        buttonJoined.setOnClickListener(null);
        buttonJoined.setEnabled(false);

    }

    /**
     * The verified mark does not come from the argument. It is looked up again from the cache's
     * isVerified entry, through the chat id held in the itemData field, so that field must be set
     * before this is called.
     */
    private void setGroupIconUrl(String url) {
        componentIconGroup.setIconUrl(url);
        // Автоматическая установка значка подтверждения.
        String chatId = UtilsJSON.JSONObjectOptString(itemData, "", "chatId");
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        boolean showVerified = UtilsJSON.JSONObjectOptBoolean(chatData, false, "isVerified");
        componentIconGroup.setVerified(showVerified);
    }

    private void setGroupName(String name) {
        textViewGroupName.setText(name);
    }

    private void setGroupDescription(String description) {
        textViewGroupDescription.setText(Html.fromHtml(description));
    }

    private void setGroupCount(int count) {
        // Concatenating with an empty string turns the int into its decimal text, for example 1500
        // becomes "1500". Passing the int itself to setText would make TextView treat it as a
        // string resource id.
        textViewGroupCount.setText(count + "");
    }

    /**
     * Maps each status to the visibility of the action views. JOIN shows the join button alone,
     * and JOINING also shows the progress bar. JOINED swaps the join button for the disabled
     * joined button. NO_BUTTON sets the button container to GONE, which hides everything inside it
     * while the action area stays visible. INVISIBLE keeps a view's space, so swapping buttons
     * does not shift the layout.
     */
    private void setStatus(UtilsGroups.GroupsItemStatus groupsItemStatus) {
        switch (groupsItemStatus) {
            case JOIN:
                layoutAction.setVisibility(View.VISIBLE);
                layoutButton.setVisibility(View.VISIBLE);
                buttonJoin.setVisibility(View.VISIBLE);
                buttonJoined.setVisibility(View.INVISIBLE);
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

            case JOINED:
                layoutAction.setVisibility(View.VISIBLE);
                layoutButton.setVisibility(View.VISIBLE);
                buttonJoin.setVisibility(View.INVISIBLE);
                buttonJoined.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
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

            // NONE collapses only the outer action area and leaves the inner views as the previous
            // status set them. Every other case sets all of them again.
            case NONE:
                layoutAction.setVisibility(View.GONE);
                break;

        }

    }

    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        // Получаем данные.
        String chatId = itemData.optString("chatId", "");
        // The row's content comes from the chat cache, not from itemData. When the cache has no
        // entry for this chat id, the new itemData is still stored, but the row keeps whatever it
        // showed before.
        JSONObject chatsSummary = DataAccessLayerChats.getDataFromCache(chatId);
        if (chatsSummary != null) {
            String groupName = chatsSummary.optString("name");
            String groupDescription = chatsSummary.optString("description");
            String groupIconUrl = chatsSummary.optString("icon", "");
            String memberStatus = chatsSummary.optString("memberStatus");
            int memberCount = chatsSummary.optInt("memberCount");
            int followCount = chatsSummary.optInt("followCount");
            // The status is read as the enum object itself stored in the JSON, not as text.
            // setStatus switches on it, so it must be present whenever the cache has an entry.
            UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) itemData.opt("groupsItemStatus");

            // Заполняем компонент данными.
            setGroupName(groupName);
            setGroupDescription(groupDescription);
            // The displayed number is followCount, not memberCount.
            setGroupCount(followCount);
            setGroupIconUrl(groupIconUrl);
            setStatus(groupsItemStatus);
        }
    }

    public JSONObject getItemData() {
        return itemData;
    }

    public void resetItemData() {
        // itemData is cleared before setGroupIconUrl runs, so the verified lookup no longer uses
        // this row's old chat id.
        itemData = null;
        setGroupIconUrl("");
        setGroupName("");
        setGroupDescription("");
        setGroupCount(0);
        setStatus(UtilsGroups.GroupsItemStatus.NONE);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickGroupIcon() {
        if (onActionListener != null) {
            // All three click handlers build the same two-key event and differ only in the action
            // name (homeChannelsItemIcon, homeChannelsItemLayout, homeChannelsItemJoin). This lets
            // one listener tell which part of the row was tapped; with no listener the click is
            // ignored.
            JSONObject actionData = UtilsJSON.createJSONObjectFromList("action", "homeChannelsItemIcon", "itemData", itemData);
            onActionListener.onClick(actionData);
        }
    }

    private void onClickGroupLayout() {
        if (onActionListener != null) {
            JSONObject actionData = UtilsJSON.createJSONObjectFromList("action", "homeChannelsItemLayout", "itemData", itemData);
            onActionListener.onClick(actionData);
        }
    }

    private void onClickJoin() {
        if (onActionListener != null) {
            JSONObject actionData = UtilsJSON.createJSONObjectFromList("action", "homeChannelsItemJoin", "itemData", itemData);
            onActionListener.onClick(actionData);
        }
    }

}
