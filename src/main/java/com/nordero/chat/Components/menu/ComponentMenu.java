/*
 * Runs a slide-in side menu that sits over a dimming shade. Its rows come from three parallel
 * string-array resources, followed by one share row at the end. Menu data is fetched through
 * BusinessLogicLayerMenu into a static cache. Each cached hit or finished fetch rebuilds the list
 * adapter on the UI thread, and so does a user-blocked event received between onResume and
 * onPause. Row clicks branch on the row's value tag to open screens and send tracking events, and
 * a static checked value highlights the current row. Opening and closing come either from
 * setIsVisible or from horizontal drags tracked in dispatchTouchEvent, which snap the menu open or
 * shut on release.
 */
package com.nordero.chat.Components.menu;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerMenu;
import com.nordero.chat.Components.chats.ComponentChats;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hosts the inflated menu layout as its child. Drag and visibility state live in instance fields,
 * while the checked row and the last menu response are static, so every instance shares them.
 */
public class ComponentMenu extends FrameLayout {

    public ComponentMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentMenu(Context context) {
        // Both shorter constructors funnel into the three-argument one, so init runs exactly once
        // per instance.
        this(context, null);
    }

    public ComponentMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * One row's data: its label, a drawable resource name, the value tag that click handling
     * branches on, and whether the row accepts clicks.
     */
    private class ArrayListMenuItem {
        public String text;
        public String image;
        public String value;
        public boolean isEnabled;
    }

    /**
     * onOpen and onClose fire only when visibility actually changes, not on every setIsVisible
     * call.
     */
    public interface OnActionListener {
        void onOpen();
        void onClose();
    }

    private RelativeLayout layoutMenu;
    private RelativeLayout layoutShade;

    private ComponentMenuUserInfo componentMenuUserInfo;
    private ListView listViewMenu;

    private OnActionListener onActionListener = null;
    /**
     * Mirrors the logical open state set by setIsVisible. During a drag it can differ from where
     * the menu is actually drawn.
     */
    private boolean isVisible;

    /**
     * Touch coordinates in pixels, taken in dispatchTouchEvent after the RTL mirroring, so x is
     * measured from the start edge.
     */
    private int pressedX;
    private int pressedY;
    private int movingX;
    private int movingY;
    private int releasedX;
    private int releasedY;

    /**
     * True from an ACTION_DOWN that qualifies as a drag start until the next ACTION_UP. While
     * true, moves reposition the menu and touches are consumed.
     */
    private boolean isDrawingMenu;

    private boolean isVip;

    private BaseAdapter baseAdapter;

    /**
     * Non-null while a fetch is in flight. refreshData uses it to avoid starting a second fetch.
     */
    private Promise promise;

    private PubSubRunnable pubSubRunnableUserBlocked;
    
    private Context context;

    static final int CHECKED_MENU_ITEM_COLOR = Color.parseColor("#ffffff");
    static final long ANIM_DURATION_MENU = 150;
    static final long ANIM_DURATION_MENU_SHADE = 150;

