/*
 * Lists the news sources for the language held in Globals.language, grouped under category
 * headers, and opens the article list of a tapped source. init builds the screen from the intent
 * extras, wires the menu bar and list listeners, binds an empty adapter and then calls
 * refreshData, which relies on the footer and adapter set up before it. refreshData runs a
 * two-step promise chain: the first step fetches the sources from newsapi.org, groups them by
 * category and flattens the groups into header rows and source rows, and the second swaps those
 * rows into the list on the UI thread. promiseData is set when a load starts and cleared at the
 * end of the chain, and refreshData starts nothing while it is set.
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
import com.nordero.chat.Components.newsSources.ComponentNewsSourcesHeaderItem;
import com.nordero.chat.Components.newsSources.ComponentNewsSourcesSourceItem;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNewsSources extends Activity {

    //region Fields

    private static final String TAG = "ActivityNewsSources";

    /**
     * Title from the activityTitle extra, shown in the menu bar.
     */
    private    String                    activityTitle;
    private    Context                   context;
    /**
     * Rows bound to the list, mixing category header rows and source rows; each finished load
     * replaces it with a new array.
     */
    private    JSONArray                 adapterData;
    private    ComponentListViewData     componentListViewData;
    private    RelativeLayout            layoutMain;
    private    ComponentMenuBar          componentMenuBar;
    private    TextView                  textViewNoResultsFound;
    /**
     * Set while a load chain is running; refreshData returns without starting another load until
     * the chain's last step clears it.
     */
    private    Promise                   promiseData;

    //endregion


    //region Override Methods

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init must run after requestWindowFeature because it calls setContentView, and Android
        // only accepts window feature requests before content is set.
        init();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        // A visible popup takes the back press first, so back closes the screen only once no popup
        // is showing.
        if(ComponentPopup.isVisible()){
            ComponentPopup.hide();
        }else{
            finish();
            // The transition helper is called right after finish so that the close uses the
            // transition it sets.
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    //endregion


    //region Private Methods

    public void init(){
        // Stored first because the listeners, helpers and tracking calls below all take this
        // context.
        context = this;

        //Set content view
        setContentView(R.layout.activity_news_sources);

        //Get views
        layoutMain             = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar       = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListViewData  = (ComponentListViewData) findViewById(R.id.componentListViewData);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        //Fix status bar height
        Utils.fixStatusBarHeight(context, layoutMain);

        //Get intent extras
        activityTitle = getIntent().getExtras().getString("activityTitle", "");

        //Set activity title
        if(activityTitle != null){
            componentMenuBar.setTitle(activityTitle);
        }

        //Prepare menu bar
        prepareMenuBar();

        //Prepare adapter
        prepareAdapter();

        //Refresh data
        refreshData();
    }

    private void prepareMenuBar(){
        // Every menu bar button id is forwarded to onClickMenuBarButton.
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons(){
            @Override
            public void onClickButton(String itemId){
                onClickMenuBarButton(itemId);
            }
        });
    }

    private void onClickMenuBarButton(String itemId){
        // Only the "ok" id sends a tracking event; other ids are ignored.
        if(itemId.equals("ok")){
            //Send click button to ga
            UtilsTracking.sendGAEvent(context, "ui_action_", "ok", "", 0L);
        }
    }

    private void prepareAdapter(){
        // Clearing promiseData here lets the refreshData call that follows in init start the first
        // load.
        promiseData = null;
        adapterData = new JSONArray();

        //Prepare list
        componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        //Prepare footer for loading
        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        // The loading footer is added once and hidden straight away; refreshData shows it while a
        // request runs and the UI step hides it again.
        componentListViewData.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading) componentListViewData.getComponentListView().getViewFooter()).setVisible(false);

        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection){
            }

            @Override
            public void onScrollStart(){
            }

            @Override
            public void onScrollStop(){
            }

            @Override
            public void onScrollReachedTop(){
            }

            @Override
            public void onScrollReachedBottom(){
            }

            @Override
            public void onRefreshTop(){
            }
        });

        //Set adapter
        componentListViewData.setAdapterData(adapterData);
        // An empty array is bound first so the list is valid and blank until the first load
        // finishes.
        componentListViewData.notifyDataSetChanged();

        // Taps pass the row's JSON to onClickItem; long taps do nothing.
        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick(){
            @Override
            public void onClick(JSONObject itemData){
                onClickItem(itemData);
            }

            @Override
            public void onLongClick(JSONObject itemData){
            }

        });
    }

    private void refreshData(){
        // Guard against overlapping loads: while a chain is in progress, this call does nothing.
        if(promiseData == null){
            textViewNoResultsFound.setVisibility(View.GONE);
            final ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListViewData.getViewFooter();
            // The spinner footer is shown and the no-results text hidden for the whole time the
            // request is in flight.
            componentListViewLoadingFooter.setVisible(true);

            promiseData =
                //Get adapter data
                new Promise()
                    .then(new PromiseRunnableThen(){
                        @Override
                        public Object run(Object[] arg) throws Exception{
                            // Globals.language is read when this step runs, so the request uses
                            // whatever language is set at that moment.
                            String language = Globals.language;
                            String url      = "https://newsapi.org/v1/sources?language="+language;
                            // HttpRequest returns a JSON wrapper whose "response" field holds the
                            // raw body; a null result or a body without sources leaves the row
                            // array empty.
                            JSONObject response  = new HttpRequest().getData(url, null, 1, false, false);

                            JSONArray adapterDataTemp = new JSONArray();
                            if(response != null){
                                String responseText = response.optString("response");
                                JSONObject dataJSON = UtilsJSON.createJSONObject(responseText);
                                JSONArray sources = dataJSON.optJSONArray("sources");
                                if(sources != null && sources.length() > 0){
                                    // groups maps each category name to an array of its sources in
                                    // response order, creating the array the first time a category
                                    // appears. For example, sources a (general), b (sport) and c
                                    // (general) give general: [a, c] and sport: [b].
                                    JSONObject groups = new JSONObject();
                                    for(int i=0; i<sources.length(); i++){
                                        JSONObject source = sources.optJSONObject(i);
                                        String category = source.optString("category");
                                        if(groups.optJSONArray(category) == null){
                                            groups.put(category, new JSONArray());
                                        }
                                        groups.optJSONArray(category).put(source);
                                    }

                                    //Sort groups
                                    JSONArray sortedGroupsKeys = UtilsJSON.getKeys(groups);
                                    // Category keys are sorted as strings so the headers come out
                                    // in an order that does not depend on the order of the
                                    // response.
                                    sortedGroupsKeys = UtilsJSON.JSONArraySortAsString(sortedGroupsKeys, true);
                                    for(int i=0; i<sortedGroupsKeys.length(); i++){
                                        String key = sortedGroupsKeys.optString(i);
                                        JSONArray group = groups.optJSONArray(key);
                                        // Each group adds one header row whose name and title are
                                        // both the category, followed by one row per source
                                        // holding the source JSON under "source". With the example
                                        // above and general sorted first, the rows are: general
                                        // header, a, c, sport header, b.
                                        adapterDataTemp.put(UtilsJSON.createJSONObjectFromList("dataType", ComponentNewsSourcesHeaderItem.class, "name", key, "title", key));

                                        //Add sources of the group
                                        for(int j=0; j<group.length(); j++){
                                            JSONObject source = group.optJSONObject(j);
                                            adapterDataTemp.put(UtilsJSON.createJSONObjectFromList("dataType", ComponentNewsSourcesSourceItem.class, "source", source));
                                        }
                                    }
                                }
                            }

                            // The flattened row array becomes arg[0] of the next step in the
                            // chain.
                            return adapterDataTemp;
                        }
                    })

                    //Set data on ui screen
                    .then(new PromiseRunnableThen(){
                        @Override
                        public Object run(Object[] arg) throws Exception{
                            final JSONArray adapterDataTemp = (JSONArray)arg[0];
                            // View changes go through runOnUiThread so they run on the main thread
                            // whichever thread executes this step.
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    //Set new adapter data
                                    adapterData = adapterDataTemp;
                                    componentListViewData.setAdapterData(adapterData);

                                    //Notify data has changed
                                    componentListViewData.notifyDataSetChanged();

                                    //Display or hide the text view no results found
                                    int visibility = adapterData.length() == 0 ? View.VISIBLE : View.GONE;
                                    // An empty result, including one from a failed request, shows
                                    // the no-results text; any rows hide it.
                                    textViewNoResultsFound.setVisibility(visibility);

                                    //Hide footer loading
                                    final ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListViewData.getViewFooter();
                                    componentListViewLoadingFooter.setVisible(false);
                                }
                            });

                            // Cleared here, right after the UI update is posted, which lets the
                            // next refreshData call start a new load.
                            promiseData = null;
                            return null;
                        }
                    })

                    //Start promise
                    .fulfill(null);
        }
    }

    private void onClickItem(JSONObject itemData){
        // Header rows hold no "source", so tapping one does nothing.
        if(itemData != null && itemData.optJSONObject("source") != null){
            //Open news articles activity
            String activityTitle2 = getResources().getString(R.string.activity_news_articles_title);
            // The full source object is passed on, not just its id; ActivityNewsArticles reads id,
            // name and sortBysAvailable from its articleSource extra.
            JSONObject articleSource = itemData.optJSONObject("source");

            UtilsGoToActivity.goToActivityNewsArticles(context, activityTitle2, articleSource);

            //Send click button to ga
            UtilsTracking.sendGAEvent(context, "ui_action_NewsSource", "NewsSources", "", 0L);
        }
    }

    //endregion

}
