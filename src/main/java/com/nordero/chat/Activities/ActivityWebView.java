/*
 * Loads the URL passed in the intent into a WebView with JavaScript turned on, under an optional
 * title in the menu bar. A progress bar is shown only for the first page loads, as many as the
 * progressBarCounter extra asks for. The time from the start of loading to the back press is sent
 * as a reading timing, and long presses either act as a plain click or, on an image, end the
 * activity and return that image's URL to the caller.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ActivityWebView extends Activity
{

    //
    // Constants Private
    //

    private static final String TAG = "ActivityArticles";

    // Variables Private
    private Context context;
    /**
     * Intent extras; title and url are null when the caller left them out.
     */
    private String title;
    private String url;
    private String initiatedBy;
    /**
     * Number of page loads that still show the progress bar; each finished load lowers it until it
     * reaches 0.
     */
    private int progressBarCounter;
    /**
     * When true, a long press acts as a normal click and no image can be picked.
     */
    private boolean isDisableLongClick;
    /**
     * Millisecond timestamps; the end stays 0 until the first back press, which is what keeps the
     * timing from being sent twice.
     */
    private long readingTimeStart;
    private long readingTimeEnd;

    // Variables UI
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;

    private WebView webView;
    private ProgressBar progressBar;


    //
    // Functions Override
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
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
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // An open popup is closed first, and the page stays open.
        if(ComponentPopup.isVisible())
        {
            ComponentPopup.hide();
        }
        else
        {
            // The timing is sent only once; for example, a start of 1000 and an end of 6000 report
            // 5000 ms under the URL.
            if(readingTimeEnd == 0)
            {
                readingTimeEnd = System.currentTimeMillis();

                UtilsTracking.sendGATiming(context, url, readingTimeEnd-readingTimeStart, "", "");
            }

            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }


    //
    // Functions Private
    //

    public void init()
    {
        context = this;

        setContentView(R.layout.activity_web_view);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Utils.fixStatusBarHeight(context, layoutMain);

        // Read data from intent
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        initiatedBy = getIntent().getStringExtra("initiatedBy");
        progressBarCounter = getIntent().getIntExtra("progressBarCounter", 0);
        isDisableLongClick = getIntent().getBooleanExtra("isDisableLongClick", false);

        // Without a title extra the menu bar keeps whatever title its layout gives it.
        if(title != null)
            componentMenuBar.setTitle(title);

        // Both times are reset here, before refreshData sets the start right after loading begins.
        readingTimeStart = 0;
        readingTimeEnd = 0;
        progressBar.setVisibility(View.GONE);

        final WebViewClient yourWebClient = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false; // let the WebView load the url itself
            }

            @Override
            public void onLoadResource (WebView view, String url)
            {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                // For example, with progressBarCounter 2 the bar appears for the first two page
                // loads and never again afterwards.
                if(progressBarCounter > 0)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if(progressBarCounter > 0)
                {
                    progressBar.setVisibility(View.GONE);

                    // The counter drops only when a load finishes while it is above 0, so it never
                    // goes below 0.
                    progressBarCounter--;
                }
            }
        };
        webView.setWebViewClient(yourWebClient);

        // enable javascript

        webView.getSettings().setJavaScriptEnabled(true);

        if(isDisableLongClick)
        {
            webView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Forwards the long press as a plain click and consumes it, so no selection or
                    // context menu appears.
                    webView.callOnClick();
                    return true;
                }
            });
            webView.setLongClickable(false);
        }
        else
        {

            webView.setOnLongClickListener(new View.OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View v)
                {
                    // The hit test tells what lies under the press; for an image its extra is the
                    // image URL.
                    WebView.HitTestResult result = webView.getHitTestResult();
                    String selection = result.getExtra();
                    if (result.getType() == WebView.HitTestResult.IMAGE_TYPE)
                    {
                        // return the image url to the caller
                        Intent intent = new Intent();
                        // The image URL is returned under "selection" with RESULT_OK, and the
                        // activity closes so the caller receives it.
                        intent.putExtra("selection", selection);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else
                    {
                        // Any other target, such as text or a link, only shows a toast, and the
                        // activity stays open.
                        Toast.makeText(context, "Not a valid image", Toast.LENGTH_SHORT).show();
                    }
                    // return true to prevent context menu from popping up
                    return true;
                }
            });
            webView.setLongClickable(true);
        }

        refreshData();
    }

    private void refreshData()
    {
        // Clearing the cache, including files on disk, makes the page load fresh from the network
        // on each call.
        webView.clearCache(true);
        webView.loadUrl(url);

        // The start time is set after loadUrl so the reading timing covers the page being loaded
        // and read.
        readingTimeStart = System.currentTimeMillis();
    }

    public JSONObject getParams_2()
    {
        // Wraps the current URL under the "url" key in a new object.
        JSONObject params = new JSONObject();
        UtilsJSON.JSONObjectPut(params, "url", url);
        return params;
    }
}
