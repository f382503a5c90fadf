/*
 * Shows a grid of stickers in a ComponentListView by packing a JSON array of sticker objects into
 * rows of ComponentIconboardStickersRow. setItemData replaces the array, and the adapter then
 * rebuilds each row by resetting it and passing it up to getNumberOfColumns consecutive items.
 * Clicks and long clicks come up from each row and are sent on to the ComponentListViewDataItem
 * listener, if one is set. The loading indicator and the no-results message start hidden, and
 * callers switch them through the two isShow methods.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes its data as one JSON object through ComponentListViewDataItem; getItemData returns null
 * and resetItemData does nothing.
 */
public class ComponentIconboardStickers extends RelativeLayout implements ComponentListViewDataItem {

    // INTERNAL
    private Context context;

    // UI
    private RelativeLayout layoutMain;
    /**
     * Holds the sticker rows; its adapter exists only outside edit mode.
     */
    private ComponentListView componentListView;
    /**
     * Overlays toggled by the isShow methods; init hides both.
     */
    private ComponentListViewLoading componentListViewLoading;
    private TextView textViewNoResultsFound;

    // ADAPTER
    private BaseAdapter baseAdapter;

    // DATA
    private JSONArray response;

    // LISTENERS
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    // PUBLIC

    // CONSTRUCTORS
    public ComponentIconboardStickers(Context context) {
        this(context, null);
    }

    public ComponentIconboardStickers(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, so init runs once per instance.
     */
    public ComponentIconboardStickers(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    // INITIALIZE
    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Kept so the adapter can ask the row class for its column count.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the lookups below find the inflated children under this view.
        inflater.inflate(R.layout.component_iconboard_stickers, this, true);

        // UI
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        componentListViewLoading = (ComponentListViewLoading) findViewById(R.id.componentListViewLoading);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        // PREVIEW
        if (!isInEditMode()) {
            // Preview rendering stops before this block, so the editor shows the XML layout with
            // no adapter.
            isShowLoading(false);
            isShowNoResultsFoundMessage(false);
            // Creates baseAdapter, which setItemData needs before it can notify.
            this.prepareAdapter();
        }
    }

    // APIS
    public void isShowLoading(boolean is) {
        // GONE removes the overlay from layout entirely instead of leaving blank space.
        if (is == true) {
            componentListViewLoading.setVisibility(VISIBLE);
        } else {
            componentListViewLoading.setVisibility(GONE);
        }
    }

    public void isShowNoResultsFoundMessage(boolean is) {
        if (is == true) {
            textViewNoResultsFound.setVisibility(VISIBLE);
        } else {
            textViewNoResultsFound.setVisibility(GONE);
        }
    }

    // PRIVATE
    private void prepareAdapter() {
        // DATA
        this.response = new JSONArray();
        // BASE ADAPTER
        this.baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count is in rows: ceil(length / columns). An empty array gives 0 rows, which
                // shows an empty list.
                int numberOfCols = ComponentIconboardStickersRow.getNumberOfColumns(ComponentIconboardStickers.this.context);
                return (int) Math.ceil(((float) ComponentIconboardStickers.this.response.length()) / numberOfCols);
            }

            @Override
            public Object getItem(int position) {
                return ComponentIconboardStickers.this.response.opt(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position serves as its id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is built only when the list offers no recycled one.
                if (convertView == null) {
                    convertView = new ComponentIconboardStickersRow(parent.getContext());
                }
                // ITEM
                final ComponentIconboardStickersRow componentIconboardStickersRow = (ComponentIconboardStickersRow) convertView;
                // Every cell is reset before refilling, so stale stickers from the row's last
                // position don't remain past the end of the data.
                componentIconboardStickersRow.resetItems();
                int numberOfCols = ComponentIconboardStickersRow.getNumberOfColumns(ComponentIconboardStickers.this.context);
                for (int j = 0; j < numberOfCols; j++) {
                    // Item index is position * columns + j. The loop stops at the first index past
                    // the array, leaving the remaining cells as resetItems left them.
                    if ((position * numberOfCols + j) >= ComponentIconboardStickers.this.response.length()) {
                        break;
                    }
                    final JSONObject item = ComponentIconboardStickers.this.response.optJSONObject(position * numberOfCols + j);
                    componentIconboardStickersRow.setItem(j, item);
                    // The same forwarding listener is installed on each pass. It reads
                    // onActionListener at click time, so a listener set later is still used.
                    componentIconboardStickersRow.setOnActionListener(new ComponentIconboardStickersRow.OnActionListener() {
                        @Override
                        public void onClick(JSONObject data) {
                            // Clicks are dropped while no outer listener is set.
                            if (ComponentIconboardStickers.this.onActionListener != null) {
                                ComponentIconboardStickers.this.onActionListener.onClick(data);
                            }
                        }

                        @Override
                        public void onLongClick(JSONObject data) {
                            if (ComponentIconboardStickers.this.onActionListener != null) {
                                ComponentIconboardStickers.this.onActionListener.onLongClick(data);
                            }
                        }
                    });
                }
                // RETURN
                return convertView;
            }
        };
        // COMPONENT LIST VIEW
        this.componentListView.setRefreshingTopEnabled(false);
        this.componentListView.setAdapter(baseAdapter);
        // All callbacks are empty, so scroll events and reaching either end have no effect here.
        this.componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onRefreshTop() {
            }

            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScrollStop() {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
            }

            @Override
            public void onScrollReachedTop() {
            }

            @Override
            public void onScrollReachedBottom() {
            }
        });
    }

    // ON COMPONENT LIST VIEW DATA ITEMS
    @Override
    public void setItemData(JSONObject data) {
        // Replaces the whole data set with the "images" array (empty if absent) and redraws the rows.
        this.response = data.optJSONArray("images") != null ? data.optJSONArray("images") : new JSONArray();
        // Makes the list call getCount and getView again against the new array.
        this.baseAdapter.notifyDataSetChanged();
    }

    @Override
    public JSONObject getItemData() {
        // Returns null instead of the current array.
        return null;
    }

    @Override
    public void resetItemData() {
    }

    @Override
    public void setOnActionListener(ComponentListViewDataItem.OnActionListener onActionListener) {
        // Read lazily by the adapter's forwarding listener, so it may be set at any time.
        this.onActionListener = onActionListener;
    }
}
