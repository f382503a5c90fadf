/*
 * Shows the articles of one news source in a list and opens a tapped article in a web view. init
 * builds the screen from the intent extras, wires the menu bar and list listeners, binds an empty
 * adapter and only then calls refreshData, which depends on the footer and the parsed source set
 * up before it. refreshData runs a two-step promise chain: the first step requests the source's
 * articles from newsapi.org and wraps each one in a row object, and the second swaps that array
 * into the list on the UI thread. promiseData is set when a load starts and cleared at the end of
 * the chain, and refreshData starts nothing while it is set.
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
import com.nordero.chat.Components.newsArticles.ComponentNewsArticlesSourceItem;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNewsArticles extends Activity {

    //region Fields

    private static final String TAG = "ActivityNewsArticles";

    /**
     * Title from the activityTitle extra; it is shown in the menu bar unless the parsed source's
     * name replaces it in init.
     */
    private    String                   activityTitle;
    /**
     * Source JSON parsed from the articleSource string extra; its id and sortBysAvailable build
     * the request URL and its name becomes the menu bar title.
     */
    private    JSONObject               articleSource;
    protected  Promise                  promise;
    private    Context                  context;
    /**
     * Rows bound to the list; each finished load replaces it with a new array rather than editing
     * it in place.
     */
    private    JSONArray                adapterData;
    private    ComponentListViewData    componentListViewData;
    private    RelativeLayout           layoutMain;
    private    ComponentMenuBar         componentMenuBar;
    private    TextView                 textViewNoResultsFound;
    /**
     * Set while a load chain is running; refreshData returns without starting another load until
     * the chain's last step clears it.
     */
    private    Promise                  promiseData;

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
        setContentView(R.layout.activity_news_articles);

        //Get views
        layoutMain             = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar       = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListViewData  = (ComponentListViewData) findViewById(R.id.componentListViewData);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        //Fix status bar height
        Utils.fixStatusBarHeight(context, layoutMain);

        //Get intent extras
        activityTitle = getIntent().getExtras().getString("activityTitle", "");
        // The extra arrives as a JSON string; it is parsed once here and the same object is reused
        // for the title and for the load.
        articleSource = UtilsJSON.createJSONObject(getIntent().getExtras().getString("articleSource"));

        //Set activity title
        if(activityTitle != null){
            componentMenuBar.setTitle(activityTitle);
        }

        //Set activity title
        if(articleSource != null){
            // This runs after the activityTitle title is set, so a parsed source's name always
            // overrides it; when no source object is parsed the extra's title stays.
            String articleName = articleSource.optString("name");
            componentMenuBar.setTitle(articleName);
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
                                    JSONArray sortBysAvailable = articleSource.optJSONArray("sortBysAvailable");
                                    // The index returned for the candidates "popular", "latest"
                                    // and "top" picks which entry of the source's own
                                    // sortBysAvailable list is sent as sortBy.
                                    int index = UtilsJSON.JSONArrayIndexOf(sortBysAvailable, "popular", "latest", "top");

                                    String apiKey = "YOUR_NEWSAPI_KEY";
                                    String source = articleSource.optString("id");
                                    String sortBy = sortBysAvailable.optString(index);
                                    // The URL is built by plain concatenation of the source id,
                                    // the chosen sortBy and the key.
                                    String url    = "https://newsapi.org/v1/articles?source="+source+"&sortBy="+sortBy+"&apiKey="+apiKey;
                                    // HttpRequest returns a JSON wrapper whose "response" field
                                    // holds the raw body; a null result, an empty body or a body
                                    // without articles all leave the row array empty.
                                    JSONObject response = new HttpRequest().getData(url, null, 1, false, false);

                                    JSONArray adapterDataTemp = new JSONArray();
                                    if(response != null){
                                        String responseText = response.optString("response");
                                        if(!responseText.equals("")){
                                            JSONObject dataJSON = UtilsJSON.createJSONObject(responseText);
                                            JSONArray articles = dataJSON.optJSONArray("articles");
                                            if(articles != null && articles.length() > 0){
                                                for(int i=0; i<articles.length(); i++){
                                                    JSONObject article = articles.optJSONObject(i);
                                                    // Each row keeps the article JSON under "article"
                                                    // and is tagged with ComponentNewsArticlesSourceItem
                                                    // under "dataType"; onClickItem later reads
                                                    // "article" back from this object. For example, a
                                                    // body with three articles gives three rows in the
                                                    // same order.
                                                    adapterDataTemp.put(UtilsJSON.createJSONObjectFromList("dataType", ComponentNewsArticlesSourceItem.class, "article", article));
                                                }
                                            }
                                        }
                                    }

                                    // The row array becomes arg[0] of the next step in the chain.
                                    return adapterDataTemp;
                                }
                            })

                            //Set data on ui screen
                            .then(new PromiseRunnableThen(){
                                @Override
                                public Object run(Object[] arg) throws Exception{
                                    final JSONArray adapterDataTemp = (JSONArray) arg[0];
                                    // View changes go through runOnUiThread so they run on the
                                    // main thread whichever thread executes this step.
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
                                            // An empty result, including one from a failed
                                            // request, shows the no-results text; any rows hide
                                            // it.
                                            textViewNoResultsFound.setVisibility(visibility);

                                            //Hide footer loading
                                            ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListViewData.getViewFooter();
                                            componentListViewLoadingFooter.setVisible(false);
                                        }
                                    });

                                    // Cleared here, right after the UI update is posted, which
                                    // lets the next refreshData call start a new load.
                                    promiseData = null;
                                    return null;
                                }
                            })

                            //Start promise
                            .fulfill(null);
        }
    }

    private void onClickItem(JSONObject itemData){
        if(itemData != null){
            // The "article" object is the one stored in the row by the load step, and its "url" is
            // the page opened.
            JSONObject article = itemData.optJSONObject("article");
            String articleUrl = article.optString("url");

            //Open news article website in web view
            String activityTitle2 = getResources().getString(R.string.activity_news_articles_browser_title);

            // The web view is titled with the browser title string rather than with the article's
            // own title.
            UtilsGoToActivity.goToActivityWebView(context, activityTitle2, articleUrl, 0, true);

            //Send click button to ga
            UtilsTracking.sendGAEvent(context, "ui_action_NewsArticles", "NewsArticles", "", 0L);
        }
    }

    private String getSourceSort(JSONArray sortBysAvailable){
        int index = UtilsJSON.JSONArrayIndexOf(sortBysAvailable, "popular", "latest", "top");
        String sort = sortBysAvailable.optString(index);
        return sort;
    }

    //endregion

}
