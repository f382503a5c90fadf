/*
 * Groups the mask cells that the row layout already contains. setItem fills and shows one cell,
 * and resetItems clears and hides all of them. Cell tap events are forwarded to the row's own
 * listener.
 */
package com.nordero.chat.Components.imageEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentImageEditorMasksRow extends LinearLayout {

	private Context context;

	private RelativeLayout layoutMain;

	private LinearLayout layoutItems;

	/**
	 * Filled once in init, in child order, from layoutItems. Every child must be a
	 * ComponentImageEditorMasksItem or the cast fails. In edit mode the array stays null.
	 */
	private ComponentImageEditorMasksItem[] componentImageEditorMasksItems;

	private OnActionListener onActionListener = null;
	public interface OnActionListener {
		void onClick(JSONObject data);
		void onLongClick(JSONObject data);
	}

	public ComponentImageEditorMasksRow(Context context) {
		this(context,null);
	}
	public ComponentImageEditorMasksRow(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public ComponentImageEditorMasksRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {

		this.context = context;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.component_image_editor_masks_row, this, true);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

		layoutItems = (LinearLayout) findViewById(R.id.layoutItems);

		if(!isInEditMode()) {
			componentImageEditorMasksItems = new ComponentImageEditorMasksItem[layoutItems.getChildCount()];
			for (int i = 0; i < layoutItems.getChildCount(); i++) {
				componentImageEditorMasksItems[i] = (ComponentImageEditorMasksItem) layoutItems.getChildAt(i);
			}
		}
	}

	public void setItem(int index, JSONObject itemData) {
		// index must be between 0 and the number of cells minus 1.
		ComponentImageEditorMasksItem item = componentImageEditorMasksItems[index];
		// Records are compared by their JSON text. The image is blanked before loading only when
		// the record differs, so setting the same record again does not flash an empty cell.
		if(item.getItemData() == null || !item.getItemData().toString().equals(itemData.toString()))
			item.resetItemData();
		item.setItemData(itemData);
		// The wrapper reads onActionListener when an event fires, so a listener set on the row
		// later still receives events.
		item.setOnActionListener(new ComponentImageEditorMasksItem.OnActionListener() {
			@Override
			public void onClick(JSONObject data) {
				if(onActionListener != null)
					onActionListener.onClick(data);
			}

			@Override
			public void onLongClick(JSONObject data) {
				if(onActionListener != null)
					onActionListener.onLongClick(data);
			}
		});
		item.setVisibility(VISIBLE);
	}
	/**
	 * INVISIBLE keeps each cell's space, so the row's layout does not shift when cells are
	 * emptied.
	 */
	public void resetItems() {
		for(int i = 0; i < componentImageEditorMasksItems.length; i++) {
			componentImageEditorMasksItems[i].resetItemData();
			componentImageEditorMasksItems[i].setVisibility(INVISIBLE);
			// Detaching the listener stops an emptied cell from reporting taps with its old
			// record.
			componentImageEditorMasksItems[i].setOnActionListener(null);
		}
	}

	public void setOnActionListener(OnActionListener listener) {
		onActionListener = listener;
	}

	/**
	 * Returns 3 regardless of the context passed in.
	 */
	public static int getNumberOfColumns(Context context) {
		return 3;
	}
}
