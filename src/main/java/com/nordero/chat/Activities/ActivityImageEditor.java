/*
 * Lets the user edit a photo before it goes to a chat. The photo becomes the bottom child of
 * layoutLayers, and mask images from DataAccessLayerSettings.getMasks can be stacked above it,
 * then dragged, pinched, rotated, flipped, reordered or deleted; the whole picture can be turned
 * in 90-degree steps and cropped. Touches on layoutLayers go to the layer gestures or to the
 * crop-rectangle gestures, depending on whether layoutCrop is selected, which showLayoutCrop
 * toggles as setMenuState moves between IDLE, MASK and CROP. Each editing step first pushes a JSON
 * snapshot onto undoList, so undo and crop cancel can rebuild the views. On Done, getResultBitmap
 * flattens layers, crop and rotation into one bitmap that is saved and returned as the activity
 * result.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.imageEditor.ComponentImageEditorCrop;
import com.nordero.chat.Components.imageEditor.ComponentImageEditorMasksRow;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.tabs.ComponentTab;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base photo sits at child index 0 of layoutLayers and no handler lets it be selected, moved
 * in the stack or deleted. Mask layers take indexes 1 and up; higher indexes draw on top and are
 * hit-tested first.
 */
public class ActivityImageEditor extends Activity {
    private static final String TAG = "ActivityImageEditor";
    /**
     * Holds this activity; it is assigned at the start of init and passed to every utility and to
     * each view created here.
     */
    private Context context;

    private RelativeLayout layoutMain;

    private ComponentMenuBar componentMenuBar;

    private RelativeLayout layoutMasks;
    private ComponentTabs componentTabs;
    private CustomViewPager customViewPager;

    private RelativeLayout layoutContainer;
    private RelativeLayout layoutImage;

    private RelativeLayout layoutLayers;
    private RelativeLayout layoutBottomMenu;
    private RelativeLayout layoutBottomMenuLayers;
    private RelativeLayout layoutBottomMenuCrop;
    private ImageView imageViewButtonDelete;
    private ImageView imageViewButtonDown;
    private ImageView imageViewButtonUp;
    private ImageView imageViewButtonNext;
    private ImageView imageViewButtonFlipH;
    private ImageView imageViewButtonFlipV;
    private ImageView imageViewButtonUndo;

    /**
     * Frame that matches the on-screen rectangle of the base photo. Its crop X/Y/W/H are in its
     * own coordinates (0 to its width and height). Its selected flag also serves as the "crop
     * frame shown" flag read by onTouchImage and getResultBitmap.
     */
    private ComponentImageEditorCrop layoutCrop;
    private TextView textViewButtonCrop;
    private TextView textViewButtonReset;
    private TextView textViewButtonCancel;

    /**
     * Hidden in init and made visible only by the preview loop in preparePreviewImage.
     */
    private RelativeLayout layoutPreview;
    private ImageView imageViewPreview;

    /**
     * Speech-bubble views for the first-visit hint driven by showCheckOurNewFeatureBubble.
     */
    private RelativeLayout layoutBubbleContainer;
    private RelativeLayout layoutBubble;
    private ComponentTextView textViewBubble;

    /**
     * IDLE shows the layer buttons, MASK shows the mask picker, and CROP shows the crop frame with
     * its Crop/Reset/Cancel buttons; setMenuState applies each case.
     */
    private enum MenuState { IDLE, MASK, CROP };
    /**
     * Read by onBackPressed, the menu-bar toggles and scaleLayoutLayersToFitScreen; only
     * setMenuState writes it.
     */
    private MenuState menuState;

    /**
     * Mask categories; each object is read for "title", "name", "iconOn", "iconOff" and "images".
     * Pager page i and tab i both map to element i.
     */
    private JSONArray response;
    private PagerAdapter pagerAdapter;

    /**
     * Passed to UtilsMedia.getFile to choose where Done writes the result picture.
     */
    private String chatId;
    /**
     * Taken from the intent extra "url"; it becomes the base layer through the first addImage
     * call.
     */
    private String imagePath;

    /**
     * Two-entry touch coordinates: index 0 is the first pointer, and index 1 is the second
     * pointer, or a copy of the first when only one finger is down. Down events assign the same
     * freshly built array to pressed and moving, so the two refer to one array until a move event
     * replaces movingX.
     */
    private int[] pressedX;
    private int[] pressedY;
    private int[] movingX;
    private int[] movingY;
    private int[] releasedX;
    private int[] releasedY;
    /**
     * -1 means no layer is selected. setSelectedImage never stores 0, so any value above 0 names a
     * mask layer; restoreUndoState may set it back from a snapshot.
     */
    private int selectedImageIndex;
    /**
     * Start-of-gesture snapshot of the selected layer, or of the crop rectangle in crop mode. Each
     * move sets absolute values from this snapshot plus the total finger offset instead of adding
     * small steps.
     */
    private float pressedImageX;
    private float pressedImageY;
    private float pressedImageW;
    private float pressedImageH;
    private float pressedImageScale;
    private float pressedImageRotation;
    /**
     * pressedImageR is the rotation at the gesture start, pressedImageScale and
     * pressedImageRotation are the finger spacing and angle when the second finger landed, and
     * pressedImageRatio is width/height at that moment.
     */
    private float pressedImageR;
    private float pressedImageRatio;
    /**
     * divX and divY are thirds of the crop rectangle; partX and partY (0 to 2) name the grid cell
     * where the crop drag began.
     */
    private float divX;
    private float divY;
    private int partX;
    private int partY;

    /**
     * Snapshots with the newest last, capped at 100 entries by saveUndoState.
     */
    private Vector<JSONObject> undoList;

    /**
     * Set by refreshScreen; polled and cleared by the loop in preparePreviewImage.
     */
    private boolean isRefreshPreviewImageNeeded;

