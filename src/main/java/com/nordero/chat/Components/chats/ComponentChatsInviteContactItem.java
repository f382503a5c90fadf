/*
 * Shows one dismissible phone-contact row. setItemData keeps the record, shows its name and looks
 * up the contact's photo through UtilsPhone by contactId. The close button hides the row and
 * passes the stored record to an OnActionListener, so setItemData should be called before the row
 * can be closed.
 */
package com.nordero.chat.Components.chats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsPhone;

import org.json.JSONObject;

public class ComponentChatsInviteContactItem extends LinearLayout {
    private Context context;
    private ComponentIconUser componentIconUser;
    private ImageView imageViewClose;
    private TextView textViewUserName;
    /**
     * The record from the last setItemData call, and null before that. onClose receives it as is.
     */
    private JSONObject itemData;
    private OnActionListener onActionListener = null;

    public interface OnActionListener {
        void onClose(JSONObject itemData);
    }

    public ComponentChatsInviteContactItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentChatsInviteContactItem(Context context) {
        this(context, null, 0);
    }

    public ComponentChatsInviteContactItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_chats_invite_contact_item, this, true);

        componentIconUser = findViewById(R.id.componentIconUser);
        imageViewClose = findViewById(R.id.imageViewClose);
        textViewUserName = findViewById(R.id.textViewUserName);

        // In the layout editor only the views are inflated, and no close handler is attached.
        if (!isInEditMode()) {
            imageViewClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickClose();
                }
            });
        }
    }

    public void setItemData(JSONObject contactData) {
        itemData = contactData;

        // Fetching data
        String contactId = contactData.optString("contactId");
        String userName = contactData.optString("name");

        // The name comes from the record, but the photo comes from the device contact. A missing
        // contact leaves iconUrl empty.
        JSONObject contact = UtilsPhone.getContact(context, contactId);

        String iconUrl = "";

        if (contact != null) {
            iconUrl = contact.optString("photoUri");
        }

        // Displaying data
        componentIconUser.setIconUrl("");
        // An empty URL is set first, so the icon is reset before the new one is applied.
        componentIconUser.setIconUrl(iconUrl);
        textViewUserName.setText(userName);
    }

    public JSONObject getItemData() {
        return itemData;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickClose() {
        // The row hides itself before notifying, so it disappears whether or not a listener is
        // set.
        this.setVisibility(GONE);

        if (onActionListener != null) {
            onActionListener.onClose(itemData);
        }
    }
}
