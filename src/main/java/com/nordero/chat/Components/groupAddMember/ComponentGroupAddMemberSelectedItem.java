/*
 * Shows one already-chosen group member as a removable entry, with the icon and first name taken
 * from the user cache by the item's userId. Tapping the close image hides this view and passes the
 * stored item JSON to the OnActionListener, so the owner can drop that member.
 */
package com.nordero.chat.Components.groupAddMember;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentGroupAddMemberSelectedItem extends LinearLayout
{
    //
    // UI Elements.
    //

    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private ImageView imageViewClose;

    //
    // Data.
    //

    private Context context;
    private JSONObject itemData;

    //
    // Listener
    //

    private OnActionListener onActionListener = null;

    public ComponentGroupAddMemberSelectedItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentGroupAddMemberSelectedItem(Context context)
    {
        this(context, null, 0);
    }

    public ComponentGroupAddMemberSelectedItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view and binds the three children; the click listener is
     * skipped in layout-editor preview.
     */
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_group_add_member_selected_item, this, true);

        //
        // Initialize component UI.
        //

        componentIconUser = (ComponentIconUser) this.findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) this.findViewById(R.id.textViewUserName);
        imageViewClose = (ImageView) this.findViewById(R.id.imageViewClose);

        //
        // Register listeners.
        //

        if (isInEditMode() == false)
        {
            imageViewClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickClose();
                }
            });
        }
    }

    //
    // Public methods.
    //

    public void setItemData(JSONObject itemData)
    {
        // The item is kept so onClickClose can report it. The name is set as plain text, unlike
        // the list row, which renders markup.
        this.itemData = itemData;
        String userId = itemData.optString("userId");
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = user.optString("firstName");
        String userIcon = user.optString("icon");

        // Clearing the icon before setting the new URL removes any icon left from earlier data.
        componentIconUser.setIconUrl("");
        componentIconUser.setIconUrl(userIcon);
        textViewUserName.setText(userName);
    }

    public void resetItemData()
    {
        // After a reset, a close tap reports null to the listener.
        itemData = null;
        componentIconUser.setIconUrl("");
        textViewUserName.setText("");
    }

    public JSONObject getItemData()
    {
        return itemData;
    }

    public void setOnActionListener(OnActionListener onActionListener)
    {
        this.onActionListener = onActionListener;
    }

    //
    // Private methods.
    //

    private void onClickClose()
    {
        // The view hides itself before notifying, so the listener does not need to remove it to
        // make it disappear.
        this.setVisibility(View.GONE);
        if (onActionListener != null) onActionListener.onClose(itemData);
    }

    //
    // Defines the listener that will be triggered when this view is closed.
    //

    public interface OnActionListener
    {
        public void onClose(JSONObject itemData);
    }
}
