/*
 * Shows one trending story card with an HTML-rendered title, a description and an image, and fills
 * whatever the item data lacks from a link preview of its url. setItemData sizes the image and
 * text from the optional properties object. It then either loads the given image or, when the
 * title, description or image is empty, calls setLinkPreviewData. A server-supplied image that
 * fails to load also falls back to the link preview. Preview results are applied on the UI thread
 * only if the view still holds the same item object, and they are written back into that object
 * and to DataBaseFileChat. Clicks and long clicks on the container pass the current item to the
 * listener, and resetItemData clears the view for reuse.
 */
package com.nordero.chat.Components.homeTrending;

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
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

public class ComponentHomeTrendingItemTopStory extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContainer;
    private CustomImageView customImageView;
    private TextView textViewTitle;
    private TextView textViewDescription;
    private ProgressBar progressBar;
    /**
     * The JSON object currently shown; it is the caller's object, changed in place by clicks and
     * link previews, and it is null between resetItemData and the next setItemData.
     */
    private JSONObject itemData;
    private OnActionListener onActionListener;

    public ComponentHomeTrendingItemTopStory(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeTrendingItemTopStory(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeTrendingItemTopStory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }


    public void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_trending_item_top_story, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
        customImageView = (CustomImageView) findViewById(R.id.customImageView);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewDescription = (TextView) findViewById(R.id.textViewDescription);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        // A click adds action "article" to the item before handing it on, so the listener receives
        // the same object with that key added.
        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onActionListener != null) {
                    UtilsJSON.JSONObjectPut(itemData, "action", "article");
                    onActionListener.onClick(itemData);
                }
            }
        });

        // Returning false reports the long press as not consumed, so Android may still deliver the
        // normal click when the finger lifts.
        layoutContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onActionListener != null) {
                    onActionListener.onLongClick(itemData);
                }
                return false;
            }
        });

        itemData = null;
    }


    // ComponentListViewDataItem

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        String title = this.itemData.optString("title","");
        String description = this.itemData.optString("description","");
        String imageUrl = this.itemData.optString("image", "");

        String url = this.itemData.optString("url");

        // Properties are optional, and a missing imageHeight or imageWidth reads as 0; title and
        // description get the image width so the text column lines up with the image.
        JSONObject properties = this.itemData.optJSONObject("properties");
        if(properties!=null) {
            int imageHeight = properties.optInt("imageHeight");
            int imageWidth = properties.optInt("imageWidth");
            customImageView.setHeight(imageHeight);
            customImageView.setWidth(imageWidth);

            // A missing silhouetteResourceId defaults to -1, which clears the placeholder instead
            // of loading a resource.
            setSilhouetteResourceId(properties.optInt("silhouetteResourceId", -1));

            textViewTitle.setWidth(imageWidth);
            textViewDescription.setWidth(imageWidth);
        }

        // Only a fully populated item skips the preview fetch; for example, an item with a title
        // and image but an empty description still fetches the preview, which then fills only the
        // empty fields.
        if(title.length()>0 && imageUrl.length()>0 && description.length()>0) {
            setTitle(title);
            setDescription(description);
            setImage(imageUrl,true);
        }else {
            setTitle(title);
            setDescription(description);
            setLinkPreviewData(url);
        }
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Clearing itemData first makes pending image and preview callbacks return early, and the
        // text, placeholder and image are cleared so a recycled view shows nothing of its previous
        // item.
        itemData = null;

        setTitle("");
        setDescription("");

        setSilhouetteResourceId(-1);
        setImage(null,false);

        progressBar.setVisibility(GONE);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }




    /**
     * Text is parsed as HTML, so markup in the data is rendered and entities are decoded.
     */
    private void setTitle(String title) {
        this.textViewTitle.setText(Html.fromHtml(title));
    }

    private void setDescription(String description) {
        this.textViewDescription.setText(Html.fromHtml(description));
    }

    private void setSilhouetteResourceId(int silhouetteResourceId) {
        if(silhouetteResourceId==-1) {
            this.customImageView.setImageDrawable(null);
        }else {
            this.customImageView.setImageDrawable(getResources().getDrawable(silhouetteResourceId));
        }
    }

    private void setImage(final String imageUrl, final boolean isImageUrlFromServer) {
        // A null url clears the image view; this path passes no load callback, so there is no
        // tracking and no preview fallback.
        if(imageUrl==null) {
            customImageView.setUrl(imageUrl,null,0,0,false,null);
            return;
        }

        // The load is requested with 100dp converted to pixels, for example 200 px on a density-2
        // screen.
        int sizeImage = (int) UtilsScreen.convertDpToPixel(context, 100f);

        customImageView.setUrl(imageUrl,"",0,sizeImage,true,new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                // The view may have been reset while the image loaded, and then there is no item
                // to report on.
                if(itemData==null) {
                    return;
                }
                String feedId = itemData.optString("feedId");
                String category = itemData.optString("category","");
                String url = itemData.optString("url","");

                // A failed server image falls back to the link preview. A failed preview image
                // only records tracking events, because it was requested with isImageUrlFromServer
                // false, so a failing preview image cannot start another preview fetch.
                if((drawable==null) && (isImageUrlFromServer)) {
                    setLinkPreviewData(url);
                }else if((drawable==null) && (!isImageUrlFromServer)) {
                    UtilsTracking.sendFeedImageFabricEvent(feedId, imageUrl, url);
                    UtilsTracking.sendGAEvent(context,"ui_action_TrendImageLoad_Fail",category,imageUrl,0);
                }else {
                    UtilsTracking.sendGAEvent(context,"ui_action_TrendImageLoad_Success",category,imageUrl,0);
                }
            }
        });
    }

    private void setLinkPreviewData(final String url) {
        // Without a url there is nothing to preview, so the card is blanked.
        if((url==null) || (url.length()==0)) {
            setTitle("");
            setDescription("");
            setImage(null,false);
            return;
        }

        // The item being requested is kept by reference so that, when the preview arrives, the
        // code can tell whether the view has since been rebound to another item.
        final JSONObject requestItemData = itemData;

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                return LinkPreview.getLinkPreview(url);
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                // args[0] is the value returned by the previous step, which is the link preview
                // JSON or null.
                final JSONObject linkPreview = (JSONObject) args[0];
                Utils.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        // A null preview leaves whatever is already shown, and a preview for an
                        // item this view no longer shows is dropped.
                        if(linkPreview==null || itemData==null || itemData!=requestItemData) {
                            return;
                        }
                        String title = linkPreview.optString("title","");
                        String description = linkPreview.optString("description","");
                        String imageUrl = linkPreview.optString("image",null);

                        String titleBefore = textViewTitle.getText().toString();
                        String descriptionBefore = textViewDescription.getText().toString();

                        JSONObject oldItemData = itemData;

                        // Title and description are taken from the preview only where the card
                        // currently shows no text, and only then are they stored in the item.
                        if(titleBefore.isEmpty()) {
                            setTitle(title);
                            UtilsJSON.JSONObjectPut(itemData,"title",title);
                        }
                        if(descriptionBefore.isEmpty()) {
                            setDescription(description);
                            UtilsJSON.JSONObjectPut(itemData,"description",description);
                        }
                        // The preview image always replaces the current image and is stored even
                        // when null; a null image clears the view through setImage.
                        setImage(imageUrl,false);
                        UtilsJSON.JSONObjectPut(itemData,"image",imageUrl);

                        // The updated item is written back to the chat file chosen by the current
                        // user and the item's chatId.
                        DataBaseFileChat databaseChatFile = new DataBaseFileChat(UtilsUser.getUserId(),itemData.optString("chatId"));
                        databaseChatFile.updateLine(oldItemData,itemData);
                    }
                });
                return null;
            }
        }).fulfill(null);
    }
}
