/*
 * Shows a title and a list of checkbox rows built from a JSONArray of option objects, each read
 * for a "text" label and an "isChecked" flag. Toggling a row flips its checkbox and writes the new
 * state back into that same JSON object. The array handed to onClickButtonOk therefore carries the
 * user's changes in place. Cancel hides the popup and reports no options. init leaves the list
 * empty and hidden, so options appear only after set.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.Components.checkBoxs.ComponentCheckBoxItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentPopupCheckboxOptions extends ComponentPopup {

	private TextView textViewTitle;
	private LinearLayout layoutOptions;
	
	private JSONArray options;
	
	private OnActionListener onActionListener = null;
	
	public ComponentPopupCheckboxOptions(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupCheckboxOptions(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupCheckboxOptions(Context context) {
		super(context);
	}
	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_checkbox_options, this, true);
		Button buttonOk = (Button)this.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		textViewTitle = (TextView)this.findViewById(R.id.textViewTitle);
		layoutOptions = (LinearLayout)this.findViewById(R.id.layoutOptions);
		if (!isInEditMode())
		{	
			// Starts as an empty array, so OK pressed before any set passes an empty array rather
			// than null.
			this.options = new JSONArray();
			layoutOptions.removeAllViews();
			layoutOptions.setVisibility(View.GONE);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null) {
						// Passes the options field, i.e. the array from the latest set, with
						// toggled flags already written into it.
						onActionListener.onClickButtonOk(options);
					}
				}
			});
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null) {
						onActionListener.onClickButtonCancel();
					}
				}
			});
		}
	}
	
	public void set(String title, JSONArray options)
	{
		textViewTitle.setText(title);
		// Null is replaced by an empty array, which then hides the option list.
		if (options == null) {
			options = new JSONArray();
		}
		this.options = options;
		if (options.length() == 0) {
			layoutOptions.setVisibility(View.GONE);
		}
		else
		{
			layoutOptions.setVisibility(View.VISIBLE);
			for (int i = 0; i < options.length(); i++) {
				// Captured as final so each row's listener updates its own JSON object; e.g.
				// toggling the row built from {"text":"A","isChecked":false} sets that object's
				// isChecked to true.
				final JSONObject option = options.optJSONObject(i);
				String text = option.optString("text");
				// A missing isChecked defaults to unchecked.
				boolean isChecked = option.optBoolean("isChecked", false);
				ComponentCheckBoxItem optionItem = new ComponentCheckBoxItem(context);
				optionItem.setTitle(text);
				optionItem.setIsChecked(isChecked);
				optionItem.setOnActionListener(new ComponentCheckBoxItem.OnActionListener() {
					@Override
					public void onItemClicked(ComponentCheckBoxItem item)
					{
						boolean isChecked = !item.getIsChecked();
						item.setIsChecked(isChecked);
						UtilsJSON.JSONObjectPut(option, "isChecked", isChecked);
					}
				});
				layoutOptions.addView(optionItem);
			}
		}
	}
	
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}
	
	public interface OnActionListener {
		void onClickButtonCancel();

		void onClickButtonOk(JSONArray options);
	}
	
}
