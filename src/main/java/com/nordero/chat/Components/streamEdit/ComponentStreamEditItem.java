/*
 * Shows one user row for editing a stream chat's members: icon, name and a pair of select/selected
 * buttons. setItemData reads "userId" and a Type under "status" from the item JSON, looks up the
 * user's name and icon in the user cache, and asks DataAccessLayerChats whether that user is in
 * the stream chat to decide which button shows. Clicks on either button or on the row write the
 * current checked state into the item JSON and pass it to the listener under a different action
 * name, so the owner can tell the two clicks apart.
 */
package com.nordero.chat.Components.streamEdit;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class ComponentStreamEditItem extends LinearLayout implements
        ComponentListViewDataItem {

    // Constructors
    public ComponentStreamEditItem(Context context) {
        this(context, null, 0);
    }

    public ComponentStreamEditItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentStreamEditItem(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * HIDDEN shows the row with neither button; VISIBLE shows one of the two buttons, chosen by
     * the checked flag.
     */
    public enum Type {
        HIDDEN, VISIBLE
    }

    private Context context;

    private RelativeLayout layoutFeed;
    private ComponentIconUser componentIconFeed;
    private TextView textViewFeedName;
    private Button buttonSelect;
    private Button buttonSelected;

    // Data & Listener
    private JSONObject itemData;
    /**
     * Changes only in the VISIBLE branch of setType and is copied into itemData on each click.
     */
    private boolean isChecked;
    private OnActionListener onActionListener = null;
    private Type type;

    // Init
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_stream_edit_item, this,
                true);

        // Get Views
        layoutFeed = (RelativeLayout) this.findViewById(R.id.layoutFeed);
        componentIconFeed = (ComponentIconUser) findViewById(R.id.componentIconFeed);
        textViewFeedName = (TextView) findViewById(R.id.textViewFeedName);
        buttonSelect = (Button) findViewById(R.id.buttonSelect);
        buttonSelected = (Button) findViewById(R.id.buttonSelected);

        // Init values
        this.itemData = null;
        this.isChecked = false;
        // Rows start with no buttons and unchecked until setItemData supplies a type.
        setType(Type.HIDDEN, false);

        // Both buttons call the same handler, so they report the same action no matter which one
        // of the pair is showing.
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSelection();
            }
        });

        buttonSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSelection();
            }
        });

        // A tap on the row body reports a different action name from a tap on the buttons.
        layoutFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFeedsItem();
            }
        });
    }

    // Getter & Setter
    // ===============

    private void setFeedId(String strId) {
        componentIconFeed.setUserId(strId);
    }

    private void setFeedName(String stringName) {
        textViewFeedName.setText(Html.fromHtml(stringName));
    }

    private void setFeedIconUrl(String strIconUrl) {
        componentIconFeed.setIconUrl(strIconUrl);
    }

    /**
     * Example: setType(VISIBLE, true) shows buttonSelected and hides buttonSelect;
     * setType(VISIBLE, false) does the reverse. INVISIBLE keeps each button's space, so the row
     * layout does not shift. A null type makes the switch throw.
     */
    private void setType(Type type, Boolean checked) {
        this.type = type;

        // The row is hidden first; each case below then decides how it is shown.
        layoutFeed.setVisibility(View.GONE);

        switch (type) {
            case HIDDEN:
                layoutFeed.setVisibility(View.VISIBLE);

                buttonSelect.setVisibility(View.INVISIBLE);
                buttonSelected.setVisibility(View.INVISIBLE);
                break;

            case VISIBLE:
                isChecked = checked;

                layoutFeed.setVisibility(View.VISIBLE);

                buttonSelect.setVisibility(checked ? View.INVISIBLE
                        : View.VISIBLE);
                buttonSelected.setVisibility(checked ? View.VISIBLE
                        : View.INVISIBLE);

                refreshDrawableState();
                break;

            default:
                break;
        }

    }

    @Override
    public void setItemData(JSONObject jsonItemData) {
        itemData = jsonItemData;

        String strUserId = null;
        // The isNull check keeps a JSON null from reaching optString, so strUserId stays null for
        // a row without a user.
        if (!itemData.isNull("userId")) {
            strUserId = itemData.optString("userId", null);
        }
        // The cast needs the "status" value to be a Type enum instance; a string such as "VISIBLE"
        // would throw ClassCastException.
        ComponentStreamEditItem.Type type = (ComponentStreamEditItem.Type) itemData.opt("status");

        String strStreamId = DataAccessLayerChats.getChatIdStream();
        // The checked state comes from the user's membership in the stream chat, not from any
        // "isChecked" value already stored in itemData.
        Boolean isChecked = DataAccessLayerChats.isUserInChat(strStreamId, strUserId);

        JSONObject jsonUserData = DataAccessLayerUsers.getDataFromCache(strUserId);
        String strName = "";
        String strIconUrl = "";

        // If the user is not in the cache, the row shows an empty name and icon.
        if (jsonUserData != null) {
            strName = DataAccessLayerUsers.getUserName(jsonUserData);
            strIconUrl = jsonUserData.optString("icon");
        }

        itemData.optBoolean("isChecked", false);

        setFeedId(strUserId);
        setFeedName(strName);
        setFeedIconUrl("");
        setFeedIconUrl(strIconUrl);
        setType(type, isChecked);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // itemData is not cleared here, so getItemData still returns the previous item's JSON
        // after a reset.
        setFeedId("");
        setFeedName("");
        setFeedIconUrl("");
        setType(Type.HIDDEN, false);
    }

    @Override
    public void setOnActionListener(OnActionListener listener) {
        onActionListener = listener;
    }

    // Button & Actions
    // ================
    private void onClickButtonSelection() {
        // Stores the state last set by setType, not a toggled value; the listener gets the row's
        // state as it was shown.
        UtilsJSON.JSONObjectPut(itemData, "isChecked", isChecked);

        if (onActionListener != null) {

            // The payload has two keys, "action" and "itemData", and it carries the same
            // JSONObject instance that this row holds.
            JSONObject jsonOnAction = UtilsJSON.createJSONObjectFromList(
                    "action", "componentStreamEditItemButton", "itemData",
                    itemData);
            onActionListener.onClick(jsonOnAction);
        }
    }

    private void onClickFeedsItem() {
        UtilsJSON.JSONObjectPut(itemData, "isChecked", isChecked);

        if (onActionListener != null) {

            JSONObject jsonOnAction = UtilsJSON.createJSONObjectFromList(
                    "action", "componentStreamEditItemLayout", "itemData",
                    itemData);
            onActionListener.onClick(jsonOnAction);
        }
    }
}
