/*
 * Shows a popup listing intro categories as a grid of checkable cells, and hands the checked cells
 * to a listener when Continue is pressed. init wires the views, then prepareAdapter installs an
 * empty adapter with a loading footer, and refreshData fetches the categories through a promise
 * chain. That chain packs the categories into rows of
 * ComponentPopupStreamIntroRow.getNumberOfColumns() cells and swaps them into the list on the UI
 * thread. Tapping a cell flips the isChecked flag inside the adapter's own JSON, so
 * getCheckedItems and the Continue button state always read that shared data.
 */
package com.nordero.chat.Components.homeStream;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerIntro;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentPopupStreamIntro extends ComponentPopup {
    private RelativeLayout layoutTitle;
    private TextView textViewTitle;
    private RelativeLayout layoutMessage;
    private TextView textViewMessage;
    private RelativeLayout layoutButtons;
    private Button buttonContinue;
    private ComponentListViewData componentListViewData;
    /**
     * Rows of cell objects. It starts empty in prepareAdapter and is replaced with the fetched
     * rows on the UI thread.
     */
    private JSONArray adapterData;
    private TextView textViewNoResultsFound;
    /**
     * Non-null while a fetch is running; refreshData uses it to refuse to start a second fetch.
     */
    private Promise promiseData;

    private OnActionListener onActionListener = null;

    /**
     * Receives the checked cell objects, each holding its category, action and isChecked keys, not
     * bare categories.
     */
    public interface OnActionListener {
        void onClickButtonContinue(JSONArray data);
    }

    public ComponentPopupStreamIntro(Context context) {
        super(context);
    }

    public ComponentPopupStreamIntro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentPopupStreamIntro(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_stream_intro, this, true);

        this.layoutTitle = (RelativeLayout) this.findViewById(R.id.layoutTitle);
        this.textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);
        this.layoutMessage = (RelativeLayout) this.findViewById(R.id.layoutMessage);
        this.textViewMessage = (TextView) this.findViewById(R.id.textViewMessage);
        this.layoutButtons = (RelativeLayout) this.findViewById(R.id.layoutButtons);
        this.buttonContinue = (Button) this.findViewById(R.id.buttonContinue);
        this.componentListViewData = (ComponentListViewData) this.findViewById(R.id.componentListViewData);
        this.textViewNoResultsFound = (TextView) this.findViewById(R.id.textViewNoResultsFound);

        if (this.isInEditMode()) {
            return;
        }

        this.buttonContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden whether or not a listener is set; the checked cells are read
                // afterwards from the list's data.
                ComponentPopup.hide();
                if (ComponentPopupStreamIntro.this.onActionListener != null) {
                    JSONArray data = ComponentPopupStreamIntro.this.getCheckedItems();
                    ComponentPopupStreamIntro.this.onActionListener.onClickButtonContinue(data);
                }
            }
        });

        // Runs before any rows exist, so Continue starts disabled until a cell is checked.
        this.updateButtonContinueState();
        this.prepareAdapter();
        this.refreshData();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Continue is enabled only while at least one cell anywhere in the grid is checked; it is
     * re-run after each toggle.
     */
    private void updateButtonContinueState() {
        if (this.getCheckedItems().length() > 0) {
            this.buttonContinue.setEnabled(true);
        } else {
            this.buttonContinue.setEnabled(false);
        }
    }

    private void initAdapterData(JSONArray adapterData) {
    }

    /**
     * Sets up the list once, before refreshData, so the footer and adapter exist when the fetch
     * shows and hides them.
     */
    private void prepareAdapter() {
        this.promiseData = null;
        this.adapterData = new JSONArray();

        this.initAdapterData(this.adapterData);

        // Top pull-to-refresh is turned off; onRefreshTop below does nothing, so data only loads
        // from init.
        this.componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        // The loading footer is added once and toggled between VISIBLE and INVISIBLE by
        // refreshData rather than removed.
        ComponentListViewLoading viewLoading = new ComponentListViewLoading(this.context);
        this.componentListViewData.addViewFooter(viewLoading);
        this.componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

        // Rows are rendered with ComponentPopupStreamIntroRow; the cells inside each row are bound
        // by the row itself.
        this.componentListViewData.setAdapterDataTypes(ComponentPopupStreamIntroRow.class);
        this.componentListViewData.setAdapterData(this.adapterData);
        this.componentListViewData.notifyDataSetChanged();

        // All scroll callbacks are left empty: the grid has no paging or load-more behaviour.
        this.componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScrollReachedBottom() {

            }

            @Override
            public void onScrollReachedTop() {

            }

            @Override
            public void onScrollStop() {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int x, int y, int oldx, int oldy, int width) {

            }

            @Override
            public void onRefreshTop() {

            }
        });

        this.componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
            @Override
            public void onClick(JSONObject itemData) {
                // Only cell objects carry action "onClickItem", so a null item or any other action
                // is ignored.
                String action = (itemData != null) ? itemData.optString("action", "") : "";
                if (action.equals("onClickItem")) {
                    ComponentPopupStreamIntro.this.onClickItem(itemData);
                }
                return;
            }

            @Override
            public void onLongClick(JSONObject itemData) {
                return;
            }
        });
    }

    /**
     * Loads the categories and rebuilds the grid; while one load is in flight, further calls
     * return at once.
     */
    private void refreshData() {
        if (this.promiseData != null) {
            return;
        }
        // Hides the empty message and shows the loading footer until the last step restores them.
        this.textViewNoResultsFound.setVisibility(View.GONE);
        this.componentListViewData.getViewFooter().setVisibility(View.VISIBLE);

        this.promiseData = new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] responses) throws Exception {
                        // The next step casts responses[0] to a JSONObject, so the promise
                        // returned here must yield the intro data.
                        Promise promise = BusinessLogicLayerIntro.getData();
                        promise.fulfill(null);
                        return promise;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] responses) throws Exception {
                        JSONObject introData = (JSONObject) responses[0];
                        JSONArray adapterData = new JSONArray();

                        int numberOfColumns = ComponentPopupStreamIntroRow.getNumberOfColumns();
                        // Worked example: with 3 columns and 7 categories, the loop builds rows
                        // holding 3, 3 and 1 cells, so the adapter gets 3 rows.
                        JSONArray categories = introData.optJSONArray("categories");
                        // The inner loop advances i, grouping categories into rows
                        for (int i = 0; i < categories.length(); ) {
                            JSONObject adapterRow = new JSONObject();
                            UtilsJSON.JSONObjectPut(adapterRow, "dataType", ComponentPopupStreamIntroRow.class);
                            UtilsJSON.JSONObjectPut(adapterRow, "columns", new JSONArray());
                            // Stops either at a full row or when the categories run out, so only
                            // the last row can be short.
                            for (int c = 0; c < numberOfColumns && i < categories.length(); c++, i++) {
                                JSONObject category = categories.getJSONObject(i);

                                JSONObject row = new JSONObject();
                                UtilsJSON.JSONObjectPut(row, "dataType", ComponentPopupStreamIntroCol.class);
                                UtilsJSON.JSONObjectPut(row, "category", category);
                                // This action value is what the click listener in prepareAdapter
                                // matches to route taps to onClickItem.
                                UtilsJSON.JSONObjectPut(row, "action", "onClickItem");
                                // Every cell starts unchecked on each load, so earlier choices are
                                // not kept across refreshes.
                                UtilsJSON.JSONObjectPut(row, "isChecked", false);
                                adapterRow.optJSONArray("columns").put(row);
                            }
                            adapterData.put(adapterRow);
                        }
                        return adapterData;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] responses) throws Exception {
                        // The list, the no-results text and the footer are views, so they are
                        // updated inside runOnUiThread below.
                        final JSONArray adapterDataTemp = (JSONArray) responses[0];

                        ((Activity) ComponentPopupStreamIntro.this.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replace this.adapterData with the received data
                                ComponentPopupStreamIntro.this.adapterData = adapterDataTemp;

                                ComponentPopupStreamIntro.this.componentListViewData.setAdapterData(ComponentPopupStreamIntro.this.adapterData);
                                ComponentPopupStreamIntro.this.componentListViewData.notifyDataSetChanged();

                                // The count is of rows, not categories; zero rows means the
                                // category list was empty.
                                int visibilityNoResultsFound = (ComponentPopupStreamIntro.this.adapterData.length() == 0) ? View.VISIBLE : View.GONE;
                                ComponentPopupStreamIntro.this.textViewNoResultsFound.setVisibility(visibilityNoResultsFound);

                                ComponentPopupStreamIntro.this.componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                            }
                        });

                        // Cleared on the promise's thread, possibly before the UI update runs,
                        // which lets refreshData start again.
                        ComponentPopupStreamIntro.this.promiseData = null;

                        return null;
                    }
                })
                .fulfill(null);
    }

    /**
     * itemData is the same JSONObject held in the adapter's columns, so the flip below changes the
     * list data directly.
     */
    private void onClickItem(JSONObject itemData) {
        boolean isChecked = itemData.optBoolean("isChecked");
        UtilsJSON.JSONObjectPut(itemData, "isChecked", !isChecked);
        // Re-binding makes each cell read its isChecked again, so the tapped cell redraws in its
        // new state.
        this.componentListViewData.notifyDataSetChanged();
        this.updateButtonContinueState();
    }

    /**
     * Walks every row and every cell of the list's current data and collects the cell objects
     * whose isChecked is true, in grid order.
     */
    private JSONArray getCheckedItems() {
        JSONArray result = new JSONArray();
        // Reads the data back from the list component rather than the adapterData field, so it
        // sees what is actually bound.
        JSONArray adapterData = this.componentListViewData.getAdapterData();
        for (int r = 0; r < adapterData.length(); r++) {
            JSONObject adapterRow = adapterData.optJSONObject(r);
            JSONArray columns = adapterRow.optJSONArray("columns");
            for (int c = 0; c < columns.length(); c++) {
                JSONObject column = columns.optJSONObject(c);
                boolean isChecked = column.optBoolean("isChecked");
                if (isChecked) {
                    result.put(column);
                }
            }
        }
        return result;
    }
}
