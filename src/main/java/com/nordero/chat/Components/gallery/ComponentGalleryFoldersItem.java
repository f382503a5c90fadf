/*
 * Shows one gallery folder as a cell with a thumbnail of its first file, the folder name and the
 * number of files, and forwards clicks with the bound folder JSON. setItemData expects folderName
 * and a folderFiles array whose first element carries uri, id, type and orientation. The thumbnail
 * is looked up in the shared drawable cache under the uri plus a thumb suffix. On a miss it is
 * fetched from the MediaStore thumbnail store inside a Promise, rotated, cached and posted back
 * through runOnUiThread. An identity check on itemData lets a reused cell ignore a thumbnail that
 * finishes after the cell was rebound.
 */
package com.nordero.chat.Components.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentGalleryFoldersItem extends LinearLayout {

    private RelativeLayout layoutMain;
    private CustomImageView customImageView;
    private RelativeLayout layoutClick;
    private TextView textViewFolderName;
    private TextView textViewNumberOfImages;

    /**
     * The folder JSON currently bound, compared by reference when a thumbnail finishes loading.
     */
    private JSONObject itemData;

    private OnActionListener onActionListener = null;

    public interface OnActionListener{
        void onClick(JSONObject data);
        void onLongClick(JSONObject data);
    }

    private Context context;

    public ComponentGalleryFoldersItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGalleryFoldersItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGalleryFoldersItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.component_gallery_folders_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        customImageView = (CustomImageView) findViewById(R.id.customImageView);
        textViewFolderName = (TextView) findViewById(R.id.textViewFolderName);
        textViewNumberOfImages = (TextView) findViewById(R.id.textViewNumberOfImages);
        layoutClick = (RelativeLayout) findViewById(R.id.layoutClick);


        // Click handling is wired only outside the layout editor preview.
        if(!isInEditMode()) {

            itemData = null;

            layoutClick.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onActionListener != null){
                        onActionListener.onClick(itemData);
                    }
                }
            });
            layoutClick.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(onActionListener != null){
                        onActionListener.onLongClick(itemData);
                    }

                    // Consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

        }

    }

    public JSONObject getItemData(){
        return itemData;
    }
    public void setItemData(final JSONObject data){

        itemData = data;

        final String folderName = data.optString("folderName");
        final JSONArray folderFiles = data.optJSONArray("folderFiles");

        // Only the first file supplies the thumbnail, so folderFiles must hold at least one
        // object.
        final JSONObject firstItem = data.optJSONArray("folderFiles").optJSONObject(0);

        final String uri = firstItem.optString("uri", "");


        //load thumbnail from cache if pressent
        final CacheDrawables cacheDrawables = CacheDrawables.getInstance();
        // A file uri U is stored under U followed by thumb, so every folder whose first file has
        // the same uri shares one cache entry.
        final Drawable thumbImage = cacheDrawables.getValue(uri.toString() + "thumb");

        // On a cache hit the drawable is applied at once and no loading task is started.
        if (thumbImage != null) {
            customImageView.setImageDrawable(thumbImage);
        } else {

            //if thumbnail is not preset load it
            new Promise().then(
                new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        long id = firstItem.optLong("id");
                        // Files without a type are treated as images. Only the exact value video
                        // uses the video thumbnail table.
                        String type = firstItem.optString("type", "image");
                        int rotation = firstItem.optInt("orientation");

                        Bitmap bitmapImage;

                        if (type.equals("video")) {
                            // MINI_KIND asks MediaStore for the small thumbnail of the row with
                            // this id.
                            bitmapImage = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                        } else {
                            bitmapImage = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        }

                        // The stored orientation is applied as a rotation in degrees; at 90, the
                        // result's width and height swap. When no thumbnail exists and the bitmap
                        // is null, rotation is skipped.
                        if(rotation != 0 && bitmapImage != null) {
                            Matrix matrix = new Matrix();

                            matrix.setRotate(rotation);

                            // The final true asks for filtering, which smooths the rotated pixels.
                            bitmapImage = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);
                        }

                        // The drawable is built and cached even when bitmapImage is null, so later
                        // binds find that entry and skip the MediaStore lookup.
                        final Drawable imageThumbnail = new BitmapDrawable(context.getResources(), bitmapImage);
                        cacheDrawables.insert(uri.toString() + "thumb", imageThumbnail);

                        //run in UI thread
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reference equality. If setItemData has since bound another
                                // object, this result belongs to an older folder and is not shown,
                                // though it stays in the cache.
                                if (itemData == data) {
                                    customImageView.setImageDrawable(imageThumbnail);
                                }
                            }
                        });

                        return null;
                    }
                }
            ).fulfill(null);

        }

        textViewFolderName.setText(folderName);
        // Shows the number of entries in folderFiles; a three-element array shows 3.
        textViewNumberOfImages.setText(""+folderFiles.length());

    }
    /**
     * Clears the thumbnail and both labels. itemData itself is not cleared here.
     */
    public void resetItemData(){

        customImageView.setUrl("", 0, 0, null);
        textViewFolderName.setText("");
        textViewNumberOfImages.setText("");

    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

}
