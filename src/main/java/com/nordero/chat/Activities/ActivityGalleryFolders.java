/*
 * Lists the device's images and videos grouped by their parent directory, on up to two tabbed
 * pages of a view pager, and opens a file screen for the folder the user taps. onCreate calls
 * init, which reads the intent extras, then builds the pager with its tabs and the two folder-list
 * adapters. Each onResume queries MediaStore once per media type through a Promise and applies the
 * new folder list on the UI thread. Folders are shown as rows of ComponentGalleryFoldersRow, with
 * several folders per row. When the file screen returns RESULT_OK, the result is passed on to this
 * activity's caller and the activity finishes.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.gallery.ComponentGalleryFoldersItem;
import com.nordero.chat.Components.gallery.ComponentGalleryFoldersRow;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;
import java.util.EnumSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGalleryFolders extends Activity {

	/**
	 * Values placed in the "folders" EnumSet extra to pick which pages exist; preparePagerAdapter
	 * always puts PHOTOS before VIDEOS, whatever order the set was built in.
	 */
	public static enum Folders {
		PHOTOS,
		VIDEOS
	}

	private static final String TAG = "ActivityUserProfile"; 

	private Context context;
	private String title, chatId;
	private boolean isProfilePicture;
	/**
	 * Tab selected at startup, read from the "tabIndex" extra with a default of 0; it must be
	 * below the number of tabs actually built.
	 */
	private int tabIndex;

	private RelativeLayout layoutMain;
	private CustomViewPager customViewPager;
	private ComponentTabs componentTabs;
	private ComponentMenuBar componentMenuBar;
	private PagerAdapter pagerAdapter;
	private ComponentListView componentListViewImages, componentListViewVideos;
	private BaseAdapter baseAdapterImages, baseAdapterVideos;
	/**
	 * Each array holds folder objects with folderPath, folderName, folderType and folderFiles. The
	 * load methods replace each array as a whole, so an adapter never reads a half-built list.
	 */
	private JSONArray responseImages, responseVideos;

	/**
	 * Must be supplied as an extra: preparePagerAdapter calls contains on it without checking for
	 * null.
	 */
	private EnumSet<Folders> folders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, which init calls, so this
		// line must stay ahead of init().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		init();

	}
	/**
	 * Binds the views, reads the launch extras, and sets up the pager and both adapters; no media
	 * is read here, only in onResume.
	 */
	public void init() {
		this.context = this;

		ActivityGalleryFolders.this.setContentView(R.layout.activity_gallery_folders);
		this.layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
		this.componentMenuBar = (ComponentMenuBar) this.findViewById(R.id.componentMenuBar);
		this.componentTabs = (ComponentTabs) this.findViewById(R.id.componentTabs);
		this.customViewPager = (CustomViewPager) this.findViewById(R.id.customViewPager);
		this.componentListViewImages = (ComponentListView) this.findViewById(R.id.componentListViewImages);
		this.componentListViewVideos = (ComponentListView) this.findViewById(R.id.componentListViewVideos);

		Utils.fixStatusBarHeight(this.context, this.layoutMain);

		this.chatId = this.getIntent().getStringExtra("chatId");
		this.title = this.getIntent().getStringExtra("title");
		this.tabIndex = this.getIntent().getIntExtra("tabIndex", 0);
		// The cast is unchecked, so the caller must put an EnumSet<Folders> under "folders".
		this.folders = (EnumSet<Folders>) this.getIntent().getSerializableExtra("folders");
		this.isProfilePicture = this.getIntent().getBooleanExtra("isProfilePicture", false);

		if (this.title != null) {
			this.componentMenuBar.setTitle(this.title);
		}

		// The pager goes first so the tabs exist before any page change reaches componentTabs. The
		// two list adapters start with empty arrays until onResume loads data.
		this.preparePagerAdapter();
		this.prepareImagesAdapter();
		this.prepareVideosAdapter();

	}
	public void onStart() {
		super.onStart();

	}
	public void onStop() {
		super.onStop();

	}
	/**
	 * Both media lists are reloaded every time the activity comes to the front, for example after
	 * the user comes back from the file screen, so newly added media shows up.
	 */
	protected void onResume() {
		super.onResume();
		this.getImagesData();
		this.getVideosData();

	}
	protected void onPause() {
		super.onPause();

	}
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}
	/**
	 * A successful pick in the launched file screen is passed on unchanged to whoever started this
	 * activity, and this screen closes, so the user goes straight back to that caller.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    if (resultCode == Activity.RESULT_OK) {
	        this.setResult(Activity.RESULT_OK, data);
	        this.finish();
	    }

	}
	/**
	 * An open popup takes the back press first. Only when none is visible does the activity
	 * finish, using the transition from UtilsGoToActivity.
	 */
	public void onBackPressed() {
		if (ComponentPopup.isVisible()) {
			ComponentPopup.hide();

		} else {
			this.finish();
			UtilsGoToActivity.setActivityTransition(this.context);

		}

	}

	private void preparePagerAdapter() {
		// One entry per page in display order: "name" is a fixed English label used for tracking,
		// and "text" is the localized tab title.
		final JSONArray tabTitles = new JSONArray();

		if (folders.contains(Folders.PHOTOS)) {
			tabTitles.put(UtilsJSON.createJSONObjectFromList(
				"name", "Photos", 
				"text", this.context.getResources().getString(R.string.activity_gallery_folders_pager_title_photos)
			));
		}
		if (folders.contains(Folders.VIDEOS)) {
			tabTitles.put(UtilsJSON.createJSONObjectFromList(
				"name", "Videos", 
				"text", this.context.getResources().getString(R.string.activity_gallery_folders_pager_title_videos)
			));
		}

		this.pagerAdapter = new PagerAdapter() {
			public CharSequence getPageTitle(int position) {
				return tabTitles.optJSONObject(position).optString("text");
			}
			public int getCount() {
				return tabTitles.length();
			}
			public boolean isViewFromObject(View view, Object object) {
				return view == (View) object;
			}
			public void destroyItem(ViewGroup container, int position, Object object) {
				View view = (View) object;
				container.removeView(view);
			}

			// Pages are not inflated here. Position 0 returns the layout's pageOne view, or
			// pageTwo when only videos were requested, and position 1 returns pageTwo, so the tab
			// order above decides which view each tab shows.
			public Object instantiateItem(ViewGroup container, int position) {
				// getCount is at most two, so only positions 0 and 1 occur. For example, with
				// folders={VIDEOS} the count is 1, and position 0 maps to pageTwo.
				int resourceId = 0;
				switch (position) {
					case 0: {
						resourceId = folders.contains(Folders.PHOTOS) ? R.id.pageOne : R.id.pageTwo;
						break;
					}
					case 1: {
						resourceId = R.id.pageTwo;
						break;
					}
				}
				return ActivityGalleryFolders.this.findViewById(resourceId);

			}
		};

		ActivityGalleryFolders.this.customViewPager.setAdapter(pagerAdapter);
		// With a limit of 2 and no more than two pages, every page stays instantiated, so the
		// layout views returned by instantiateItem are not expected to go through destroyItem.
		ActivityGalleryFolders.this.customViewPager.setOffscreenPageLimit(2);
		ActivityGalleryFolders.this.customViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			// Keeps the tab strip in step when the user swipes between pages.
			public void onPageSelected(int position) {
				componentTabs.setSelectedTab(position, true);
			}
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					case ViewPager.SCROLL_STATE_IDLE: {
						int index = customViewPager.getCurrentItem();
						break;
					}
				}
			}
		});


		// The tabs are rebuilt from the adapter's titles in the same order, so a tab index always
		// equals a pager position; onSelectionChanged and the tracking lookup depend on that.
		ActivityGalleryFolders.this.componentTabs.removeAllTabs();
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			final String pageTitle = pagerAdapter.getPageTitle(i).toString();
			ActivityGalleryFolders.this.componentTabs.addTab(pageTitle);
		}

		ActivityGalleryFolders.this.componentTabs.setOnActionListener(new ComponentTabs.OnActionListener() {
			// Tapping a tab scrolls the pager and sends a tracking event named by that tab's
			// "name" field, not by its localized text.
			public void onSelectionChanged(int index) {
				ActivityGalleryFolders.this.customViewPager.setCurrentItem(index, true);
				String tabName = tabTitles.optJSONObject(index).optString("name");
				UtilsTracking.sendGAEvent(ActivityGalleryFolders.this.context, "ui_action_Gallery", "ClickOnTabs", tabName, 0L);
			}
		});

		ActivityGalleryFolders.this.componentTabs.setSelectedTab(this.tabIndex, false);
	}
	private void prepareImagesAdapter() {
		// The loading footer starts hidden; getImagesData shows it while a query runs and hides it
		// when the result is applied.
		final ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(this.context);
		this.componentListViewImages.addViewFooter(progressBarFooter);
		((ComponentListViewLoading) ActivityGalleryFolders.this.componentListViewImages.getViewFooter()).setVisible(false);
		ActivityGalleryFolders.this.componentListViewImages.setRefreshingTopEnabled(false);

		// Starting with an empty array makes getCount return 0 until the first load finishes.
		this.responseImages = new JSONArray();
		this.baseAdapterImages = new BaseAdapter() {
			public int getViewTypeCount() {
					return 1;
			}
			public int getItemViewType(int position) {
				int viewType = 0;
				return viewType;
			}
			// Returns rows, not folders: rows = ceil(folders / columns). With 7 folders and 3
			// columns, ceil(7/3) = 3 rows, and the last row holds a single folder.
			public int getCount() {
				int numberOfCols = ComponentGalleryFoldersRow.getNumberOfColumns(ActivityGalleryFolders.this.context);
				int numberOfRows = (int) Math.ceil(((float) ActivityGalleryFolders.this.responseImages.length()) / ((float) numberOfCols));
				return numberOfRows;
			}
			public Object getItem(int position) {
				Object object = ActivityGalleryFolders.this.responseImages.opt(position);
				return object;
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View view, final ViewGroup viewGroup) {
				// A recycled loading or blank view cannot be cast to a row, so it is never reused
				// here and a fresh blank view is returned in its place.
				if (view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
					return new ComponentListViewBlank(viewGroup.getContext());
				}

				if (view == null) {
					int viewType = this.getItemViewType(position);
					switch (viewType) {
						case 0: {
							view = new ComponentGalleryFoldersRow(viewGroup.getContext());
							break;
						}
					}

				}
				ComponentGalleryFoldersRow componentGalleryFoldersRow = ((ComponentGalleryFoldersRow) view);
				// A recycled row may still show the folders of an earlier position, so it is
				// cleared before the slots for this position are filled.
				componentGalleryFoldersRow.resetItems();

				int numberOfCols = ComponentGalleryFoldersRow.getNumberOfColumns(ActivityGalleryFolders.this.context);
				for (int j = 0; j < numberOfCols; j++) {
					// Maps slot j of row position to a folder index. With 3 columns, row 2 covers
					// indexes 6, 7 and 8. With 7 folders, index 6 fills slot 0 and index 7 hits
					// the break, leaving the other slots empty.
					int absolutePosition = (position * numberOfCols + j);
					if (absolutePosition >= ActivityGalleryFolders.this.responseImages.length()) break;

					final JSONObject item = ActivityGalleryFolders.this.responseImages.optJSONObject(absolutePosition);
					componentGalleryFoldersRow.setItem(j, item);
					// The listener is set on the row for every filled slot, but each one sends
					// clicks to the same handler along with the clicked folder's data, so the last
					// one set behaves like the others.
					componentGalleryFoldersRow.setOnActionListener(new ComponentGalleryFoldersRow.OnActionListener() {
						public void onClick(JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
							ActivityGalleryFolders.this.onClickListViewImagesItem(itemData, componentGalleryFoldersItem);
						}
						public void onLongClick(JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
							ActivityGalleryFolders.this.onLongClickListViewImagesItem(itemData, componentGalleryFoldersItem);
						}
					});
				}

				return view;
			}
		};
		ActivityGalleryFolders.this.componentListViewImages.setAdapter(baseAdapterImages);
		// No scroll event loads more data; the whole folder list comes from the single query in
		// getImagesData.
		ActivityGalleryFolders.this.componentListViewImages.setOnActionListener(new ComponentListView.OnActionListener() {
			public void onRefreshTop() {
			}
			public void onScrollStart() {
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int position, int visibleItemCount, int lastItem, int headerViewsTop, int headerViewsHeight, int height, int footerViewsBottom, int footerViewsHeight) {
			}
			public void onScrollReachedTop() {
			}
			public void onScrollReachedBottom() {
			}
			public void onScrollStop() {
			}
		});

	}

	/**
	 * Builds the videos page the same way as prepareImagesAdapter, but reads responseVideos and
	 * sends taps to the video handlers.
	 */
	private void prepareVideosAdapter() {
		final ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(this.context);
		this.componentListViewVideos.addViewFooter(progressBarFooter);
		((ComponentListViewLoading) ActivityGalleryFolders.this.componentListViewVideos.getViewFooter()).setVisible(false);
		ActivityGalleryFolders.this.componentListViewVideos.setRefreshingTopEnabled(false);

		this.responseVideos = new JSONArray();
		this.baseAdapterVideos = new BaseAdapter() {
			public int getViewTypeCount() {
					return 1;
			}
			public int getItemViewType(int position) {
				int viewType = 0;
				return viewType;
			}
			public int getCount() {
				// Same row count rule as for images: ceil(video folders / columns).
				int numberOfCols = ComponentGalleryFoldersRow.getNumberOfColumns(ActivityGalleryFolders.this.context);
				int numberOfRows = (int) Math.ceil(((float) ActivityGalleryFolders.this.responseVideos.length()) / ((float) numberOfCols));
				return numberOfRows;
			}
			public Object getItem(int position) {
				Object object = ActivityGalleryFolders.this.responseVideos.opt(position);
				return object;
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View view, final ViewGroup viewGroup) {
				if (view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
					return new ComponentListViewBlank(viewGroup.getContext());
				}

				if (view == null) {
					int viewType = this.getItemViewType(position);
					switch (viewType) {
						case 0: {
							view = new ComponentGalleryFoldersRow(viewGroup.getContext());
							break;
						}
					}

				}
				ComponentGalleryFoldersRow componentGalleryFoldersRow = ((ComponentGalleryFoldersRow) view);
				componentGalleryFoldersRow.resetItems();

				int numberOfCols = ComponentGalleryFoldersRow.getNumberOfColumns(ActivityGalleryFolders.this.context);
				for (int j = 0; j < numberOfCols; j++) {
					// With 4 columns, row 1 covers video folders 4 to 7, and it stops at the first
					// index at or past the end of the array.
					int absolutePosition = (position * numberOfCols + j);
					if (absolutePosition >= ActivityGalleryFolders.this.responseVideos.length()) break;

					final JSONObject item = ActivityGalleryFolders.this.responseVideos.optJSONObject(absolutePosition);
					componentGalleryFoldersRow.setItem(j, item);
					componentGalleryFoldersRow.setOnActionListener(new ComponentGalleryFoldersRow.OnActionListener() {
						public void onClick(JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
							ActivityGalleryFolders.this.onClickListViewVideosItem(itemData, componentGalleryFoldersItem);
						}
						public void onLongClick(JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
							ActivityGalleryFolders.this.onLongClickListViewVideosItem(itemData, componentGalleryFoldersItem);
						}
					});
				}

				return view;
			}
		};
		ActivityGalleryFolders.this.componentListViewVideos.setAdapter(baseAdapterVideos);
		ActivityGalleryFolders.this.componentListViewVideos.setOnActionListener(new ComponentListView.OnActionListener() {
			public void onRefreshTop() {
			}
			public void onScrollStart() {
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int position, int visibleItemCount, int lastItem, int headerViewsTop, int headerViewsHeight, int height, int footerViewsBottom, int footerViewsHeight) {
			}
			public void onScrollReachedTop() {
			}
			public void onScrollReachedBottom() {
			}
			public void onScrollStop() {
			}
		});

	}

	/**
	 * Shows the loading footer, then builds the image folder list from MediaStore and applies it
	 * on the UI thread.
	 */
	private void getImagesData() {
		((ComponentListViewLoading) ActivityGalleryFolders.this.componentListViewImages.getViewFooter()).setVisible(true);

		new Promise().then(new PromiseRunnableThen() {
			public Object run(Object[] arg) throws Exception {
				// The list is built locally and assigned only when complete, so the adapter keeps
				// showing the previous list while the query runs.
				final JSONArray images = new JSONArray();
				// Grouping is keyed by the parent directory's name alone, so directories with the
				// same name at different paths share one entry, which keeps the folderPath of the
				// first file seen. The map's insertion order matches the order of the images
				// array.
				final LinkedHashMap<String, JSONObject> linkedHashMap = new LinkedHashMap<String, JSONObject>();

				// Sorting by DATE_MODIFIED descending means folders appear in the order of their
				// newest file, and files within a folder run newest first. For example, a folder
				// whose latest photo is the newest on the device comes first.
				Cursor imagesCursor = ActivityGalleryFolders.this.context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION },
						null,
						null,
						MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

				while (imagesCursor.moveToNext()) {
					String url = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					long time = imagesCursor.getLong(imagesCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
					int orientationColumnIndex = imagesCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
					// The stored EXIF-style orientation goes into each file item, so later screens
					// can rotate the picture.
					int orientation = imagesCursor.getInt(orientationColumnIndex);

					String uri = "file://" + url;
					File file = new File(url);
					String folderName = file.getParentFile().getName();
					if (!linkedHashMap.containsKey(folderName)) {
						String folderPath = file.getParentFile().getAbsolutePath();
						JSONObject folderItem = UtilsJSON.createJSONObjectFromList(
							"folderPath", folderPath,
							"folderName", folderName,
							"folderType", "images",
							"folderFiles", new JSONArray()
						);
						linkedHashMap.put(folderName, folderItem);
						// The same JSONObject goes into both the map and the result array, so
						// files added later through the map entry also appear in the array.
						images.put(folderItem);
					}

					// The folder entry is always present at this point, because it was created
					// above on that folder's first file.
					JSONArray folderFiles = linkedHashMap.get(folderName).optJSONArray("folderFiles");
					JSONObject fileItem = UtilsJSON.createJSONObjectFromList(
						"uri", uri,
						"time", time,
						"id", imagesCursor.getLong(imagesCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)),
						"type", "image",
						"orientation", orientation
					);
					folderFiles.put(fileItem);
				}

				// The cursor is closed only after all rows have been read; an exception thrown
				// inside the loop skips this line.
				imagesCursor.close();

				// Adapter data and notifyDataSetChanged must change on the UI thread, so the
				// result is handed over with runOnUiThread, whichever thread the Promise ran on.
				ActivityGalleryFolders.this.runOnUiThread(new Runnable() {
					public void run() {
						((ComponentListViewLoading) ActivityGalleryFolders.this.componentListViewImages.getViewFooter()).setVisible(false);
						ActivityGalleryFolders.this.responseImages = images;
						ActivityGalleryFolders.this.baseAdapterImages.notifyDataSetChanged();
						
					}
				});

				return null;
			}
		})
		.fulfill(null);
	}
	/**
	 * Same as getImagesData for videos, except that no orientation is read, file items have type
	 * "video", and folders have folderType "videos".
	 */
	private void getVideosData() {
		((ComponentListViewLoading) ActivityGalleryFolders.this.componentListViewVideos.getViewFooter()).setVisible(true);

		new Promise().then(new PromiseRunnableThen() {
			public Object run(Object[] arg) throws Exception {
				final JSONArray videos = new JSONArray();
				final LinkedHashMap<String, JSONObject> linkedHashMap = new LinkedHashMap<String, JSONObject>();

				Cursor videosCursor = ActivityGalleryFolders.this.context.getContentResolver().query(
						Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { Video.Media.DATA, Video.Media.DATE_MODIFIED, Video.Media._ID },
						null,
						null,
						Video.Media.DATE_MODIFIED + " DESC");

				while (videosCursor.moveToNext()) {
					String url = videosCursor.getString(videosCursor.getColumnIndex(Video.Media.DATA));
					long time = videosCursor.getLong(videosCursor.getColumnIndex(Video.Media.DATE_MODIFIED));

					String uri = "file://" + url;
					File file = new File(url);
					String folderName = file.getParentFile().getName();
					if (!linkedHashMap.containsKey(folderName)) {
						String folderPath = file.getParentFile().getAbsolutePath();
						JSONObject folderItem = UtilsJSON.createJSONObjectFromList(
							"folderPath", folderPath,
							"folderName", folderName,
							"folderType", "videos",
							"folderFiles", new JSONArray()
						);
						linkedHashMap.put(folderName, folderItem);
						videos.put(folderItem);
					}

					JSONArray folderFiles = linkedHashMap.get(folderName).optJSONArray("folderFiles");
					JSONObject fileItem = UtilsJSON.createJSONObjectFromList(
						"uri", uri,
						"time", time,
						"id", videosCursor.getLong(videosCursor.getColumnIndex(Video.Media._ID)),
						"type", "video"
					);
					folderFiles.put(fileItem);
				}

				videosCursor.close();

				ActivityGalleryFolders.this.runOnUiThread(new Runnable() {
					public void run() {
						((ComponentListViewLoading) ActivityGalleryFolders.this.componentListViewVideos.getViewFooter()).setVisible(false);
						// The swap and the refresh happen together on the UI thread, so getCount
						// and getView read the same array.
						ActivityGalleryFolders.this.responseVideos = videos;
						ActivityGalleryFolders.this.baseAdapterVideos.notifyDataSetChanged();
						
					}
				});

				return null;
			}
		})
		.fulfill(null);
	}

	/**
	 * Opens the file screen for the tapped image folder, allowing one selection when picking a
	 * profile picture and up to five otherwise.
	 */
	private void onClickListViewImagesItem(JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
		final int selectionLimit;
		if (this.isProfilePicture) {
			selectionLimit = 1;
		} else {
			selectionLimit = 5;
		}

		String folderPath = itemData.optString("folderPath");
		String folderName = itemData.optString("folderName");
		String folderType = itemData.optString("folderType");
		JSONArray folderFiles = itemData.optJSONArray("folderFiles");

		// chatId and title are passed on unchanged, along with the folder's already-loaded file
		// list, so the file screen does not need to query MediaStore again.
		UtilsGoToActivity.goToActivityGalleryFiles(this.context, this.chatId, this.title, folderPath, folderName, folderType, folderFiles, selectionLimit, this.isProfilePicture);
	}
	/**
	 * A long press on an image folder does nothing.
	 */
	private void onLongClickListViewImagesItem(final JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
	}
	/**
	 * Opens the file screen for a video folder with a selection limit of 1 and a false
	 * profile-picture flag, whatever isProfilePicture holds.
	 */
	private void onClickListViewVideosItem(JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
		String folderPath = itemData.optString("folderPath");
		String folderName = itemData.optString("folderName");
		String folderType = itemData.optString("folderType");
		JSONArray folderFiles = itemData.optJSONArray("folderFiles");

		UtilsGoToActivity.goToActivityGalleryFiles(this.context, this.chatId, this.title, folderPath, folderName, folderType, folderFiles, 1, false);
	}
	/**
	 * A long press on a video folder does nothing.
	 */
	private void onLongClickListViewVideosItem(final JSONObject itemData, ComponentGalleryFoldersItem componentGalleryFoldersItem) {
	}

}
