/*
 * Shows a country list sorted by UtilsSim and returns the chosen one to the caller. A row click
 * puts the country's JSON, as a string, in the "result" extra, sets RESULT_OK and finishes.
 * Leaving any other way sets no result, so the caller gets Activity's default RESULT_CANCELED.
 * Pull-to-refresh at the top is turned off because the list is built once in prepareAdapter.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.phoneValidation.ComponentCountryItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsSim;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySelectCountry extends Activity {

    private static final String TAG = "ActivitySelectCountry";

    private Context context;

    private RelativeLayout layoutMain;
    private ComponentListView componentListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    // Methods
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    // Init
    private void init() {
        context = this;

        setContentView(R.layout.activity_select_country);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);

        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        componentListView.setRefreshingTopEnabled(false);

        prepareAdapter();
    }

    private void prepareAdapter() {
        // Fetched once and captured by the adapter; each entry is expected to be a JSON object
        // describing one country.
        final JSONArray countryList = UtilsSim.getCountriesSorted(context);

        BaseAdapter baseAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // An empty array yields no rows.
                return countryList.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                // Rows are identified by their position in countryList.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View resultView = null;

                // A recycled loading or blank row cannot be cast to ComponentCountryItem, so a new
                // blank view is returned and that position shows no country.
                if (convertView instanceof ComponentListViewLoading || convertView instanceof ComponentListViewBlank) {
                    resultView = new ComponentListViewBlank(parent.getContext());
                } else {

                    if (convertView == null) {
                        convertView = new ComponentCountryItem(parent.getContext());
                    }

                    ComponentCountryItem componentCountryItem = (ComponentCountryItem) convertView;
                    // resetData clears whatever country the recycled row showed before, so a bad
                    // entry below does not display stale data.
                    componentCountryItem.resetData();

                    JSONObject countryItemObject = countryList.optJSONObject(position);

                    // An entry that is not a JSON object keeps the reset view.
                    if (countryItemObject != null) {
                        componentCountryItem.setData(countryItemObject);
                        componentCountryItem.setOnActionListener(new ComponentCountryItem.OnActionListener() {

                            @Override
                            public void onActionCountryClicked(JSONObject countryObject) {
                                // Return the selected country to the caller
                                Intent returnIntent = new Intent();
                                // The country goes back as a JSON string, which the caller has to
                                // parse again.
                                returnIntent.putExtra("result", countryObject.toString());
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                    }

                    resultView = convertView;
                }

                return resultView;
            }
        };

        componentListView.setAdapter(baseAdapter);
    }

}
