/*
 * Lets the user review up to five images passed as a JSON array string in the "uris" extra, page
 * through them, caption them, delete them or open one in the image editor, then returns the list
 * as a JSON string in the "result" extra. The shared state is the data array: the pager pages, the
 * thumbnail strip, the caption listeners and the result all read or write the same item objects in
 * it. init must fill selectionItems and then data before prepareSelectionLayout and prepareAdapter
 * run, because both index into them. Deleting an item and returning from the editor both rebuild
 * the pages from data afterwards.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordero.chat.Components.gallery.ComponentGalleryPreviewItem;
import com.nordero.chat.Components.gallery.ComponentGalleryPreviewPagerItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGalleryPreviewImage extends Activity {
	private final static String TAG = "ActivityGalleryPreviewImage";

	private Context context;

	private RelativeLayout layoutMain;
	private LinearLayout layoutSelection;
	private CustomViewPager customViewPager;
	private RelativeLayout layoutBubbleContainer;
	private RelativeLayout layoutBubble;
	private com.nordero.chat.Components.misc.ComponentTextView textViewBubble;

	private ComponentMenuBar componentMenuBar;

	private PagerAdapter pagerAdapter;
	/**
	 * Working list of items, each a JSONObject with "uri", an optional "caption" and an optional
	 * cached "bitmapThumbnail"; it never holds more entries than selectionItems has slots.
	 */
	private JSONArray data;
	private String chatId;

	private Button buttonSendMedia;

	private ComponentGalleryPreviewItem componentGalleryPreviewItem0;
	private ComponentGalleryPreviewItem componentGalleryPreviewItem1;
	private ComponentGalleryPreviewItem componentGalleryPreviewItem2;
	private ComponentGalleryPreviewItem componentGalleryPreviewItem3;
	private ComponentGalleryPreviewItem componentGalleryPreviewItem4;
	/**
	 * Fixed strip of five thumbnail slots; slot i shows data item i, and slots past the end of
	 * data are left empty.
	 */
	private ComponentGalleryPreviewItem[] selectionItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();
	}

	public void init()
	{
		context = this;

		setContentView(R.layout.activity_gallery_preview_image);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		layoutSelection = (LinearLayout) findViewById(R.id.layoutSelection);
		customViewPager = (CustomViewPager) findViewById(R.id.customViewPager);

		buttonSendMedia = (Button) findViewById(R.id.buttonSendMedia);

		componentGalleryPreviewItem0 = (ComponentGalleryPreviewItem) findViewById(R.id.componentMediaPreviewItem0);
		componentGalleryPreviewItem1 = (ComponentGalleryPreviewItem) findViewById(R.id.componentMediaPreviewItem1);
		componentGalleryPreviewItem2 = (ComponentGalleryPreviewItem) findViewById(R.id.componentMediaPreviewItem2);
		componentGalleryPreviewItem3 = (ComponentGalleryPreviewItem) findViewById(R.id.componentMediaPreviewItem3);
		componentGalleryPreviewItem4 = (ComponentGalleryPreviewItem) findViewById(R.id.componentMediaPreviewItem4);

		componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);

		layoutBubbleContainer = (RelativeLayout) findViewById(R.id.layoutBubbleContainer);
		layoutBubble = (RelativeLayout) findViewById(R.id.layoutBubble);
		textViewBubble = (com.nordero.chat.Components.misc.ComponentTextView) findViewById(R.id.textViewBubble);

		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);

		chatId = getIntent().getStringExtra("chatId");
		String strUris = getIntent().getStringExtra("uris");

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			componentMenuBar.setTitle(title);
		}

		componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
			@Override
			public void onClickButton(String id)
			{
				onClickMenuBarButton(id);
			}
		});

		// Must be built before initData, whose copy loop is capped by this array's length.
		selectionItems = new ComponentGalleryPreviewItem[] {componentGalleryPreviewItem0, componentGalleryPreviewItem1, componentGalleryPreviewItem2, componentGalleryPreviewItem3, componentGalleryPreviewItem4};

		JSONArray uris = UtilsJSON.createJSONArray(strUris);
		initData(uris);

		buttonSendMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onPressSendButton();
			}
		});

		prepareSelectionLayout(0);
		prepareAdapter();

		// Items past the fifth were already dropped by initData, so this only tells the user; for
		// example 7 uris give a data of 5 items and the toast.
		if (uris.length() > 5) { // max 5 media
			Toast.makeText(context, context.getResources().getString(R.string.media_preview_images_limit), Toast.LENGTH_SHORT).show();
		}
	}

	private void initData(JSONArray uris)
	{
		data = new JSONArray();
		// Copies references, not clones, so captions written later into data items also change the
		// objects of the parsed uris array.
		for (int i = 0; (i < uris.length()) && (i < selectionItems.length); i++) {
			JSONObject item = uris.optJSONObject(i);
			data.put(item);
		}
	}

	private void prepareAdapter()
	{
		pagerAdapter = new PagerAdapter() {
			// forces pages to be recreated on notifyDataSetChanged
			@Override
			public int getItemPosition(Object object)
			{
				return POSITION_NONE;
			}

			@Override
			public int getCount() {
				return data.length();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == ((View) object);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position)
			{
				ComponentGalleryPreviewPagerItem view = new ComponentGalleryPreviewPagerItem(context);
				// The position tag lets onActivityResult find the live page for the current item
				// with findViewWithTag.
				view.setTag(Integer.valueOf(position));
				final JSONObject item = data.optJSONObject(position);
				String uri = item.optString("uri");

				String caption = item.optString("caption", "");
				view.setImageView(uri);
				view.setCaption(caption);

				view.setOnActionEditTextListener(
						new ComponentGalleryPreviewPagerItem.OnActionEditTextListener() {
							@Override
							public void OnAfterTextChanged(String caption)
							{
								// Saving on every change keeps data in step with the text even if
								// the user never presses done.
								UtilsJSON.JSONObjectPut(item, "caption", caption);
							}

							@Override
							public void OnActionDone(String caption)
							{
								UtilsJSON.JSONObjectPut(item, "caption", caption);
								// Done brings back the thumbnail strip that OnTouch hid while the
								// caption was being typed.
								Utils.performAnimationAlpha(layoutSelection, 0, 300, 0f, 1f, new Runnable() {
									@Override
									public void run()
									{
										layoutSelection.setVisibility(View.VISIBLE);
									}
								});
							}

							@Override
							public void OnTouch()
							{
								// The strip is hidden while a caption is edited; onBackPressed
								// also shows it again if it is still GONE.
								Utils.performAnimationAlpha(layoutSelection, 0, 300, 1f, 0f, new Runnable() {
									@Override
									public void run()
									{
										layoutSelection.setVisibility(View.GONE);
									}
								});
								UtilsTracking.sendGAEvent(context, "ui_action_SendPictureWEdit", "AddCaption", "", 0);
							}

							@Override
							public void OnClick()
							{

							}
						}
				);

				container.addView(view, 0);

				return view;
			}
		};
		// Called once from init, after data is filled, because getCount reads data.length().
		customViewPager.setAdapter(pagerAdapter);
		// Keeps up to two pages on each side of the current one attached, so with five items most
		// pages stay alive while swiping.
		customViewPager.setOffscreenPageLimit(2);
		// Clears any listener left on the pager before the single page listener below is set.
		customViewPager.clearOnPageChangeListeners();
		customViewPager.setPageMargin((int) UtilsScreen.convertDpToPixel(context, 10));

		customViewPager.setOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
					{

					}

					@Override
					public void onPageSelected(int position)
					{
						// Moves the highlight in the strip to the slot that matches the page just
						// shown.
						if (position <= selectionItems.length) {
							for (int i = 0; i < selectionItems.length; i++) {
								selectionItems[i].setIsSelected(false);
							}
							selectionItems[position].setIsSelected(true);
						}
						UtilsTracking.sendGAEvent(context, "ui_action_SendPictureWEdit", "ClickOnPicInScroll", "", 0);
					}

					@Override
					public void onPageScrollStateChanged(int state)
					{
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							int position = customViewPager.getCurrentItem();

						}
					}
				}
		);
		customViewPager.setCurrentItem(0);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so the badge and bubble follow the stored visit count each time
		// the screen returns.
		showCheckOurNewFeatureBubble();
	}

	protected void onPause()
	{
		super.onPause();
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// An edited image replaces the current item's uri in three places: the live page, its
		// strip slot and data.
		if (requestCode == RequestCodes.REQUEST_CODE_IMAGE_EDIT) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				ComponentGalleryPreviewPagerItem view = (ComponentGalleryPreviewPagerItem) customViewPager.findViewWithTag(Integer.valueOf(customViewPager.getCurrentItem()));
				view.setImageView(uri.toString());

				int currentItem = customViewPager.getCurrentItem();
				selectionItems[currentItem].setImageViewUri(uri.toString(), null);
				UtilsJSON.JSONObjectPut(this.data.optJSONObject(currentItem), "uri", uri.toString());
				// Dropping the cached thumbnail makes the next prepareSelectionLayout load it
				// again from the new uri instead of showing the old bitmap.
				this.data.optJSONObject(currentItem).remove("bitmapThumbnail");

				// With getItemPosition returning POSITION_NONE, this makes the pager rebuild every
				// page from the updated data.
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}

	public void onBackPressed()
	{
		// The first back press while the strip is hidden only restores it; the next one closes the
		// screen without setting a result.
		if (layoutSelection.getVisibility() == View.GONE) {
			layoutSelection.setVisibility(View.VISIBLE);
		} else {
			finish();
			UtilsGoToActivity.setActivityTransition(context);
		}
	}

	private void onPressSendButton()
	{
		// The result is set and the activity closed only when the shake animation's end callback
		// runs.
		Utils.performAnimationShake(buttonSendMedia, null, new Runnable() {
			@Override
			public void run()
			{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("result", data.toString());
				setResult(Activity.RESULT_OK, resultIntent);

				finish();
				UtilsGoToActivity.setActivityTransition(context);
			}
		});
	}

	/**
	 * Resets all five slots first so a slot freed by a deletion shows nothing, then fills one slot
	 * per data item, using the cached bitmap when present and otherwise loading the uri and
	 * caching the bitmap it gets. selectedPosition must be a valid slot index, from 0 to 4.
	 */
	private void prepareSelectionLayout(int selectedPosition)
	{
		for (int i = 0; i < selectionItems.length; i++) {
			selectionItems[i].setIsSelected(false);
			selectionItems[i].setImageViewUri(null, null);
			selectionItems[i].setAlpha(1f);
		}

		for (int i = 0; i < data.length(); i++) {
			final int position = i;
			JSONObject item = data.optJSONObject(i);
			Bitmap bitmap = (Bitmap) item.opt("bitmapThumbnail");
			if (bitmap == null) {
				String uri = item.optString("uri");
				selectionItems[i].setImageViewUri(uri, new CustomImageView.OnActionListener() {
					@Override
					public void onLoadingFinished(Drawable drawable)
					{
						// cache the loaded thumbnail for later rebuilds of the selection
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						UtilsJSON.JSONObjectPut(data.optJSONObject(position), "bitmapThumbnail", bitmap);
					}
				});
			} else {
				selectionItems[i].setImageViewBitmap(bitmap);
			}

			// Each filled slot jumps the pager to its own item; position is copied to a final
			// local so each listener keeps its own index.
			selectionItems[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					customViewPager.setCurrentItem(position, true);
				}
			});
		}

		selectionItems[selectedPosition].setIsSelected(true);
	}

	private void onPressRemoveItem()
	{
		// The selected slot is found from the strip highlight, which onPageSelected keeps in step
		// with the pager; -1 means no slot is highlighted and nothing is removed.
		int selectedPosition = -1;
		for (int i = 0; i < selectionItems.length; i++) {
			if (selectionItems[i].isSelected()) {
				selectedPosition = i;
				break;
			}
		}

		if (selectedPosition > -1) {
			data = UtilsJSON.JSONArrayRemove(data, selectedPosition);

			if (data.length() > 0) {
				// Stays at the same index, or steps back one when the last item was removed; for
				// example, with 3 items, removing index 2 leaves 2 items and selects min(2, 1) =
				// 1, and removing index 0 selects 0.
				final int newSelectedPosition = Math.min(selectedPosition, data.length() - 1);
				// The strip is rebuilt only after the removed slot has faded out, so the fade
				// plays on the old thumbnail.
				Utils.performAnimationAlpha(selectionItems[selectedPosition], 0, 200, 1f, 0f, new Runnable() {
					@Override
					public void run()
					{
						prepareSelectionLayout(newSelectedPosition);
					}
				});

				if (pagerAdapter != null) {
					pagerAdapter.notifyDataSetChanged();
				}
				customViewPager.setCurrentItem(newSelectedPosition);
				customViewPager.invalidate();
				customViewPager.requestLayout();
			} else {
				// Removing the only item closes the screen without setting a result.
				finish();
			}
		}
	}

	private void onClickMenuBarButton(String id)
	{
		if (id.equals("delete")) {
			onPressRemoveItem();
			UtilsTracking.sendGAEvent(context, "ui_action_SendPictureWEdit", "Delete", "", 0);
		} else if (id.equals("edit")) {
			// Opens the editor on the page being shown; onActivityResult handles
			// REQUEST_CODE_IMAGE_EDIT results by writing the new uri back into that same position.
			JSONObject item = data.optJSONObject(customViewPager.getCurrentItem());
			String uri = item.optString("uri");
			UtilsGoToActivity.goToActivityImageEditor(context, chatId, uri);
			UtilsTracking.sendGAEvent(context, "ui_action_SendPictureWEdit", "Edit", "", 0);
		}
	}

	private void showCheckOurNewFeatureBubble()
	{
		// A missing key reads as 0, so the badge and bubble appear until the stored count becomes
		// positive; this method never writes the count.
		int value = UtilsLocalStorage.getLocalStorageInt(context, "settings", "imageEditorNumberOfVisits", 0);
		if (value <= 0) {
			componentMenuBar.setButtonBadgeVisible("edit", true);
			layoutBubbleContainer.setVisibility(View.VISIBLE);
			layoutBubbleContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					layoutBubbleContainer.setVisibility(View.GONE);
				}
			});
			// INVISIBLE rather than GONE keeps the bubble in layout, so it has its size once the
			// ready callback shows and animates it.
			layoutBubble.setVisibility(View.INVISIBLE);

			Utils.runOnUiThreadWhenViewReady(context, layoutBubble, new Runnable() {
				@Override
				public void run()
				{
					layoutBubble.setVisibility(View.VISIBLE);
					AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.image_editor_check_out_our_new_feature);
					layoutBubble.startAnimation(animationSet);
				}
			});
		} else {
			componentMenuBar.setButtonBadgeVisible("edit", false);
			layoutBubbleContainer.setVisibility(View.GONE);
		}
	}
}
