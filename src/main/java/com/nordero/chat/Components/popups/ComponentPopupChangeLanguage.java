/*
 * Builds a popup listing the client languages as radio items, one per entry of two paired resource
 * arrays, with the item matching Globals.language pre-checked. Tapping the already checked item
 * only hides the popup. Tapping another item checks it, unchecks the other items in the container,
 * sends a tracking event and calls onLanguageChanged. That method stores the new code and a
 * language-changed flag in local storage, then restarts the app after 500 ms. Cancel hides the
 * popup and sends a cancel tracking event.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nordero.chat.Components.settings.ComponentLanguageItem;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

public class ComponentPopupChangeLanguage extends ComponentPopup {

	private LinearLayout languageContainer;
	private Button buttonCancel;
	
	public ComponentPopupChangeLanguage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupChangeLanguage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupChangeLanguage(Context context) {
		super(context);
	}
	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_change_language, this, true);
		languageContainer = (LinearLayout)this.findViewById(R.id.languageContainer);
		buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		if (!isInEditMode())
		{	
			// Both arrays are read by the same index, so name i of client_languages is shown for
			// code i of client_languages_codes.
			String[] languages = context.getResources().getStringArray(R.array.client_languages);
			String[] languageCodes = context.getResources().getStringArray(R.array.client_languages_codes);
			if ((languages != null) && (languageCodes != null))
			{
				for (int i = 0; i < languages.length; i++)
				{
					String language = languages[i];
					String languageCode = languageCodes[i];
					ComponentLanguageItem languageItem = new ComponentLanguageItem(context);
					languageItem.setLanguageCode(languageCode);
					languageItem.setTitle(language);
					// Items whose code equals Globals.language start checked; if none matches, no
					// item is checked.
					languageItem.setCheckRadioButton(Globals.language.equals(languageCode));
					languageItem.setOnActionListener(new ComponentLanguageItem.OnActionListener() {
						@Override
						public void onItemClicked(ComponentLanguageItem item)
						{
							// The checked state is read before any change, so a tap on the current
							// language closes the popup without saving or restarting.
							boolean isChecked = item.getIsChecked();
							if (isChecked)
							{
								ComponentPopup.hide();
							}
							else
							{
								item.setCheckRadioButton(true);
								String languageCode = item.getLanguageCode();
								if (languageContainer != null)
								{
									// Walks every child of the container and unchecks each
									// language item with a different code, leaving only the tapped
									// one checked; other child views are skipped.
									for (int i = 0; i < languageContainer.getChildCount(); i++)
									{
										View v = languageContainer.getChildAt(i);
										if (v instanceof ComponentLanguageItem)
										{
											String currentLanguageCode = ((ComponentLanguageItem)v).getLanguageCode();
											if (!currentLanguageCode.equals(languageCode))
											{
												((ComponentLanguageItem)v).setCheckRadioButton(false);
											}
										}
									}
								}
								UtilsTracking.sendGAEvent(context, "ui_action_Settings", "LanguageSelection", languageCode, 0L);
								onLanguageChanged(languageCode);
							}	
						}
					});
					// Inserted at index i so the on-screen order follows the resource arrays.
					languageContainer.addView(languageItem, i);
				}
			}
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					UtilsTracking.sendGAEvent(context, "ui_action_Settings", "LanguageSelection", "Cancel", 0L);
				}
			});
		}
	}
	
	private void onLanguageChanged(String languageCode)
	{
		UtilsLocalStorage.setLocalStorageString(context, "settings", "language", languageCode);
		// The flag is written together with the new code before the restart is scheduled.
		UtilsLocalStorage.setLocalStorageBoolean(context, "push", "language_changed", true);
		// The restart is posted 500 ms later on a Handler bound to the current thread's looper, so
		// this click callback returns first.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				Utils.restartApp(context, null);
			}
		}, 500);
	}
	
}
