/*
 * Shows one trending-category article as a list row, with an image, a title and a description
 * taken from the "article" object of the row's JSON. When any of those three is empty, the row
 * fetches a link preview for the article URL through a Promise chain. It then fills the gaps on
 * the UI thread, writes them back into the JSON and stores the updated line in the chat database.
 * Image loads report success or failure to tracking, and a failed server image falls back to the
 * preview. Clicks and long clicks pass the row's JSON to an OnActionListener.
 */
package com.nordero.chat.Components.trendingCategory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.LinkPreview;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

public class ComponentTrendingCategoryArticleItem extends LinearLayout implements ComponentListViewDataItem {
    private Context context;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContainer;
    private CustomImageView customImageView;
    private TextView textViewTitle;
    private TextView textViewDescription;
    private ProgressBar progressBar;
    /**
     * Null while the row is unbound. Async callbacks check it to drop results meant for a row that
     * was reset or rebound.
     */
    private JSONObject itemData;
    private OnActionListener onActionListener;

    public ComponentTrendingCategoryArticleItem(Context context) {
        this(context, null);
    }

    public ComponentTrendingCategoryArticleItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentTrendingCategoryArticleItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_trending_category_article_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
        customImageView = (CustomImageView) findViewById(R.id.customImageView);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener == null) return;
                onActionListener.onClick(itemData);
            }
        });

        layoutContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onActionListener == null) return false;
                onActionListener.onLongClick(itemData);
                // Returning false leaves the long press unconsumed, so the click listener can also
                // fire when the press ends.
                return false;
            }
        });

        itemData = null;
    }

    /**
     * Needs data with an "article" object, and all three of title, description and image must be
     * non-empty to skip the network. For example, a title and an image with an empty description
     * still go through setLinkPreviewData with the article url.
     */
    public void setItemData(JSONObject data) {
        itemData = data;
        JSONObject articleDict = itemData.optJSONObject("article");
        String title = articleDict.optString("title");
        String description = articleDict.optString("description");
        String image = articleDict.optString("image");
        String url = articleDict.optString("url");

        if (title.length() > 0 && image.length() > 0 && description.length() > 0) {
            setTitle(title);
            setDescription(description);
            setImage(image, true);
        }
        else {
            setLinkPreviewData(url);
        }
    }

    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * Clearing itemData also makes pending image and preview callbacks return early for this
     * reused view.
     */
    public void resetItemData() {
        itemData = null;
        setTitle("");
        setDescription("");
        setImage(null, false);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void setTitle(String title) {
        // Text is parsed as HTML, so entities and simple tags from the feed or the preview show as
        // formatted text.
        textViewTitle.setText(Html.fromHtml(title));
    }

    private void setDescription(String description) {
        textViewDescription.setText(Html.fromHtml(description));
    }

    /**
     * isImageUrlFromServer is true when url came from the item's own data and false when it came
     * from a link preview, and it picks the failure path below.
     */
    private void setImage(String url, final boolean isImageUrlFromServer) {
        if (url == null) {
            // A null url clears the image by loading an empty URL with no callback, so no tracking
            // event is sent.
            customImageView.setUrl("", null, 0, 0, null);
            return;
        }

        int height = (int) UtilsScreen.convertDpToPixel(context, 100);
        final String imageUrl = url;

        customImageView.setUrl(imageUrl, "", 0, height, UtilsImage.ScalingLogic.CROP, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                // Ignores the result if the row was reset while the image loaded.
                if (itemData == null) return;

                String categoryId = itemData.optString("categoryId");
                String categoryName = itemData.optString("category", "");
                String articleUrl = itemData.optJSONObject("article").optString("url");

                // A failed server image falls back to the link preview, but a failed preview image
                // is only reported, so a broken preview image cannot start another preview fetch.
                if (drawable == null && isImageUrlFromServer) setLinkPreviewData(articleUrl);

                else if (drawable == null && !isImageUrlFromServer) {
                    UtilsTracking.sendFeedImageFabricEvent(categoryId, imageUrl, articleUrl);

                    // Log the load failure event
                    UtilsTracking.sendGAEvent(context, "ui_action_TrendImageLoad_Fail", categoryName, imageUrl, 0);
                }

                else {
                    // Log the load success event
                    UtilsTracking.sendGAEvent(context, "ui_action_TrendImageLoad_Success", categoryName, imageUrl, 0);
                }
            }
        });
    }

    private void setLinkPreviewData(String url) {
        if (url == null || url.length() == 0) {
            setTitle("");
            setDescription("");
            setImage(null, false);
            return;
        }

        final String requestUrl = url;
        // Captured now so the UI step can check that the row still holds the same item when the
        // preview arrives.
        final JSONObject requestItemData = itemData;

        Promise promise = new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                return LinkPreview.getLinkPreview(requestUrl);
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                final JSONObject json = (JSONObject) args[0];

                // View changes go through Utils.runOnUiThread because Android views may only be
                // touched on the UI thread.
                Utils.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        if (json == null) return;
                        // The row may have been reset or given another article meanwhile.
                        if (itemData == null || itemData != requestItemData) return;

                        String title = json.optString("title", "");
                        String description = json.optString("description", "");
                        // Defaults to null, so a preview without an image clears the image view
                        // through setImage.
                        String image = json.optString("image", null);
                        String titleCurrent = textViewTitle.getText().toString();
                        String descriptionCurrent = textViewDescription.getText().toString();
                        JSONObject articleDict = itemData.optJSONObject("article");

                        // Only empty fields are filled, so text already shown from the item's data
                        // is kept. A server title with an empty description, for example, gains
                        // only the preview description.
                        if (titleCurrent.isEmpty()) {
                            setTitle(title);
                            UtilsJSON.JSONObjectPut(articleDict, "title", title);
                        }

                        if (descriptionCurrent.isEmpty()) {
                            setDescription(description);
                            UtilsJSON.JSONObjectPut(articleDict, "description", description);
                        }

                        // The image is always replaced and marked as not from the server, so if it
                        // fails it is only tracked.
                        setImage(image, false);
                        UtilsJSON.JSONObjectPut(articleDict, "image", image);

                        // The edited article goes back into itemData and the line is passed to the
                        // chat database for the current user and the item's chatId, so later binds
                        // can use the stored values.
                        JSONObject previousStreamLine = itemData;
                        UtilsJSON.JSONObjectPut(itemData, "article", articleDict);

                        DataBaseFileChat dataBase = new DataBaseFileChat(UtilsUser.getUserId(), itemData.optString("chatId"));
                        dataBase.updateLine(previousStreamLine, itemData);
                    }
                });

                return null;
            }
        });

        // Runs only after both steps are chained, with null as the first step's input.
        promise.fulfill(null);
    }
}
