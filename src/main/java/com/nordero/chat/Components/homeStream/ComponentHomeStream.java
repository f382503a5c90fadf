/*
 * Shows the user's stream as a scrollable list of news items, together with a run of onboarding
 * banners, an intro popup for picking categories and a plus-button overlay for forwarding, sharing
 * or chatting about an item. The host tab container injects the shared menu bar and an action
 * listener, then drives the tab through the onTab* callbacks. Those callbacks subscribe to
 * ServicePush.pubSubChat and call refreshData, which runs a Promise chain, swaps adapterData and
 * posts the view updates with runOnUiThread. Banner and intro state lives in local storage under
 * "homeStreamBanners" and "homeStreamIntro", read by updateBanners and updatePopupIntro and
 * written by prepareBanners and the click handlers.
 */
package com.nordero.chat.Components.homeStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.nordero.chat.Activities.ActivityGroupAddMembers;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerStream;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileStream;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a ComponentTabItem, the view does nothing on its own after construction; the host must call
 * setTabSearchBar and setTabOnActionListener before the onTab* callbacks that use the menu bar or
 * the listener, otherwise those paths see null fields.
 */
public class ComponentHomeStream extends LinearLayout implements ComponentTabItem {

    /**
     * The anonymous subclass's enclosing class is this class, so TAG resolves to
     * "ComponentHomeStream" without the name being typed out; it is passed as the origin in
     * sendPushToMyselfGroupInfo.
     */
    private final static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    private Context context;
    /**
     * Channel back to the host tab container, used for YouTube attach and detach, scroll position
     * updates, tab switching and querying the selected tab; it stays null until
     * setTabOnActionListener, and every use here is guarded by a null check.
     */
    private ComponentTabItem.OnActionListener onActionListener;
    private RelativeLayout layoutMain;
    private ComponentListViewData componentListViewData;
    /**
     * The JSONArray currently bound to the list; refreshData replaces it with each fresh "streams"
     * array, onTabResume rebinds it when non-empty, and the "lineId" of its first item is compared
     * against new data to decide whether to show the new-items bubble.
     */
    private JSONArray adapterData;
    /**
     * Shared menu bar owned by the host; it is null during init because setTabSearchBar runs
     * later, which is why updateMenuBarStreamButton returns early when it is missing.
     */
    private ComponentMenuBar componentMenuBar;
    private RelativeLayout layoutNoContent;
    private RelativeLayout layoutNewItemsBubble;
    private RelativeLayout layoutBanners;
    /**
     * Eight banner views, each wired in init to its own close and action handlers; updateBanners
     * hides all of them and then turns on at most one.
     */
    private ComponentHomeStreamBanner componentHomeStreamBannerOwnYourStream;
    private ComponentHomeStreamBanner componentHomeStreamBannerYourSilaYourRules;
    private ComponentHomeStreamBanner componentHomeStreamBannerWhosAround;
    private ComponentHomeStreamBanner componentHomeStreamBannerPublicChatGroup;
    private ComponentHomeStreamBanner componentHomeStreamBannerExploreTheWorld;
    private ComponentHomeStreamBanner componentHomeStreamBannerStartTheNextSocialTrend;
    private ComponentHomeStreamBanner componentHomeStreamBannerStandOutInTheCrowd;
    private ComponentHomeStreamBanner componentHomeStreamBannerKnowAnyoneElseLikeYou;
    /**
     * Mirrors the last value passed to setCreateChatButtonsVisible; onTabBackPressed reads it to
     * consume Back while the plus overlay is open, and onClickPlus reads it to toggle.
     */
    private boolean isCreateChatButtonsVisible;
    private ImageView imageViewPlusButtonsBg;
    private RelativeLayout layoutPlusContainer;
    private RelativeLayout layoutPlusChat;
    private RelativeLayout layoutPlusShare;
    private RelativeLayout layoutPlusForward;
    /**
     * Kept in a field so that onTabPause can unsubscribe exactly the instance that onTabResume
     * subscribed.
     */
    private PubSubRunnable pubSubRunnableStreamChat;

    /**
     * All three constructors funnel into the three-argument one, so init runs once per
     * construction whether the view is created in code or inflated from XML.
     */
    public ComponentHomeStream(Context context) {
        this(context, null);
    }

