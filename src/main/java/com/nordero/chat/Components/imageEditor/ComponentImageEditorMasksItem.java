/*
 * Shows one tappable cell for a JSON record and displays that record's iconSmall URL in a
 * CustomImageView. A tap or a long press passes the stored record to the registered listener. The
 * tap handlers are attached only outside edit mode.
 */
package com.nordero.chat.Components.imageEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentImageEditorMasksItem extends LinearLayout {

	private Context context;

	private RelativeLayout layoutMain;

	private CustomImageView customImageViewSticker;

	/**
	 * Holds the record last passed to setItemData and stays null until then. resetItemData clears
	 * only the image, not this record.
	 */
	private JSONObject itemData;

	private OnActionListener onActionListener = null;
	public interface OnActionListener {
		void onClick(JSONObject data);
		void onLongClick(JSONObject data);
	}

	public ComponentImageEditorMasksItem(Context context) {
		this(context,null);
	}
	public ComponentImageEditorMasksItem(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public ComponentImageEditorMasksItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {

		this.context = context;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.component_image_editor_masks_item, this, true);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

		customImageViewSticker = (CustomImageView) findViewById(R.id.customImageViewSticker);

		if(!isInEditMode()) {
			itemData = null;
			customImageViewSticker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, the tap is ignored.
					if(onActionListener != null)
						onActionListener.onClick(itemData);
				}
			});
			customImageViewSticker.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(onActionListener != null)
						onActionListener.onLongClick(itemData);
					// Returning true marks the long press as consumed, so no ordinary click is
					// fired after it.
					return true;
				}
			});
		}

	}

	public JSONObject getItemData() {
		return itemData;
	}
	public void setItemData(JSONObject data) {
		itemData = data;
		// data must not be null. A missing iconSmall key gives an empty URL.
		String iconSmall = data.optString("iconSmall", "");
		customImageViewSticker.setUrl(iconSmall, 0, 0, null);
	}
	public void resetItemData() {
		customImageViewSticker.setUrl("", 0, 0, null);
	}

	public void setOnActionListener(OnActionListener listener) {
		onActionListener = listener;
	}

}
