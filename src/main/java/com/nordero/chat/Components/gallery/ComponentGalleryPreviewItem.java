/*
 * Shows a single preview thumbnail, loaded from a uri at a fixed size or set directly from a
 * bitmap, with a highlighted background while selected. Selection is kept in its own flag rather
 * than in View's selected state, and isSelected() reports that flag.
 */
package com.nordero.chat.Components.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsScreen;

public class ComponentGalleryPreviewItem extends LinearLayout {

    private RelativeLayout layoutMain;
    private CustomImageView imageViewItem;

    private Context context;

    /**
     * Kept apart from View's selected state; calling setSelected does not change it.
     */
    private boolean isSelected;

    public ComponentGalleryPreviewItem(Context context){
        this(context, null, 0);
    }

    public ComponentGalleryPreviewItem(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ComponentGalleryPreviewItem(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle){

        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.component_gallery_preview_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        imageViewItem = (CustomImageView) findViewById(R.id.imageViewItem);

        // Must run after layoutMain is looked up, since it sets that view's background. Every item
        // therefore starts without a highlight.
        setIsSelected(false);

        if(isInEditMode()) {
        }
    }

    public void setImageViewUri(String Uri, CustomImageView.OnActionListener onLoadingFinished){
        // The pixel size converted from 65 dp is used as both target width and height.
        int imageSize = (int) UtilsScreen.convertDpToPixel(context, "65");

        // A null uri clears the image instead of loading, and the loading listener is then not
        // passed on.
        if(Uri != null) {
            imageViewItem.setUri(Uri, imageSize, imageSize, onLoadingFinished);
        } else {
            imageViewItem.setImageBitmap(null);
        }
    }
    public void setImageViewBitmap(Bitmap bitmap){
        imageViewItem.setImageBitmap(bitmap);
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        
        if(isSelected){
            layoutMain.setBackgroundResource(R.drawable.background_component_media_preview_item);
        } else {
            // Resource id 0 removes the background.
            layoutMain.setBackgroundResource(0);
        }
    }

    /**
     * Overrides View.isSelected, so any code checking selection on this view reads the flag set by
     * setIsSelected.
     */
    @Override
    public boolean isSelected() {
        return isSelected;
    }
}
