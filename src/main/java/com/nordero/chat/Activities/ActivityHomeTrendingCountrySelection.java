/*
 * Shows a searchable list of countries and regions and hands the tapped entry back to the calling
 * activity as a JSON string. init reads the caller's extras, then prepareAdapter builds
 * countryData once, in this order: extra regions, the user's own country, the global entry if it
 * is selected, the remaining sorted countries, and the global entry at the end if it is not
 * selected. Each search text change rebuilds adapterData from countryData with the matched text
 * split out for highlighting. The back button first closes a popup, then leaves search mode, and
 * only then finishes the activity.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.homeTrending.ComponentHomeTrendingCountryItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsSim;
import com.nordero.chat.Utils.UtilsUser;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityHomeTrendingCountrySelection extends Activity {

    /**
     * Read through an anonymous object's enclosing class, so the value is this activity's simple
     * name even though the field is static.
     */
    private static final String TAG = new Object() { } .getClass().getEnclosingClass().getSimpleName();

    private Context context;

    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private ComponentListViewData componentListViewData;

    private JSONArray extraRegionsFilter;
    private JSONObject globalCountryFilter;
    private String userCountryIso;
    /**
     * Sorted-country entries whose iso equals this value are skipped while the list is built.
     */
    private String filterOutIso = "il";

    /**
     * This is the array the list currently shows; it is replaced wholesale on every search text
     * change.
     */
    private JSONArray adapterData;
    /**
     * Full unfiltered rows, built once in prepareAdapter and never changed afterwards; every
     * search starts again from this array.
     */
    private JSONArray countryData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {

        context = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_home_trending_country_selection);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);

        Utils.fixStatusBarHeight(context, layoutMain);

        // Class variables initialization ----------------------------------------------------------

        final Bundle extras = getIntent().getExtras();

        // Defaults to an empty string, so the equals checks in prepareAdapter never receive a null
        // receiver from a missing extra.
        userCountryIso = extras.getString("userCountryIso", "");
        // Both filters arrive as JSON text in the intent and are parsed here, before
        // prepareAdapter reads them.
        extraRegionsFilter = UtilsJSON.createJSONArray(getIntent().getStringExtra("extraRegionsFilter"));
        globalCountryFilter = UtilsJSON.createJSONObject(getIntent().getStringExtra("globalCountryFilter"));

        // Menu bar ------------------------------------------------------------------------------------

        prepareMenuBar();

        // Adapter -------------------------------------------------------------------------------------------

        prepareAdapter();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Dismissing a visible popup takes priority over everything else and consumes the back
        // press.
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
            return;
        }

        // In search mode, back returns to the button layout and clears any query instead of
        // closing the screen.
        if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            if (componentMenuBar.getQuery().length() > 0) {
                componentMenuBar.setQuery("");
            }
            return;
        }

        // Reached only when there is no popup and no active search, so the screen closes with no
        // result set.
        finish();

        UtilsGoToActivity.setActivityTransition(context);
    }

    // Menu bar --------------------------------------------------------------------------------------

    private void prepareMenuBar()  {

        // With no suggestion adapter, search works only by filtering the list below.
        componentMenuBar.setSuggestionAdapter(null);

        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnPerformSearch(String query) { }

            @Override
            public void OnTextChanged(String query) {

                // Each keystroke refilters from countryData rather than from the previous result.
                // Deleting characters can therefore bring rows back.
                adapterData = filterAdapterData(query);
                componentListViewData.setAdapterData(adapterData);
                componentListViewData.notifyDataSetChanged();
            }

            @Override
            public void OnSearchStarted() { }

            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(final String buttonName) {
                onClickMenuBarButton(buttonName);
            }
        });
    }

    /**
     * Only the "search" button is handled. It toggles between the search and button layouts, and
     * any other name is ignored.
     */
    private void onClickMenuBarButton(final String buttonName) {

        if (buttonName.equals("search")) {
            if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS) {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
            } else {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
            return;
        }
    }

    // Adapter ---------------------------------------------------------------------------------------------

    private void prepareAdapter() {

        adapterData = new JSONArray();
        countryData = new JSONArray();

        // extra regional items -------------------------------------------------------------------

        for (int i = 0; i < extraRegionsFilter.length(); i++) {

            // Each extra region carries a localized "title" object. Its text is looked up in the
            // user's language, falling back to the "en" entry.
            final JSONObject countryDataItem = extraRegionsFilter.optJSONObject(i);
            final JSONObject title = countryDataItem.optJSONObject("title");
            final String country = title.optString(UtilsUser.getLanguage(), title.optString("en"));
            final String countryCode = UtilsJSON.JSONObjectOptString(countryDataItem, null, "countryCode");

            // A region without a usable name or code is dropped, not shown as an empty row.
            if (country == null || countryCode == null) {
                continue;
            }

            final JSONObject item = new JSONObject();
            UtilsJSON.JSONObjectPut(item, "country", country); // title
            UtilsJSON.JSONObjectPut(item, "iso", countryCode); // countryCode

            UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomeTrendingCountryItem.class);
            // A region counts as selected only when its code equals the user's country ISO passed
            // in by the caller.
            UtilsJSON.JSONObjectPut(item, "isChecked", userCountryIso.equals(countryCode));

            countryData.put(item);
        }

        // country items ---------------------------------------------------------------------------------

        JSONObject userCountryJson;
        JSONArray sortedCountries;

        // The helper returns the user's country separately from the other sorted countries. This
        // lets it be placed right after the regions and always marked checked. It may be absent,
        // hence the null check.
        final JSONObject countriesSortedWithoutUserCountry = UtilsSim.getCountriesSortedWithoutUserCountry(context, userCountryIso);
        sortedCountries = countriesSortedWithoutUserCountry.optJSONArray("sortedCountries");
        userCountryJson = countriesSortedWithoutUserCountry.optJSONObject("userCountry");

        if (userCountryJson != null) {
            UtilsJSON.JSONObjectPut(userCountryJson, "dataType", ComponentHomeTrendingCountryItem.class);
            UtilsJSON.JSONObjectPut(userCountryJson, "isChecked", true);
            countryData.put(userCountryJson);
        }

        // global place item -----------------------------------------------------------------------------
        
        final JSONObject title = globalCountryFilter.optJSONObject("title");
        // The global entry's name uses the user's language and falls back to the "en" title, the
        // same rule as for the extra regions.
        final String country = UtilsJSON.JSONObjectOptString(title, title.optString("en", null), UtilsUser.getLanguage()); // title
        final String countryCode = UtilsJSON.JSONObjectOptString(globalCountryFilter, null, "countryCode"); // countryCode

        final boolean globalCountryChecked = userCountryIso.equals(countryCode);

        // item stays null when the global filter lacks a name or code. In that case both put calls
        // below skip it, and the global entry never appears.
        JSONObject item = null;

        if (country != null && countryCode != null) {
            item = new JSONObject();
            UtilsJSON.JSONObjectPut(item, "country", country);
            UtilsJSON.JSONObjectPut(item, "iso", countryCode);
            UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomeTrendingCountryItem.class);
            UtilsJSON.JSONObjectPut(item, "isChecked", globalCountryChecked);
        }

        // the global item goes first when selected, otherwise last
        if (globalCountryChecked && item != null) {
            countryData.put(item);
        }

        // -----------------------------------------------------------------------------------------------

        for (int i = 0; i < sortedCountries.length(); i++) {

            final JSONObject sortedItem = sortedCountries.optJSONObject(i);

            if (sortedItem.optString("iso", "").equals(filterOutIso)) {
                continue;
            }

            // Sorted countries get only dataType here. Their isChecked stays whatever they already
            // carried, and filterAdapterData reads it with a default of false.
            UtilsJSON.JSONObjectPut(sortedItem, "dataType", ComponentHomeTrendingCountryItem.class);
            countryData.put(sortedItem);
        }

        // -----------------------------------------------------------------------------------------------

        if (globalCountryChecked == false && item != null) {
            countryData.put(item);
        }

        // -----------------------------------------------------------------------------------------------

        adapterData = UtilsJSON.JSONArrayCopy(countryData);

        // All rows are local, so pull-to-refresh at the top is turned off.
        componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        final ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);

        componentListViewData.addViewFooter(componentListViewLoading);
        // The loading footer is added but hidden. Nothing in this activity makes it visible again.
        componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

        componentListViewData.setAdapterData(adapterData);
        componentListViewData.notifyDataSetChanged();

        // Every scroll callback is empty, because the list has no paging or refresh behavior to
        // drive.
        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {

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

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int top, int oldLeft, int oldTop, int oldRight, int oldBottom, int maxY) { }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
            @Override
            public void onClick(JSONObject data) {
                onClickItem(data);
            }

            @Override
            public void onLongClick(JSONObject data) {
            }
        });
    }

    /**
     * The tapped row is sent back under "result" with RESULT_OK. After a search, that row is the
     * filtered copy, so it also carries "countryToDisplay".
     */
    private void onClickItem(final JSONObject jsonObject) {

        if (jsonObject == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.putExtra("result", jsonObject.toString());

        setResult(RESULT_OK, intent);
        finish();
    }

    // builds the list of countries matching the filter, with the matched part highlighted
    private JSONArray filterAdapterData(final String filter) {

        final JSONArray newDataArray = new JSONArray();

        JSONObject countryDataItem = null;

        String country, iso, countryToDisplay;
        boolean isChecked;

        String firstString, middleString, lastString;

        for (int i = 0; i < countryData.length(); i++) {

            countryDataItem = countryData.optJSONObject(i);
            country = countryDataItem.optString("country");
            iso = countryDataItem.optString("iso");
            isChecked = countryDataItem.optBoolean("isChecked", false);

            // Both sides are lowercased, so the match ignores case. Pattern.quote makes characters
            // such as "." or "(" in the query match literally. Only the first match is used.
            final MatchResult[] matchResultsArray = UtilsRegex.findMatches(Utils.toLowerCase(country), Pattern.quote(Utils.toLowerCase(filter)));

            if (matchResultsArray.length > 0 || filter.length() == 0) {

                // These offsets come from the lowercased name but are applied to the original
                // country string, so the displayed text keeps its casing. Example: country
                // "Germany" with filter "man" matches at start 3 and end 6.
                final int matchStart = matchResultsArray[0].start();
                final int matchEnd = matchResultsArray[0].end();

                if (matchStart > -1) {
                    // Continuing the example, the three parts are "Ger", "man" and "y". The middle
                    // part is the one the search_string template places in its %%strMiddle%% slot.
                    firstString = country.substring(0, matchStart);
                    middleString = country.substring(matchStart, matchEnd);
                    lastString = country.substring(matchEnd);

                    // The resource template holds three placeholders that are filled in with the
                    // prefix, the matched text and the suffix.
                    countryToDisplay = getResources().getString(R.string.search_string);

                    countryToDisplay = countryToDisplay.replace("%%strFirst%%", "" + firstString);
                    countryToDisplay = countryToDisplay.replace("%%strMiddle%%", "" + middleString);
                    countryToDisplay = countryToDisplay.replace("%%strLast%%", "" + lastString);

                    // A new object is built instead of editing countryDataItem, so countryData
                    // never gains countryToDisplay. A later search still starts from the
                    // unmodified rows.
                    final JSONObject item = new JSONObject();
                    UtilsJSON.JSONObjectPut(item, "countryToDisplay", countryToDisplay);
                    UtilsJSON.JSONObjectPut(item, "country", country);
                    UtilsJSON.JSONObjectPut(item, "iso", iso);
                    UtilsJSON.JSONObjectPut(item, "isChecked", isChecked);
                    UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomeTrendingCountryItem.class);

                    newDataArray.put(item);
                }
            }
        }
        // Rows keep the order they had in countryData, because filtering only removes entries.
        return newDataArray;
    }
}
