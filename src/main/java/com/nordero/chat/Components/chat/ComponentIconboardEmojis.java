/*
 * Shows an emoji keyboard panel with category tabs, a list whose rows each hold a fixed number of
 * emoji cells, and a backspace button. setItemData takes an object whose "images" array lists
 * categories with their "unicodes", puts a "recent" category first when the recently-used list is
 * non-empty, and rebuilds one tab per category. Selecting a tab sends analytics, swaps the
 * unicodes array the adapter reads and scrolls to the top. Tapping an emoji records it as recently
 * used before the click reaches the listener. When that first creates the "recent" category, the
 * tabs are rebuilt with the same category still selected.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsEmoji;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class ComponentIconboardEmojis extends RelativeLayout implements ComponentListViewDataItem {

    private Context context;
    private RelativeLayout layoutMain;
    private ComponentListView componentListView;
    private ComponentListViewLoading componentListViewLoading;
    private ComponentTabs componentTabsEmojis;
    private ImageView imageViewBackspace;

    /**
     * Categories currently shown, in the same order as the tabs; the tab listener and
     * updateRecentlyUsed look them up by tab index.
     */
    private JSONArray response;

    // Initialize

    public ComponentIconboardEmojis(Context context) { this(context, null, 0); }

    public ComponentIconboardEmojis(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public ComponentIconboardEmojis(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context, attrs, defStyle); }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.component_iconboard_emojis, this, true);

        this.layoutMain = this.findViewById(R.id.layoutMain);
        this.componentListView = this.findViewById(R.id.componentListView);
        this.componentListViewLoading = this.findViewById(R.id.componentListViewLoading);
        this.componentTabsEmojis = this.findViewById(R.id.componentTabsEmojis);
        this.imageViewBackspace = this.findViewById(R.id.imageViewBackspace);

        if (isInEditMode()) return;

        // Prepare buttons

        imageViewBackspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onActionListener != null) {

                    // Backspace reaches the listener through the same onClick as emojis, as an
                    // object whose "action" is "backspace", so the listener tells the two apart by
                    // their keys.
                    JSONObject itemData = UtilsJSON.createJSONObjectFromList("action", "backspace");

                    onActionListener.onClick(itemData);
                }
            }
        });

        // Loading

        isShowLoading(false);

        // Tabs

        tabIndex = 0;

        // Iconboard

        prepareAdapter();
    }

    /**
     * Shows or hides the loading overlay; init starts with it hidden.
     */
    public void isShowLoading(boolean value) {

        if (value) {
            componentListViewLoading.setVisibility(VISIBLE);
        }
        else {
            componentListViewLoading.setVisibility(GONE);
        }
    }

    // Prepare iconboard

    private JSONArray unicodes;

    private BaseAdapter baseAdapter;

    private void prepareAdapter() {

        // Stays empty until a tab selection replaces it, so the list has no rows before then.
        unicodes = new JSONArray();

        baseAdapter = new BaseAdapter() {
            // The adapter counts rows, not emojis: 17 unicodes with 8 columns per row give ceil(17
            // / 8.0) = 3 rows.
            @Override
            public int getCount() { int c = ComponentIconboardEmojisRow.getNumberOfColumns(context); int r = (int) Math.ceil(unicodes.length() / ((float) c)); return r; }
            @Override
            public Object getItem(int i) { return unicodes.opt(i); }
            @Override
            public long getItemId(int i) { return (long) i; }
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {

                // Rows are recycled, so resetItems clears the previous row's cells before they are
                // filled again.
                if (convertView == null) {
                    convertView = new ComponentIconboardEmojisRow(viewGroup.getContext());
                }

                ComponentIconboardEmojisRow componentIconboardEmojisRow = (ComponentIconboardEmojisRow) convertView;

                componentIconboardEmojisRow.resetItems();

                int c = ComponentIconboardEmojisRow.getNumberOfColumns(context);

                for (int i2 = 0; i2 < c; i2++) {

                    // The last row may be partial: with 17 unicodes and 8 columns, row 2 starts at
                    // index 16 and stops after one cell.
                    if (i * c + i2 >= unicodes.length()) break;

                    String unicode = unicodes.optString(i * c + i2);

                    JSONObject itemData = UtilsEmoji.getEmojisData().optJSONObject(unicode);

                    // A unicode with no entry in the emoji data is reported to ACRA as a silent
                    // exception, with the list and the whole emoji data attached, and the cell
                    // still receives the null data.
                    if (itemData == null) {

                        // Report the missing emoji silently

                        JSONObject extras = new JSONObject();

                        UtilsJSON.JSONObjectPut(extras, "unicodes", unicodes);
                        UtilsJSON.JSONObjectPut(extras, "unicode", unicode);
                        UtilsJSON.JSONObjectPut(extras, "getEmojisData", UtilsEmoji.getEmojisData());

                        ACRA.getErrorReporter().handleSilentException(new Exception(extras.toString()));
                    }

                    componentIconboardEmojisRow.setItem(i2, itemData);

                    // Set inside the cell loop, so it is replaced by an equivalent listener for
                    // each cell; the row keeps the last one.
                    componentIconboardEmojisRow.setOnActionListener(new ComponentIconboardEmojisRow.OnActionListener() {
                        @Override
                        public void onClick(JSONObject itemData) {

                            // Update recentlyUsed data

                            updateRecentlyUsed(itemData);

                            // Action

                            if (onActionListener != null) onActionListener.onClick(itemData);
                        }

                        @Override
                        public void onLongClick(JSONObject itemData) {

                            if (onActionListener != null) onActionListener.onLongClick(itemData);
                        }
                    });
                }

                return convertView;
            }
        };

        // Top refreshing is turned off, and the scroll callbacks stay empty because the anonymous
        // class has to implement them all.
        componentListView.setRefreshingTopEnabled(false);
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override public void onScrollStateChanged(AbsListView absListView, int i) { }
            @Override public void onScroll(AbsListView absListView, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) { }
            @Override public void onScrollStart() { }
            @Override public void onScrollStop() { }
            @Override public void onScrollReachedTop() { }
            @Override public void onScrollReachedBottom() { }
            @Override public void onRefreshTop() { }
        });
    }

    // Override

    public JSONObject getItemData() { return null; }

    /**
     * The panel keeps its data in response rather than as one item, so getItemData returns null
     * and resetting does nothing.
     */
    public void resetItemData() { }

    public void setItemData(JSONObject itemData) {

        // Concat recently used data

        JSONArray images = itemData.optJSONArray("images");

        // With no recents this is the caller's "images" array itself; otherwise it is a new array
        // with "recent" first.
        response = concatRecentEmojies(images);

        // Prepare tabs

        componentTabsEmojis.removeAllTabs();
        // The new listener reads response by the selected index, so tabs must be added in response
        // order, as the loop below does.
        componentTabsEmojis.setOnActionListener(null);
        componentTabsEmojis.setOnActionListener(new ComponentTabs.OnActionListener() {
            @Override
            public void onSelectionChanged(int index) {

                // Analytics

                String catName = response.optJSONObject(index).optString("category");

                // The category name goes to three tracking calls under different event names.
                UtilsTracking.sendGAEvent(context, "ui_action_UserChatEmoji", "ClickOnEmojiTab", catName, 0);

                UtilsTracking.sendFBEvent(context, "EmojiTab_" + catName);

                UtilsTracking.sendDBEvent("EmojiTab", catName, null);

                // Action

                unicodes = response.optJSONObject(index).optJSONArray("unicodes");

                // After unicodes is swapped, notifying makes getCount and getView use the new
                // category, and setSelection(0) shows its first row.
                baseAdapter.notifyDataSetChanged();

                componentListView.getListView().setSelection(0);
            }
        });

        for (int i = 0; i < response.length(); i++) {

            String category = response.optJSONObject(i).optString("category");

            // Each category is looked up in the categories data; a tab uses icons only when both
            // the selected and disabled drawables exist, otherwise it shows the category name as
            // text.
            Drawable drawableSelected = (Drawable)UtilsEmoji.getCategoriesData().optJSONObject(category).opt("drawableSelected");

            Drawable drawableDisabled = (Drawable)UtilsEmoji.getCategoriesData().optJSONObject(category).opt("drawableDisabled");

            if (drawableSelected != null && drawableDisabled != null) {
                componentTabsEmojis.addTab(drawableSelected, drawableDisabled);
            }
            else {
                componentTabsEmojis.addTab(category);
            }
        }

        // tabIndex is a one-shot choice: updateRecentlyUsed sets it just before calling back into
        // this method, and it is reset here so the next full load starts on the first tab.
        componentTabsEmojis.setSelectedTab(tabIndex, false);

        tabIndex = 0;
    }

    // Update recently used data

    private int tabIndex;

    public void updateRecentlyUsed(JSONObject itemData) {

        String unicode = itemData.optString("unicode");

        // Add unicode to recentlyUsed list

        UtilsEmoji.addToRecentlyUsedEmojies(unicode);

        // Check if "recent" tab exists

        boolean isReacentTabExists = false;

        // Category objects in response are changed in place, so an existing "recent" entry gets
        // the new list without the tabs being rebuilt.
        JSONArray images = response;

        for (int i = 0; i < images.length(); i++) {

            JSONObject item = images.optJSONObject(i);

            String category = item.optString("category");

            if (category.equals("recent")) {

                JSONArray unicodes2 = UtilsEmoji.getRecentlyUsedEmojies();

                UtilsJSON.JSONObjectPut(item, "unicodes", unicodes2);

                isReacentTabExists = true;

                break;
            }
        }

        // Else, add recent tab

        if (!isReacentTabExists) {

            // Rebuilding through setItemData passes response back in, and concatRecentEmojies puts
            // a "recent" category in front of it.
            itemData = UtilsJSON.createJSONObjectFromList("images", response);

            int currentTabIndex = componentTabsEmojis.getSelectedTabIndex();

            // Adding a tab at the front shifts every existing tab right by one: if index 2 was
            // selected, the same category is at 3 afterwards, so it stays selected.
            this.tabIndex = (currentTabIndex + 1);

            setItemData(itemData);
        }
    }

    // Add recentlyUsed data to response

    private JSONArray concatRecentEmojies(JSONArray response) {

        JSONArray recentEmojies = UtilsEmoji.getRecentlyUsedEmojies();

        // With no recents the input array is returned as it is, so no empty "recent" tab appears.
        if (recentEmojies.length() != 0) {

            JSONArray result = new JSONArray();

            // Add recentlyUsed data

            JSONObject recentEmojiesObject = UtilsJSON.createJSONObjectFromList("category", "recent", "unicodes", recentEmojies);

            result.put(recentEmojiesObject);

            // Add response data

            for (int i = 0; i < response.length(); i++) {

                JSONObject object = response.optJSONObject(i);

                // The original category objects are added by reference, not copied.
                result.put(object);
            }

            response = result;
        }

        return response;
    }

    // OnAction

    private OnActionListener onActionListener = null;

    public void setOnActionListener(OnActionListener onActionListener) { this.onActionListener = onActionListener; }
}