    /**
     * Shared across instances, so a newly created menu can draw from the last response right away
     * without waiting for a fetch.
     */
    private static JSONObject responseMenu = null;
    private static String checkedItemValue = "";

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.component_menu, this, true);

        layoutMenu = (RelativeLayout) view.findViewById(R.id.layoutMenu);
        layoutShade = (RelativeLayout) view.findViewById(R.id.layoutShade);
        componentMenuUserInfo = (ComponentMenuUserInfo) view.findViewById(R.id.componentMenuUserInfo);
        listViewMenu = (ListView) view.findViewById(R.id.listViewMenu);

        // isInEditMode is true inside layout design tools, so runtime state and listeners are
        // skipped there and only the inflated views appear.
        if (!isInEditMode()) {
            isVisible = false;

            promise = null;

            componentMenuUserInfo.setOnActionListener(new ComponentMenuUserInfo.OnActionListener() {
                @Override
                public void onClickProfile() {
                    onClickUserInfo();
                }
            });
        }
    }

    /**
     * Rebuilds the row list and a brand-new adapter on every call. Because it touches views,
     * callers here always post it to the UI thread.
     */
    public void prepareAdapter() {
        ArrayList<ArrayListMenuItem> arrayListMenuItems = new ArrayList<>();

        String[] menuItemsTexts = getResources().getStringArray(R.array.menu_texts);
        String[] menuItemsImages = getResources().getStringArray(R.array.menu_images);
        String[] menuItemsValues = getResources().getStringArray(R.array.menu_values);

        // The loop bounds on menu_texts, so menu_images and menu_values need at least as many
        // entries, or indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < menuItemsTexts.length; i++) {
            ArrayListMenuItem arrayListMenuItem = new ArrayListMenuItem();
            arrayListMenuItem.text = menuItemsTexts[i];
            arrayListMenuItem.image = menuItemsImages[i];
            arrayListMenuItem.value = menuItemsValues[i];
            arrayListMenuItem.isEnabled = true;
            arrayListMenuItems.add(arrayListMenuItem);
        }

        // Remove Rate Us if needed
        if (!DataAccessLayerSettings.getIsShowMenuItemRateUs()) {
            removeComponentMenuItem(arrayListMenuItems, "RATE_US");
        }

        // The blocked-users row stays in the list but is disabled, so the row positions do not
        // shift when that list is empty.
        if (!isExistsBlockedUsers()) {
            enableComponentMenuItem(arrayListMenuItems, "BLOCKED_USERS_LIST", false);
        }

        baseAdapter = new BaseAdapter() {

            @Override
            public int getViewTypeCount() {
                // Two row types let ListView recycle menu-item views and the share view
                // separately, so getView never receives a convertView of the wrong class.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Positions 0 to size-1 are menu rows and the single extra position is the share
                // row. For example, with 6 rows getCount is 7 and position 6 has type 1.
                int type;
                if (position < arrayListMenuItems.size()) {
                    type = 0;
                } else {
                    type = 1;
                }
                return type;
            }

            @Override
            public int getCount() {
                return arrayListMenuItems.size() + 1;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                int type = getItemViewType(i);

                if (view == null) {
                    switch (type) {
                        case 0:
                            view = new ComponentMenuItem(context);
                            break;
                        case 1:
                            view = new ComponentMenuShare(context);
                            break;
                    }
                }

                switch (type) {
                    case 0: {
                        ComponentMenuItem componentMenuItem = ((ComponentMenuItem) view);

                        componentMenuItem.setText(arrayListMenuItems.get(i).text);
                        componentMenuItem.setTag(arrayListMenuItems.get(i).value);
                        componentMenuItem.setEnabled(arrayListMenuItems.get(i).isEnabled);

                        // Set image
                        int id = context.getResources().getIdentifier(arrayListMenuItems.get(i).image, "drawable", getContext().getPackageName());
                        componentMenuItem.setImage(id);

                        // Check item
                        if (arrayListMenuItems.get(i).value.equals(ComponentMenu.checkedItemValue)) {
                            componentMenuItem.setBackgroundColor(CHECKED_MENU_ITEM_COLOR);
                        } else {
                            componentMenuItem.setBackgroundColor(Color.TRANSPARENT);
                        }
                        break;
                    }
                    case 1: {
                        ComponentMenuShare componentMenuShare = ((ComponentMenuShare) view);
                        break;
                    }
                }

                return view;
            }

        };

        listViewMenu.setAdapter(baseAdapter);
        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                onListViewMenuItemClick(parent, view, position, id);
            }
        });
    }

    public void onResume() {
        // A new runnable is created on each resume, and onPause can only unsubscribe the one
        // currently stored. Each onResume therefore needs a matching onPause before the next
        // onResume.
        pubSubRunnableUserBlocked = new PubSubRunnable() {
            @Override
            public void run(Object o) {
                // The context must be an Activity, and the rebuild is posted to its UI thread
                // because it touches views.
                Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareAdapter();
                    }
                });
            }
        };
        ComponentChats.pubSubUserBlocked.subscribe(pubSubRunnableUserBlocked);

        refreshData();
    }

    public void onPause() {
        ComponentChats.pubSubUserBlocked.unsubscribe(pubSubRunnableUserBlocked);
    }

    /**
     * Works in two stages. A cached response is shown immediately, and a fresh fetch also starts
     * unless one is already running. The context must be an Activity.
     */
    public void refreshData() {
        if (responseMenu != null) {
            Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    componentMenuUserInfo.refreshData();
                    prepareAdapter();
                }
            });
        }

        if (promise == null) {
            promise = new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] params) throws Exception {
                    // This local promise shadows the field. The field keeps pointing at the outer
                    // chain until the next step clears it.
                    Promise promise = BusinessLogicLayerMenu.getData();
                    promise.fulfill(null);
                    return promise;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] params) throws Exception {
                    // Whatever the fetch yields is cast to JSONObject and cached for later calls
                    // and other instances.
                    responseMenu = (JSONObject) params[0];

                    Activity activity = (Activity)context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            componentMenuUserInfo.refreshData();
                            prepareAdapter();
                        }
                    });

                    // Clearing the field here lets the next refreshData start another fetch.
                    promise = null;

                    return null;
                }
            }).fulfill(null);
        }
    }

    /**
     * The clicked view is read as a ComponentMenuItem, and its value tag chooses the action.
     */
    public void onListViewMenuItemClick(AdapterView<?> parent, final View view, int position, long id) {
        ComponentMenuItem componentMenuItem = ((ComponentMenuItem) view);
        String menuItemValue = (String)componentMenuItem.getTag();

        // Clicked on already checked item or disabled item
        if (checkedItemValue.equals(menuItemValue) || !componentMenuItem.isEnabled()) {
            return;
        }

        // The value is stored before the action runs, and even values that match no branch below
        // are stored. The list is not notified here, so the highlight updates on the next adapter
        // rebuild or setCheckedItem call.
        checkedItemValue = menuItemValue;

        if (menuItemValue.equals("SETTINGS")) {
            UtilsGoToActivity.goToActivitySettings(context);
            UtilsTracking.sendGAEvent(context, "ui_action_Menu", "Settings", "", 0L);
        }
        else if (menuItemValue.equals("RATE_US")) {
            // Set the popup not to open again
            UtilsLocalStorage.setLocalStorageBoolean(context, "appRate", "RatePopup_dont_show", true);

            // Open app in Google Play window
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    +context.getPackageName()));
            UtilsDevice.startActivityWithCheck(context, marketIntent, true);

            // Count google analytics event
            UtilsTracking.sendGAEvent(context, "ui_action_Menu", "Rate", "", 0L);
        }
        else if (menuItemValue.equals("CHAT_BACKUP")) {
            UtilsGoToActivity.goToActivityChatBackup(context);
            UtilsTracking.sendGAEvent(context, "ui_action_Menu", "ChatBackup", "", 0L);
        }
        else if (menuItemValue.equals("BLOCKED_USERS_LIST")) {
            UtilsGoToActivity.goToActivityBlockedUsers(context);
            UtilsTracking.sendGAEvent(context, "ui_action_Menu", "BlockedUsersList", "", 0L);
        }
        else if (menuItemValue.equals("GIVE_US_FEEDBACK")) {
            String url = "https://docs.google.com/forms/d/e/FEEDBACK_FORM_ID/viewform?c=0&w=1";
            UtilsGoToActivity.openBrowserWithUrl(context, url);
            UtilsTracking.sendGAEvent(context, "ui_action_Menu", "GiveUsFeedback", "", 0L);
        }
        else if (menuItemValue.equals("NEWS_LIST")) {
            String activityTitle = getResources().getString(R.string.activity_news_sources_title);
            UtilsGoToActivity.goToActivityNewsSources(context, activityTitle);
            UtilsTracking.sendGAEvent(context, "ui_action_Menu", "NewsSources", "", 0L);
        }
    }

    /**
     * Closed means the menu's x is the negative menu width, which hides it fully past the start
     * edge. Open means x is 0. The shade's alpha and clickability follow the open state, so the
     * shade blocks touches only while the menu is open.
     */
    public void setIsVisible(final boolean isVisible, boolean isAnimate) {
        if (onActionListener != null) {
            if (!this.isVisible && isVisible) {
                onActionListener.onOpen();
            }
            else if (this.isVisible && !isVisible) {
                onActionListener.onClose();
            }
        }

        this.isVisible = isVisible;
        long duration = isAnimate ? ANIM_DURATION_MENU : 0;
        final float positionX = isVisible ? 0 : -getResources().getDimension(R.dimen.menu_width);
        final int finalShadeAlpha = isVisible ? 1 : 0;
        final boolean isClickable = isVisible;

        if (!isAnimate) {
            layoutMenu.setX(positionX);
            layoutShade.setAlpha(finalShadeAlpha);
            layoutShade.setClickable(isClickable);
        }
        else {
            // These calls all configure the same ViewPropertyAnimator, which the view reuses, so
            // the duration, target, interpolator and listener all apply to one animation.
            layoutMenu.animate().setDuration(duration);
            layoutMenu.animate().x(positionX);
            layoutMenu.animate().setInterpolator(new LinearInterpolator());
            layoutMenu.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The shade fade starts together with the menu slide, and its clickability
                    // switches at the start of the animation rather than at the end.
                    layoutShade.animate().setDuration(ANIM_DURATION_MENU_SHADE);
                    layoutShade.animate().alpha(finalShadeAlpha);
                    layoutShade.setClickable(isClickable);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public boolean getIsVisible() {
        return isVisible;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The value is shared by all instances. If the adapter has not been built yet, the new value
     * takes effect at the next prepareAdapter.
     */
    public void setCheckedItem(String item) {
        ComponentMenu.checkedItemValue = item;
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    // Remove component menu item
    private void removeComponentMenuItem(ArrayList<ArrayListMenuItem> arrayList, String key) {
        // Only the first row with a matching value is removed. The break also prevents skipping
        // the element that shifts into index i.
        for (int i = 0; i < arrayList.size(); i++) {
            ArrayListMenuItem arrayListMenuItem = arrayList.get(i);
            if (arrayListMenuItem.value.equals(key)) {
                arrayList.remove(i);
                break;
            }
        }
    }
    // Enable or disable component menu item
    private void enableComponentMenuItem(ArrayList<ArrayListMenuItem> arrayList, String key, boolean value) {
        for (int i = 0; i < arrayList.size(); i++) {
            ArrayListMenuItem arrayListMenuItem = arrayList.get(i);
            if (arrayListMenuItem.value.equals(key)) {
                arrayList.get(i).isEnabled = value;
                break;
            }
        }
    }

    /**
     * The profile screen opens and the event is tracked only after the icon's click animation
     * completes, inside the runnable.
     */
    private void onClickUserInfo() {
        ComponentIconUser componentIconUser = componentMenuUserInfo.getIconUser();
        componentIconUser.performAnimationClick(null, new Runnable() {
            @Override
            public void run() {
                UtilsGoToActivity.goToActivityMyProfile(context);
                UtilsTracking.sendGAEvent(context, "ui_action_Menu", "Profile", "", 0L);
            }
        });
    }

    public void setMenuX(float x, float alpha) {
        // Positions of 0 or more are ignored, so dragging can never push the menu past its fully
        // open position.
        if (x >= 0) return;
        layoutMenu.setX(x);
        layoutShade.setAlpha(alpha);
    }

    public float getMenuX() {
        return layoutMenu.getX();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so child views always see the event. The value it returns is kept only
        // when the early exit below is taken.
        boolean isHandled = super.dispatchTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        float topToCheckStart = UtilsScreen.convertDpToPixel(context, 73);

        // Touches in the top 73dp band are passed through untouched and never start or continue a
        // drag.
        if (y < topToCheckStart) return isHandled;

        // In case RTL correct x
        if (UtilsDevice.getLayoutDirection(context) == UtilsDevice.LayoutDirection.RTL) {
            // Mirroring makes x measure from the start edge. For example, with a width of 1080, a
            // raw x of 1000 becomes 80.
            x = this.getWidth() - x;
        }

        // Per layout, starting point
        float leftStartPosition = UtilsScreen.convertDpToPixel(context, 30);

        switch ((action)) {
            case MotionEvent.ACTION_DOWN:
                pressedX = x;
                pressedY = y;
                movingX = x;
                movingY = y;

                // Start drawing menu when either:
                // 1. Menu is closed and pressed near screen beginning
                // 2. Menu is opened and pressed outside of it
                if (!getIsVisible() && pressedX < leftStartPosition
                        || getIsVisible() && pressedX > layoutMenu.getWidth()) {
                    isDrawingMenu = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                movingX = x;
                movingY = y;

                float gapX = movingX - pressedX;

                // Compute pixels for 10 dp
                float tenDpInPixels = UtilsScreen.convertDpToPixel(context, 10);

                // Horizontal jitter under 10dp is ignored, and only then does the menu start to
                // follow the finger.
                if (Math.abs(gapX) < tenDpInPixels) {
                    break;
                }

                // Drawing menu following user touch
                if (isDrawingMenu) {
                    float moveSize = movingX - pressedX;
                    // With a 300px menu that is closed, a press at 10 and a move to 160 put the
                    // menu at -150 and the shade at 160/300, about 0.53. When the menu is open, a
                    // 100px drag left puts it at -100.
                    float offsetFromClosedPosition = getIsVisible() ? 0 : -getResources().getDimension(R.dimen.menu_width);

                    float actualMoveSize = moveSize + offsetFromClosedPosition;

                    setMenuX(actualMoveSize, (float)movingX / getResources().getDimension(R.dimen.menu_width));
                }

                break;
            case MotionEvent.ACTION_UP:
                releasedX = x;
                releasedY = y;

                // The drag size uses the last move position, not the release point, so release is
                // judged by where ACTION_MOVE last left the finger.
                float actualMoveSize = movingX - pressedX;

                // Compute pixels for 10 dp
                float tenDpInPixelsSmall = UtilsScreen.convertDpToPixel(context, 10);

                if (isDrawingMenu) {
                    // Menu is not visible
                    if (!getIsVisible()) {
                        // move more than 10% of screen width
                        if (actualMoveSize > getWidth() * 0.1) {
                            setIsVisible(true, true);
                        } else {
                            setIsVisible(false, true);
                        }
                    }
                    // Menu is visible
                    else {
                        // A tap without dragging outside of the menu closes it
                        if (Math.abs(actualMoveSize) < tenDpInPixelsSmall) {
                            setIsVisible(false, true);
                        }
                        // Keep menu open unless dragged to the left by at least 10% of width
                        else if (-actualMoveSize < getWidth() * 0.1) {
                            setIsVisible(true, true);
                        } else {
                            setIsVisible(false, true);
                        }
                    }
                }

                // Cleared on every release, so the next gesture must qualify again at ACTION_DOWN.
                isDrawingMenu = false;

                break;
        }

        // Events are consumed while the menu is open or being dragged. Otherwise false is returned
        // so touches fall through to the views behind this one.
        if (!getIsVisible() && !isDrawingMenu) {
            // Not visible and not drawing, not necessary to handle the event
            isHandled = false;
        } else {
            isHandled = true;
        }

        return isHandled;
    }

    /**
     * Counts as having blocked users only when the object exists and holds at least one key.
     */
    private boolean isExistsBlockedUsers() {
        JSONObject messagingBlockedUsers = Utils.getMessagingBlockedUsers();
        return (messagingBlockedUsers != null && messagingBlockedUsers.length() > 0);
    }

}
