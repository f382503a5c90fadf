/*
 * Shows the icon, first name and tagline of the user whose id is in Globals.userId, and reports
 * taps on that block to a single listener. The constructor runs init, which inflates the layout
 * and binds the views. Outside the layout editor, init also sets the user id, blanks the name and
 * wires the click. refreshData fills the views from the record that
 * DataAccessLayerUsers.getDataFromCache returns for that id.
 */
package com.nordero.chat.Components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentMenuUserInfo extends RelativeLayout {
    private ComponentIconUser componentIconUser = null;
    private Context context = null;
    private ImageView imageViewDivider = null;
    private RelativeLayout layoutMenuUserInfo = null;

    private OnActionListener onActionListener = null;
    private TextView textViewEditTagline = null;
    private TextView textViewUserName = null;
    /**
     * Kept in step with the icon component by setUserId, and used by refreshData as the cache key.
     */
    private String userId;

    public ComponentMenuUserInfo(Context context) {
        this(context, null);
    }

    public ComponentMenuUserInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentMenuUserInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, so the findViewById
        // calls below search inside it.
        layoutInflater.inflate(R.layout.component_menu_user_info, this, true);

        layoutMenuUserInfo = (RelativeLayout) findViewById(R.id.layoutMenuUserInfo);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewEditTagline = (TextView) findViewById(R.id.textViewEditTagline);
        imageViewDivider = (ImageView) findViewById(R.id.imageViewDivider);

        // In the layout editor preview, Globals is not read and no click listener is attached.
        if (!this.isInEditMode()) {
            setUserId(Globals.userId);
            setUserName("");

            layoutMenuUserInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickProfile();
                }
            });
        }
    }

    /**
     * Rereads Globals.userId on every call, so a changed id is picked up, and clears the name
     * first. If the cache has no record, the name stays blank while the icon and tagline keep
     * their previous values.
     */
    public void refreshData() {
        setUserId(Globals.userId);
        setUserName("");

        JSONObject myUserData = DataAccessLayerUsers.getDataFromCache(userId);
        if (myUserData != null) {
            String userIcon = myUserData.optString("icon");
            String userName = myUserData.optString("firstName");
            String userTagline = null;

            setUserId(userId);
            // The icon URL is set to empty first and then to the cached value, so the icon
            // component receives both calls in that order.
            setUserIconUrl("");
            setUserIconUrl(userIcon);
            setUserName(userName);

            // The tagline can come in two shapes. A nested tagline object supplies its text field;
            // when that object is absent, the flat taglineText field is read instead.
            JSONObject userTaglineObj = myUserData.optJSONObject("tagline");
            String userTaglineText = "";
            if (userTaglineObj != null) {
                String userTaglineId = userTaglineObj.optString("tagLineId", "");
                userTaglineText = userTaglineObj.optString("text", "");
                boolean isTaglineBlocked = userTaglineObj.optBoolean("isTaglineBlocked", false);
                boolean isLikeByMe = userTaglineObj.optBoolean("isLikeByMe", false);
            } else {
                userTagline = myUserData.optString("taglineText");

                if (userTagline == null) {
                    userTagline = "";
                }

                userTaglineText = userTagline;
            }

            // An empty tagline text here makes setUserTagline fall back to the user_page_tagline
            // resource.
            setUserTagline(userTaglineText);
        }
    }

    public void setUserIconUrl(String userIconUrl) {
        componentIconUser.setIconUrl(userIconUrl);
    }

    public void setUserName(String userName) {
        textViewUserName.setText(userName);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        componentIconUser.setUserId(userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Expects a non-null string, since length() is called on it. An empty string is replaced with
     * the user_page_tagline resource, so this method never leaves the tagline view blank.
     */
    public void setUserTagline(String userTagline) {
        if (userTagline.length() == 0) {
            userTagline = getResources().getString(R.string.user_page_tagline);
        }

        textViewEditTagline.setText(userTagline);
    }

    /**
     * Forwards the tap to the listener if one is set; with none, the tap does nothing.
     */
    private void onClickProfile() {
        if (onActionListener != null) {
            onActionListener.onClickProfile();
        }
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and passing null stops the
     * forwarding.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Exposes the inner icon component so callers can work with it directly.
     */
    public ComponentIconUser getIconUser() {
        return componentIconUser;
    }

    public interface OnActionListener {
        void onClickProfile();
    }
}
