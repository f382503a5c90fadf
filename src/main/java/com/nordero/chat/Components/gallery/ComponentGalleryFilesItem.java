/*
 * Shows one media file as a tappable thumbnail cell with a check mark, bound to a JSON object that
 * carries id, orientation, type, uri and isSelected. The layout is inflated once in init. After
 * that, setItemData pushes the fields into the image view and applies the stored selection.
 * setSelected keeps the check mark, the click layer's selected state and the JSON's isSelected key
 * in step. Clicks and long clicks on the click layer go, with the currently bound JSON, to
 * whichever listener was set last.
 */
package com.nordero.chat.Components.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class ComponentGalleryFilesItem extends LinearLayout {

    private RelativeLayout layoutMain;
    private CustomImageView customImageView;
    private RelativeLayout layoutClick;
    private ImageView imageViewChecked;

    /**
     * Bound JSON. It is null until setItemData runs and again after resetItemData, and listeners
     * then receive null.
     */
    private JSONObject itemData;

    private OnActionListener onActionListener = null;

    public interface OnActionListener{
        void onClick(JSONObject data);
        void onLongClick(JSONObject data);
    }

    private Context context;

    public ComponentGalleryFilesItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGalleryFilesItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGalleryFilesItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.component_gallery_files_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        customImageView = (CustomImageView) findViewById(R.id.customImageView);

        layoutClick = (RelativeLayout) findViewById(R.id.layoutClick);

        imageViewChecked = (ImageView) findViewById(R.id.imageViewChecked);


        // Listeners and the initial selection are set up only outside the layout editor preview.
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

                    // Returning true consumes the long press, so a plain click is not also
                    // delivered after it.
                    return true;
                }
            });

            // Runs while itemData is still null, so only the check mark and the click layer change
            // and no JSON is written.
            this.setSelected(false);
        }

    }

    public JSONObject getItemData(){
        return itemData;
    }
    public void setItemData(JSONObject data){

        itemData = data;

        long idLong = data.optLong("id");
        int orientation = data.optInt("orientation");
        String type = data.optString("type");
        String uri = data.optString("uri", "");
        // Missing keys fall back to 0, an empty string or false, so an object without isSelected
        // shows as unchecked.
        boolean isSelected = data.optBoolean("isSelected", false);


        // itemData is already assigned, so this call also writes the selection back into the same
        // JSON object.
        setSelected(isSelected);

        customImageView.setUri(uri, 0, 0, idLong, orientation, type, null);

    }
    public void resetItemData(){

        itemData = null;

        // Clearing the image means the previous file's thumbnail is not left on screen when a
        // different item is bound.
        customImageView.setUri("", 0, 0, null);

    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Reads isSelected() back rather than using the argument, so the child matches the state
        // the superclass stored.
        layoutClick.setSelected(this.isSelected());

        if(this.isSelected()){
            imageViewChecked.setVisibility(View.VISIBLE);
        } else {
            imageViewChecked.setVisibility(View.GONE);
        }

        // Writing the flag into the JSON keeps the selection with the data, so rebinding the same
        // object later restores the check mark. With no data bound, only the views change.
        if(itemData != null) {
            UtilsJSON.JSONObjectPut(itemData, "isSelected", isSelected());
        }

    }
}
