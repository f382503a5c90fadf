/*
 * Draws one checkable category cell of the intro grid, showing a display name and an icon taken
 * from the cell's JSON. setItemData copies the cell's isChecked and isEnabled flags into the view,
 * and taps are passed with that same JSON object to the listener set by the owning row. Check
 * state is kept in a field and mirrored onto the name's selected state and the icon's checked
 * state.
 */
package com.nordero.chat.Components.homeStream;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentPopupStreamIntroCol extends LinearLayout implements ComponentListViewDataItem, Checkable {
    private JSONObject itemData;
    private ComponentListViewDataItem.OnActionListener onActionListener = null;
    private Context context;
    private RelativeLayout layoutMain;

    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;

    /**
     * Local flags behind Checkable and the isEnabled override; they are filled from the item JSON
     * in setItemData.
     */
    private boolean isChecked;
    private boolean isEnabled;

    public ComponentPopupStreamIntroCol(Context context) {
        this(context, null);
    }

    public ComponentPopupStreamIntroCol(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentPopupStreamIntroCol(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    /**
     * Fields are assigned here rather than in their declarations, and the constructors call this
     * after super.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_stream_intro_col, this, true);

        this.layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        this.layoutUser = (RelativeLayout) this.findViewById(R.id.layoutUser);
        this.componentIconUser = (ComponentIconUser) this.findViewById(R.id.componentIconUser);
        this.textViewUserName = (TextView) this.findViewById(R.id.textViewUserName);

        this.itemData = null;

        this.isChecked = false;
        this.isEnabled = true;

        this.layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentPopupStreamIntroCol.this.onClickLayoutUser();
            }
        });
        this.layoutUser.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ComponentPopupStreamIntroCol.this.onLongClickLayoutUser();
                // Returning true consumes the long press, so a normal click does not also fire
                // after it.
                return true;
            }
        });
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        boolean isChecked = this.itemData.optBoolean("isChecked", false);
        // Missing keys default to unchecked and enabled; the popup never sets isEnabled, so its
        // cells stay enabled.
        boolean isEnabled = this.itemData.optBoolean("isEnabled", true);

        JSONObject category = this.itemData.optJSONObject("category");
        String userName = category.optString("name");
        // The raw category name is passed through DataAccessLayerSettings.getFeedCategoryName
        // before display.
        userName = DataAccessLayerSettings.getFeedCategoryName(userName);

        String userIconUrl = category.optString("iconUrl");
        // The argument is ignored by setUserId; this just clears the icon's user link for a
        // category cell.
        this.setUserId(null);
        this.setUserName(userName);
        this.setUserIconUrl("");
        // The icon URL is cleared first and then set, so the icon is always given an empty value
        // before the real one.
        this.setUserIconUrl(userIconUrl);

        this.setChecked(isChecked);
        this.setEnabled(isEnabled);
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        this.setUserId("");
        this.setUserName("");
        this.setUserIconUrl("");

        this.setChecked(false);
        this.setEnabled(true);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Checked state drives the name's selected state and the icon's checked state, then the
     * drawable state is refreshed.
     */
    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;
        this.textViewUserName.setSelected(checked);
        this.componentIconUser.setChecked(checked);
        this.refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return this.isChecked;
    }

    @Override
    public void toggle() {
        boolean isChecked = this.isChecked();
        this.setChecked(!isChecked);
    }

    /**
     * Whatever is passed, the icon's user id and click-analytics origin are both set to null.
     */
    private void setUserId(String userId) {
        this.componentIconUser.setUserId(null);
        this.componentIconUser.setOriginClickAnalytics(null, null);
    }

    private void setUserName(String userName) {
        // Names are parsed as HTML, so tags in a category name change how the text looks.
        this.textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setUserIconUrl(String userIconUrl) {
        this.componentIconUser.setIconUrl(userIconUrl);
    }

    /**
     * Does not call the superclass, so the View's own enabled state is unchanged; isEnabled
     * reports only this field.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        this.textViewUserName.setEnabled(isEnabled);
        this.componentIconUser.setChecked(this.isChecked);
        this.refreshDrawableState();
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    private void onClickLayoutUser() {
        // A disabled cell ignores taps, but long presses below still reach the listener.
        if (this.isEnabled && this.onActionListener != null) {
            this.onActionListener.onClick(this.itemData);
        }
    }

    private void onLongClickLayoutUser() {
        if (this.onActionListener != null) {
            this.onActionListener.onLongClick(this.itemData);
        }
    }
}
