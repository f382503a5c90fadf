/*
 * A pager page with an image and an editable caption that passes caption edits, touches, Done or
 * back actions and clicks on the main layout to one OnActionEditTextListener. init inflates the
 * layout and, outside the layout editor only, attaches all the listeners. Every callback checks
 * the listener for null, so a page with no listener just does nothing. setImageView loads the
 * image into a square, while setCaption and getCaption read and write the caption field directly.
 */
package com.nordero.chat.Components.gallery;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Misc.CustomEditText;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsScreen;

/**
 * This component provides a page for the PreviewPager.
 */
public class ComponentGalleryPreviewPagerItem extends LinearLayout {
	private RelativeLayout layoutMain;
	private CustomImageView imageViewItem;
	private CustomEditText editTextCaption;
	private Context context;
	private OnActionEditTextListener onActionEditTextListener = null;

	public ComponentGalleryPreviewPagerItem(Context context) {
		this(context, null, 0);
	}

	public ComponentGalleryPreviewPagerItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentGalleryPreviewPagerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;

		final LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_gallery_preview_pager_item, this, true);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		imageViewItem = (CustomImageView) findViewById(R.id.imageViewItem);
		editTextCaption = (CustomEditText) findViewById(R.id.editTextCaption);

		// Initialize the component if not in Edit mode
		if (!isInEditMode()) {
			// Attach an event when the text changes
			editTextCaption.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				// Only spaces are stripped for the emptiness check, so "  " is not reported while
				// " a " is reported with its spaces kept; clearing the caption never notifies the
				// listener.
				public void afterTextChanged(Editable s) {
					// AFter the text has changed
					if (editTextCaption.getText().toString().replace(" ", "").length() > 0) {
                        // If the text is not empty
						String text;
						text = editTextCaption.getText().toString();
                        // Notify the listener
						if (onActionEditTextListener != null) {
							onActionEditTextListener.OnAfterTextChanged(text);
						}
					}
				}
			});

			// Detect the editor action on the caption text
			editTextCaption.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean result;

					result = false;

					// IME_NULL covers Enter on a hardware keyboard, where the event is not null;
					// the ACTION_DOWN filter makes the listener fire once per key press, while
					// hiding the keyboard and returning true happen for both the down and up
					// events.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
						// Get the text
						String text;

						text = editTextCaption.getText().toString();

						// Notify the listener and hide the keyboard
						if (onActionEditTextListener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
							onActionEditTextListener.OnActionDone(text);
						}
						Utils.setKeyboardVisible(context, editTextCaption, false);
						result = true;
					}

					// Return
					return result;
				}
			});
			editTextCaption.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean result;

					result = true;
					// Returning true consumes ACTION_DOWN, so the keyboard is shown here and
					// OnTouch is sent; all other actions return false and reach the EditText's own
					// handling.
					if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
						Utils.setKeyboardVisible(context, editTextCaption, true);
						if (onActionEditTextListener != null) {
							onActionEditTextListener.OnTouch();
						}
					} else {
						result = false;
					}

					return result;
				}
			});
			editTextCaption.setOnActionListener(new CustomEditText.OnActionListener() {
				// Back reports the current text through OnActionDone, the same as the Done key,
				// and always returns false.
				public boolean onBackClicked() {
					// Detect back key
					boolean result;

					result = false;

					String text;

					text = editTextCaption.getText().toString();

					if (onActionEditTextListener != null) {
						onActionEditTextListener.OnActionDone(text);
					}

					// Return
					return result;
				}
			});

			// Detect if the layout has been clicked
			layoutMain.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (onActionEditTextListener != null) {
						onActionEditTextListener.OnClick();
					}
				}
			});

			// Modify the caption text style
			editTextCaption.setHorizontallyScrolling(false);
			// The caption wraps onto at most three lines instead of scrolling sideways.
			editTextCaption.setMaxLines(3);
		}
	}

	public void setImageView(String uri) {
		// Assign the image view url
		int width;

		// Load the image
		width = (int) UtilsScreen.convertDpToPixel(context, "300");
		imageViewItem.setUri(uri, width, width, null);
	}

	public ImageView getImageView() {
		return imageViewItem;
	}

	public void setCaption(String caption) {
		// Update the caption
		editTextCaption.setText(caption);
	}
	public String getCaption() {
		return editTextCaption.getText().toString();
	}
	public void setOnActionEditTextListener(OnActionEditTextListener onActionEditTextListener) {
		this.onActionEditTextListener = onActionEditTextListener;
	}

	// Interface for the page actions
	public interface OnActionEditTextListener {
		public void OnTouch();
		public void OnAfterTextChanged(String text);
		public void OnActionDone(String text);
		public void OnClick();
	}
}
