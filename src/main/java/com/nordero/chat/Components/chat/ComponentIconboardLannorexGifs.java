/*
 * Shows a grid of GIF previews in a ComponentListView by packing a JSON array of GIF objects into
 * rows of ComponentIconboardLannorexGifsRow. Data comes in through setItemData, which swaps in the
 * "images" array and notifies the adapter. The adapter's getView then resets a recycled or new row
 * and fills it with up to getNumberOfColumns consecutive items. Clicks and long clicks pass from
 * item to row to this view, and then to the ComponentListViewDataItem listener stored by
 * setOnActionListener. The loading indicator and the no-results message start hidden, and callers
 * switch them with the two isShow methods.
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
 * Implements ComponentListViewDataItem and takes its whole data set as one JSON object;
 * getItemData returns null and resetItemData does nothing.
 */
public class ComponentIconboardLannorexGifs extends RelativeLayout implements ComponentListViewDataItem {

    // INTERNAL
    private Context context;

    // UI
    private RelativeLayout layoutMain;
    /**
     * Holds the rows; its adapter is set in prepareAdapter, and only outside edit mode.
     */
    private ComponentListView componentListView;
    /**
     * Loading and no-results overlays; init hides both before any data arrives.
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
    public ComponentIconboardLannorexGifs(Context context) {
        this(context, null);
    }

    public ComponentIconboardLannorexGifs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so init runs once whichever constructor the inflater
     * or code uses.
     */
    public ComponentIconboardLannorexGifs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    // INITIALIZE
    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Kept for the adapter, which passes it to getNumberOfColumns on each getCount and
        // getView.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.component_iconboard_lannorex_gifs, this, true);

        // UI
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        componentListViewLoading = (ComponentListViewLoading) findViewById(R.id.componentListViewLoading);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        // PREVIEW
        if (!isInEditMode()) {
            // The layout preview stops before this block, so in the editor no adapter is set and
            // the overlays keep their XML visibility.
            isShowLoading(false);
            isShowNoResultsFoundMessage(false);
            // Must run before setItemData, because baseAdapter is created here and setItemData
            // calls notifyDataSetChanged on it.
            this.prepareAdapter();
        }
    }

    // APIS
    public void isShowLoading(boolean is) {
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in the layout.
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
                // The count is in rows, not GIFs: ceil(length / columns). With 5 GIFs and 2
                // columns, 5 / 2 = 2.5 rounds up to 3 rows, and the last row holds one GIF.
                int numberOfCols = ComponentIconboardLannorexGifsRow.getNumberOfColumns(ComponentIconboardLannorexGifs.this.context);
                return (int) Math.ceil(((float) ComponentIconboardLannorexGifs.this.response.length()) / numberOfCols);
            }

            @Override
            public Object getItem(int position) {
                return ComponentIconboardLannorexGifs.this.response.opt(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position doubles as its id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is built only when the list has no recycled view to hand back;
                // otherwise the old row is refilled.
                if (convertView == null) {
                    convertView = new ComponentIconboardLannorexGifsRow(parent.getContext());
                }
                // ITEM
                final ComponentIconboardLannorexGifsRow componentIconboardLannorexGifsRow = (ComponentIconboardLannorexGifsRow) convertView;
                // Clearing first hides every cell, so a recycled row doesn't keep showing cells
                // from its previous position past the end of the data.
                componentIconboardLannorexGifsRow.resetItems();
                int numberOfCols = ComponentIconboardLannorexGifsRow.getNumberOfColumns(ComponentIconboardLannorexGifs.this.context);
                for (int j = 0; j < numberOfCols; j++) {
                    // Item index is position * columns + j. For row 2 with 2 columns and 5 GIFs,
                    // this gives indices 4 and 5; index 5 is not below 5, so the loop stops and
                    // the second cell stays hidden.
                    if ((position * numberOfCols + j) >= ComponentIconboardLannorexGifs.this.response.length()) {
                        break;
                    }
                    final JSONObject item = ComponentIconboardLannorexGifs.this.response.optJSONObject(position * numberOfCols + j);
                    componentIconboardLannorexGifsRow.setItem(j, item);
                    // The row listener is replaced on each pass with the same forwarding code, and
                    // it reads onActionListener at click time, so a listener set after the rows
                    // are drawn is still reached.
                    componentIconboardLannorexGifsRow.setOnActionListener(new ComponentIconboardLannorexGifsRow.OnActionListener() {
                        @Override
                        public void onClick(JSONObject data) {
                            // Clicks are dropped while no outer listener is set.
                            if (ComponentIconboardLannorexGifs.this.onActionListener != null) {
                                ComponentIconboardLannorexGifs.this.onActionListener.onClick(data);
                            }
                        }

                        @Override
                        public void onLongClick(JSONObject data) {
                            if (ComponentIconboardLannorexGifs.this.onActionListener != null) {
                                ComponentIconboardLannorexGifs.this.onActionListener.onLongClick(data);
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
        // Every callback is left empty, so scrolling and reaching either end trigger nothing here.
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
        // Replaces the whole data set rather than appending; notifyDataSetChanged makes the list
        // call getCount and getView again for the new array.
        this.response = data.optJSONArray("images");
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
        // Read at click time by the adapter's forwarding listener, so it can be set before or
        // after data arrives.
        this.onActionListener = onActionListener;
    }
}
