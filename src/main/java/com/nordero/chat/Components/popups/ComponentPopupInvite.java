/*
 * Shows an invitation popup with a user icon, an HTML name and message, and a list of rows built
 * from a caption template and a JSON array of strings. setData stores the inputs and resets the
 * row array. refreshData then expands each string into a JSONObject row with caption and text, and
 * notifies the adapter. The adapter binds rows into ComponentPopupInviteItem views. Tapping a row
 * hides the popup and passes that row to the OnActionListener, if one is set.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentPopupInvite extends ComponentPopup {
    public interface OnActionListener {
        void onItemClicked(JSONObject item);
    }
    private TextView textViewUserName;
    private TextView textViewMessage;
    private ComponentIconUser componentIconUser;
    private ComponentListView componentListView;
    /**
     * Raw strings and the caption template from the last setData; refreshData expands them into
     * adapterData rows.
     */
    private JSONArray items;
    private String caption;
    /**
     * Rows the adapter lists, each a JSONObject with caption and text keys.
     */
    private JSONArray adapterData;
    private BaseAdapter baseAdapter;
    private OnActionListener onActionListener = null;

    public ComponentPopupInvite(Context context) {
        super(context);
    }

    public ComponentPopupInvite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentPopupInvite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_invite, this, true);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        if (!isInEditMode()) {
            // Null items makes the first refreshData list nothing and only notify the adapter.
            this.items = null;
            this.caption = null;
            componentListView.setRefreshingTopEnabled(false);
            componentListView.getListView().setVerticalScrollBarEnabled(true);
            prepareAdapter();
            refreshData();
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * userName and message are parsed as HTML. When items is non-empty, caption must not be null,
     * because refreshData() calls replaceAll on it. Each call replaces the rows listed before.
     */
    public void setData(String userIconUrl, String userName, String message, String caption, JSONArray items) {
        this.items = items;
        this.caption = caption;
        componentIconUser.setUserId(null);
        componentIconUser.setIconUrl(userIconUrl);
        textViewUserName.setText(Html.fromHtml(userName));
        textViewMessage.setText(Html.fromHtml(message));
        // Clearing adapterData first is what makes each call replace the old rows, since
        // refreshData only appends.
        adapterData = new JSONArray();
        refreshData();
    }

    private void prepareAdapter() {
        adapterData = new JSONArray();
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapterData.length();
            }

            @Override
            public Object getItem(int position) {
                // Rows are read from adapterData directly in getView, not through getItem.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    v = new ComponentPopupInviteItem(parent.getContext());
                }
                ComponentPopupInviteItem view = (ComponentPopupInviteItem) v;
                final JSONObject item = adapterData.optJSONObject(position);
                // A recycled view still holds its old text, so it is cleared before the new row is
                // bound.
                view.resetItemData();
                view.setItemData(item);
                // The listener is set again on every bind, so it captures this position's row and
                // not a row from the view's earlier use.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentPopup.hide();
                        if (onActionListener != null) {
                            onActionListener.onItemClicked(item);
                        }
                    }
                });
                return v;
            }
        };
        componentListView.setAdapter(baseAdapter);
        // Every callback is empty, so the popup reacts to no scroll or refresh events.
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
            }

            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScrollStop() {
            }

            @Override
            public void onScrollReachedTop() {
            }

            @Override
            public void onScrollReachedBottom() {
            }

            @Override
            public void onRefreshTop() {
            }
        });
    }

    private void refreshData() {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                String text = items.optString(i);
                JSONObject item = new JSONObject();
                // Example: caption "Option %%index%%" with items ["a","b"] gives rows {caption
                // "Option 1", text "a"} and {caption "Option 2", text "b"}, since the index is
                // one-based. replaceAll treats the pattern as a regular expression, and this
                // pattern has no special characters.
                UtilsJSON.JSONObjectPut(item, "caption", caption.replaceAll("%%index%%", "" + (i + 1)));
                UtilsJSON.JSONObjectPut(item, "text", text);
                this.adapterData.put(item);
            }
        }
        // The adapter is notified even when items is null, so the list redraws with the cleared
        // rows.
        baseAdapter.notifyDataSetChanged();
    }
}
