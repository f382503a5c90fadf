/*
 * Shows a scrolling grid of Giphy gifs. setItemData takes a JSON object, keeps its "images" array
 * and refreshes an adapter that groups the array into ComponentIconboardGiphyRow rows of two gifs
 * each. The list recycles each row view, which is cleared with resetItems and refilled with
 * setItem for the gifs that fall in it. Taps and long presses pass from
 * ComponentIconboardGiphyItem through the row to this component's
 * ComponentListViewDataItem.OnActionListener, carrying the tapped gif's JSON object. init hides
 * the loading view and the no-results message and builds the adapter, which must exist before
 * setItemData is called.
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

// Custom Component: giphy iconboard
public class ComponentIconboardGiphy extends RelativeLayout implements ComponentListViewDataItem {

    // Variables
    private Context context;
    /**
     * Holds the gif array that the adapter reads. prepareAdapter starts it empty, and each
     * setItemData replaces it rather than merging into it.
     */
    private JSONArray response;
    /**
     * Read when a tap happens, not when rows are built, so setting it after the adapter exists
     * still takes effect.
     */
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    // Other components
    private BaseAdapter baseAdapter;


    /**
     * Stuff to show in the custom component
     */

    // Views
    private RelativeLayout layoutMain;
    private ComponentListView componentListView;
    private ComponentListViewLoading componentListViewLoading;
    private TextView textViewNoResultsFound;


    /**
     * Main Method
     */

    public ComponentIconboardGiphy(Context context) {
        this(context, null, 0);
    }

    public ComponentIconboardGiphy(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardGiphy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    /**
     * Custom Scripting
     */

    // Init
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // Init the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_iconboard_giphy, this, true);

        // Map views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        componentListViewLoading = (ComponentListViewLoading) findViewById(R.id.componentListViewLoading);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        // In the layout editor preview, both overlays stay as inflated and no adapter is attached.
        if(isInEditMode() == false) {
            // Prepare the loading component
            isShowLoading(false);
            isShowNoResultsFoundMessage(false);
            // Prepare data
            prepareAdapter();
        }
    }

    /**
     * true makes the loading view visible; false sets it to GONE so it takes no layout space.
     */
    public void isShowLoading(boolean value) {

        // Show/Hide the loading
        if(value == true) {
            componentListViewLoading.setVisibility(VISIBLE);
        } else {
            componentListViewLoading.setVisibility(GONE);
        }

    }

    public void isShowNoResultsFoundMessage(boolean value) {

        // Show/Hide the message
        if(value == true) {
            textViewNoResultsFound.setVisibility(VISIBLE);
        } else {
            textViewNoResultsFound.setVisibility(GONE);
        }

    }

    private void prepareAdapter() {

        // Set data
        response = new JSONArray();

        // Creating and setting the adapter
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                int rowsCount = 0;
                int numberOfCols = ComponentIconboardGiphyRow.getNumberOfColumns(context);
                // Get the exact number of rows
                rowsCount = (int)Math.ceil((float)response.length()/numberOfCols);
                return rowsCount;
            }

            @Override
            public Object getItem(int position) {
                return response.opt(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Check if the convertView is null: if it is, then instantiate it
                if(convertView == null) {

                    //Convert view non instantiated
                    convertView = new ComponentIconboardGiphyRow(parent.getContext());

                }

                // Get the component to use
                final ComponentIconboardGiphyRow componentIconboardGiphyRow = (ComponentIconboardGiphyRow) convertView;

                // Reset views
                componentIconboardGiphyRow.resetItems();

                // Fill the item
                int numberOfCols = ComponentIconboardGiphyRow.getNumberOfColumns(context);
                // Rows are recycled, so resetItems first hides both cells and drops their
                // listeners. Only cells that receive a gif below are made visible again, which
                // keeps a trailing empty cell blank.
                for(int i = 0; i<numberOfCols; i=i+1) {
                    // Cell i of a row holds gif position*2+i; for example, row 2, column 1 is
                    // index 5. Indexes past the end are skipped, so with 5 gifs the third row
                    // shows only column 0.
                    if((position*numberOfCols+i)<response.length()) {

                        // Extract values
                        JSONObject itemData = response.optJSONObject(position * numberOfCols + i);
                        // setItem makes the cell visible and links its taps to the row's listener.
                        // That listener is set just below and is read at tap time, so each
                        // callback reaches this component's listener.
                        componentIconboardGiphyRow.setItem(i, itemData);

                        // Events
                        componentIconboardGiphyRow.setOnActionListener(new ComponentIconboardGiphyRow.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                if(onActionListener != null) {
                                    onActionListener.onClick(itemData);
                                }
                            }

                            @Override
                            public void onLongClick(JSONObject itemData) {
                                if(onActionListener != null) {
                                    onActionListener.onLongClick(itemData);
                                }
                            }
                        });

                    }
                }

                return convertView;
            }
        };

        // Prepare the pull to refresh at the top
        componentListView.setRefreshingTopEnabled(false);

        // The adapter is attached once. Later data changes reach the list through
        // notifyDataSetChanged in setItemData.
        componentListView.setAdapter(baseAdapter);

        // None of the list's refresh or scroll callbacks are acted on; every handler here is
        // empty.
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onRefreshTop() {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int topActualScrollY, int topIntendedScrollY, int topMaxScrollY, int bottomMaxScrollY, int topMinScrollY) {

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
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

        });

    }


    /**
     * Getters and Setters
     */

    @Override
    public void setItemData(JSONObject itemDataValue) {

        // Extract data
        // itemDataValue must carry an "images" array, because optJSONArray gives null when the key
        // is missing or holds something else.
        response = itemDataValue.optJSONArray("images");

        // Give the response to the adapter
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public JSONObject getItemData() {
        // No single item is kept, so this always returns null and resetItemData does nothing. Data
        // arrives only through setItemData.
        return null;
    }

    @Override
    public void resetItemData() {

    }

    /**
     * Events
     */

    @Override
    public void setOnActionListener(ComponentListViewDataItem.OnActionListener onActionListenerValue) {
        onActionListener = onActionListenerValue;
    }

}
