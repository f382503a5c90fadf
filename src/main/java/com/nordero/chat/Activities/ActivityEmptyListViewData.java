/*
 * Shows a list screen titled from the launching intent and seeded with one header row, then
 * fetches data in the background to replace that row. init wires the views, the menu bar and the
 * list adapter, and then refreshData starts a two-stage Promise. The first stage performs the HTTP
 * request and produces a JSONArray. The second stage posts that array to the UI thread, where it
 * becomes the adapter data and sets the "no results" text and the loading footer. promiseData is
 * shared by refreshData and the second stage, and it stops a second refresh from starting while
 * one is pending.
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
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.messages.ComponentMessagesHeaderItem;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityEmptyListViewData extends Activity
{
    private static final String TAG = "ActivityEmpty";
    private Context context;

    /**
     * Rows fed to componentListViewData: first the one-item header array built in prepareAdapter,
     * then replaced whole by the array the fetch returns.
     */
    private JSONArray adapterData;

    private String activityTitle;

    /**
     * Non-null while a fetch is pending; refreshData returns early on it, and the last Promise
     * stage sets it back to null.
     */
    private Promise promiseData;

    private RelativeLayout layoutMain;

    private TextView textViewNoResultsFound;

    private ComponentMenuBar componentMenuBar;

    private ComponentListViewData componentListViewData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init calls setContentView, so it has to run after requestWindowFeature; Android rejects
        // window features requested once content is set.
        init();
    }

    /**
     * Init activity data.
     */
    public void init()
    {
        context = this;

        setContentView(R.layout.activity_empty);

        // instantiate member variables
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        // fix status bar height
        Utils.fixStatusBarHeight(context, layoutMain);

        // get data from intent
        activityTitle = getIntent().getExtras().getString("activityTitle", "");

        // refresh views according to data
        if (activityTitle != null)
        {
            // getString with a default gives an empty string, not null, when the "activityTitle"
            // extra is missing. getExtras() has to be non-null, so the launching intent must carry
            // extras.
            componentMenuBar.setTitle(activityTitle);
        }

        // prepare menu bar
        prepareMenuBar();

        // prepare list view adapter
        prepareAdapter();

        // load data from server
        refreshData();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes a visible popup and keeps the screen open; only a press with no popup
        // showing finishes the activity.
        if (ComponentPopup.isVisible())
        {
            ComponentPopup.hide();
        }
        else
        {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    /**
     * Prepare the menu bar listeners for all buttons.
     */
    private void prepareMenuBar()
    {
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons()
        {
            @Override
            public void onClickButton(final String itemId)
            {
                onClickMenuBarButton(itemId);
            }
        });
    }

    /**
     * Handle clicks in the menu bar buttons.
     *
     * @param itemId The button clicked item id name.
     */
    private void onClickMenuBarButton(String itemId)
    {
        // Only "ok" is handled, and only by sending a tracking event; any other button id is
        // ignored.
        if (itemId.equals("ok"))
        {
            UtilsTracking.sendGAEvent(context, "ui_action_", "ok", "", 0);
        }
    }

    /**
     * Prepare ListView adapter.
     */
    private void prepareAdapter()
    {
        // Clearing the pending fetch here lets the refreshData call that init makes next go ahead.
        promiseData = null;

        // prepare data adapter
        adapterData = new JSONArray();

        // Header row: dataType holds the class used to render it, name "title" identifies it in
        // click callbacks, and title is the text from R.string.title.
        JSONObject jsonObjectHeader = UtilsJSON.createJSONObjectFromList(
                "dataType", ComponentMessagesHeaderItem.class,
                "name", "title",
                "title", context.getResources().getString(R.string.title)
        );
        adapterData.put(jsonObjectHeader);

        // disable pull to refresh at the top
        componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        // create loading ListView footer
        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        // The footer is added hidden; refreshData looks it up through getViewFooter, shows it
        // while a request runs and hides it when results arrive, so this must run before
        // refreshData.
        componentListViewData.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading) componentListViewData.getComponentListView().getViewFooter()).setVisible(false);

        // prepare listener used when scrolling in the ListView
        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener()
        {
            @Override
            public void onRefreshTop()
            {

            }

            @Override
            public void onScrollStart()
            {

            }

            @Override
            public void onScrollReachedTop()
            {

            }

            @Override
            public void onScrollReachedBottom()
            {

            }

            @Override
            public void onScrollStop()
            {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll
                    (
                            AbsListView view,
                            int firstVisibleItem,
                            int visibleItemCount,
                            int totalItemCount,
                            int scrollOffsetTop,
                            int scrollExtent,
                            int scrollRange,
                            int scrollOffsetBottom,
                            int scrollDirection
                    )
            {

            }
        });

        // prepare listener when list view item is clicked
        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick()
        {
            @Override
            public void onClick(JSONObject jsonObjectData)
            {
                // Clicks on rows that carry no data object are ignored.
                if (jsonObjectData == null)
                    return;

                if (jsonObjectData.optString("name").equals("newGroup"))
                {

                }
            }

            @Override
            public void onLongClick(JSONObject jsonObjectData)
            {

            }
        });

        // The header row is shown at once, before any network result arrives.
        componentListViewData.setAdapterData(adapterData);

        componentListViewData.notifyDataSetChanged();
    }

    /**
     * Refresh data from server.
     */
    private void refreshData()
    {
        // A call made while a fetch is pending does nothing instead of starting a parallel
        // request.
        if (promiseData != null)
            return;

        // clear no results found
        textViewNoResultsFound.setVisibility(View.GONE);

        ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListViewData.getViewFooter();
        componentListViewLoadingFooter.setVisible(true);

        // The stages are chained: what the first run returns arrives as arg[0] in the second, and
        // fulfill(null) starts the chain.
        promiseData = new Promise().then(new PromiseRunnableThen()
        {
            @Override
            public Object run(Object[] arg) throws Exception
            {
                final JSONArray adapterDataTemp;

                String url = "http://google.com";

                HttpRequest httpRequest = new HttpRequest();
                JSONObject jsonObjectHttpResponse = httpRequest.getData(url, null, 1, false, false);

                // A null response skips parsing; a non-null one has its "response" text parsed as
                // JSON and, if that succeeds, logged.
                if (jsonObjectHttpResponse != null)
                {
                    String response = jsonObjectHttpResponse.optString("response");

                    JSONObject jsonObject = UtilsJSON.createJSONObject(response);

                    if (jsonObject != null)
                    {
                        UtilsDebug.logD("zzz", "" + jsonObject);
                    }
                }

                // The stage returns a new empty array whatever the request returned. The list
                // therefore ends with zero rows, and the header seeded in prepareAdapter is
                // replaced.
                adapterDataTemp = new JSONArray();

                return adapterDataTemp;
            }
        }).then(new PromiseRunnableThen()
        {
            @Override
            public Object run(Object[] arg) throws Exception
            {
                final JSONArray adapterDataTemp = (JSONArray) arg[0];

                // Views may only be touched on the UI thread, so the adapter swap and the
                // visibility changes are posted there.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapterData = adapterDataTemp;

                        componentListViewData.setAdapterData(adapterData);

                        componentListViewData.notifyDataSetChanged();

                        // An empty array shows the "no results" text; any rows hide it.
                        int mode = adapterData.length() == 0 ? View.VISIBLE : View.GONE;
                        textViewNoResultsFound.setVisibility(mode);

                        ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListViewData.getViewFooter();
                        componentListViewLoadingFooter.setVisible(false);
                    }
                });

                // Cleared after the UI work is posted, so the next refreshData call can start a
                // new fetch.
                promiseData = null;

                return null;
            }
        }).fulfill(null);
    }
}