    /**
     * Deselects the current layer 2000 ms after the last layer interaction. onTouchLayerFinished
     * restarts the delay and onTouchLayerStarted cancels it.
     */
    private Handler handlerOnTouchLayerFinished;
    private Runnable runnableOnTouchLayerFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which happens inside init;
        // Android throws an AndroidRuntimeException if a window feature is requested after content
        // is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    /**
     * Initialize activity.
     */
    public void init() {
        // Views are looked up first because setMenuState, the listeners and addImage all use them.
        // Field setup comes next, then listeners, and finally the base image and mask pager.
        context = this;
        // Set the view
        setContentView(R.layout.activity_image_editor);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        layoutMasks = (RelativeLayout) findViewById(R.id.layoutMasks);
        componentTabs = (ComponentTabs) findViewById(R.id.componentTabs);
        customViewPager = (CustomViewPager) findViewById(R.id.customViewPager);
        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
        layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
        layoutLayers = (RelativeLayout) findViewById(R.id.layoutLayers);
        layoutBottomMenu = (RelativeLayout) findViewById(R.id.layoutBottomMenu);
        layoutBottomMenuLayers = (RelativeLayout) findViewById(R.id.layoutBottomMenuLayers);
        layoutBottomMenuCrop = (RelativeLayout) findViewById(R.id.layoutBottomMenuCrop);
        layoutCrop = (ComponentImageEditorCrop) findViewById(R.id.layoutCrop);
        imageViewButtonDelete = (ImageView) findViewById(R.id.imageViewButtonDelete);
        imageViewButtonDown = (ImageView) findViewById(R.id.imageViewButtonDown);
        imageViewButtonUp = (ImageView) findViewById(R.id.imageViewButtonUp);
        imageViewButtonNext = (ImageView) findViewById(R.id.imageViewButtonNext);
        imageViewButtonFlipH = (ImageView) findViewById(R.id.imageViewButtonFlipH);
        imageViewButtonFlipV = (ImageView) findViewById(R.id.imageViewButtonFlipV);
        imageViewButtonUndo = (ImageView) findViewById(R.id.imageViewButtonUndo);
        textViewButtonCancel = (TextView) findViewById(R.id.textViewButtonCancel);
        textViewButtonCrop = (TextView) findViewById(R.id.textViewButtonCrop);
        textViewButtonReset = (TextView) findViewById(R.id.textViewButtonReset);

        layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
        imageViewPreview = (ImageView) findViewById(R.id.imageViewPreview);

        layoutBubbleContainer = (RelativeLayout) findViewById(R.id.layoutBubbleContainer);
        layoutBubble = (RelativeLayout) findViewById(R.id.layoutBubble);
        textViewBubble = (ComponentTextView) findViewById(R.id.textViewBubble);

        Utils.fixStatusBarHeight(context, layoutMain);

        // Retrieve information
        imagePath = getIntent().getStringExtra("url");
        chatId = getIntent().getStringExtra("chatId");
        // Allocated with two entries so the touch handlers can read index 1 before any event has
        // arrived.
        pressedX = new int[2];
        pressedY = new int[2];
        movingX = new int[2];
        movingY = new int[2];
        releasedX = new int[2];
        releasedY = new int[2];
        // Starts with no selection; the base photo added below never becomes selected.
        selectedImageIndex = -1;
        undoList = new Vector<JSONObject>();
        isRefreshPreviewImageNeeded = false;
        // A Handler created here binds to the looper of the thread running init, so the delayed
        // deselect runs on the UI thread.
        handlerOnTouchLayerFinished = new Handler();
        runnableOnTouchLayerFinished = new Runnable() {
            public void run() {
                onTouchLayerFinishedRun();
            }
        };
        // Applied before any layer exists; layoutCrop is not selected yet, so
        // showLayoutCrop(false) does no offsetting and only refreshes.
        setMenuState(MenuState.IDLE);
        // Stays hidden until the preview loop delivers a first rendered bitmap.
        layoutPreview.setVisibility(View.GONE);

        // Set listeners
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            public void onClickButton(String buttonId) {
                onClickMenuBarButton(buttonId);
            }
        });
        // Every touch on the layer container goes through onTouchImage, which picks crop or layer
        // handling.
        layoutLayers.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return ActivityImageEditor.this.onTouchImage(view, event);
            }
        });
        imageViewButtonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonDelete();
            }
        });
        imageViewButtonDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonLayerDown();
            }
        });
        imageViewButtonUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonLayerUp();
            }
        });
        imageViewButtonFlipH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickLayerButtonFlipH();
            }
        });
        imageViewButtonFlipV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickLayerButtonFlipV();
            }
        });
        imageViewButtonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickLayerButtonNext();
            }
        });
        imageViewButtonUndo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonUndo();
            }
        });
        textViewButtonCrop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonCrop();
            }
        });
        textViewButtonReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonReset();
            }
        });
        textViewButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });

        // Some stuff to start
        addImage(imagePath, null, 0, 0);
        // The addImage call above runs while no layer exists, so it takes no undo snapshot and its
        // 0/0 size is ignored by the first-layer fitting path. The photo therefore can't be
        // removed by undo.
        prepareAdapterMasks();
    }

    /**
     * Method called when activity starts.
     */
    public void onStart() {
        super.onStart();
    }

    /**
     * Method called when activity stops.
     */
    public void onStop() {
        super.onStop();
    }

    /**
     * Method called when activity is resuming.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the visit counter it keeps counts resumes, not launches.
        showCheckOurNewFeatureBubble();
    }

    /**
     * Method called when activity is pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Method called when activity is focused.
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Method called when activity has result.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK from an activity started from here is passed back unchanged and the editor
        // closes. Other result codes leave the editor open.
        if (resultCode == RESULT_OK) {
            // Return result
            setResult(RESULT_OK, data);
            // Close activity
            finish();
        }
    }

    /**
     * Method called when back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an open popup, then the mask panel, then crop mode
        // (cancel restores the pre-crop snapshot); only in IDLE does the editor close.
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
        } else {
            // Is mask or crop?
            if (menuState == MenuState.MASK) {
                // Close mask panel
                setMenuState(MenuState.IDLE);
            } else if (menuState != MenuState.IDLE) {
                // Click on cancel button
                onClickButtonCancel();

            } else {
                // Send analytics event
                UtilsTracking.sendGAEvent(context, "ui_action_EditPictureBackPopup", "OK", "", 0);

                // Close activity
                finish();
                // The transition is applied after finish so it affects the closing animation.
                UtilsGoToActivity.setActivityTransition(context);
            }
        }
    }

    /**
     * Prepare adapter for masks.
     */
    private void prepareAdapterMasks() {
        // Get masks from DataAccessLayer
        response = DataAccessLayerSettings.getMasks();

        // Prepare view pager (this is what allows the user to scroll to each category)
        pagerAdapter = new PagerAdapter() {
            // Pages are built lazily by instantiateItem; each page is a ComponentListView for
            // category position. The view itself serves as the page key, which is why
            // isViewFromObject compares by identity and destroyItem removes that same object.
            @Override
            public CharSequence getPageTitle(int position) {
                // The "title" value of category position is the page title.
                return response.optJSONObject(position).optString("title");
            }

            @Override
            public int getCount() {
                // One page per category; an empty array yields a pager with no pages.
                return response.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (View) object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Get component container
                View view = getComponentListView(position);
                // Insert this into the final ListView
                container.addView(view);
                // Return component
                return view;
            }
        };
        // With an offscreen limit of 2, pages up to two positions away from the current one stay
        // attached, so nearby tabs don't rebuild their lists.
        customViewPager.setAdapter(pagerAdapter);
        customViewPager.setOffscreenPageLimit(2);
        customViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Swiping keeps the tab strip in step with the pager; the tab listener below drives
            // the other direction.
            @Override
            public void onPageSelected(int position) {
                // Update selected tab (tabs component)
                componentTabs.setSelectedTab(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Called when user stops scrolling
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int position = customViewPager.getCurrentItem();
                }
            }
        });

        // Load tabs icons and define action when user clicks on each tab
        componentTabs.removeAllTabs();
        // Each tab is added first with null icons. Two asynchronous downloads then fill the shared
        // drawables array, and whichever finishes second sets both icons. If either drawable never
        // arrives non-null, the tab keeps its initial icons.
        for (int i = 0; i < response.length(); i++) {
            JSONObject json = response.optJSONObject(i);
            String iconOn = json.optString("iconOn");
            String iconOff = json.optString("iconOff");
            // A final array, so both anonymous callbacks can write into it and see each other's
            // result.
            final Drawable[] drawables = { null, null };
            // Create tab
            componentTabs.addTab(drawables[0], drawables[1]);
            // Download on icon
            final ComponentTab componentTab = componentTabs.getTab(i);
            CustomImageView customImageViewOn = new CustomImageView(context);
            customImageViewOn.setUrl(iconOn, 0, 0, new CustomImageView.OnActionListener() {
                public void onLoadingFinished(Drawable drawable) {
                    drawables[0] = drawable;
                    if (drawables[0] != null && drawables[1] != null) {
                        componentTab.setIcon(drawables[0], drawables[1]);
                    }
                }
            });
            // Download off icon
            CustomImageView customImageViewOff = new CustomImageView(context);
            customImageViewOff.setUrl(iconOff, 0, 0, new CustomImageView.OnActionListener() {
                public void onLoadingFinished(Drawable drawable) {
                    drawables[1] = drawable;
                    if (drawables[0] != null && drawables[1] != null) {
                        componentTab.setIcon(drawables[0], drawables[1]);
                    }
                }
            });
        }

        // Listen for clicks on tabs
        componentTabs.setOnActionListener(new ComponentTabs.OnActionListener() {
            // A tab tap scrolls the pager with animation and logs the category's "name" field.
            public void onSelectionChanged(int selectedTab) {
                // Select a tab (scroll to the respective ListView/ViewPager item)
                customViewPager.setCurrentItem(selectedTab, true);
                // Send analytics event
                String maskCategory = response.optJSONObject(selectedTab).optString("name");
                UtilsTracking.sendGAEvent(context, "ui_action_SelectMask", "ClickOnTab", maskCategory, 0);
            }
        });

        // Show first tab by default (manual)
        componentTabs.setSelectedTab(0, false);
    }

    /**
     * Get component ListView to show items.
     *
     * @param index
     * @return
     */
    private View getComponentListView(final int index) {
        // Builds one page: a list with a hidden loading footer and pull-to-refresh at the top
        // disabled. Rows come from the adapter below, and each row holds getNumberOfColumns masks.
        ComponentListView componentListView = new ComponentListView(context);
        componentListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading) componentListView.getViewFooter()).setVisible(false);
        componentListView.setRefreshingTopEnabled(false);

        // Adapter
        BaseAdapter baseAdapter = new BaseAdapter() {
            // A single view type, so convertView is either a mask row, one of the special
            // loading/blank views, or null.
            public int getViewTypeCount() {
                return 1;
            }

            public int getItemViewType(int position) {
                int type = 0;
                return type;
            }

            // Rows = ceil(images / columns). For example, 10 images in 4 columns give ceil(2.5) =
            // 3 rows, the last holding 2. The category must contain an "images" array:
            // optJSONArray returns null otherwise, and length() would throw.
            public int getCount() {
                JSONArray jsonArray = response.optJSONObject(index).optJSONArray("images");
                int numberOfCols = ComponentImageEditorMasksRow.getNumberOfColumns(context);
                int count = (int)Math.ceil((float)jsonArray.length() / numberOfCols);
                return count;
            }

            public Object getItem(int position) {
                JSONArray jsonArray = response.optJSONObject(index).optJSONArray("images");
                return jsonArray.opt(position);
            }

            public long getItemId(int position) {
                return position;
            }

            // Recycled loading or blank views are replaced by a new blank view. Anything else is
            // reused as a masks row, or a new row is created when convertView is null.
            public View getView(int position, View convertView, ViewGroup parent) {
                // Loading
                if (convertView instanceof ComponentListViewLoading) {
                    convertView = new ComponentListViewBlank(parent.getContext());
                    // Error message
                } else if (convertView instanceof ComponentListViewBlank) {
                    convertView = new ComponentListViewBlank(parent.getContext());
                    // Regular row
                } else {
                    if (convertView == null) {
                        int typeView = getItemViewType(position);
                        convertView = new ComponentImageEditorMasksRow(parent.getContext());
                    }
                    // Populate row
                    JSONArray jsonArray = response.optJSONObject(index).optJSONArray("images");
                    final ComponentImageEditorMasksRow componentImageEditorMasksRow = (ComponentImageEditorMasksRow) convertView;
                    // Clears the cells first so a recycled row doesn't keep masks from the row it
                    // showed before.
                    componentImageEditorMasksRow.resetItems();
                    int numberOfCols = ComponentImageEditorMasksRow.getNumberOfColumns(context);
                    // Cell i of row position shows image position*cols+i. With 4 columns, row 2
                    // asks for 8, 9, 10 and 11; indexes past the end are skipped, so those cells
                    // stay empty after resetItems.
                    for (int i = 0; i < numberOfCols; i++) {
                        if (position * numberOfCols + i < jsonArray.length()) {
                            JSONObject json = jsonArray.optJSONObject(position * numberOfCols + i);
                            componentImageEditorMasksRow.setItem(i, json);
                            // A tap on a filled cell hands that mask's JSON to onClickMaskIcon;
                            // long taps do nothing.
                            componentImageEditorMasksRow.setOnActionListener(new ComponentImageEditorMasksRow.OnActionListener() {
                                public void onClick(JSONObject json) {
                                    onClickMaskIcon(json);
                                }

                                public void onLongClick(JSONObject json) {
                                }
                            });
                        }
                    }
                }
                return convertView;
            }
        };
        componentListView.setAdapter(baseAdapter);
        // No scroll behaviour is attached; every callback body is empty.
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            public void onScrollStart() {
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
            }

            public void onScrollStop() {
            }

            public void onScrollReachedTop() {
            }

            public void onScrollReachedBottom() {
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onRefreshTop() {
            }
        });

        return componentListView;
    }

    /**
     * On Click Menu Bar Button.
     *
     * @param buttonId
     */
    private void onClickMenuBarButton(String buttonId) {
        // Dispatches on the button id string; ids other than these four are ignored.
        if (buttonId.equals("done")) {
            onClickMenuBarDone();
        } else if (buttonId.equals("mask")) {
            onClickMenuBarMask();
        } else if (buttonId.equals("rotate")) {
            onClickMenuBarRotate();
        } else if (buttonId.equals("crop")) {
            onClickMenuBarCrop();
        }
    }

    /**
     * On Click Menu Bar Button Mask.
     */
    private void onClickMenuBarMask() {
        // Is mask or idle?
        if (menuState != MenuState.MASK) {
            // Set menu state
            setMenuState(MenuState.MASK);
        } else {
            // Set menu state
            setMenuState(MenuState.IDLE);
        }

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "Mask", "", 0);
    }

    /**
     * Add image layer to list of layers.
     *
     * @param urlImage
     * @param w
     * @param h
     */
    private void addImage(String urlImage, String urlThumbnail, final int w, final int h) {
        // A snapshot is taken only when a layer already exists, so loading the base photo is never
        // an undo step.
        if (layoutLayers.getChildCount() > 0) {
            // Save state
            saveUndoState();
        }

        // Create new image (wrap content size)
        final CustomImageView customImageView = new CustomImageView(context);
        // -2 equals ViewGroup.LayoutParams.WRAP_CONTENT.
        customImageView.setWidth(-2.0F);
        customImageView.setHeight(-2.0F);
        customImageView.setBackgroundResource(R.drawable.image_editor_select);
        // Counter-rotates the new layer against the container so it appears upright on screen:
        // after two 90-degree rotations the container is at 180 and the new layer gets -180.
        customImageView.setRotation(-layoutLayers.getRotation());

        // Load image in the background
        if (urlImage.indexOf("content") == 0 || urlImage.indexOf("file") == 0) {
            // urlImage must be non-null, since indexOf is called on it. Strings starting with
            // "content" or "file" load through setUri; anything else loads through setUrl together
            // with the thumbnail URL.
            customImageView.setUri(urlImage, w, h, new CustomImageView.OnActionListener() {
                public void onLoadingFinished(Drawable drawable) {
                    refreshScreen();
                }
            });
        } else {
            customImageView.setUrl(urlImage, urlThumbnail, w, h, new CustomImageView.OnActionListener() {
                public void onLoadingFinished(Drawable drawable) {
                    refreshScreen();
                }
            });
        }

        // Insert into layoutLayers
        layoutLayers.addView(customImageView);
        // Kept invisible until the runnable below has positioned it, so it isn't drawn at its
        // default spot first.
        customImageView.setVisibility(View.INVISIBLE);
        // Sizing needs measured view dimensions, so it runs in the runnable handed to
        // Utils.runOnUiThreadWhenViewReady rather than immediately.
        Utils.runOnUiThreadWhenViewReady(context, layoutLayers, new Runnable() {
            // For the first layer, the photo is fitted inside layoutImage keeping ratio = h/w:
            // imageH = min(ratio*layoutW, layoutH), imageW = imageH/ratio, then centred. A view of
            // 1000x500 (ratio 0.5) in 800x1000 gives H = min(400, 1000) = 400, W = 800, X = 0, Y =
            // 300; a view of 500x1000 (ratio 2) gives H = min(1600, 1000) = 1000, W = 500, X =
            // 150, Y = 0.
            public void run() {
                // Make visible again
                customImageView.setVisibility(View.VISIBLE);

                // Is first layer?
                if (layoutLayers.getChildCount() == 1) {
                    // Get ratio of preview image
                    float ratio = (float) customImageView.getHeight() / (float) customImageView.getWidth();

                    // Multiply by width
                    float imageH = Math.min(ratio * layoutImage.getWidth(), layoutImage.getHeight());
                    // Divide by ratio again
                    float imageW = imageH / ratio;

                    // Get center position
                    float imageX = (float) layoutImage.getWidth() / 2 - imageW / 2;
                    float imageY = (float) layoutImage.getHeight() / 2 - imageH / 2;

                    // Set layout image dimensions
                    customImageView.setWidth(imageW);
                    customImageView.setHeight(imageH);

                    // Set position of all views and update crop layout
                    setViewXYWH(layoutLayers, imageX, imageY, imageW, imageH);
                    // The layers container and the crop frame share one rectangle, and the crop
                    // rectangle starts as the whole frame, so an untouched crop keeps the entire
                    // photo.
                    setViewXYWH(layoutCrop, imageX, imageY, imageW, imageH);
                    layoutCrop.setCropXYWH(0, 0, imageW, imageH);

                } else {
                    // Set position of new layer
                    customImageView.setTranslationX((float) layoutLayers.getWidth() / 2 - (float) w / 2);
                    // Other layers are centred using the size from the mask JSON. A 200x100 mask
                    // in an 800x600 container lands at (300, 250); a size of 0 puts the top-left
                    // corner at the centre.
                    customImageView.setTranslationY((float) layoutLayers.getHeight() / 2 - (float) h / 2);
                }

                // Refresh screen
                refreshScreen();
            }
        });

        // Set new image selected
        setSelectedImage(customImageView);

        // Set layout init on pressed
        onTouchLayerFinished();
        // Starts the 2-second timer that later clears the selection.
        refreshScreen();
    }

    /**
     * Select a view.
     *
     * @param selectedImageView
     */
    private void setSelectedImage(View selectedImageView) {
        // Save selected image index and deselect all
        selectedImageIndex = -1;
        // Clears the flag on every child first, so at most one layer shows as selected.
        for (int i = 0; i < layoutLayers.getChildCount(); i++) {
            View view = layoutLayers.getChildAt(i);
            view.setSelected(false);
        }

        // Select new image
        if (selectedImageView != null && selectedImageView != layoutLayers.getChildAt(0)) {
            // The base layer and null are never selected; the index comes from the view's current
            // position among the children.
            selectedImageIndex = layoutLayers.indexOfChild(selectedImageView);
            selectedImageView.setSelected(true);
        }
    }

    /**
     * Scale bitmap.
     *
     * @param bitmapResult
     * @param resultW
     * @param resultH
     */
    private Bitmap scaleBitmap(Bitmap bitmapResult, float resultW, float resultH) {
        // Scale
        Bitmap bitmapResized = UtilsImage.createScaledBitmap(bitmapResult, (int) resultW, (int) resultH, UtilsImage.ScalingLogic.FIT);
        // Scales with the FIT logic; the float sizes are truncated to int first, so 120.9 becomes
        // 120.
        return bitmapResized;
    }

    /**
     * Merge two bitmaps.
     *
     * @param bitmapResultTranslated
     * @param bitmapSizeToTranslate
     * @param translateX
     * @param translateY
     * @param rotate
     * @return
     */
    private Bitmap mergeBitmaps(Bitmap bitmapResultTranslated, Bitmap bitmapSizeToTranslate, float translateX, float translateY, float rotate, float scaleX, float scaleY) {
        // Prepare paint
        Paint paint = new Paint();
        // Draws the source bitmap into the target (the first argument) and returns that same
        // target object. The transform pivots on the source's centre, as a View does: move to
        // (translateX, translateY), go to the centre, rotate by rotate degrees, scale (-1 flips),
        // then go back.
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Create canvas
        Canvas canvas = new Canvas(bitmapResultTranslated);
        // Save position
        canvas.save();
        // Move canvas
        canvas.translate(translateX, translateY);
        // Half-sizes use int division, so a 101-pixel-wide source pivots at 50. A 200x100 source
        // placed at (50, 20) has its centre at (150, 70).
        canvas.translate(bitmapSizeToTranslate.getWidth() / 2, bitmapSizeToTranslate.getHeight() / 2);
        // Rotate canvas
        canvas.rotate(rotate);
        // Flip canvas
        canvas.scale(scaleX, scaleY);
        canvas.translate(-bitmapSizeToTranslate.getWidth() / 2, -bitmapSizeToTranslate.getHeight() / 2);
        // Draw to canvas
        canvas.drawBitmap(bitmapSizeToTranslate, 0, 0, paint);
        // Restore position
        canvas.restore();
        return bitmapResultTranslated;
    }

    /**
     * Draw face frame in bitmap (for debug purposes).
     *
     * @param bitmapResultTranslated
     * @param face
     * @return
     */
    private Bitmap drawFaceInBitmap(Bitmap bitmapResultTranslated, Face face) {
        // The box comes from the face position plus its width and height, in the bitmap's pixel
        // space. It is drawn with a 3 dp green stroke; each landmark is drawn as a 10-pixel-radius
        // circle with the same paint.
        float left = face.getPosition().x;
        float top = face.getPosition().y;
        float right = face.getPosition().x + face.getWidth();
        float bottom = face.getPosition().y + face.getHeight();

        // Prepare paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        float radiusCircle = UtilsScreen.convertDpToPixel(context, 3);
        float radiusPoint = UtilsScreen.convertDpToPixel(context, 1);

        // Create canvas
        Canvas canvas = new Canvas(bitmapResultTranslated);
        // Save position
        canvas.save();

        {// Rect
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(radiusCircle);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        {// Face landmarks
            for (Landmark landmark : face.getLandmarks()) {
                float x = landmark.getPosition().x;
                float y = landmark.getPosition().y;
                canvas.drawCircle(x, y, 10, paint);
            }
        }

        // Restore position
        canvas.restore();
        return bitmapResultTranslated;
    }

    /**
     * On Touch Image.
     * Touch listener for layoutLayers.
     *
     * @param view
     * @param event
     * @return
     */
    public boolean onTouchImage(View view, MotionEvent event) {
        // layoutCrop.isSelected() is true while the crop frame is shown, set by showLayoutCrop or
        // restored by undo. Both handlers return true, which keeps the rest of the gesture's
        // events coming to this listener.
        boolean result = false;
        if (layoutCrop.isSelected()) {
            // Crop layer
            result = onTouchCrop(view, event);
        } else {
            // Image layers
            result = onTouchLayer(view, event);
        }
        return result;
    }

    /**
     * On Image Layers Touched.
     *
     * @param view
     * @param event
     * @return
     */
    private boolean onTouchLayer(View view, MotionEvent event) {
        // Get action
        int action = MotionEventCompat.getActionMasked(event);

        // Retrieve current and pressed mouse X and Y
        int[] x = new int[2];
        // With one finger, index 1 falls back to the first pointer, so the two-entry diff math
        // below works unchanged and diff[1] equals diff[0]. Only the first two pointers are ever
        // read.
        x[0] = (int) event.getX(0);
        x[1] = event.getPointerCount() == 1 ? (int) event.getX(0) : (int) event.getX(1);

        int[] y = new int[2];
        y[0] = (int) event.getY(0);
        y[1] = event.getPointerCount() == 1 ? (int) event.getY(0) : (int) event.getY(1);
        int pointsCount = event.getPointerCount();

        switch (action) {
            // On Mouse Down. Count Started
            case MotionEvent.ACTION_DOWN:
                // Get initial mouse position
                pressedX = x;
                // From here pressedX, pressedY, movingX and movingY all refer to the same arrays,
                // so the diffs computed below are zero on this event.
                pressedY = y;
                movingX = x;
                movingY = y;

                // Get layer list index
                for (int i = layoutLayers.getChildCount() - 1; i >= 1; i--) {
                    // Get layer
                    CustomImageView customImageView = (CustomImageView) (layoutLayers.getChildAt(i));

                    // Select the one clicked
                    RectF rectF = new RectF(customImageView.getTranslationX(), customImageView.getTranslationY(), customImageView.getTranslationX() + customImageView.getWidth(), customImageView.getTranslationY() + customImageView.getHeight());
                    // Hit-tests from the topmost child down to index 1 (the base is skipped),
                    // using the unrotated, unscaled box formed by translation and view size. If
                    // nothing is hit, setSelectedImage isn't called and a layer that was already
                    // selected stays selected, so it follows this drag.
                    if (rectF.contains(pressedX[0], pressedY[0])) {
                        // Select new active image
                        setSelectedImage(customImageView);
                        break;
                    }
                }

                // With a selection, the step is recorded for undo, any pending deselect is
                // cancelled, and the start geometry is captured before moves arrive.
                if (selectedImageIndex != -1) {
                    // Get touch diff
                    int diffX[] = {movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                    int diffY[] = {movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                    // Save state
                    saveUndoState();
                    onTouchLayerStarted();

                    // Get current image
                    CustomImageView customImageView = (CustomImageView) (layoutLayers.getChildAt(selectedImageIndex));
                    // Save image position
                    pressedImageX = customImageView.getTranslationX();
                    pressedImageY = customImageView.getTranslationY();
                    pressedImageW = customImageView.getWidth();
                    pressedImageH = customImageView.getHeight();
                    pressedImageR = customImageView.getRotation();

                    // Apply changes to selected image
                    customImageView.setTranslationX(pressedImageX + diffX[0]);
                    // The diffs are zero here, so these calls leave the layer where it already
                    // was.
                    customImageView.setTranslationY(pressedImageY + diffY[0]);
                }
                break;

            // On Mouse Up. Count Finished
            case MotionEvent.ACTION_UP:
                // Get final mouse position
                releasedX = x;
                // The release restarts the 2-second deselect timer rather than deselecting at
                // once.
                releasedY = y;

                // Set layout finished on pressed
                onTouchLayerFinished();
                break;

            // On Mouse Press
            case MotionEvent.ACTION_MOVE:
                // Update moving position
                movingX = x;
                // A new array arrives on every move event, so movingX stops sharing with pressedX
                // from here on.
                movingY = y;

                // diffX[0] is the first finger's drag since the press; diffX[1] is the second
                // finger's position minus the first finger's press position. The distance between
                // the two diff points therefore equals the current finger spacing: a press at
                // (100,100), now (110,100), with the second finger at (210,100), gives (10,0) and
                // (110,0), so the spacing is 100.
                if (selectedImageIndex != -1) {
                    // Get touch diff
                    int diffX[] = {movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                    int diffY[] = {movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                    // Get selected image
                    CustomImageView customImageView = (CustomImageView) (layoutLayers.getChildAt(selectedImageIndex));

                    // Two fingers touched
                    if (pointsCount > 1) {
                        // Get offset
                        float distance = getDistanceBetweenTwoPoints(diffX[0], diffY[0], diffX[1], diffY[1]);

                        // Get new distance and angle
                        float imageH = pressedImageH + distance - pressedImageScale;
                        // New height = start height + (current spacing - spacing when the second
                        // finger landed), held at no less than 10 dp; the width follows the ratio
                        // captured then. With H = 300 and spacing growing from 100 to 160, H
                        // becomes 360, and a ratio of 0.5 gives width 180.
                        float minAllowedSize = UtilsScreen.convertDpToPixel(context, 10);
                        imageH = Math.max(imageH, minAllowedSize);
                        float imageW = pressedImageRatio * imageH;
                        customImageView.setHeight(imageH);
                        customImageView.setWidth(imageW);

                        float angle = getAngleBetweenTwoPoints(diffX[0], diffY[0], diffX[1], diffY[1]);

                        // Set rotation
                        angle = pressedImageR + angle - pressedImageRotation;
                        customImageView.setRotation(angle);
                    }

                    // Position = start position + the first finger's total drag.
                    float imageX = pressedImageX + diffX[0];
                    float imageY = pressedImageY + diffY[0];

                    // Set layout image dimensions
                    float imageW = customImageView.getWidth() / 3 * 2;
                    float imageH = customImageView.getHeight() / 3 * 2;
                    imageX = Math.max(imageX, 0 - imageW);
                    imageY = Math.max(imageY, 0 - imageH);
                    imageX = Math.min(imageX, layoutLayers.getWidth() - customImageView.getWidth() + imageW);
                    imageY = Math.min(imageY, layoutLayers.getHeight() - customImageView.getHeight() + imageH);

                    // Set new position
                    customImageView.setTranslationX(imageX);
                    customImageView.setTranslationY(imageY);
                }
                break;

            // On Second Finger Pressed
            case MotionEvent.ACTION_POINTER_DOWN:
                // Get initial mouse position
                pressedX = x;
                // Re-anchors on the second finger's arrival. The diffs become (0,0) and the vector
                // from finger 0 to finger 1, so the spacing and angle stored below are the
                // gesture's baseline: fingers at (100,100) and (100,200) give spacing 100 and
                // angle 90.
                pressedY = y;
                movingX = x;
                movingY = y;

                if (selectedImageIndex != -1) {
                    // Get touch diff
                    int diffX[] = {movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                    int diffY[] = {movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                    // Get current image
                    CustomImageView customImageView = (CustomImageView) (layoutLayers.getChildAt(selectedImageIndex));
                    // Set position of image
                    pressedImageX = customImageView.getTranslationX();
                    pressedImageY = customImageView.getTranslationY();
                    pressedImageW = customImageView.getWidth();
                    pressedImageH = customImageView.getHeight();
                    pressedImageR = customImageView.getRotation();
                    pressedImageScale = getDistanceBetweenTwoPoints(diffX[0], diffY[0], diffX[1], diffY[1]);
                    pressedImageRotation = getAngleBetweenTwoPoints(diffX[0], diffY[0], diffX[1], diffY[1]);
                    pressedImageRatio = (float) customImageView.getWidth() / (float) customImageView.getHeight();

                    // Apply changes to selected image
                    customImageView.setTranslationX(pressedImageX + diffX[0]);
                    customImageView.setTranslationY(pressedImageY + diffY[0]);
                }
                break;

            // On Second Finger Released
            case MotionEvent.ACTION_POINTER_UP:
                // Get initial mouse position
                pressedX = x;
                // The event still includes the lifting pointer. When pointer 0 lifts, index 0
                // takes pointer 1's coordinates, so the remaining finger becomes the anchor for
                // single-finger moves. Because pressed and moving share this array, all diffs are
                // zero and the stored baseline spacing and angle are 0.
                pressedY = y;
                movingX = x;
                movingY = y;

                if (selectedImageIndex != -1) {
                    if (event.getActionIndex() == 0) {
                        pressedX[0] = pressedX[1];
                        pressedY[0] = pressedY[1];
                    }

                    // Get touch diff
                    int diffX[] = {movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                    int diffY[] = {movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                    // Get current image
                    CustomImageView customImageView = (CustomImageView) (layoutLayers.getChildAt(selectedImageIndex));
                    // Set position of image
                    pressedImageX = customImageView.getTranslationX();
                    pressedImageY = customImageView.getTranslationY();
                    pressedImageW = customImageView.getWidth();
                    pressedImageH = customImageView.getHeight();
                    pressedImageR = customImageView.getRotation();
                    pressedImageScale = getDistanceBetweenTwoPoints(diffX[0], diffY[0], diffX[1], diffY[1]);
                    pressedImageRotation = getAngleBetweenTwoPoints(diffX[0], diffY[0], diffX[1], diffY[1]);
                    pressedImageRatio = (float) customImageView.getWidth() / (float) customImageView.getHeight();

                    // Apply changes to selected image
                    customImageView.setTranslationX(pressedImageX + diffX[0]);
                    customImageView.setTranslationY(pressedImageY + diffY[0]);
                }
                break;
        }

        // Every layer event ends in a refresh so buttons and container scale follow the new state.
        refreshScreen();
        return true;
    }

    /**
     * On Crop Layer Touched.
     *
     * @param view
     * @param event
     * @return
     */
    private boolean onTouchCrop(View view, MotionEvent event) {
        // Get action
        int action = MotionEventCompat.getActionMasked(event);

        // Retrieve current and pressed mouse X and Y
        int[] x = new int[2];
        // Only index 0 is used by the crop moves below; a second finger changes nothing here.
        x[0] = (int) event.getX(0);
        x[1] = event.getPointerCount() == 1 ? (int) event.getX(0) : (int) event.getX(1);

        int[] y = new int[2];
        y[0] = (int) event.getY(0);
        y[1] = event.getPointerCount() == 1 ? (int) event.getY(0) : (int) event.getY(1);
        int pointsCount = event.getPointerCount();

        switch (action) {
            // On Mouse Down. Count Started
            case MotionEvent.ACTION_DOWN:
                // Get initial mouse position
                pressedX = x;
                pressedY = y;
                movingX = x;
                movingY = y;
                // In crop mode showLayoutCrop has given layoutLayers the same rectangle as
                // layoutCrop, so touch coordinates and crop coordinates share one space.
                pressedImageX = layoutCrop.getCropX();
                pressedImageY = layoutCrop.getCropY();
                pressedImageW = layoutCrop.getCropW();
                pressedImageH = layoutCrop.getCropH();
                pressedImageR = layoutCrop.getRotation();
                divX = pressedImageW / 3;
                divY = pressedImageH / 3;
                // The cell index is (touch - crop start) / third, clamped to 0..2 before the int
                // cast. With crop x = 100 and w = 300 (third = 100), a touch at 350 gives 2.5, so
                // cell 2; a touch at 50 gives -0.5, so cell 0; a touch at 220 gives cell 1.
                partX = (int) Math.max(Math.min((pressedX[0] - pressedImageX) / divX, 2), 0);
                partY = (int) Math.max(Math.min((pressedY[0] - pressedImageY) / divY, 2), 0);
                break;

            // On Mouse Up. Count Finished
            case MotionEvent.ACTION_UP:
                // Get final mouse position
                releasedX = x;
                releasedY = y;
                break;

            // On Mouse Press
            case MotionEvent.ACTION_MOVE:
                // Update moving position
                movingX = x;
                movingY = y;

                // Get touch diff
                int diffX[] = {movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                int diffY[] = {movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                // Get new crop area depending on the touched part (3x3 grid)
                float imageX = 0;
                float imageY = 0;
                float imageW = 0;
                float imageH = 0;
                // Corner cells move two edges, middle-edge cells move one, and the centre cell
                // moves the whole rectangle. Moving a left or top edge changes X or Y and the size
                // by opposite amounts so the far edge stays put: in the left column a +20 drag
                // gives x+20 and w-20.
                if (partX == 0 && partY == 0) {
                    imageX = pressedImageX + diffX[0];
                    imageY = pressedImageY + diffY[0];
                    imageW = pressedImageW - diffX[0];
                    imageH = pressedImageH - diffY[0];
                } else if (partX == 1 && partY == 0) {
                    imageX = pressedImageX;
                    imageY = pressedImageY + diffY[0];
                    imageW = pressedImageW;
                    imageH = pressedImageH - diffY[0];
                } else if (partX == 2 && partY == 0) {
                    imageX = pressedImageX;
                    imageY = pressedImageY + diffY[0];
                    imageW = pressedImageW + diffX[0];
                    imageH = pressedImageH - diffY[0];
                } else if (partX == 0 && partY == 1) {
                    imageX = pressedImageX + diffX[0];
                    imageY = pressedImageY;
                    imageW = pressedImageW - diffX[0];
                    imageH = pressedImageH;
                } else if (partX == 1 && partY == 1) {
                    imageX = pressedImageX + diffX[0];
                    imageY = pressedImageY + diffY[0];
                    imageW = pressedImageW;
                    imageH = pressedImageH;
                } else if (partX == 2 && partY == 1) {
                    imageX = pressedImageX;
                    imageY = pressedImageY;
                    imageW = pressedImageW + diffX[0];
                    imageH = pressedImageH;
                } else if (partX == 0 && partY == 2) {
                    imageX = pressedImageX + diffX[0];
                    imageY = pressedImageY;
                    imageW = pressedImageW - diffX[0];
                    imageH = pressedImageH + diffY[0];
                } else if (partX == 1 && partY == 2) {
                    imageX = pressedImageX;
                    imageY = pressedImageY;
                    imageW = pressedImageW;
                    imageH = pressedImageH + diffY[0];
                } else if (partX == 2 && partY == 2) {
                    imageX = pressedImageX;
                    imageY = pressedImageY;
                    imageW = pressedImageW + diffX[0];
                    imageH = pressedImageH + diffY[0];
                }
                // If the drag would make either side smaller than 30 dp, the event is dropped and
                // the crop keeps its last accepted rectangle. Otherwise the size is capped to the
                // frame and the position clamped to keep the rectangle inside: with a frame 800
                // wide and w = 300, an x of 600 becomes min(600, 500) = 500.
                float minAllowedSize = UtilsScreen.convertDpToPixel(context, 30);
                if (imageW >= minAllowedSize && imageH >= minAllowedSize) {
                    imageW = Math.min(Math.max(imageW, minAllowedSize), layoutCrop.getWidth());
                    imageH = Math.min(Math.max(imageH, minAllowedSize), layoutCrop.getHeight());
                    imageX = Math.min(Math.max(imageX, 0), layoutCrop.getWidth() - imageW);
                    imageY = Math.min(Math.max(imageY, 0), layoutCrop.getHeight() - imageH);

                    // Set new position
                    layoutCrop.setCropXYWH(imageX, imageY, imageW, imageH);
                }
                break;
        }

        // Refresh UI
        refreshScreen();
        return true;
    }

    /**
     * On Touch Layer Started.
     */
    private void onTouchLayerStarted() {
        // Listen for touch finished
        handlerOnTouchLayerFinished.removeCallbacks(runnableOnTouchLayerFinished);
    }

    /**
     * On Touch Layer Finished.
     */
    private void onTouchLayerFinished() {
        // Listen for touch finished
        handlerOnTouchLayerFinished.removeCallbacks(runnableOnTouchLayerFinished);
        // Removing before posting keeps at most one pending deselect, and each call restarts the
        // full 2000 ms.
        handlerOnTouchLayerFinished.postDelayed(runnableOnTouchLayerFinished, 2000);
    }

    /**
     * On Touch Layer Finished (Run).
     * Called by handler, 2000ms after last touch.
     */
    private void onTouchLayerFinishedRun() {
        // Deselect image
        setSelectedImage(null);

        // Refresh UI
        refreshScreen();
    }

    /**
     * Get distance between two points.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    private float getDistanceBetweenTwoPoints(float x1, float y1, float x2, float y2) {
        // Euclidean distance: (0,0) to (3,4) gives 5.
        float distance = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        return distance;
    }

    /**
     * Get angle between two points.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    private float getAngleBetweenTwoPoints(float x1, float y1, float x2, float y2) {
        // Degrees of the vector from point 1 to point 2, moved into [0, 360). Screen y grows
        // downward, so (0,0) to (0,10) gives 90 and (0,0) to (0,-10) gives -90, which becomes 270.
        float angle = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
        if(angle < 0){
            angle += 360;
        }
        return angle;
    }

    /**
     * Set view X, Y, W, H.
     *
     * @param view
     * @param x
     * @param y
     * @param w
     * @param h
     */
    private void setViewXYWH(View view, float x, float y, float w, float h) {
        // Position is set through translation and size through the layout params, truncated to
        // int. The new size applies only after the requested layout pass, so getWidth() called
        // right after still returns the old value.
        view.setTranslationX(x);
        view.setTranslationY(y);
        view.getLayoutParams().width = (int)w;
        view.getLayoutParams().height = (int)h;
        view.requestLayout();
    }

    /**
     * Get view X, Y, W, H.
     *
     * @param view
     * @return
     */
    private float[] getViewXYWH(View view) {
        // Order is x, y, width, height, using translation and measured size.
        float[] xywh = new float[] {
                view.getTranslationX(),
                view.getTranslationY(),
                view.getWidth(),
                view.getHeight()
        };
        return xywh;
    }

    /**
     * On Click Mask Icon.
     *
     * @param json
     */
    private void onClickMaskIcon(JSONObject json) {
        // Get info
        String maskId = json.optString("name");
        // Width and height fall back to 0 when absent, which makes addImage place the mask's
        // top-left corner at the container centre.
        String urlBig = json.optString("iconBig");
        String urlSmall = json.optString("iconSmall");
        int w = json.optInt("width", 0);
        int h = json.optInt("height", 0);

        // Add image to layoutLayers
        addImage(urlBig, urlSmall, w, h);

        // Hide mask
        setMenuState(MenuState.IDLE);

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_SelectMask", "ClickOnMask", maskId, 0);
    }

    /**
     * On Click Menu Bar Done.
     */
    private void onClickMenuBarDone() {
        // Flattens everything through getResultBitmap; the target file is chosen from chatId and
        // the current time.
        Bitmap bitmapResult = getResultBitmap();
        final File file = UtilsMedia.getFile(chatId, System.currentTimeMillis(), true, UtilsMedia.MEDIA_TYPE_PICTURE, false);
        UtilsImage.saveBitmap(file.toString(), bitmapResult);

        // Return path to the image to main chat activity
        Uri uri = Uri.fromFile(file);
        Intent intent = getIntent();
        // The data is set on the incoming intent itself, so its extras such as "url" and "chatId"
        // go back with the result.
        intent.setData(uri);
        setResult(RESULT_OK, intent);

        // Notify OS to include the new image when the user views it in the gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        // Broadcasts a media-scan request for the new file's URI.
        sendBroadcast(mediaScanIntent);

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "Done", "", 0);

        // Close activity
        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }

    /**
     * On Click Button Undo.
     */
    private void onClickButtonUndo() {
        // Undo changes
        restoreUndoState();

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "Undo", "", 0);
    }

    /**
     * On Click Layer Button Next.
     */
    private void onClickLayerButtonNext() {
        // Select next image
        int index = selectedImageIndex;
        // Needs a selected mask layer. It cycles upward and wraps past the base: with 4 children,
        // 1 goes to 2, 2 to 3, and 3 to 0, which becomes 1. With a single mask, 1 goes to 0, which
        // becomes 1, so the selection stays.
        if (index > 0 && layoutLayers.getChildCount() != 1) {
            // Get next index (skipping the base image)
            index = Math.max((index + 1) % layoutLayers.getChildCount(), 1);
            View view = layoutLayers.getChildAt(index);
            setSelectedImage(view);
            refreshScreen();

            // Send analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "Next", "", 0);
        }
    }

    /**
     * On Click Layer Button Down.
     */
    private void onClickButtonLayerDown() {
        // Move image down by one
        int index = selectedImageIndex;
        // Requires index > 1, so a mask never goes beneath the base photo. The view is removed and
        // reinserted one slot lower: index 3 goes to 2.
        if (index > 1) {
            // Save state
            saveUndoState();

            // Move down
            View view = layoutLayers.getChildAt(index);
            layoutLayers.removeViewAt(index);
            index = Math.max(0, index - 1);
            layoutLayers.addView(view, index);
            setSelectedImage(view);

            // Set layout finished on pressed
            onTouchLayerFinished();
            refreshScreen();

            // Send analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "MoveDown", "", 0);
        }
    }

    /**
     * On Click Layer Button Up.
     */
    private void onClickButtonLayerUp() {
        // Move image up by one
        int index = selectedImageIndex;
        // Only a mask below the top one can move up. After removal the child count drops by one,
        // so with 4 children index 2 is reinserted at min(3, 3) = 3, the top.
        if (index > 0 && index < layoutLayers.getChildCount() - 1) {
            // Save state
            saveUndoState();

            // Move up
            View view = layoutLayers.getChildAt(index);
            layoutLayers.removeViewAt(index);
            index = Math.min(layoutLayers.getChildCount(), index + 1);
            layoutLayers.addView(view, index);
            setSelectedImage(view);

            // Set layout finished on pressed
            onTouchLayerFinished();
            refreshScreen();

            // Send analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "MoveUp", "", 0);
        }
    }

    /**
     * On Click Button Delete.
     */
    private void onClickButtonDelete() {
        // Delete selected image
        int index = selectedImageIndex;
        // The base photo can't be deleted; after removal no layer stays selected.
        if (index > 0) {
            // Save state
            saveUndoState();

            // Delete
            View view = layoutLayers.getChildAt(index);
            layoutLayers.removeView(view);
            setSelectedImage(null);
            refreshScreen();

            // Send analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "DeleteEditedPicture", "", 0);
        }
    }

    /**
     * On Click Layer Button Flip Horizontal.
     */
    private void onClickLayerButtonFlipH() {
        // Flip horizontally image
        int index = selectedImageIndex;
        if (index > 0) {
            // Save state
            saveUndoState();

            // Get view and flip
            View view = layoutLayers.getChildAt(index);
            // Toggles the sign of scaleX. The sign is kept in undo snapshots and reproduced by
            // mergeBitmaps in the result.
            view.setScaleX(view.getScaleX() * (-1));

            // Send analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "FlipH", "", 0);
        }
    }

    /**
     * On Click Layer Button Flip Vertical.
     */
    private void onClickLayerButtonFlipV() {
        // Flip vertically image
        int index = selectedImageIndex;
        if (index > 0) {
            // Save state
            saveUndoState();

            // Get view and flip
            View view = layoutLayers.getChildAt(index);
            view.setScaleY(view.getScaleY() * (-1));

            // Send analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "FlipV", "", 0);
        }
    }

    /**
     * On Click Button Crop.
     */
    private void onClickButtonCrop() {
        // Crop image
        setMenuState(MenuState.IDLE);

        // Leaving crop through IDLE keeps the current rectangle. The snapshot taken on entering
        // crop stays in undoList, so a later undo returns to before the crop.
        refreshScreen();

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_CropPicture", "Crop", "", 0);
    }

    /**
     * On Click Button Reset.
     */
    private void onClickButtonReset() {
        // Reset crop
        layoutCrop.setCropXYWH(0, 0, layoutCrop.getWidth(), layoutCrop.getHeight());

        // Resets the crop to the whole frame without taking an undo snapshot.
        refreshScreen();

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_CropPicture", "Reset", "", 0);
    }

    /**
     * On Click Button Cancel.
     */
    private void onClickButtonCancel() {
        // Cancel changes in crop mode
        restoreUndoState();
        // The restore comes first: the snapshot taken on entering crop has layoutCrop deselected,
        // so the showLayoutCrop(false) inside setMenuState finds nothing to do and the layers
        // aren't shifted twice. With an empty undoList the restore does nothing, and setMenuState
        // reverses the crop shift itself.
        setMenuState(MenuState.IDLE);

        refreshScreen();

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_CropPicture", "Cancel", "", 0);
    }

    /**
     * On Click Menu Bar Rotate.
     */
    private void onClickMenuBarRotate() {
        // Save state
        saveUndoState();

        // Rotate whole image
        layoutLayers.setRotation(layoutLayers.getRotation() + 90);
        // Container and crop frame turn together by 90 each time. The values keep growing (360,
        // 450, ...), and the fit and result code reduce them with % 360.
        layoutCrop.setRotation(layoutCrop.getRotation() + 90);

        // Update UI
        refreshScreen();

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "Rotate", "", 0);
    }

    /**
     * On Click Menu Bar Crop.
     */
    private void onClickMenuBarCrop() {
        // Is crop or idle?
        if (menuState != MenuState.CROP) {
            // Save state
            saveUndoState();

            // Set menu state
            setMenuState(MenuState.CROP);
        } else {
            // Cancel crop
            onClickButtonCancel();
        }

        // Entering crop records a snapshot first; pressing crop again while cropping acts as
        // Cancel.
        refreshScreen();

        // Send analytics event
        UtilsTracking.sendGAEvent(context, "ui_action_EditPicture", "Crop", "", 0);
    }

    /**
     * Show or hide the mask layout.
     *
     * @param visible
     */
    private void showLayoutMask(boolean visible) {
        // Show layout masks
        if (visible) {
            layoutMasks.setVisibility(View.VISIBLE);
        } else {
            layoutMasks.setVisibility(View.GONE);
        }
    }

    /**
     * Set Menu State.
     *
     * @param menuState
     */
    private void setMenuState(MenuState menuState) {
        // Assigned before the switch because showLayoutCrop calls refreshScreen, whose scaling
        // reads menuState. In CROP that scaling resets the container to 1:1.
        this.menuState = menuState;

        switch (menuState) {
            case IDLE:
                // Show menu bar
                componentMenuBar.setButtonEnabled("done", true);
                // In IDLE every menu-bar button is enabled.
                componentMenuBar.setButtonEnabled("mask", true);
                componentMenuBar.setButtonEnabled("crop", true);
                componentMenuBar.setButtonEnabled("rotate", true);
                // Show layers buttons
                layoutBottomMenuLayers.setVisibility(View.VISIBLE);
                layoutBottomMenuCrop.setVisibility(View.GONE);
                // Hide all layouts
                showLayoutMask(false);
                showLayoutCrop(false);
                break;

            case MASK:
                // Show menu bar
                componentMenuBar.setButtonEnabled("done", false);
                // Only the mask button stays enabled, so it can close the panel again.
                componentMenuBar.setButtonEnabled("mask", true);
                componentMenuBar.setButtonEnabled("crop", false);
                componentMenuBar.setButtonEnabled("rotate", false);
                // Hide layers buttons
                layoutBottomMenuLayers.setVisibility(View.GONE);
                layoutBottomMenuCrop.setVisibility(View.GONE);
                // Show mask layout only
                showLayoutMask(true);
                showLayoutCrop(false);
                break;

            case CROP:
                // Show menu bar
                componentMenuBar.setButtonEnabled("done", false);
                // All menu-bar buttons are disabled; the crop bottom bar (Crop/Reset/Cancel) is
                // the only way out besides Back.
                componentMenuBar.setButtonEnabled("mask", false);
                componentMenuBar.setButtonEnabled("crop", false);
                componentMenuBar.setButtonEnabled("rotate", false);
                // Hide layers buttons
                layoutBottomMenuLayers.setVisibility(View.GONE);
                layoutBottomMenuCrop.setVisibility(View.VISIBLE);
                // Show crop layout only
                showLayoutMask(false);
                showLayoutCrop(true);
                break;
        }
    }

    /**
     * Save Undo State.
     */
    private void saveUndoState() {
        // Create object to save
        JSONObject jsonLayersContainer = new JSONObject();
        // A snapshot has three groups: the layers container with every layer, the crop frame with
        // its rectangle, and selectedImageIndex. restoreUndoState reads back exactly these keys.
        JSONObject jsonCrop = new JSONObject();
        JSONObject jsonVars = new JSONObject();

        // Add statuses to json
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "getTranslationX", layoutLayers.getTranslationX());
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "getTranslationY", layoutLayers.getTranslationY());
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "getWidth", layoutLayers.getWidth());
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "getHeight", layoutLayers.getHeight());
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "getRotation", layoutLayers.getRotation());
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "isSelected", layoutLayers.isSelected());

        // Add array of layers
        JSONArray jsonArray = new JSONArray();
        UtilsJSON.JSONObjectPut(jsonLayersContainer, "layers", jsonArray);
        for (int i = 0; i < layoutLayers.getChildCount(); i++) {
            CustomImageView customImageView = (CustomImageView) layoutLayers.getChildAt(i);
            // Fill information
            JSONObject jsonLayer = new JSONObject();
            UtilsJSON.JSONObjectPut(jsonLayer, "getTranslationX", customImageView.getTranslationX());
            UtilsJSON.JSONObjectPut(jsonLayer, "getTranslationY", customImageView.getTranslationY());
            UtilsJSON.JSONObjectPut(jsonLayer, "getWidth", customImageView.getWidth());
            UtilsJSON.JSONObjectPut(jsonLayer, "getHeight", customImageView.getHeight());
            UtilsJSON.JSONObjectPut(jsonLayer, "getRotation", customImageView.getRotation());
            UtilsJSON.JSONObjectPut(jsonLayer, "getScaleX", customImageView.getScaleX());
            UtilsJSON.JSONObjectPut(jsonLayer, "getScaleY", customImageView.getScaleY());
            UtilsJSON.JSONObjectPut(jsonLayer, "isSelected", customImageView.isSelected());
            // restoreUndoState casts these entries back to Drawable, so they hold the drawable
            // objects themselves rather than encoded image data.
            UtilsJSON.JSONObjectPut(jsonLayer, "getDrawable", customImageView.getDrawable());
            UtilsJSON.JSONObjectPut(jsonLayer, "getBackground", customImageView.getBackground());

            // Add to list of layers
            jsonArray.put(jsonLayer);
        }

        // Add statuses to json crop
        UtilsJSON.JSONObjectPut(jsonCrop, "getTranslationX", layoutCrop.getTranslationX());
        UtilsJSON.JSONObjectPut(jsonCrop, "getTranslationY", layoutCrop.getTranslationY());
        UtilsJSON.JSONObjectPut(jsonCrop, "getWidth", layoutCrop.getWidth());
        UtilsJSON.JSONObjectPut(jsonCrop, "getHeight", layoutCrop.getHeight());
        UtilsJSON.JSONObjectPut(jsonCrop, "getRotation", layoutCrop.getRotation());
        UtilsJSON.JSONObjectPut(jsonCrop, "isSelected", layoutCrop.isSelected());
        UtilsJSON.JSONObjectPut(jsonCrop, "getCropX", layoutCrop.getCropX());
        UtilsJSON.JSONObjectPut(jsonCrop, "getCropY", layoutCrop.getCropY());
        UtilsJSON.JSONObjectPut(jsonCrop, "getCropW", layoutCrop.getCropW());
        UtilsJSON.JSONObjectPut(jsonCrop, "getCropH", layoutCrop.getCropH());

        // Add statuses of other vars
        UtilsJSON.JSONObjectPut(jsonVars, "selectedImageIndex", selectedImageIndex);

        // Add all together
        JSONObject json = new JSONObject();
        UtilsJSON.JSONObjectPut(json, "itemLayoutLayers", jsonLayersContainer);
        UtilsJSON.JSONObjectPut(json, "itemLayoutCrop", jsonCrop);
        UtilsJSON.JSONObjectPut(json, "itemVars", jsonVars);

        // Save object to list
        undoList.add(json);

        // Prevent memory problems
        if (undoList.size() > 100) {
            // Once the list exceeds 100 entries, the oldest snapshot is dropped.
            undoList.remove(0);
        }

        // Refreshes so the undo button's enabled state follows the new list size.
        refreshScreen();
    }

    /**
     * Restore Undo State.
     */
    private void restoreUndoState() {
        // With an empty list nothing changes, and no refresh happens.
        if (undoList.size() > 0) {
            // Get last state
            JSONObject json = undoList.lastElement();
            // Pops the newest snapshot off the list.
            undoList.removeElement(json);

            // Get information back
            JSONObject jsonLayersContainer = json.optJSONObject("itemLayoutLayers");
            JSONObject jsonCrop = json.optJSONObject("itemLayoutCrop");
            JSONObject jsonVars = json.optJSONObject("itemVars");

            // Delete all layers
            layoutLayers.removeAllViews();

            // Set view status
            setViewXYWH(layoutLayers, (float) jsonLayersContainer.optInt("getTranslationX"), (float) jsonLayersContainer.optInt("getTranslationY"), (float) jsonLayersContainer.optInt("getWidth"), (float) jsonLayersContainer.optInt("getHeight"));
            // Values come back through optInt, which truncates fractions: a saved translation of
            // 12.7 returns as 12, and a rotation of 45.5 as 45. Scales use optDouble with a
            // default of 1.
            layoutLayers.setRotation(jsonLayersContainer.optInt("getRotation"));
            layoutLayers.setSelected(jsonLayersContainer.optBoolean("isSelected"));

            // Add array of layers
            JSONArray jsonArray = jsonLayersContainer.optJSONArray("layers");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Get information
                JSONObject jsonLayer = jsonArray.optJSONObject(i);
                // Fresh views replace the removed ones, in saved order, so the restored
                // selectedImageIndex points at the same layer it did before.
                CustomImageView customImageView = new CustomImageView(context);
                customImageView.setTranslationX((float) jsonLayer.optInt("getTranslationX"));
                customImageView.setTranslationY((float) jsonLayer.optInt("getTranslationY"));
                customImageView.setWidth(jsonLayer.optInt("getWidth"));
                customImageView.setHeight(jsonLayer.optInt("getHeight"));
                customImageView.setRotation((float) jsonLayer.optInt("getRotation"));
                customImageView.setScaleX((float) jsonLayer.optDouble("getScaleX", 1));
                customImageView.setScaleY((float) jsonLayer.optDouble("getScaleY", 1));
                customImageView.setSelected(jsonLayer.optBoolean("isSelected"));
                customImageView.setImageDrawable((Drawable) jsonLayer.opt("getDrawable"));
                customImageView.setBackground((Drawable) jsonLayer.opt("getBackground"));

                // Add to list of layers
                layoutLayers.addView(customImageView);
            }
            // Restore crop state
            setViewXYWH(layoutCrop, (float) jsonCrop.optInt("getTranslationX"), (float) jsonCrop.optInt("getTranslationY"), (float) jsonCrop.optInt("getWidth"), (float) jsonCrop.optInt("getHeight"));
            // Restores the crop frame's position and size, then its rectangle, rotation and
            // crop-mode flag.
            layoutCrop.setCropXYWH(jsonCrop.optInt("getCropX"), jsonCrop.optInt("getCropY"), jsonCrop.optInt("getCropW"), jsonCrop.optInt("getCropH"));
            layoutCrop.setRotation(jsonCrop.optInt("getRotation"));
            layoutCrop.setSelected(jsonCrop.optBoolean("isSelected"));

            // Restore other variables
            selectedImageIndex = jsonVars.optInt("selectedImageIndex");

            refreshScreen();
        }
    }

    /**
     * Show the crop layout.
     *
     * @param visible
     */
    private void showLayoutCrop(boolean visible) {
        // Show layout crop
        if (visible && !layoutCrop.isSelected()) {
            // Entering crop: the layer's highlight is hidden, the container takes the full frame
            // rectangle, and each child shifts by +crop offset to keep its place on the photo. The
            // guard runs this only on an actual state change, so repeated calls don't shift twice.
            layoutCrop.setSelected(true);
            if (selectedImageIndex != -1) {
                layoutLayers.getChildAt(selectedImageIndex).setSelected(false);
            }
            // Update size
            float w = layoutCrop.getWidth();
            float h = layoutCrop.getHeight();
            float x = layoutCrop.getTranslationX();
            float y = layoutCrop.getTranslationY();
            setViewXYWH(layoutLayers, x, y, w, h);
            for (int i = 0; i < layoutLayers.getChildCount(); i++) {
                CustomImageView customImageView = (CustomImageView) layoutLayers.getChildAt(i);
                customImageView.setTranslationX(customImageView.getTranslationX() + layoutCrop.getCropX());
                customImageView.setTranslationY(customImageView.getTranslationY() + layoutCrop.getCropY());
            }
        } else if (!visible && layoutCrop.isSelected()) {
            // Leaving crop: the container shrinks to the crop size centred in layoutImage, and
            // each child shifts by -crop offset so the crop's corner lands at the container
            // origin. With crop (100, 50, 300, 200) in an 800x1000 layoutImage, the container goes
            // to (250, 400) at 300x200, and a child at (120, 60) moves to (20, 10).
            layoutCrop.setSelected(false);
            if (selectedImageIndex != -1) {
                layoutLayers.getChildAt(selectedImageIndex).setSelected(true);
            }
            // Update size
            float w = layoutCrop.getCropW();
            float h = layoutCrop.getCropH();
            float x = (float) layoutImage.getWidth() / 2 - w / 2;
            float y = (float) layoutImage.getHeight() / 2 - h / 2;
            setViewXYWH(layoutLayers, x, y, w, h);
            for (int i = 0; i < layoutLayers.getChildCount(); i++) {
                CustomImageView customImageView = (CustomImageView) layoutLayers.getChildAt(i);
                customImageView.setTranslationX(customImageView.getTranslationX() - layoutCrop.getCropX());
                customImageView.setTranslationY(customImageView.getTranslationY() - layoutCrop.getCropY());
            }
        }

        // Update UI
        refreshScreen();
    }

    /**
     * Scale layout layers to fit screen.
     */
    private void scaleLayoutLayersToFitScreen() {
        // In crop mode the container stays at 1:1 so touches line up with the crop frame.
        if (menuState == MenuState.CROP) {
            layoutLayers.setScaleX(1);
            layoutLayers.setScaleY(1);
        } else {
            // Scales the bounding box of the rotated crop to fit layoutImage. A 400x300 crop at 0
            // degrees in 600x800 gives min(1.5, 2.67) = 1.5; at 90 degrees the box is 300x400,
            // giving min(2, 2) = 2.
            float rotation = layoutCrop.getRotation() % 360;
            float boundW = (float) (layoutCrop.getCropW() * Math.abs(Math.cos(Math.toRadians(rotation))) + layoutCrop.getCropH() * Math.abs(Math.sin(Math.toRadians(rotation))));
            float boundH = (float) (layoutCrop.getCropW() * Math.abs(Math.sin(Math.toRadians(rotation))) + layoutCrop.getCropH() * Math.abs(Math.cos(Math.toRadians(rotation))));
            float ratioW = (float) layoutImage.getWidth() / boundW;
            float ratioH = (float) layoutImage.getHeight() / boundH;
            float ratio = Math.min(ratioW, ratioH);
            layoutLayers.setScaleX(ratio);
            layoutLayers.setScaleY(ratio);
        }
    }

    /**
     * Update buttons status (mask mode).
     */
    private void updateButtonsState() {
        // These mirror the guards in the click handlers: delete needs a mask, down needs index 2
        // or more, up needs a mask below the top, next needs at least two masks, and flips need
        // any selection.
        imageViewButtonUndo.setEnabled(undoList.size() > 0);
        imageViewButtonDelete.setEnabled(selectedImageIndex > 0);
        imageViewButtonDown.setEnabled(selectedImageIndex >= 2);
        imageViewButtonUp.setEnabled(selectedImageIndex >= 1 && selectedImageIndex < layoutLayers.getChildCount() - 1);
        imageViewButtonNext.setEnabled(layoutLayers.getChildCount() > 2);
        imageViewButtonFlipH.setEnabled(selectedImageIndex != -1);
        imageViewButtonFlipV.setEnabled(selectedImageIndex != -1);
    }

    /**
     * Get result bitmap merging all layers to resultBitmap.
     *
     * @return
     */
    private Bitmap getResultBitmap() {
        // Returns null while the crop frame has a zero width or height, for example before its
        // first layout.
        Bitmap bitmapResult = null;
        if (layoutCrop.getWidth() != 0 && layoutCrop.getHeight() != 0) {
            // Prepare empty bitmap to receive all layers
            bitmapResult = Bitmap.createBitmap(layoutCrop.getWidth(), layoutCrop.getHeight(), Bitmap.Config.ARGB_8888);

            {// Merge all layers into bitmapResult
                for (int i = 0; i < layoutLayers.getChildCount(); i++) {
                    CustomImageView customImageView = (CustomImageView) layoutLayers.getChildAt(i);
                    final Drawable drawable = customImageView.getDrawable();
                    // Layers without a drawable or with zero size, such as ones still loading, are
                    // skipped. A drawable that is present must be a BitmapDrawable for the cast
                    // below.
                    if (drawable != null && customImageView.getWidth() > 0 && customImageView.getHeight() > 0) {
                        Bitmap bitmapLayer = ((BitmapDrawable) drawable).getBitmap();

                        // In crop mode the layers are already in frame coordinates and are drawn
                        // as they are. Otherwise they sit in cropped coordinates, so each is
                        // scaled by 1/diff and placed at cropX + translationX/diff. diff divides
                        // two ints, so it is whole: 600/200 = 3, 450/200 = 2.
                        if (layoutCrop.isSelected()) {
                            // Scale image to resize layer
                            bitmapLayer = scaleBitmap(bitmapLayer, (float) customImageView.getWidth(), (float) customImageView.getHeight());

                            // Draw layer into bitmapResult
                            bitmapResult = mergeBitmaps(bitmapResult, bitmapLayer, customImageView.getTranslationX(), customImageView.getTranslationY(), customImageView.getRotation(), customImageView.getScaleX(), customImageView.getScaleY());
                        } else {
                            // Get scale factor between original image and screen image
                            float diff = layoutLayers.getHeight() / (int) layoutCrop.getCropH();

                            // Scale image to resize layer
                            bitmapLayer = scaleBitmap(bitmapLayer, (float) customImageView.getWidth() / diff, (float) customImageView.getHeight() / diff);

                            // Draw layer into bitmapResult
                            bitmapResult = mergeBitmaps(bitmapResult, bitmapLayer, (layoutCrop.getCropX() * diff + customImageView.getTranslationX()) / diff, (layoutCrop.getCropY() * diff + customImageView.getTranslationY()) / diff, customImageView.getRotation(), customImageView.getScaleX(), customImageView.getScaleY());
                        }
                    }
                }
            }

            {// Move merged layers according to crop layer
                // Cuts out the crop rectangle by drawing the frame bitmap shifted by (-cropX,
                // -cropY) into a cropW x cropH bitmap.
                bitmapResult = mergeBitmaps(Bitmap.createBitmap((int) layoutCrop.getCropW(), (int) layoutCrop.getCropH(), Bitmap.Config.ARGB_8888), bitmapResult, -layoutCrop.getCropX(), -layoutCrop.getCropY(), 0, 1, 1);

                // Get bounding size
                float rotation = layoutCrop.getRotation() % 360;
                // A 400x300 crop rotated 90 degrees has a 300x400 bounding box.
                float boundW = (float) (layoutCrop.getCropW() * Math.abs(Math.cos(Math.toRadians(rotation))) + layoutCrop.getCropH() * Math.abs(Math.sin(Math.toRadians(rotation))));
                float boundH = (float) (layoutCrop.getCropW() * Math.abs(Math.sin(Math.toRadians(rotation))) + layoutCrop.getCropH() * Math.abs(Math.cos(Math.toRadians(rotation))));

                // Center with bounding zone
                float translateX = boundW / 2 - (float) bitmapResult.getWidth() / 2;
                // Centres the cropped bitmap in the bounding box: for 400x300 in 300x400 the shift
                // is (-50, 50), and mergeBitmaps then rotates around the bitmap's centre at (150,
                // 200).
                float translateY = boundH / 2 - (float) bitmapResult.getHeight() / 2;
                // Create bounding
                Bitmap bitmapBounding = Bitmap.createBitmap((int) boundW, (int) boundH, Bitmap.Config.ARGB_8888);
                // Rotate result
                bitmapResult = mergeBitmaps(bitmapBounding, bitmapResult, translateX, translateY, layoutCrop.getRotation(), 1, 1);
            }
        }
        // The result has the bounding box's size when the crop frame has a size, and is null
        // otherwise.
        return bitmapResult;
    }

    /**
     * Refresh UI.
     */
    private void refreshScreen() {
        // Raising the flag only requests a new preview render; the loop in preparePreviewImage
        // does the rendering.
        isRefreshPreviewImageNeeded = true;

        updateButtonsState();
        // Rescaling runs on every refresh, so rotation and crop changes appear immediately.
        scaleLayoutLayersToFitScreen();
        layoutMain.invalidate();
    }

    /**
     * Prepare preview image (update preview image when needed).
     */
    private void preparePreviewImage() {
        // The loop polls the flag every 50 ms and has no exit condition. Clearing the flag before
        // rendering means a refresh that arrives during a render triggers one more pass.
        Promise promise = new Promise();
        promise.then(new PromiseRunnableThen() {
            public Object run(Object[] result) throws Exception {
                while (true) {
                    SystemClock.sleep(50);
                    if (isRefreshPreviewImageNeeded) {
                        isRefreshPreviewImageNeeded = false;

                        final Bitmap bitmap = getResultBitmap();
                        // Views may only be changed on the UI thread, so the rendered bitmap is
                        // handed over through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Set preview image
                                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                                imageViewPreview.setImageDrawable(drawable);
                                // Show preview
                                layoutPreview.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }).fulfill(null);
    }

    private void showCheckOurNewFeatureBubble() {
        // The counter lives in local storage under "settings"/"imageEditorNumberOfVisits" and
        // defaults to 0. Only at 0 or below does the hint show; later calls hide the badge and
        // bubble.
        int numberOfVisits = UtilsLocalStorage.getLocalStorageInt(context, "settings", "imageEditorNumberOfVisits", 0);
        if (numberOfVisits <= 0) {
            // Set visible green badge
            componentMenuBar.setButtonBadgeVisible("mask", true);

            // Show speech bubble
            layoutBubbleContainer.setVisibility(View.VISIBLE);
            // A tap anywhere on the bubble container dismisses it.
            layoutBubbleContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    layoutBubbleContainer.setVisibility(View.GONE);
                }
            });
            // Show bubble animation
            layoutBubble.setVisibility(View.INVISIBLE);
            // The bubble stays invisible until the view is ready, then appears with its animation.
            Utils.runOnUiThreadWhenViewReady(context, layoutBubble, new Runnable() {
                public void run() {
                    // Show bubble
                    layoutBubble.setVisibility(View.VISIBLE);

                    // Start animation
                    AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.image_editor_check_out_our_new_feature);
                    layoutBubble.startAnimation(animationSet);
                }
            });
        } else {
            // Hide green badge
            componentMenuBar.setButtonBadgeVisible("mask", false);
            layoutBubbleContainer.setVisibility(View.GONE);
        }

        // Incremented on every call, so the hint appears on the first resume only.
        ++numberOfVisits;
        UtilsLocalStorage.setLocalStorageInt(context, "settings", "imageEditorNumberOfVisits", numberOfVisits);
    }
}