    public ComponentHomeStream(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeStream(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Binds every view before the edit-mode check so layout preview still finds them, then wires
     * the runtime-only parts; each construction also counts as one banner session through
     * prepareBanners.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below resolve against them.
        inflater.inflate(R.layout.component_home_stream, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        layoutNoContent = (RelativeLayout) findViewById(R.id.layoutNoContent);
        layoutNewItemsBubble = (RelativeLayout) findViewById(R.id.layoutNewItemsBubble);

        // Banners
        layoutBanners = (RelativeLayout) findViewById(R.id.layoutBanners);
        componentHomeStreamBannerOwnYourStream = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerOwnYourStream);
        componentHomeStreamBannerYourSilaYourRules = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerYourSilaYourRules);
        componentHomeStreamBannerWhosAround = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerWhosAround);
        componentHomeStreamBannerPublicChatGroup = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerPublicChatGroup);
        componentHomeStreamBannerExploreTheWorld = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerExploreTheWorld);
        componentHomeStreamBannerStartTheNextSocialTrend = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerStartTheNextSocialTrend);
        componentHomeStreamBannerStandOutInTheCrowd = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerStandOutInTheCrowd);
        componentHomeStreamBannerKnowAnyoneElseLikeYou = (ComponentHomeStreamBanner) findViewById(R.id.componentHomeStreamBannerKnowAnyoneElseLikeYou);

        // Create Chat Buttons
        imageViewPlusButtonsBg = (ImageView) findViewById(R.id.imageViewPlusButtonsBg);
        layoutPlusContainer = (RelativeLayout) findViewById(R.id.layoutPlusContainer);
        layoutPlusChat = (RelativeLayout) findViewById(R.id.layoutPlusChat);
        layoutPlusShare = (RelativeLayout) findViewById(R.id.layoutPlusShare);
        layoutPlusForward = (RelativeLayout) findViewById(R.id.layoutPlusForward);

        // ListView
        if(isInEditMode()) {return;} // Design mode

        // Turning off clipping on this layout and its padding lets child views draw beyond these
        // bounds instead of being cut at the edges.
        this.setClipChildren(false);
        this.setClipToPadding(false);

        // ListView Footer
        ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
        componentListViewData.addViewFooter(componentListViewLoading);
        componentListViewData.getViewFooter().setVisibility(INVISIBLE);

        // ListView Header
        ComponentListViewBlank componentListViewBlank = new ComponentListViewBlank(context);
        componentListViewBlank.setHeight((int) UtilsScreen.convertDpToPixel(context, 73));
        componentListViewData.addViewHeader(componentListViewBlank);

        // Pull To Refresh
        int offsetFrom = (int) UtilsScreen.convertDpToPixel(context, 0);
        int offsetTo = (int) UtilsScreen.convertDpToPixel(context, 120);
        componentListViewData.getComponentListView().getSwipeRefreshLayout().setProgressViewOffset(false, offsetFrom, offsetTo);
        componentListViewData.getComponentListView().setRefreshingTopEnabled(true); // Show Progress Bar For Header

        // PubSub
        pubSubRunnableStreamChat = new PubSubRunnable() {public void run(final Object ob) {onPubSubRunnableStreamChat(ob);}};

        // New items bubble
        layoutNewItemsBubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setNewItemsBubbleVisible(false, 200);

                // smoothScrollBy(0, 0) cancels any fling in progress first, so the following
                // setSelection(0) is not overridden by leftover scroll momentum.
                componentListViewData.getComponentListView().getListView().smoothScrollBy(0, 0); // Stop Scroll
                componentListViewData.getComponentListView().getListView().setSelection(0); // Scroll to top

                // Scroll down banners
                Utils.fixToolbarPositionForScroll(context, componentMenuBar, layoutBanners);
            }
        });

        // Banners
        componentHomeStreamBannerOwnYourStream.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerOwnYourStream();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerOwnYourStream();
            }
        });

        componentHomeStreamBannerYourSilaYourRules.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerYourSilaYourRules();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerYourSilaYourRules();
            }
        });

        componentHomeStreamBannerWhosAround.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerWhosAround();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerWhosAround();
            }
        });

        componentHomeStreamBannerPublicChatGroup.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerPublicChatGroup();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerPublicChatGroup();
            }
        });

        componentHomeStreamBannerExploreTheWorld.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerExploreTheWorld();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerExploreTheWorld();
            }
        });

        componentHomeStreamBannerStartTheNextSocialTrend.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerStartTheNextSocialTrend();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerStartTheNextSocialTrend();
            }
        });

        componentHomeStreamBannerStandOutInTheCrowd.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerStandOutInTheCrowd();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerStandOutInTheCrowd();
            }
        });

        componentHomeStreamBannerKnowAnyoneElseLikeYou.setOnActionListener(new ComponentHomeStreamBanner.OnActionListener() {
            @Override
            public void onClickClose() {
                onClickCloseBannerKnowAnyoneElseLikeYou();
            }
            @Override
            public void onClickAction() {
                onClickActionBannerKnowAnyoneElseLikeYou();
            }
        });

        // Order matters: prepareBanners may wipe stale banner storage and increments
        // bannersSession, and updateBanners must read the new session number. Example: a fresh
        // install stores session 1, so no banner block matches yet.
        prepareBanners();
        updateBanners();

        // Menu bar
        updateMenuBarStreamButton();

        // Init
        setNewItemsBubbleVisible(false, 0);
        prepareAdapter();
        prepareCreateChatButtons();
    }

    @Override
    public void onTabResume() {
        ServicePush.pubSubChat.subscribe(pubSubRunnableStreamChat); // Subscribe

        // Resume scroll position
        Utils.fixToolbarPositionForScroll(context, componentMenuBar, layoutBanners);

        // Update cached data
        if(adapterData != null && adapterData.length() > 0) {
            componentListViewData.setAdapterData(adapterData);
            componentListViewData.notifyDataSetChanged();
        }

        updateBanners();
        updateMenuBarStreamButton();

        // Mark all new messages as read
        DataBaseFileStream.setAllItemsRead();

        // Update data
        refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.PROGRESS_BAR_BOTTOM);
    }

    @Override
    public void onTabPause() {
        // Pairs with the subscribe in onTabResume using the same runnable instance, so no stream
        // refreshes or sounds are triggered while the tab is paused.
        ServicePush.pubSubChat.unsubscribe(pubSubRunnableStreamChat); // UnSubscribe
    }

    @Override
    public void onTabSelected() {
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
        componentMenuBar.setMainTitleVisible(true);
        componentMenuBar.setQuery("");
        componentMenuBar.setButtonVisible("search", false);
        componentMenuBar.setButtonVisible("stream", true);

        // Listeners
        setSearchBarListeners();

        // Resume scroll position
        Utils.fixToolbarPositionForScroll(context, componentMenuBar, layoutBanners);

        updateBanners();
        updateMenuBarStreamButton();

        // Update data
        refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.PROGRESS_BAR_BOTTOM);

        // Mark all new messages as read
        DataBaseFileStream.setAllItemsRead();
    }

    @Override
    public void onTabUnselected() {
        // Asks the host to tear down any YouTube player opened from this tab so it does not stay
        // on screen over another tab.
        detachYoutube();
    }

    @Override
    public boolean onTabBackPressed() {
        // Create Chat Buttons
        if(isCreateChatButtonsVisible) {
            setCreateChatButtonsVisible(false, null);
            return true; // Back button processed
        }

        // Popup
        if(ComponentPopup.isVisible() && ComponentPopup.getInstance() instanceof ComponentPopupStreamIntro) {
            UtilsTracking.sendGAEvent(context, "ui_action_Intro", "Back", "", 0);
            UtilsTracking.sendDBEvent("IntroScreenCategories", "Back", null);

            ComponentPopup.hide(); // Hide
            showPopupIntroBack(); // Show back popup

            return true; // Back button processed
        }

        // Intro back popup
        if(ComponentPopup.isVisible() && ComponentPopup.getInstance().getName().equals("ComponentPopupIntroBack")) {
            UtilsTracking.sendGAEvent(context, "ui_action_IntroBackPopup", "Back", "", 0);
            UtilsTracking.sendDBEvent("IntroBackPopup", "Back", null);

            ComponentPopup.hide(); // Hide

            return true; // Back button processed
        }

        return false; // Back button not processed
    }

    @Override
    public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    @Override
    public void setTabOnActionListener(ComponentTabItem.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void onTabAction(JSONObject jsonObjectParams) {
        // A null params object yields the empty action, which matches nothing and makes this call
        // a no-op.
        String action = jsonObjectParams != null ? jsonObjectParams.optString("action", "") : "";

        if(action.equals("scrollToTop")) {
            layoutNewItemsBubble.callOnClick();
            return;
        }
    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onTabRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    /**
     * Binds an empty JSONArray with ComponentHomeStreamNewsItem as the row type so the list exists
     * before any data arrives, then installs the scroll and click callbacks that drive the
     * toolbar, bubble, intro and item actions.
     */
    private void prepareAdapter() {
        adapterData = new JSONArray();
        componentListViewData.setAdapterDataTypes(ComponentHomeStreamNewsItem.class);
        componentListViewData.setAdapterData(adapterData);
        componentListViewData.notifyDataSetChanged();

        // Chats ListView OnAction Listener
        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onRefreshTop() {
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // UnLock
                                componentListViewData.getComponentListView().setRefreshingTop(false);
                            }
                        }, 1 * 1000);
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollAction();
            }
            @Override
            public void onScrollStart() {
                setNewItemsBubbleVisible(false, 200); // Hide New Items Bubble
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollOffsetBottom, int scrollRangeTop, int scrollRangeBottom, int loadedItemsCount) {
                // Animate Search Bar
                Utils.setToolbarPositionForScroll(context, componentListViewData.getComponentListView(), componentMenuBar, layoutBanners);
                onScrollAction();
            }
            @Override
            public void onScrollReachedBottom() {
                componentMenuBar.getLayoutType();
            }
            @Override
            public void onScrollReachedTop() {

            }
            @Override
            public void onScrollStop() {

            }
        });

        // Click listener
        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
            @Override
            public void onClick(JSONObject jsonObjectParams) {
                String action = jsonObjectParams != null ? jsonObjectParams.optString("action", "") : "";
                View imageView = (View) jsonObjectParams.opt("imageView");
                jsonObjectParams.remove("action");
                jsonObjectParams.remove("imageView"); // Can't copy circular object below
                JSONObject jsonObjectParamsCopy = UtilsJSON.createJSONObject(jsonObjectParams.toString());
                UtilsJSON.JSONObjectPut(jsonObjectParamsCopy, "imageView", imageView);

                // Click Content
                if (action.equals("content")) {
                    // The URL prefers "newsUrl" and falls back to "url", and the title falls back
                    // to that URL. Example: media {"url":"u"} with no title gives newsUrl "u" and
                    // newsTitle "u".
                    String userId = jsonObjectParams.optString("userId");
                    JSONObject mediaObjectData = UtilsJSON.createJSONObject(jsonObjectParams.optString("media"));
                    String newsUrl = UtilsJSON.JSONObjectOptString(mediaObjectData, UtilsJSON.JSONObjectOptString(mediaObjectData, null, "url"), "newsUrl"); // Fall back to url
                    String newsImageUrl = UtilsJSON.JSONObjectOptString(mediaObjectData, null, "imageUrl");
                    String newsTitle = UtilsJSON.JSONObjectOptString(mediaObjectData, newsUrl, "title");
                    String newsDescription = UtilsJSON.JSONObjectOptString(mediaObjectData, null, "content");

                    // Non-YouTube links open in the in-app web view, while YouTube links are
                    // handed to the host through attachYoutube.
                    if(!Utils.isYoutubeUrl(newsUrl)) { // Go to web view
                        UtilsGoToActivity.goToActivityWebView(context, newsTitle, newsUrl, 0, true);
                    } else {
                        attachYoutube(jsonObjectParamsCopy);
                    }

                    // Analytics
                    UtilsTracking.sendGAEvent(context, "ui_action_Stream", "ClickOnStory", userId, 0);
                    UtilsTracking.sendDBEvent("ClickOnStoryInStream", "", UtilsJSON.createJSONObjectFromList("feedId", userId, "articleName", newsTitle));

                    return;
                }

                // Click Menu
                if (action.equals("menu")) {
                    // "menu", "plus" and "userName" each go to their own handler with the copy,
                    // because those handlers need the anchor View; unknown actions fall through
                    // and do nothing.
                    onClickMenu(jsonObjectParamsCopy);

                    return;
                }

                // Click Plus
                if (action.equals("plus")) {
                    onClickPlus(jsonObjectParamsCopy);

                    return;
                }

                // Click User Name
                if (action.equals("userName")) {
                    onClickUserName(jsonObjectParamsCopy);

                    return;
                }

                return;
            }
            @Override
            public void onLongClick(JSONObject jsonObjectParams) {return;}
        });
    }

    /**
     * Only the "stream" button is handled; clicks on any other menu bar button are ignored while
     * this tab's listener is installed.
     */
    private void setSearchBarListeners() {
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String buttonName) {
                // Menu Bar Stream
                if(buttonName.equals("stream")) {onClickMenuBarStream(); return;}
            }
        });
    }

    /**
     * SCROLL_TOP jumps to the first item after loading, NO_SCROLL keeps the restored position;
     * NO_PROGRESS_BAR refreshes silently, PROGRESS_BAR_BOTTOM shows the loading footer.
     */
    private enum RefreshScrollType {NO_SCROLL, SCROLL_TOP}
    private enum RefreshProgressBarType {NO_PROGRESS_BAR, PROGRESS_BAR_BOTTOM}
    /**
     * The refresh chain most recently started; refreshData calls cancel on it before building a
     * new one.
     */
    private Promise promiseGetData;
    /**
     * Runs a two-step Promise: the first step gets the stream request from
     * BusinessLogicLayerStream, the second reads "streams" from results[0], decides whether new
     * items arrived and posts every view change through runOnUiThread. Callers include tab
     * selection and resume with the footer loader, and the pub-sub handler without it.
     */
    public void refreshData(final RefreshScrollType refreshScrollType, final RefreshProgressBarType refreshProgressBarType) {
        // The lock is the class object, shared by all instances, so cancelling the old chain and
        // storing the new one happen as a single step even when refreshes are requested from
        // several threads.
        synchronized (ComponentHomeStream.class) {
            // Cancel Pending Promises
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            // View: Hide no content
            layoutNoContent.setVisibility(GONE);

            // Show "Loading" text at bottom
            switch (refreshProgressBarType) {
                case PROGRESS_BAR_BOTTOM:
                    componentListViewData.getViewFooter().setVisibility(VISIBLE);
                    break;
            }

            promiseGetData = new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] results) throws Exception {
                    // The request promise is fulfilled here and returned, and the next step then
                    // reads its result as results[0], expected to be a JSONObject with a "streams"
                    // array.
                    Promise promiseRequest = BusinessLogicLayerStream.getData(context);
                    promiseRequest.fulfill(null);
                    return promiseRequest;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] results) throws Exception {
                    final JSONArray adapterDataTemp = ((JSONObject) results[0]).optJSONArray("streams");
                    // New items are detected by comparing the "lineId" of the first element.
                    // Example: old first "A", new first "B" shows the bubble. On the first load
                    // the old array is empty, so its lineId is null and no bubble appears.
                    String adapterDataLineId = UtilsJSON.JSONObjectOptString(adapterData.optJSONObject(0), null, "lineId");
                    String adapterDataTempLineId = UtilsJSON.JSONObjectOptString(adapterDataTemp.optJSONObject(0), null, "lineId");

                    final boolean isShowNewMessagesLabel;
                    if(adapterDataLineId != null && !adapterDataLineId.equals(adapterDataTempLineId)) {
                        isShowNewMessagesLabel = true;
                    } else {
                        isShowNewMessagesLabel = false;
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Scroll state is saved before the adapter data is swapped and
                            // restored afterwards, so a background refresh keeps the reader's
                            // position; the blank header class is skipped when saving.
                            componentListViewData.getComponentListView().saveScrollStateSkippingClass(ComponentListViewBlank.class); // Save Scroll Position
                            adapterData = adapterDataTemp;
                            componentListViewData.setAdapterData(adapterData);
                            componentListViewData.notifyDataSetChanged();

                            // View: Show no content
                            if(adapterData.length() == 0) {
                                // A list with no items counts as empty and shows the
                                // no-content layout.
                                layoutNoContent.setVisibility(VISIBLE);
                            } else {
                                layoutNoContent.setVisibility(GONE);
                            }

                            // View: Disable Refreshing At Bottom
                            componentListViewData.getViewFooter().setVisibility(INVISIBLE);
                            componentListViewData.getComponentListView().setRefreshingTop(false);

                            // Restore scroll state
                            componentListViewData.getComponentListView().restoreScrollState(null);
                            // SCROLL_TOP runs after the restore so that it overrides the saved
                            // position.
                            switch (refreshScrollType) {
                                case SCROLL_TOP:
                                    componentListViewData.getComponentListView().getListView().setSelection(0); // Scroll to top
                                    break;
                            }

                            // Show New Messages Label
                            if (isShowNewMessagesLabel) {
                                setNewItemsBubbleVisible(true, 200);
                            }

                            // Banners
                            updateBanners();

                            // Menu bar
                            updateMenuBarStreamButton();
                        }
                    });

                    return null;
                }
            }).fulfill(null);
        }
    }

    /**
     * Adds "attachYoutube" and the resolved URL (newsUrl, else url) to the clicked item's copy and
     * passes it to the host, which owns the player; without a listener the click does nothing.
     */
    private void attachYoutube(JSONObject jsonObjectParams) {
        if(onActionListener != null) {
            JSONObject jsonObjectMedia = UtilsJSON.createJSONObject(jsonObjectParams.optString("media"));
            String newsUrl = UtilsJSON.JSONObjectOptString(jsonObjectMedia, UtilsJSON.JSONObjectOptString(jsonObjectMedia, null, "url"), "newsUrl"); // Fall back to url

            UtilsJSON.JSONObjectPut(jsonObjectParams, "action", "attachYoutube");
            UtilsJSON.JSONObjectPut(jsonObjectParams, "urlYoutube", newsUrl);
            onActionListener.onAction(jsonObjectParams);
        }
    }

    /**
     * Sends a bare "detachYoutube" action; it is called whenever the tab is unselected, whether or
     * not a player was attached.
     */
    private void detachYoutube() {
        if(onActionListener != null) {
            JSONObject jsonObjectParams = UtilsJSON.createJSONObjectFromList("action", "detachYoutube");
            onActionListener.onAction(jsonObjectParams);
        }
    }

    /**
     * Pub-sub payloads are expected as a Bundle with "chatId"; anything else is ignored. Only a
     * message for the stream chat triggers a silent refresh and, unless "isPlaySoundInsideChat" is
     * false (it defaults to true), the raw "inside_chat" sound.
     */
    private void onPubSubRunnableStreamChat(Object data) {
        // Invalid data
        if (data == null || !(data instanceof Bundle)) {
            return;
        }
        final Bundle bundle = (Bundle) data;
        String chatId = bundle.getString("chatId", "");
        String message = bundle.getString("message", "");
        final boolean isPlaySoundInsideChat = bundle.getBoolean("isPlaySoundInsideChat", true);

        // New message in this chat
        if (chatId.equals(DataAccessLayerChats.getChatIdStream())) {
            // refreshData and the ringtone both touch views or the Context, so they are posted
            // through Utils.runOnUiThread rather than run on the publishing thread.
            Utils.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.NO_PROGRESS_BAR);

                    // Play sound
                    if (isPlaySoundInsideChat) {
                        try {
                            // The android.resource URI built from the package name and raw
                            // resource name addresses the bundled sound; any failure to resolve or
                            // play it is caught and printed, and the refresh started just before
                            // is unaffected.
                            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/inside_chat");
                            RingtoneManager.getRingtone(context, sound).play();
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
            });
            return;
        }
    }

    /**
     * On every scroll callback the host is told to reposition the YouTube player
     * ("updateYoutubeXY"), a one-time vertical-scroll event is logged, and the intro popup
     * condition is checked again.
     */
    private void onScrollAction() {
        // Dispatch to chat
        if(onActionListener != null) {
            JSONObject jsonObjectParams = UtilsJSON.createJSONObjectFromList("action", "updateYoutubeXY");
            onActionListener.onAction(jsonObjectParams);
        }

        // Vertical scroll
        if(!UtilsLocalStorage.getLocalStorageBoolean(context, "stream", "isLoggedVerticalScroll", false)) {
            UtilsLocalStorage.setLocalStorageBoolean(context, "stream", "isLoggedVerticalScroll", true);
            UtilsTracking.sendDBEvent("ScrollVertical", "StreamTab", null);
        }

        updatePopupIntro();
    }

    /**
     * The intro appears once, at the first check where streamIntroShow is still 0 and either
     * bannersSession is above 1 or the list has scrolled more than 1 dp. Example: on session 1 it
     * waits for a scroll; from session 2 on it appears at the next updateBanners.
     */
    private void updatePopupIntro() {
        // Is this tab selected?
        if(onActionListener != null) {
            JSONObject jsonObjectParamsSelectedTab = UtilsJSON.createJSONObjectFromList("action", "getSelectedTabName");
            String tabName = onActionListener.onAction(jsonObjectParamsSelectedTab).optString("tabName");
            if(!tabName.equals("Stream")) {return;}
        }

        // User pressed "Select Categories" in intro
        if(!UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamIntro", "isShowStreamIntro", true)) {
            UtilsLocalStorage.setLocalStorageInt(context, "homeStreamIntro", "streamIntroShow", -1);
            UtilsLocalStorage.setLocalStorageBoolean(context, "homeStreamIntro", "isShowStreamIntro", false);
        }

        // Show intro
        int streamIntroShow = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamIntro", "streamIntroShow", 0);
        int bannersSession = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamBanners", "bannersSession", 0);
        if(streamIntroShow == 0 && (bannersSession > 1 || componentListViewData.getComponentListView().getListView().getScrollOffsetTop() > UtilsScreen.convertDpToPixel(context, 1))) {
            // Storing the current session number (at least 1 when shown) makes streamIntroShow
            // non-zero, so the intro is never shown again by this check.
            UtilsLocalStorage.setLocalStorageInt(context, "homeStreamIntro", "streamIntroShow", bannersSession);
            showPopupIntro();
        }
    }

    /**
     * On Continue, the "users" arrays of all selected categories are flattened into one id list in
     * selection order, without removing duplicates. Example: categories with users [1,2] and [2,3]
     * give [1,2,2,3]. The list is sent to addSelectedFeedsToStream and the category names are
     * logged.
     */
    private void showPopupIntro() {
        ComponentPopupStreamIntro componentPopupStreamIntro = new ComponentPopupStreamIntro(context);
        componentPopupStreamIntro.setOnActionListener(new ComponentPopupStreamIntro.OnActionListener() {
            @Override
            public void onClickButtonContinue(JSONArray jsonArraySelectedCategoriesObjects) {
                JSONArray jsonArrayUsersIds = new JSONArray();

                // Create list of users ids from categories
                for(int i = 0; i < jsonArraySelectedCategoriesObjects.length(); i++) {
                    JSONObject jsonObjectSelectedCategoryObject = jsonArraySelectedCategoriesObjects.optJSONObject(i);
                    JSONObject jsonObjectSelectedCategory = jsonObjectSelectedCategoryObject.optJSONObject("category");
                    JSONArray jsonArrayCategoryUsersIds = jsonObjectSelectedCategory.optJSONArray("users");
                    for(int ii = 0; ii < jsonArrayCategoryUsersIds.length(); ii++) {
                        String userId = jsonArrayCategoryUsersIds.optString(ii);
                        jsonArrayUsersIds.put(userId);
                    }
                }

                addSelectedFeedsToStream(jsonArrayUsersIds); // Add user ids to stream

                // Analytics
                JSONArray jsonArrayNumberOfSelectedCategories = new JSONArray();
                for(int i = 0; i < jsonArraySelectedCategoriesObjects.length(); i++) {
                    JSONObject jsonObjectSelectedCategoryObject = jsonArraySelectedCategoriesObjects.optJSONObject(i);
                    JSONObject jsonObjectSelectedCategory = jsonObjectSelectedCategoryObject.optJSONObject("category");
                    jsonArrayNumberOfSelectedCategories.put(jsonObjectSelectedCategory.optString("name"));
                }
                UtilsTracking.sendGAEvent(context, "ui_action_Intro", "MainCTA", "" + jsonArraySelectedCategoriesObjects.length(), 0);
                UtilsTracking.sendDBEvent("IntroScreenCategories", "MainCTA", UtilsJSON.createJSONObjectFromList("NumberOfSelectedCategories", jsonArrayNumberOfSelectedCategories.length(), "SelectedCategoriesNames", jsonArrayNumberOfSelectedCategories.toString(),
                        "NumberOfSelectedFeeds", jsonArrayUsersIds.length(), "SelectedFeedsIds", jsonArrayUsersIds.toString()));

                // Pushwoosh
                UtilsPushwoosh.sendHomeStreamIntroCategories(jsonArrayNumberOfSelectedCategories);
            }
        });
        componentPopupStreamIntro.show();

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_Intro", "ShowScreen", "", 0);
        UtilsTracking.sendDBEvent("IntroScreenCategories", "ShowScreen", null);
    }

    /**
     * The popup name "ComponentPopupIntroBack" is what onTabBackPressed matches on. Button 0
     * reopens the intro, button 1 goes through onTabBackPressed, which hides this popup because it
     * is the one visible, and button 2 has no action.
     */
    private void showPopupIntroBack() {
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.setName("ComponentPopupIntroBack");
        componentPopupGeneral.set(getResources().getString(R.string.activity_stream_popup_intro_back_title), getResources().getString(R.string.activity_stream_popup_intro_back_message), getResources().getString(R.string.activity_stream_popup_intro_back_select), getResources().getString(R.string.activity_stream_popup_intro_back_exit), null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_IntroBackPopup", "Exit", "", 0);
                UtilsTracking.sendDBEvent("IntroBackPopup", "Exit", null);

                showPopupIntro(); // Show intro
            }
            @Override
            public void onButtonClicked1(View view) {
                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_IntroBackPopup", "SelectCategories", "", 0);
                UtilsTracking.sendDBEvent("IntroBackPopup", "SelectCategories", null);

                onTabBackPressed(); // Hide popup
            }
            @Override
            public void onButtonClicked2(View view) {
                // Do nothing
            }
        });
        componentPopupGeneral.show();

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_IntroBackPopup", "PopupShown", "", 0);
        UtilsTracking.sendDBEvent("IntroBackPopup", "PopupShown", null);
    }

    /**
     * Anchors a PopupMenu on the tapped View. Both stream items are hidden first and then exactly
     * one is shown: "remove" if the item's userId is already in the stream chat, "add" otherwise;
     * the edit item's visibility is left as the menu resource sets it.
     */
    private void onClickMenu(final JSONObject jsonObjectParams) {
        // Show context menu
        View v = (View) jsonObjectParams.opt("imageView");
        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.popup_menu_stream_menu);
        popup.getMenu().findItem(R.id.popup_menu_item_remove_from_stream).setVisible(false);
        popup.getMenu().findItem(R.id.popup_menu_item_add_to_stream).setVisible(false);
        String chatId = DataAccessLayerChats.getChatIdStream();
        String userId = jsonObjectParams.optString("userId");
        if(DataAccessLayerChats.isUserInChat(chatId, userId)) {
            popup.getMenu().findItem(R.id.popup_menu_item_remove_from_stream).setVisible(true);
            popup.getMenu().findItem(R.id.popup_menu_item_add_to_stream).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.popup_menu_item_remove_from_stream).setVisible(false);
            popup.getMenu().findItem(R.id.popup_menu_item_add_to_stream).setVisible(true);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Remove from stream
                    case R.id.popup_menu_item_remove_from_stream:
                        onClickMenuUnsubscribe(jsonObjectParams);
                        return true;

                    // Add to stream
                    case R.id.popup_menu_item_add_to_stream:
                        onClickMenuSubscribe(jsonObjectParams);
                        return true;

                    // Edit my stream
                    case R.id.popup_menu_item_edit:
                        onClickMenuEdit(jsonObjectParams);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_Stream", "ClickOnContextMenu", userId, 0);
    }

    /**
     * Positions the plus overlay at the tapped View's on-screen y, then toggles it and rebinds the
     * three buttons so they act on this item. Example: y=1000, overlay 300, menu bar 150, main
     * 1600 gives 1150 < 1600, so it goes below at 1000 - 0.5 * viewHeight.
     */
    private void onClickPlus(final JSONObject jsonObjectParams) {
        // Show context menu
        View v = (View) jsonObjectParams.opt("imageView");

        // Find y position of the click
        final int[] location = {0, 0};
        v.getLocationOnScreen(location);
        int y = location[1];

        // On bottom
        if(y + layoutPlusContainer.getHeight() - componentMenuBar.getHeight() < layoutMain.getHeight()) {
            layoutPlusContainer.setX(0);
            layoutPlusContainer.setY(y - (v.getHeight() * 0.5f));
        } else { // On top
            layoutPlusContainer.setX(0);
            layoutPlusContainer.setY(y - layoutPlusContainer.getHeight() - (v.getHeight() * 1.5f));
        }
        layoutPlusContainer.requestLayout();

        // Toggle create chat buttons
        if(isCreateChatButtonsVisible) {
            setCreateChatButtonsVisible(false, null);
        } else {
            setCreateChatButtonsVisible(true, null);
        }

        // Listeners
        layoutPlusForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuForward(jsonObjectParams);
            }
        });
        layoutPlusShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuShare(jsonObjectParams);
            }
        });
        layoutPlusChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuChat(jsonObjectParams);
            }
        });

        // Analytics
        String userId = jsonObjectParams.optString("userId");
        UtilsTracking.sendGAEvent(context, "ui_action_Stream", "ClickOnContextMenu", userId, 0);
    }

    /**
     * Removes the feed from the stream locally and on the server through unSubscribeFeed, then
     * logs the context-menu action.
     */
    private void onClickMenuUnsubscribe(final JSONObject jsonObjectParams) {
        String userId = jsonObjectParams.optString("userId");

        unSubscribeFeed(jsonObjectParams); // Unsubscribe feed

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_StreamContextMenu", "RemoveFeedFromStream", userId, 0);
        UtilsTracking.sendDBEvent("ContextMenuAction", "RemoveFromStream", null);
    }

    /**
     * Adds the feed to the stream locally and on the server through subscribeFeed, then logs the
     * context-menu action.
     */
    private void onClickMenuSubscribe(final JSONObject jsonObjectParams) {
        String userId = jsonObjectParams.optString("userId");

        subscribeFeed(jsonObjectParams); // Subscribe feed

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_StreamContextMenu", "AddFeedToStream", userId, 0);
        UtilsTracking.sendDBEvent("ContextMenuAction", "AddToStream", null);
    }

    /**
     * Shows a toast with the feed's cached name in place of "%%feedName%%", inserts the user into
     * the stream chat locally before the server request so the list redraw reflects the change at
     * once, then flags and refreshes the stream push tags.
     */
    private void subscribeFeed(JSONObject jsonObjectParams) {
        final String chatId = DataAccessLayerChats.getChatIdStream();
        final String userId = jsonObjectParams.optString("userId");
        final JSONObject data = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(data);
        String message = context.getString(R.string.home_stream_toast_subscribe).replace("%%feedName%%", userName);

        UtilsToast.show(context, message); // Show message
        DataAccessLayerChats.insertUserToChat(chatId, userId, false, false); // Insert user to chat
        updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL); // Update server

        // Update stream tags
        UtilsPushwoosh.isFeedUpdateNeeded = true;
        UtilsPushwoosh.updateFeedsFromStreamTag();
    }

    /**
     * The mirror image of subscribeFeed: toast, local removal from the stream chat, server update
     * with UPDATE_REMOVE_USER, then the stream push tags are flagged and refreshed.
     */
    private void unSubscribeFeed(JSONObject jsonObjectParams) {
        final String chatId = DataAccessLayerChats.getChatIdStream();
        final String userId = jsonObjectParams.optString("userId");
        final JSONObject data = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(data);
        String message = context.getString(R.string.home_stream_toast_unsubscribe).replace("%%feedName%%", userName);

        UtilsToast.show(context, message); // Show message
        DataAccessLayerChats.removeUserFromChat(chatId, userId, false); // Remove user from chat
        updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REMOVE_USER); // Update server

        // Update stream tags
        UtilsPushwoosh.isFeedUpdateNeeded = true;
        UtilsPushwoosh.updateFeedsFromStreamTag();
    }

    /**
     * Redraws the list against the local change right away, then sends the single-id array to
     * DataAccessLayerChatUpdate inside a Promise; the server's response is not read, so a failed
     * request leaves the local state as it is.
     */
    private void updateSubscription(final String chatId, final String feedId, final DataAccessLayerChatUpdate.ChatUpdateMethod chatUpdateMethod) {
        componentListViewData.notifyDataSetChanged(); // Update view
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] results) throws Exception {
                JSONArray usersIdsToAdd = UtilsJSON.createJSONArrayFromList(feedId);
                DataAccessLayerChatUpdate.getData(chatId, chatUpdateMethod, usersIdsToAdd); // Send to server
                return null;
            }
        }).fulfill(null);
    }

    private void onClickMenuEdit(final JSONObject jsonObjectParams) {
        goToActivityStreamEdit();

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_StreamContextMenu", "EditMyStream", "", 0);
        UtilsTracking.sendDBEvent("ContextMenuAction", "EditMyStream", null);
    }

    /**
     * Passes the stream chat id and user data built from the chat's feed members only to the
     * stream edit activity.
     */
    private void goToActivityStreamEdit() {
        String chatIdStream = DataAccessLayerChats.getChatIdStream();
        JSONArray chatUsers = DataAccessLayerChats.getChatFeedsOnly(DataAccessLayerChats.getChatIdStream());
        JSONObject usersData = DataAccessLayerUsers.createUsersObjectFromUserIds(chatUsers);
        UtilsGoToActivity.goToActivityStreamEdit(context, chatIdStream, usersData);
    }

    /**
     * The forward runs from the end runnable of the overlay hide animation, so the overlay is gone
     * before the chat tab takes over; the item is wrapped in a one-element "messages" array with
     * action "selectTabChats".
     */
    private void onClickMenuForward(final JSONObject jsonObjectParams) {
        setCreateChatButtonsVisible(false, new Runnable() {
            @Override
            public void run() {
                // Create forward message
                JSONArray messages = new JSONArray();
                messages.put(jsonObjectParams);
                JSONObject jsonObjectShareParams = UtilsJSON.createJSONObjectFromList("action", "selectTabChats", "messages", messages);
                UtilsShare.forwardMessageViaSila(context, jsonObjectShareParams); // Send order to chat tab

                String userId = jsonObjectParams.optString("userId");

                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_StreamShareMenu", "ChatOnArticle", userId, 0);
                UtilsTracking.sendDBEvent("ContextMenuAction", "FwdUsingSila", null);
            }
        });
    }

    /**
     * After the overlay hides, a Promise builds the share link from the cached feed name and the
     * item's newsUrl, title and image (no fallback to "url" here), fills "%%shareUrl%%" in the
     * chooser body and opens the native share chooser; the analytics events are sent right after
     * scheduling it.
     */
    private void onClickMenuShare(final JSONObject jsonObjectParams) {
        setCreateChatButtonsVisible(false, new Runnable() {
            @Override
            public void run() {
                new Promise().then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] results) throws Exception {
                        // Initialize
                        String userId = jsonObjectParams.optString("userId");
                        JSONObject mediaObjectData = UtilsJSON.createJSONObject(jsonObjectParams.optString("media"));
                        String newsUrl = UtilsJSON.JSONObjectOptString(mediaObjectData, null, "newsUrl");
                        String newsImageUrl = UtilsJSON.JSONObjectOptString(mediaObjectData, null, "imageUrl");
                        String newsTitle = UtilsJSON.JSONObjectOptString(mediaObjectData, null, "title");

                        String shareScreenName = "AndroidNativeShare_StreamContextMenu";
                        JSONObject vcardData = DataAccessLayerUsers.getDataFromCache(userId);
                        String usernameTitle = DataAccessLayerUsers.getUserName(vcardData);
                        String shareUrl = UtilsShare.getWebViewShareLink(usernameTitle, newsUrl, newsTitle, newsImageUrl, shareScreenName, userId);
                        String shareChooserSubject = getResources().getString(R.string.activity_webview_share_chooser_subject);
                        String shareChooserBody = getResources().getString(R.string.activity_webview_share_chooser_body);
                        String shareAndroidNativeMessage = shareChooserBody.replaceAll("%%shareUrl%%", shareUrl);
                        UtilsShare.showAndroidNativeShareChooser(context, shareChooserSubject, shareAndroidNativeMessage, shareScreenName, null);

                        return null;
                    }
                }).fulfill(null);

                String userId = jsonObjectParams.optString("userId");

                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_StreamShareMenu", "ShareInOtherApp", userId, 0);

                UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "StreamContextMenu", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_StreamContextMenu");
                UtilsTracking.sendDBEvent("ANSAttempt", "StreamContextMenu", null);
                UtilsTracking.sendDBEvent("ContextMenuAction", "ShareArticle", null);
            }
        });
    }

    /**
     * Same flow as forwarding, but with action "createPrivateGroup", so the chat tab starts a new
     * private group that contains the item.
     */
    private void onClickMenuChat(final JSONObject jsonObjectParams) {
        setCreateChatButtonsVisible(false, new Runnable() {
            @Override
            public void run() {
                // Create forward message
                JSONArray messages = new JSONArray();
                messages.put(jsonObjectParams);
                JSONObject jsonObjectShareParams = UtilsJSON.createJSONObjectFromList("action", "createPrivateGroup", "messages", messages);
                UtilsShare.forwardMessageViaSila(context, jsonObjectShareParams); // Send order to chat tab

                String userId = jsonObjectParams.optString("userId");

                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_StreamShareMenu", "ChatInNewGroup", userId, 0);
                UtilsTracking.sendDBEvent("StreamShareMenuItem", "ChatInNewGroup", null);
                UtilsTracking.sendDBEvent("ContextMenuAction", "ChatInNewGroup", null);
            }
        });
    }

    /**
     * Fades from the current alpha rather than from a fixed value, so a fade that is reversed
     * halfway continues smoothly; hiding sets GONE only when the fade ends, so the bubble stays
     * clickable until then.
     */
    private void setNewItemsBubbleVisible(final boolean isVisible, final long duration) {
        if(isVisible) {
            layoutNewItemsBubble.setVisibility(VISIBLE);
            Utils.performAnimationAlpha(layoutNewItemsBubble, 0, duration, layoutNewItemsBubble.getAlpha(), 1, null);
        } else {
            Utils.performAnimationAlpha(layoutNewItemsBubble, 0, duration, layoutNewItemsBubble.getAlpha(), 0, new Runnable() {
                @Override
                public void run() {
                    layoutNewItemsBubble.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Membership is read once when the preview opens, and both the button label and the toggle
     * direction depend on that snapshot. Example: a subscribed feed shows the unsubscribe label,
     * and selecting it calls unSubscribeFeed with the popup's params, which must carry "userId".
     */
    private void onClickUserName(JSONObject jsonObjectParams) {
        // Initialize
        ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);
        final String feedId = jsonObjectParams.optString("userId", "");
        final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);

        // Set data
        String buttonText = "";
        if(isSubscribedToFeed) {buttonText = getResources().getString(R.string.home_feeds_popup_preview_button_unsubscribe);} else {buttonText =  getResources().getString(R.string.home_feeds_popup_preview_button_subscribe);}
        componentPopupFeedPreview.set(feedId, buttonText, true);

        // Set callbacks
        componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {
            @Override
            public void onClickSelectAction(JSONObject jsonObjectParams) {

                // Currently not subscribed - Subscribe
                if(!isSubscribedToFeed) {
                    subscribeFeed(jsonObjectParams); // Subscribe feed

                    // Analytics
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "AddFeed", "StreamTab", 0);
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed", "StreamTab", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                } else { // Currently subscribed - Unsubscribe
                    unSubscribeFeed(jsonObjectParams); // Unsubscribe feed

                    // Analytics
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "RemoveFeed", "StreamTab", 0);
                }

            }
            @Override
            public void onClickClose() {
                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "Close", "StreamTab", 0);
            }
        });

        componentPopupFeedPreview.show();

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_Stream", "ClickOnComponentOrigin", feedId, 0);
    }

    /**
     * Records that the menu bar stream button was used, under the banner storage key, before
     * opening stream settings.
     */
    private void onClickMenuBarStream() {
        UtilsLocalStorage.setLocalStorageBoolean(context, "homeStreamBanners", "isClickedMenuBarStreamEdit", true);
        UtilsGoToActivity.goToActivityStreamSettings(context); // Open Activity

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_StreamMenuBar", "EditMyStream", "", 0);
        UtilsTracking.sendDBEvent("MenuBarAction", "EditMyStream", null);
    }

    /**
     * When the stored bannersVersion is below 18 (0 on first run), the whole "homeStreamBanners"
     * store is wiped, including every counter and flag, and the version and start time are written
     * again; then bannersSession is incremented. Example: after a wipe, session goes 0 to 1.
     */
    private void prepareBanners() {
        int bannersVersion = 18; // Increase this to change banners from previous state

        // Clean
        int bannersVersionLocal = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamBanners", "bannersVersion", 0);
        if(bannersVersionLocal < bannersVersion) {
            UtilsLocalStorage.removeLocalStorage(context, "homeStreamBanners");
            UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersVersion", bannersVersion);
            UtilsLocalStorage.setLocalStorageLong(context, "homeStreamBanners", "bannersTime", System.currentTimeMillis());
        }

        // Increase banners session and save
        int bannersSession = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamBanners", "bannersSession", 0);
        UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", bannersSession + 1);
    }

    /**
     * Walks a fixed ladder of sessions 3, 6, 9, 13, 17, 21, 25 and 29. At a rung, a banner already
     * shown in another session (or made redundant by its flag) advances the session to the next
     * rung in storage and locally, so later rungs are tested in the same call; otherwise the
     * banner shows unless closed or acted on. Only the show branch leaves the session unchanged,
     * so at most one banner is visible.
     */
    private void updateBanners() {
        // The intro check runs on every banner update, so it is also re-evaluated on tab
        // selection, resume, data loads and banner clicks.
        updatePopupIntro();

        // Get information from local storage
        int bannersVersion = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamBanners", "bannersVersion", 0);
        int bannersSession =  UtilsLocalStorage.getLocalStorageInt(context, "homeStreamBanners", "bannersSession", 0);
        long bannersTime = UtilsLocalStorage.getLocalStorageLong(context, "homeStreamBanners", "bannersTime", 0);

        // Get information from local storage
        boolean isClickedMenuBarStreamEdit = UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamBanners", "isClickedMenuBarStreamEdit", false); // Clicked stream edit menu bar button
        int streamIntroShow = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamIntro", "streamIntroShow", 0);
        boolean isStreamEditVisited = UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamBanners", "isStreamEditVisited", false);
        boolean isStreamNotificationVisited = UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamBanners", "isStreamNotificationVisited", false); // Visited Android global notifications
        boolean isUserCreatedAPrivateGroup = UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamBanners", "isUserCreatedAPrivateGroup", false);
        boolean isUserCreatedAPublicGroup = UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamBanners", "isUserCreatedAPublicGroup", false);
        boolean isUserVisitedHisProfile = UtilsLocalStorage.getLocalStorageBoolean(context, "homeStreamBanners", "isUserVisitedHisProfile", false);

        // Get information from other places
        long timeDifference = Utils.getTimeDifferenceInDays(bannersTime, System.currentTimeMillis());
        String streamId = DataAccessLayerChats.getChatIdStream();

        // Banner: Own your stream
        JSONObject componentOwnYourStreamData = getBannerData("bannersOwnYourStream");
        // Each banner's stored JSON holds "close" and "action" click counts and "show", the
        // session in which it was last displayed; missing keys read as 0.
        int componentOwnYourStreamClose = componentOwnYourStreamData.optInt("close", 0);
        int componentOwnYourStreamAction = componentOwnYourStreamData.optInt("action", 0);
        int componentOwnYourStreamShow = componentOwnYourStreamData.optInt("show", 0);

        // Banner: Your sila your rules
        JSONObject component1Data = getBannerData("bannersYourSilaYourRules");
        int component1Close = component1Data.optInt("close", 0);
        int component1Action = component1Data.optInt("action", 0);
        int component1Show = component1Data.optInt("show", 0);

        // Banner: Who is around
        JSONObject component2Data = getBannerData("bannersWhosAround");
        int component2Close = component2Data.optInt("close", 0);
        int component2Action = component2Data.optInt("action", 0);
        int component2Show = component2Data.optInt("show", 0);

        // Banner: Public chat group
        JSONObject component3Data = getBannerData("bannersPublicChatGroup");
        int component3Close = component3Data.optInt("close", 0);
        int component3Action = component3Data.optInt("action", 0);
        int component3Show = component3Data.optInt("show", 0);

        // Banner: Explore the world
        JSONObject component4Data = getBannerData("bannersExploreTheWorld");
        int component4Close = component4Data.optInt("close", 0);
        int component4Action = component4Data.optInt("action", 0);
        int component4Show = component4Data.optInt("show", 0);

        // Banner: Start the next social trend
        JSONObject component5Data = getBannerData("bannersStartTheNextSocialTrend");
        int component5Close = component5Data.optInt("close", 0);
        int component5Action = component5Data.optInt("action", 0);
        int component5Show = component5Data.optInt("show", 0);

        // Banner: Stand out in the crowd
        JSONObject component6Data = getBannerData("bannersStandOutInTheCrowd");
        int component6Close = component6Data.optInt("close", 0);
        int component6Action = component6Data.optInt("action", 0);
        int component6Show = component6Data.optInt("show", 0);

        // Banner: Know anyone else like you
        JSONObject component7Data = getBannerData("bannersKnowAnyoneElseLikeYou");
        int component7Close = component7Data.optInt("close", 0);
        int component7Action = component7Data.optInt("action", 0);
        int component7Show = component7Data.optInt("show", 0);

         // Hide all banners
        componentHomeStreamBannerOwnYourStream.setVisibility(GONE);
        componentHomeStreamBannerYourSilaYourRules.setVisibility(GONE);
        componentHomeStreamBannerWhosAround.setVisibility(GONE);
        componentHomeStreamBannerPublicChatGroup.setVisibility(GONE);
        componentHomeStreamBannerExploreTheWorld.setVisibility(GONE);
        componentHomeStreamBannerStartTheNextSocialTrend.setVisibility(GONE);
        componentHomeStreamBannerStandOutInTheCrowd.setVisibility(GONE);
        componentHomeStreamBannerKnowAnyoneElseLikeYou.setVisibility(GONE);

        // Own your stream: Show on third session
        if(bannersSession == 3) {
            // Example: first reaching session 3 with show 0 and the edit screen never visited
            // shows the banner and stores show 3. If the edit screen was already visited, session
            // jumps to 6 and the next block is tested in this same call.
            if(componentOwnYourStreamShow != bannersSession && (componentOwnYourStreamShow != 0 || isStreamEditVisited)) { // Show once on third session
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 6);
                bannersSession = 6;
            } else {
                if(componentOwnYourStreamClose == 0 && componentOwnYourStreamAction == 0) {
                    componentHomeStreamBannerOwnYourStream.setVisibility(VISIBLE);
                    performBannerShow("bannersOwnYourStream");
                }
            }
        }

        // Your sila your rules: Show on 6'th session
        if(bannersSession == 6) {
            // Same rule at session 6, with the notification-settings visit flag as the extra
            // reason to skip ahead to 9.
            if(component1Show != bannersSession && (component1Show != 0 || isStreamNotificationVisited)) { // Show on 6'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 9);
                bannersSession = 9;
            } else {
                if(component1Close == 0 && component1Action == 0) {
                    componentHomeStreamBannerYourSilaYourRules.setVisibility(VISIBLE);
                    performBannerShow("bannersYourSilaYourRules");
                }
            }
        }

        // Who is around: Show on 9'th session
        if(bannersSession == 9) {
            // At session 9 only a display in an earlier session skips ahead to 13; there is no
            // extra flag for this banner.
            if(component2Show != bannersSession && (component2Show != 0)) { // Show on 9'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 13);
                bannersSession = 13;
            } else {
                if(component2Close == 0 && component2Action == 0) {
                    componentHomeStreamBannerWhosAround.setVisibility(VISIBLE);
                    performBannerShow("bannersWhosAround");
                }
            }
        }

        // Public chat group: Show on 13's session
        if(bannersSession == 13) {
            // At session 13 only a display in an earlier session skips ahead to 17.
            if(component3Show != bannersSession && (component3Show != 0)) { // Show on 13'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 17);
                bannersSession = 17;
            } else {
                if(component3Close == 0 && component3Action == 0) {
                    componentHomeStreamBannerPublicChatGroup.setVisibility(VISIBLE);
                    performBannerShow("bannersPublicChatGroup");
                }
            }
        }

        // Explore the world: Show on 17'th session
        if(bannersSession == 17) {
            // At session 17 only a display in an earlier session skips ahead to 21.
            if(component4Show != bannersSession && (component4Show != 0)) { // Show on 17'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 21);
                bannersSession = 21;
            } else {
                if(component4Close == 0 && component4Action == 0) {
                    componentHomeStreamBannerExploreTheWorld.setVisibility(VISIBLE);
                    performBannerShow("bannersExploreTheWorld");
                }
            }
        }

        // Start the next social trend: Show on 21'th session
        if(bannersSession == 21) {
            // At session 21, having already created a private group counts as a reason to skip
            // ahead to 25.
            if(component5Show != bannersSession && (component5Show != 0 || isUserCreatedAPrivateGroup)) { // Show on 21'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 25);
                bannersSession = 25;
            } else {
                if(component5Close == 0 && component5Action == 0) {
                    componentHomeStreamBannerStartTheNextSocialTrend.setVisibility(VISIBLE);
                    performBannerShow("bannersStartTheNextSocialTrend");
                }
            }
        }

        // Stand out in the crowd: Show on 25'th session
        if(bannersSession == 25) {
            // At session 25, having already visited one's own profile counts as a reason to skip
            // ahead to 29.
            if(component6Show != bannersSession && (component6Show != 0 || isUserVisitedHisProfile)) { // Show on 25'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 29);
                bannersSession = 29;
            } else {
                if(component6Close == 0 && component6Action == 0) {
                    componentHomeStreamBannerStandOutInTheCrowd.setVisibility(VISIBLE);
                    performBannerShow("bannersStandOutInTheCrowd");
                }
            }
        }

        // Know anyone else like you: Show on 29'th session
        if(bannersSession == 29) {
            // The last rung writes 6 to the stored session instead of advancing, while the local
            // value stays 29, so no other banner is tested in this call.
            if(component7Show != bannersSession && (component7Show != 0)) { // Show on 29'th session once
                UtilsLocalStorage.setLocalStorageInt(context, "homeStreamBanners", "bannersSession", 6);
            } else {
                if(component7Close == 0 && component7Action == 0) {
                    componentHomeStreamBannerKnowAnyoneElseLikeYou.setVisibility(VISIBLE);
                    performBannerShow("bannersKnowAnyoneElseLikeYou");
                }
            }
        }
    }

    /**
     * A missing entry defaults to "{}", which parses to an empty object whose counters then read
     * as 0 through optInt.
     */
    private JSONObject getBannerData(String bannerName) {
        return UtilsJSON.createJSONObject(UtilsLocalStorage.getLocalStorageString(context, "homeStreamBanners", bannerName, "{}"));
    }

    /**
     * Increments the stored "close" count and redraws; any non-zero count keeps the banner hidden
     * from then on. Example: {} becomes {"close":1}.
     */
    private void performBannerClose(String bannerName) {
        JSONObject jsonObjectBanner = getBannerData(bannerName);
        int close = jsonObjectBanner.optInt("close", 0);
        close++;
        UtilsJSON.JSONObjectPut(jsonObjectBanner, "close", close);
        UtilsLocalStorage.setLocalStorageString(context, "homeStreamBanners", bannerName, jsonObjectBanner.toString());

        updateBanners(); // Refresh view
    }

    /**
     * Increments the stored "action" count and redraws; as with close, any non-zero count keeps
     * the banner hidden.
     */
    private void performBannerAction(String bannerName) {
        JSONObject jsonObjectBanner = getBannerData(bannerName);
        int action = jsonObjectBanner.optInt("action", 0);
        action++;
        UtilsJSON.JSONObjectPut(jsonObjectBanner, "action", action);
        UtilsLocalStorage.setLocalStorageString(context, "homeStreamBanners", bannerName, jsonObjectBanner.toString());

        updateBanners(); // Refresh view
    }

    /**
     * Stores the current stored session as "show"; it equals the rung being displayed because
     * every skip writes the new session to storage before the next rung is tested.
     */
    private void performBannerShow(String bannerName) {
        JSONObject jsonObjectBanner = getBannerData(bannerName);
        int showForSession = jsonObjectBanner.optInt("show", 0);
        int showForSessionNew = UtilsLocalStorage.getLocalStorageInt(context, "homeStreamBanners", "bannersSession", 0);
        UtilsJSON.JSONObjectPut(jsonObjectBanner, "show", showForSessionNew);
        UtilsLocalStorage.setLocalStorageString(context, "homeStreamBanners", bannerName, jsonObjectBanner.toString());
    }
    // Banner: Own your stream
    private void onClickCloseBannerOwnYourStream() {
        // Closing records the dismissal and logs an "X" event for this banner; the same pattern
        // repeats for each banner below.
        performBannerClose("bannersOwnYourStream"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersOwnYourStream", "X", 0);
    }

    private void onClickActionBannerOwnYourStream() {
        // The action is recorded before navigating, so the banner is already hidden when the user
        // returns.
        performBannerAction("bannersOwnYourStream"); // Action
        goToActivityStreamEdit(); // Go to activity
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersOwnYourStream", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersOwnYourStream"));
    }

    // Banner: Your sila your rules
    private void onClickCloseBannerYourSilaYourRules() {
        performBannerClose("bannersYourSilaYourRules"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersYourSilaYourRules", "X", 0);
    }

    private void onClickActionBannerYourSilaYourRules() {
        performBannerAction("bannersYourSilaYourRules"); // Action
        UtilsGoToActivity.goToActivityStreamSettings(context); // Go to activity
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersYourSilaYourRules", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersYourSilaYourRules"));
    }

    // Banner: Who is around
    private void onClickCloseBannerWhosAround() {
        performBannerClose("bannersWhosAround"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersWhosAround", "X", 0);
    }

    /**
     * Switches the host to the People tab with a filter showing only people, excluding feeds and
     * news.
     */
    private void onClickActionBannerWhosAround() {
        performBannerAction("bannersWhosAround"); // Action

        // Go to people tab and show only people
        if(onActionListener != null) {
            JSONObject jsonObjectFilterOptions = UtilsJSON.createJSONObjectFromList("action", "filter", "isShowPeople", true, "isShowFeeds", false, "isShowNews", false);
            JSONObject jsonObjectParams = UtilsJSON.createJSONObjectFromList("action", "selectTab", "tabName", "People", "data", jsonObjectFilterOptions);
            onActionListener.onAction(jsonObjectParams);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersWhosAround", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersWhosAround"));
    }


    // Banner: Public chat group
    private void onClickCloseBannerPublicChatGroup() {
        performBannerClose("bannersPublicChatGroup"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersPublicChatGroup", "X", 0);
    }

    /**
     * Switches the host to the Groups tab without extra filter data.
     */
    private void onClickActionBannerPublicChatGroup() {
        performBannerAction("bannersPublicChatGroup"); // Action

        // Go to groups tab
        if(onActionListener != null) {
            JSONObject jsonObjectParams = UtilsJSON.createJSONObjectFromList("action", "selectTab", "tabName", "Groups");
            onActionListener.onAction(jsonObjectParams);
        }

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersPublicChatGroup", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersPublicChatGroup"));
    }

    // Banner: Explore the world
    private void onClickCloseBannerExploreTheWorld() {
        performBannerClose("bannersExploreTheWorld"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersExploreTheWorld", "X", 0);
    }

    /**
     * Switches the host to the People tab with a filter showing only feeds.
     */
    private void onClickActionBannerExploreTheWorld() {
        performBannerAction("bannersExploreTheWorld"); // Action

        // Go to people tab and show only feeds
        if(onActionListener != null) {
            JSONObject jsonObjectFilterOptions = UtilsJSON.createJSONObjectFromList("action", "filter", "isShowPeople", false, "isShowFeeds", true, "isShowNews", false);
            JSONObject jsonObjectParams = UtilsJSON.createJSONObjectFromList("action", "selectTab", "tabName", "People", "data", jsonObjectFilterOptions);
            onActionListener.onAction(jsonObjectParams);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersExploreTheWorld", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersExploreTheWorld"));
    }

    // Banner: Start the next social trend
    private void onClickCloseBannerStartTheNextSocialTrend() {
        performBannerClose("bannersStartTheNextSocialTrend"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersStartTheNextSocialTrend", "X", 0);
    }

    /**
     * Opens the add-members screen to start a private group, after recording the action.
     */
    private void onClickActionBannerStartTheNextSocialTrend() {
        performBannerAction("bannersStartTheNextSocialTrend"); // Action

        // Create private chat flow
        JSONObject jsonObjectCreatePrivateChatParams = new JSONObject();
        UtilsGoToActivity.goToActivityGroupAddMembers(context);

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersStartTheNextSocialTrend", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersStartTheNextSocialTrend"));
    }

    // Banner: Stand out in the crowd
    private void onClickCloseBannerStandOutInTheCrowd() {
        performBannerClose("bannersStandOutInTheCrowd"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersStandOutInTheCrowd", "X", 0);
    }

    /**
     * Opens the user's own profile after recording the action.
     */
    private void onClickActionBannerStandOutInTheCrowd() {
        performBannerAction("bannersStandOutInTheCrowd"); // Action

        // Go to my profile
        UtilsGoToActivity.goToActivityMyProfile(context);

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersStandOutInTheCrowd", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersStandOutInTheCrowd"));
    }

    // Banner: Know anyone else like you
    private void onClickCloseBannerKnowAnyoneElseLikeYou() {
        performBannerClose("bannersKnowAnyoneElseLikeYou"); // Close
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersKnowAnyoneElseLikeYou", "X", 0);
    }

    /**
     * Fills "%%name%%" in the share message with the current user's cached first name and opens
     * the native share sheet tagged as coming from the banner.
     */
    private void onClickActionBannerKnowAnyoneElseLikeYou() {
        performBannerAction("bannersKnowAnyoneElseLikeYou"); // Action

        // Open share
        String shareMessageBody = context.getString(R.string.contact_share_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
        UtilsShare.shareUsingAns(context, shareMessageBody, "Banner", "AndroidNativeShare_Banner");

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_SpecialComponent", "bannersKnowAnyoneElseLikeYou", "MainCTA", 0);
        UtilsTracking.sendDBEvent("SpecialComponent", "MainCTA", UtilsJSON.createJSONObjectFromList("ComponentName", "bannersKnowAnyoneElseLikeYou"));
    }

    /**
     * The stream button is disabled while no stream chat id is known, since the stream edit and
     * settings screens need one.
     */
    private void updateMenuBarStreamButton() {
        if(componentMenuBar == null) {return;}

        String streamId = DataAccessLayerChats.getChatIdStream();

        // Enable stream button only if stream is valid
        if(streamId == null) {
            componentMenuBar.setButtonEnabled("stream", false);
        } else {
            componentMenuBar.setButtonEnabled("stream", true);
        }
    }

    /**
     * Starts with the overlay hidden and lets a tap on its background close it again.
     */
    private void prepareCreateChatButtons() {
        setCreateChatButtonsVisible(false, null);

        // Listeners
        imageViewPlusButtonsBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close plus button menu
                setCreateChatButtonsVisible(false, null);
            }
        });
    }

    /**
     * Visibility is switched before each animation starts, and the optional runnable is attached
     * only to the chat button's animation. Forward, share and chat pass their work in, so it runs
     * after the closing animation.
     */
    private void setCreateChatButtonsVisible(boolean isVisible, Runnable runnable) {
        isCreateChatButtonsVisible = isVisible;

        if(isVisible) {
            // Background
            imageViewPlusButtonsBg.setVisibility(VISIBLE);
            Utils.performAnimation(R.anim.stream_plus_bg_show, imageViewPlusButtonsBg, null, null);

            // Forward
            layoutPlusForward.setVisibility(VISIBLE);
            Utils.performAnimation(R.anim.stream_plus_forward_show, layoutPlusForward, null, null);

            // Share
            layoutPlusShare.setVisibility(VISIBLE);
            Utils.performAnimation(R.anim.stream_plus_share_show, layoutPlusShare, null, null);

            // Chat
            layoutPlusChat.setVisibility(VISIBLE);
            Utils.performAnimation(R.anim.stream_plus_chat_show, layoutPlusChat, null, runnable);
        } else {
            // Background
            imageViewPlusButtonsBg.setVisibility(GONE);
            Utils.performAnimation(R.anim.stream_plus_bg_hide, imageViewPlusButtonsBg, null, null);

            // Forward
            layoutPlusForward.setVisibility(GONE);
            Utils.performAnimation(R.anim.stream_plus_forward_hide, layoutPlusForward, null, null);

            // Share
            layoutPlusShare.setVisibility(GONE);
            Utils.performAnimation(R.anim.stream_plus_share_hide, layoutPlusShare, null, null);

            // Chat
            layoutPlusChat.setVisibility(GONE);
            Utils.performAnimation(R.anim.stream_plus_chat_hide, layoutPlusChat, null, runnable);
        }
    }

    /**
     * In a Promise, ids are sent to the stream chat with UPDATE_ADD_USERS_AUTO unless the list is
     * empty, which skips the request. The result's "isLimitReached" picks the outcome: an error
     * popup, or a toast with the requested count. Example: four ids give a toast with "4" in place
     * of "%%numberOfFeedsAdded%%".
     */
    private void addSelectedFeedsToStream(final JSONArray usersIds) {
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] results) throws Exception {

                // Add selected users to stream
                final boolean isGroupLimitReached; {
                    boolean isGroupLimitReachedTemp = false;
                    if(usersIds.length() > 0) {
                        String streamChatId = DataAccessLayerChats.getChatIdStream();
                        JSONObject jsonObjectChatUpdate = DataAccessLayerChatUpdate.getData(streamChatId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_AUTO, usersIds);
                        if(jsonObjectChatUpdate != null) {
                            isGroupLimitReachedTemp = jsonObjectChatUpdate.optBoolean("isLimitReached"); // Group limit was reached

                            // Send push to myself
                            int status = jsonObjectChatUpdate.optJSONObject("status").optInt("error", -1);
                            if(status == 0) {ServicePush.sendPushToMyselfGroupInfo(TAG, jsonObjectChatUpdate);}
                        }
                    }
                    isGroupLimitReached = isGroupLimitReachedTemp;
                }

                // Group limit was reached
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isGroupLimitReached) {
                            Utils.showAddMembersGroupLimitErrorPopup(context);
                        } else { // OK
                            // The count is the number of ids requested, duplicates included, not a
                            // number confirmed by the server.
                            int numberOfFeedsAdded = usersIds.length();
                            String message = context.getString(R.string.activity_stream_popup_intro_success).replaceAll("%%numberOfFeedsAdded%%", "" + numberOfFeedsAdded);
                            UtilsToast.show(context, message);
                        }
                    }
                });

                return null;
            }
        }).fulfill(null);
    }
}
