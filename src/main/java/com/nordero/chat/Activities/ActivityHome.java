/*
 * Hosts the home screen. onCreate always runs app-wide setup in initApp, then builds the tabbed UI
 * through init or hands off to the splash or phone-verification screens, depending on the stored
 * validation flag and the stored popup error. Once built, three tab views are created reflectively
 * by a PagerAdapter and recorded in listTabs. The activity uses listTabs to forward pause, resume,
 * back-press and activity-result events to each tab that has been created. onResume shows a
 * pending error popup first and stops there if one is handled. Otherwise it refreshes data and
 * then shows the rate-us popup, a deep-link target or the new-feature popup.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.chats.ComponentChats;
import com.nordero.chat.Components.contacts.ComponentContacts;
import com.nordero.chat.Components.discoverPeople.ComponentDiscoverPeople;
import com.nordero.chat.Components.menu.ComponentMenu;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupAppRate01;
import com.nordero.chat.Components.popups.ComponentPopupAppRate02;
import com.nordero.chat.Components.popups.ComponentPopupAppRate03;
import com.nordero.chat.Components.popups.ComponentPopupChatBackup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupInProgress;
import com.nordero.chat.Components.popups.ComponentPopupUpdate;
import com.nordero.chat.Components.popups.ComponentPopupWhatsNew;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsNewFeaturePopup;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHome extends Activity {

    private static final String TAG = ActivityHome.class.getSimpleName();

    /**
     * Static handle to the live home screen: set in onCreate and set back to null in onDestroy.
     */
    public static Activity instance = null;

    /**
     * Request code used when opening the Wi-Fi settings screen; onActivityResult matches it to
     * decide between restarting the app and showing the offline popup again.
     */
    public static int REQUEST_CODE_WIRELESS_SETTINGS = 30213298; // arbitrary

    /**
     * The rate-us popup is scheduled only once the stored launch counter reaches this value, e.g.
     * on the fifth counted launch when counting starts from zero.
     */
    private static final int RATE_US_MIN_NUMBER_LAUNCHES = 5;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutToolbar;
    private ComponentMenuBar componentMenuBar;
    private ComponentMenu componentMenu;
    private ComponentTabs componentTabs;
    private CustomViewPager customViewPager;

    /**
     * One entry per home tab in pager order, so index i is both the ViewPager page and the
     * ComponentTabs tab. It stays null when init skips prepareAdapter for lack of internet, which
     * is why every loop over it checks for null first.
     */
    private List<Tab> listTabs;
    private PagerAdapter pagerAdapter;

    private long backPressTime;
    private Pushwoosh pushwoosh;

    private Handler rateTimerHandler;
    private Runnable rateTimerRunnable;
    /**
     * Set when onPause cancels a pending rate timer, so the next onResume shows the rate popup at
     * once instead of waiting for a new 10-second delay.
     */
    private boolean isShowRatePopupImmediately;

    /**
     * Guards checkDeepLink: once an activityName has been read, later resumes don't act on it
     * again; init resets it to null.
     */
    private String deepLinkActivityName;

    private Context context;
    /**
     * Read once in onCreate. onResume and onPause use it as the signal that init has built the
     * views their validated branches touch.
     */
    private boolean isPhoneValidationCompleted;
    /**
     * Once true, onResume skips the stored-error popup step entirely, including the forced offline
     * code, until initApp resets it on the next create.
     */
    private boolean isSkipPopupUpdate;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState); // always first
        // The title-less window must be requested before init calls setContentView, since the
        // platform rejects window features requested after content is set.
        this.requestWindowFeature(this.getWindow().FEATURE_NO_TITLE);

        // init env
        context = this;
        instance = this;

        // init
        initApp();

        // Runs after initApp, so crash reports carry both the user id added there and this phone
        // number.
        ACRA.getErrorReporter().putCustomData("phoneNumber", Utils.getPhoneNumber());

        // A stored error of 500 or more, or the stopRestart setting, sends the user to the splash
        // screen instead of building the home UI.
        int errorInstallPopup = UtilsLocalStorage.getLocalStorageInt(context, "popup", "error", 0);
        isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false);
        boolean stopRestart = UtilsLocalStorage.getLocalStorageBoolean(Globals.context, "settings", "stopRestart", false);
        if ((errorInstallPopup < 500) && (stopRestart == false)) {

            // Candidate id, phone number and SMS code all being non-empty means verification was
            // done but user creation never finished, so that step is resumed instead of starting
            // over from splash.
            if (! isPhoneValidationCompleted) {
                String strCandidateId = Utils.getCandidateId();
                String strPhoneNumber = Utils.getPhoneNumber();
                String strSmsCode = Utils.getSmsCode();
                if ((strCandidateId.length() > 0) && (strPhoneNumber.length() > 0) && (strSmsCode.length() > 0)) {

                    // user did phone validation but was killed during create user process
                    UtilsGoToActivity.goToActivityPhoneVerificationCreateUser(context);
                    finish(); // Close current screen

                }
                else {

                    // do splash
                    goToActivitySplash();
                }
            }
            else {
                // Only a validated user gets the home layout; the other branches leave this
                // activity through the splash or verification screens.
                init();
            }
        }
        else {

            // do splash
            goToActivitySplash();
        }
    }

    /**
     * Setup that runs on every create, whatever the validation state: crash-report data, device
     * and app language, first-launch tracking, parsing of a share intent and starting the Drive
     * backup service.
     */
    private void initApp() {

        // init
        System.setProperty("http.keepAlive", "false");
        ACRA.getErrorReporter().putCustomData("userId", Globals.userId);
        Utils.showFacebookAndGooglePlusHashNumbers(context);
        UtilsScreen.screenInfoLog(context);

        // clear phone number validator information in case user did "killApp"
        PhoneValidatorFactory.currentValidator = null;

        // get device language
        String deviceLanguage = Locale.getDefault().getLanguage();
        // When the device language differs from the one stored last time, a push flag is raised
        // and the new value is stored, e.g. stored "en" with device "fr" sets the flag and saves
        // "fr"; otherwise the stored value is reused.
        String deviceLanguage_ = UtilsLocalStorage.getLocalStorageString(context, "settings", "device_language", "");
        if (! deviceLanguage.equals(deviceLanguage_)) {
            UtilsLocalStorage.setLocalStorageBoolean(context, "push", "device_language_changed", true);
            UtilsLocalStorage.setLocalStorageString(context, "settings", "device_language", deviceLanguage);
            Globals.deviceSystemLanguage = deviceLanguage;
        }
        else {
            Globals.deviceSystemLanguage = deviceLanguage_;
        }

        // get application language
        Globals.language = UtilsLocalStorage.getLocalStorageString(context, "settings", "language", Utils.getAppSupportedLanguage(this));
        // The stored app language falls back to what getAppSupportedLanguage picks and is applied
        // here, before init inflates any layout.
        Utils.setLanguage(context, Globals.language);

        // Reset on each create so the stored error popup can appear on the first onResume.
        isSkipPopupUpdate = false;

        // track first launch
        String launchTimestamp = UtilsLocalStorage.getLocalStorageString(this, "googleAnalytics", "firstLaunch", "");
        // First-launch events fire once only; afterwards the key holds "NO", so the equality check
        // fails on every later launch.
        if (launchTimestamp.equals("")) {
            UtilsTracking.sendGAEvent(this, "UI_Action_AppLaunchFunnel", "App_First_Launch", "", 0L);
            UtilsTracking.sendFCMEvent(this, "LaunchFunnel_App_Launch", "","");
            UtilsTracking.sendFBEvent(context, "AppLaunchFunnel_AppFirstLaunch");
            UtilsTracking.sendDBEvent("AppLaunchFunnel:AppFirstLaunch", "", null);
            UtilsLocalStorage.setLocalStorageString(this, "googleAnalytics", "firstLaunch", "NO");
        }

        // check what's shared
        checkShare();

        //
        Utils.startDriveBackupService(context);
    }

    /**
     * Builds the home UI; onCreate calls it only after phone validation has completed. Tabs are
     * built only when internet is available. Otherwise listTabs and pagerAdapter stay null, and
     * onResume's offline check raises the no-internet popup.
     */
    public void init() {

        // set activity layout
        setContentView(R.layout.activity_home);

        // get elements
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutToolbar = (RelativeLayout) findViewById(R.id.layoutToolbar);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentMenu = (ComponentMenu) findViewById(R.id.componentMenu);
        componentTabs = (ComponentTabs) findViewById(R.id.componentTabs);
        customViewPager = (CustomViewPager) findViewById(R.id.customViewPager);

        // Make bottom layout 'floating' over the soft keyboard window
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);

        // THIS MUST BE CALLED in order to correctly paint status bar and toolbar
        Utils.fixStatusBarHeight(context, layoutMain);

        // load user id
        Utils.getUserId();

        //
        pushwoosh = Pushwoosh.getInstance();
        // The same singleton also receives onResume, onPause and onNewIntent, but only while this
        // field is set.
        pushwoosh.updateTags();

        // component menu bar
        componentMenuBar.setOnActionListenerBackMenu(new ComponentMenuBar.OnActionListenerBackMenu() {

            public void onClickButtonBack() {
                // The toolbar back button goes through onBackPressed so it follows the same
                // layered close order as the hardware key.
                onBackPressed();
            }

            public void onClickButtonMenu() {
                onClickMenuBarButtonMenu();
            }

        });

        // component menu
        componentMenu.setVisibility(View.VISIBLE);
        // The view is made visible while its own state is set to hidden; later toggles rely on
        // getIsVisible and setIsVisible instead of view visibility.
        componentMenu.setIsVisible(false, false);

        // rate us popup state
        rateTimerHandler = new Handler();
        // The handler must exist before isRateUsPopupNeeded, which may post the delayed rate popup
        // on it.
        isShowRatePopupImmediately = false;
        isRateUsPopupNeeded();

        // Cleared so that checkDeepLink reads the launch intent's deep link on the next onResume.
        this.deepLinkActivityName = null;

        // reconnect user googleDrive
        reconnectToGoogleDrive();

        if (UtilsDevice.isInternetConnectionExist(this.context))
        {
            // prepare adapter
            prepareAdapter();
        }
    }

    /**
     * A stored error, or the code 100 forced when offline, is handled first. If the popup is
     * recognised, the rest of resume is skipped, so no badge update, data refresh, deep link or
     * rate popup happens while the popup is up.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // get last error
        int error = UtilsLocalStorage.getLocalStorageInt(context, "popup", "error", 0);
        if (! UtilsDevice.isInternetConnectionExist(context)) error = 100;
        if ((error > 0) && (isSkipPopupUpdate == false)) {

            boolean isErrorHandled = notifyAppErrorPopup(error);

            // clear error
            UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "error");
            // Both keys are removed whether or not the code was recognised, so each stored error
            // is acted on at most once. Codes other than 20 and 100 are simply dropped, and resume
            // continues.
            UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "extra");

            if (isErrorHandled) return;
        }

        // The rest of resume uses views and state created by init, which ran only if validation
        // was complete.
        if (isPhoneValidationCompleted) {

            // set notificaiton badge count
            int unreadMessages = Utils.getUnreadMessagesCount(context.getFilesDir().toString());
            // The launcher badge mirrors the unread count computed from the app's files directory.
            ShortcutBadger.applyCount(context, unreadMessages);

            //
            // Pushwoosh
            //
            if (pushwoosh != null) {
                pushwoosh.onResume();
            }

            //
            // refresh data
            //
            refreshData();

            //
            if (isShowRatePopupImmediately) {
                // A rate popup deferred by onPause takes priority on this resume over deep links
                // and the new-feature popup.
                showRatePopup();
            } else {
                // checkDeepLink returns true only on the call that actually acts on a recognised
                // deep link, so the new-feature popup is suppressed just that once.
                if (checkDeepLink() == false) {
                    // if deep link exists, then don't let differ pop up show
                    UtilsNewFeaturePopup.handleNewFeaturePopup(context);
                }
            }

            // set presence
            Presence.getInstance();
        }
    }

    /**
     * Mirrors onResume's validated branch. It pauses push handling, disconnects Drive, pauses the
     * menu, cancels a pending rate timer and pauses each tab that has been created.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (isPhoneValidationCompleted) {

            //
            // pushwoosh
            //
            if (pushwoosh != null) {
                pushwoosh.onPause();
            }
            // Any exception while disconnecting Drive is swallowed so the remaining pause steps
            // still run.
            try {
                GoogleDrive.getInstance(context).disconnect();
            } catch (Exception err) {}

            //
            componentMenu.onPause();

            //
            cancelRateUsPopupTimer();

            //
            if (listTabs != null) {
                for (Tab tab : listTabs) {
                    if (tab.instance != null) {
                        tab.instance.onTabItemPause();
                    }
                }
            }
        }
    }

    public void onStart() {

        super.onStart();

    }

    public void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // clear
        this.instance = null;
        // A stored value of 1 becomes 2 when the screen is destroyed; any other value is left as
        // it is.
        int isShowLayoutInviteContacts = UtilsLocalStorage.getLocalStorageInt(context, "settings", "isShowLayoutInviteContacts", 0);
        if (isShowLayoutInviteContacts == 1) {
            UtilsLocalStorage.setLocalStorageInt(context, "settings", "isShowLayoutInviteContacts", 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Forward result to Facebook
        if (Globals.facebookCallbackManager != null) {
            // Every result goes to the shared Facebook callback manager first, whenever one
            // exists.
            Globals.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // On return from Wi-Fi settings, a working connection triggers a full app restart, since
        // tabs may never have been built; still offline shows the popup again.
        if (requestCode == REQUEST_CODE_WIRELESS_SETTINGS) {
            if (UtilsDevice.isInternetConnectionExist(context)) {
                Utils.restartApp(context, null);
            } else {
                showNoInternetConnectionPopup();
            }
        }

        // handle google drive connection results
        final GoogleDrive googleDrive = GoogleDrive.getInstance(context);
        // Every result, whatever its request code, is also passed to the Drive helper and then to
        // each tab that has been created.
        googleDrive.handleOnActivityResult(requestCode, resultCode, data);

        // forward event to tabs
        if (listTabs != null) {
            for (Tab tab : listTabs) {
                if (tab.instance != null) {
                    tab.instance.onTabItemActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Back is consumed by the first layer that claims it. The order is: a tab returning true, an
     * open popup, the open side menu, search mode, a tab other than the first, and finally closing
     * the activity. For example, on the Contacts tab with nothing open, back selects Chats and a
     * second back finishes.
     */
    @Override
    public void onBackPressed() {

        // check if Tab item has overriden backPressed
        if (listTabs != null) {
            for (Tab tab : listTabs) {
                if (tab.instance != null) {
                    if (tab.instance.onTabItemBackPressed()) return;
                }
            }
        }

        // check if popup was visible
        if (ComponentPopup.isVisible()) {

            // Only back from the first rate popup leads to the third one, which is shown after the
            // current popup has been hidden below.
            boolean isShowRateUs03 = false;

            // hide
            ComponentPopup popup = ComponentPopup.getInstance();
            if (popup instanceof ComponentPopupGeneral) {

                String currentTitle = ((ComponentPopupGeneral) popup).getPopupTitle();
                String noInternetTitle = getResources().getString(R.string.no_internet_connection_title);
                // Back on the no-internet popup, or on a general popup with an empty title,
                // finishes the activity as well as hiding the popup.
                if ((currentTitle.equals(noInternetTitle)) || (currentTitle.equals(""))) {
                    finish();
                }

            } else if (popup instanceof ComponentPopupInProgress) {

                // do nothing until done
                return;

            } else if (popup instanceof ComponentPopupChatBackup) {

                //
                UtilsTracking.sendGAEvent(context, "ui_action_SuggestBackup", "Back", "", 0L);

            } else if (popup instanceof ComponentPopupAppRate03) {

                UtilsTracking.sendGAEvent(this, "ui_action_RateNordeRo", "Back", "Later_Not Again Screen", 0L);

            } else if (popup instanceof ComponentPopupAppRate02) {

                UtilsTracking.sendGAEvent(this, "ui_action_RateNordeRo", "Back", "Send Email Screen", 0L);

            } else if (popup instanceof ComponentPopupAppRate01) {

                isShowRateUs03 = true;
                UtilsTracking.sendGAEvent(this, "ui_action_RateNordeRo", "Back", "Rate Us Screen", 0L);

            } else if (popup instanceof ComponentPopupWhatsNew) {

                UtilsTracking.sendGAEvent(this, "ui_action_WhatsNewPopup", "Back", UtilsNewFeaturePopup.googleLabel, 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_WhatsNewPopup_Back");

            } else if (popup instanceof ComponentPopupUpdate) {

                //
                onResume();
                // Backing out of the update popup re-runs onResume, as its cancel button does;
                // isSkipPopupUpdate keeps that resume from showing a stored-error popup again.
                UtilsTracking.sendGAEvent(context, "ui_action_SuggestedUpdate", "Cancel", "", 0L);
            }
            // Reached for every popup type except the in-progress one, which returned early and
            // stays on screen.
            ComponentPopup.hide();

            if (isShowRateUs03) {
                showRatePopup03();
            }

        } else if (componentMenu.getIsVisible()) {

            // hide
            componentMenu.setIsVisible(false, true);

        } else if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {

            // Leaving search mode restores the button layout and empties any typed query.
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            if (componentMenuBar.getQuery().length() > 0) {
                componentMenuBar.setQuery("");
            }

        } else if (componentTabs.getSelectedTabIndex() != 0) {

            // move to first tab
            componentTabs.setSelectedTab(0, true);

        } else {

            // clear data after closing
            Globals.sharedTextFromExternalApp = "";

            // finish
            finish();

            //
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Pager entry. name is the fixed id used for tracking and getSelectedTabName, title is the
     * localised label, and clazz is the view class built reflectively. instance stays null until
     * instantiateItem creates the page.
     */
    private class Tab {
        public String name;
        public String title;
        public Class clazz;
        public ComponentTabItem instance;

        public Tab(String name, String title, Class clazz, ComponentTabItem instance) {
            this.name = name;
            this.title = title;
            this.clazz = clazz;
            this.instance = instance;
        }
    }

    private void prepareAdapter() {

        // The order here fixes page indices: 0 Chats, 1 DiscoverPeople, 2 Contacts. onBackPressed
        // treats index 0 as the home tab.
        listTabs = new ArrayList<Tab>();
        listTabs.add(new Tab("Chats", getResources().getString(R.string.home_tab_chats_title), ComponentChats.class, null));
        listTabs.add(new Tab("DiscoverPeople", getResources().getString(R.string.home_tab_discover_people_title), ComponentDiscoverPeople.class, null));
        listTabs.add(new Tab("Contacts", getResources().getString(R.string.home_tab_contacts_title), ComponentContacts.class, null));

        // set titles
        for (Tab tab : listTabs) {
            // Labels are added in the same order, so a tab index and a listTabs index always refer
            // to the same entry.
            componentTabs.addTab(tab.title);
        }

        // listen for selection changes
        componentTabs.setOnActionListener(new ComponentTabs.OnActionListener() {

            @Override
            public void onSelectionChanged(int index) {

                // Tapping a tab scrolls the pager, which in turn fires onPageSelected below;
                // tracking records the tab's fixed name, not its localised title.
                customViewPager.setCurrentItem(index, true);

                String pageTitle = listTabs.get(index).name;
                UtilsTracking.sendGAEvent(context, "ui_action_HomeTabs", pageTitle, "", 0L);
            }

        });

        // set adapter
        pagerAdapter = new PagerAdapter() {

            public int getCount() {
                // The page count comes from the tab strip, which holds one label per listTabs
                // entry.
                return componentTabs.getTabs().size();
            }

            public boolean isViewFromObject(View view, Object object) {
                // Pages are the views themselves, so comparing identity is enough.
                return view == (View) object;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            // Each tab class must offer a public constructor taking a Context and must implement
            // ComponentTabItem, because the page is built through that constructor and then cast.
            public Object instantiateItem(ViewGroup container, int position) {

                View view = null;
                try {
                    // try to dynamically instantiate the view
                    Class clazz = listTabs.get(position).clazz;
                    Constructor<?> ctor = clazz.getConstructor(Context.class);
                    view = (View) ctor.newInstance(context);
                } catch (Exception err) {
                    err.printStackTrace();
                }

                // <<< Hanlde TAB startup
                ComponentTabItem componentTabItem = (ComponentTabItem) view;
                // Every tab shares the activity's menu bar for search and is resumed as soon as it
                // is created. Only the page at the pager's current index is also marked selected
                // here.
                componentTabItem.setTabItemSearchBar(componentMenuBar);
                componentTabItem.onTabItemResume();
                if (position == customViewPager.getCurrentItem()) {
                    componentTabItem.onTabItemSelected();;
                }

                // listen for the add chat button of the chats tab
                if (listTabs.get(position).clazz == ComponentChats.class) {
                    // Only the Chats page gets an add-chat listener, which opens the messages
                    // screen.
                    final ComponentChats componentChats = (ComponentChats) view;
                    componentChats.setOnActionListener(new ComponentChats.OnActionListener() {
                        @Override
                        public void onClickButtonAddChat() {
                            onClickMessagesUsersButtonAddChat();
                        }
                    });
                }
                // Storing the instance is what lets pause, resume, back presses and activity
                // results reach this tab later.
                listTabs.get(position).instance = componentTabItem;

                container.addView(view, 0);
                return view;
            }

        };
        customViewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every created page alive whichever one is current,
        // so tab instances aren't torn down while swiping.
        customViewPager.setOffscreenPageLimit(2);
        // Existing listeners are removed so only the listener below reacts to page changes.
        customViewPager.clearOnPageChangeListeners();
        customViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {

                // The previous index is read before setSelectedTab moves the strip, so the old tab
                // is unselected and the new one selected. For example, swiping from 0 to 2
                // unselects Chats and selects Contacts.
                int prevPosition = componentTabs.getSelectedTabIndex();

                componentTabs.setSelectedTab(position, true);

                // call methods
                if (listTabs.get(position).instance != null) {

                    listTabs.get(prevPosition).instance.onTabItemUnselected();
                    listTabs.get(position).instance.onTabItemSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    customViewPager.getCurrentItem();

                }
            }

        });

    }

    /** The name of the tab now shown ("Chats", "DiscoverPeople", ...), "" before the tabs exist. */
    public String getSelectedTabName() {
        if (listTabs == null || componentTabs == null) return "";
        int index = componentTabs.getSelectedTabIndex();
        // An index outside the list, such as a negative one before any selection, also yields an
        // empty name.
        return index >= 0 && index < listTabs.size() ? listTabs.get(index).name : "";
    }

    /**
     * Runs on each validated resume. It requests a cloud backup, hides and resets the menu, asks
     * the adapter to refresh and resumes each created tab. Finally it applies a one-time tabIndex
     * extra.
     */
    private void refreshData() {

        // backup data
        Utils.requestCloudBackup(context);

        //
        componentMenu.setIsVisible(false, false);
        componentMenu.setCheckedItem("");
        componentMenu.onResume();

        //
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        //
        if (listTabs != null) {
            for (Tab tab : listTabs) {
                if (tab.instance != null) {
                    tab.instance.onTabItemResume();
                }
            }
        }

        //
        int tabIndex = getIntent().getIntExtra("tabIndex", -1);
        // The extra is consumed by writing -1 back into the intent, so a launch with tabIndex 2
        // opens Contacts once and later resumes keep the user's own choice. onNewIntent swaps the
        // intent, so a new extra applies again.
        if (tabIndex != -1) {
            componentTabs.setSelectedTab(tabIndex, false);
            getIntent().putExtra("tabIndex", -1);
        }
    }

    /**
     * Toggles the side menu from the toolbar button and records the tap whether the menu opened or
     * closed.
     */
    private void onClickMenuBarButtonMenu() {
        if (componentMenu.getIsVisible()) {
            componentMenu.setIsVisible(false, true);

        } else {
            componentMenu.setIsVisible(true, true);
        }

        //
        UtilsTracking.sendGAEvent(this, "ui_action_Menu", "Menu", "", 0L);
    }

    private void reconnectToGoogleDrive() {

        // reconnect
        boolean doGooglePlayReconnect = UtilsLocalStorage.getLocalStorageBoolean(context, "backup", "reconnect", false);
        // The reconnect flag is cleared before connecting, so each stored request triggers at most
        // one reconnect attempt.
        if (doGooglePlayReconnect) {
            UtilsLocalStorage.setLocalStorageBoolean(context, "backup", "reconnect", false);
            GoogleDrive googleDrive = GoogleDrive.getInstance(context);
            googleDrive.updateContext(context);
            googleDrive.setOnConnectListener(null);
            GoogleDrive.connect();
        }

    }

    private void onClickMessagesUsersButtonAddChat() {
        UtilsGoToActivity.goToActivityMessages(context);
    }

    //
    // Rate us popups maintenance
    //

    private void isRateUsPopupNeeded() {

        // check if "don't show again" exists
        boolean isRatePopupDontShow = UtilsLocalStorage.getLocalStorageBoolean(this, "appRate", "RatePopup_dont_show", false);
        // After the user has opted out, the launch counter stops growing and no popup is ever
        // scheduled.
        if (isRatePopupDontShow == false) {

            // do count the number of user launches of app
            long launchCount = UtilsLocalStorage.getLocalStorageLong(this, "appRate", "launch_count", 0);
            // The counter grows on each init, even while the remote setting disables the popup,
            // and goes back to 0 only when the first rate popup is actually shown. For example, a
            // stored 4 becomes 5 here and meets the minimum.
            launchCount += 1;
            UtilsLocalStorage.setLocalStorageLong(this, "appRate", "launch_count", launchCount);

            //
            if (DataAccessLayerSettings.getIsRateUsPopupEnabled()) {

                // is there a need to show popup
                if (launchCount >= RATE_US_MIN_NUMBER_LAUNCHES) {

                    // is user is engaged with app
                    if (Utils.isUserEngaged()) {

                        //
                        rateTimerRunnable = new Runnable() {
                            public void run() {
                                showRatePopup();
                            }
                        };
                        // Engaged users get the popup 10 seconds after init; onPause cancels the
                        // pending post and flags it for an immediate show on the next resume.
                        long popupShowDelay = 10000L;
                        rateTimerHandler.postDelayed(rateTimerRunnable, popupShowDelay);

                    }
                }
            }
        }
    }

    /**
     * The immediate flag is raised only while a runnable is pending; showRatePopup nulls the
     * runnable, so a pause after the popup has shown doesn't raise it again.
     */
    private void cancelRateUsPopupTimer() {
        if (rateTimerHandler != null) {
            if (rateTimerRunnable != null) {
                rateTimerHandler.removeCallbacks(rateTimerRunnable);
                isShowRatePopupImmediately = true;
            }
        }
    }

    private void showRatePopup() {

        // If another popup is already showing, nothing happens here. Because the counter and the
        // immediate flag are reset only after a successful show, a later resume or launch tries
        // again.
        boolean isPopupVisible = ComponentPopup.isVisible();
        if (isPopupVisible == false) {

            final ComponentPopupAppRate01 componentPopupAppRate01 = new ComponentPopupAppRate01(context);

            // rtl
            if (Globals.deviceSystemLanguage.equals("ar")) {
                // Only an Arabic device language switches the popup to right-to-left.
                componentPopupAppRate01.setIsRTL(true);
            }
            componentPopupAppRate01.show();

            // reset popup related variables
            UtilsLocalStorage.setLocalStorageLong(context, "appRate", "launch_count", 0);
            // Showing the popup restarts the launch count from zero, so another prompt needs five
            // more counted launches.
            isShowRatePopupImmediately = false;
            rateTimerRunnable = null;

            //
            componentPopupAppRate01.setOnActionListener(new ComponentPopupAppRate01.OnActionListener() {

                public void onBlurredClick() {
                    onBackPressed();
                }

                public void onRateFinished(int rating) {
                    // One to three stars play an animation and then open the email feedback popup;
                    // four or five stars open the store page. For example, a rating of 3 leads to
                    // showRatePopup02.
                    if (rating < 4) {

                        // animate on low stars
                        Utils.performAnimationCHCH(componentPopupAppRate01.getPicContainer(), null, new Runnable() {
                            // The second popup is opened from the animation's completion callback,
                            // after the first one is hidden.
                            @Override
                            public void run() {

                                ComponentPopupAppRate01.hide();

                                // show second popup
                                showRatePopup02();
                            }
                        });

                    } else {

                        // hide rate popup
                        ComponentPopupAppRate01.hide();

                        // take to App store !!! FOR THIS TO WORK IN EMULATOR YOU MUST HAVE PLAY STORE INSTALLED IN EMULATOR
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        // The market URI is built from this app's own package name.
                        UtilsDevice.startActivityWithCheck(context, intent, true);
                    }
                }
            });
        }
    }

    /**
     * Second rate popup: its send-email button hides it and opens an email draft with the address
     * and subject from resources and an empty body.
     */
    private void showRatePopup02() {

        ComponentPopupAppRate02 componentPopupAppRate02 = new ComponentPopupAppRate02(context);
        componentPopupAppRate02.show();

        componentPopupAppRate02.setOnActionListener(new ComponentPopupAppRate02.OnActionListener() {

            public void onButtonSendEmail() {

                // hide
                ComponentPopupAppRate02.hide();

                // send email
                UtilsDevice.composeEmail(
                        context,
                        getResources().getString(R.string.rate_us_email_address),
                        getResources().getString(R.string.rate_us_email_subject),
                        ""
                );
            }

        });
    }

    /**
     * Third rate popup, reached only by pressing back on the first one; no listener is attached
     * here.
     */
    private void showRatePopup03() {

        ComponentPopupAppRate03 componentPopupAppRate03 = new ComponentPopupAppRate03(context);
        componentPopupAppRate03.show();
    }


    //
    // Pushwoosh
    //

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent calls in refreshData and
        // getDeepLinkParamValue see the new extras and data.
        this.setIntent(intent);

        // tell Pushwoosh we were opened by a push notification
        if (pushwoosh != null) {
            pushwoosh.onNewIntent(intent);
        }
    }

    /**
     * Forwards the launch URI and all extras to the splash screen so deep-link and push data
     * survive the detour, then finishes this activity.
     */
    public void goToActivitySplash() {

        Intent intent = new Intent(this, ActivitySplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(getIntent().getData());
        intent.putExtras(getIntent());
        startActivity(intent);
        UtilsGoToActivity.setActivityTransition(context);
        finish();
    }

    /**
     * Button 0 restarts the app when a connection now exists and re-shows the popup otherwise.
     * Button 1 opens Wi-Fi settings for a result that onActivityResult handles by request code.
     */
    public void showNoInternetConnectionPopup() {

        //
        String title = getResources().getString(R.string.no_internet_connection_title);
        String message = getResources().getString(R.string.no_internet_connection_text);
        String buttonTryAgain = getResources().getString(R.string.no_internet_connection_button_try_again);
        String buttonSettings = getResources().getString(R.string.no_internet_connection_button_wireless_settings);

        //
        final ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, message, buttonTryAgain, buttonSettings, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {

            public void onButtonClicked0(View view) {

                // is internet connection exist
                boolean isInternetConnectionExist = UtilsDevice.isInternetConnectionExist(context);

                // the actual code
                if (isInternetConnectionExist == false) {

                    // show popup again
                    componentPopupGeneral.show();

                } else {

                    // try restarting application
                    Utils.restartApp(context, null);
                }
            }

            public void onButtonClicked1(View view) {

                // go to WiFi dialog
                Intent intentWirless = new Intent(Settings.ACTION_WIFI_SETTINGS);
                ActivityHome.this.startActivityForResult(intentWirless, REQUEST_CODE_WIRELESS_SETTINGS);
            }

            public void onButtonClicked2(View view) {}
        });
        componentPopupGeneral.show();
    }


    /**
     * Title, message and button texts default to resources. notifyAppErrorPopup calls this before
     * onResume removes the "extra" key, so a stored JSON override can still be read.
     */
    private void showUpdateAvailablePopup() {

        String updatePopupTitle = getResources().getString(R.string.update_popup_title);
        String updatePopupMessage = getResources().getString(R.string.update_popup_message);
        String updatePopupButtonUpdate = getResources().getString(R.string.update_popup_button_update);
        String updatePopupButtonCancel = getResources().getString(R.string.update_popup_button_cancel);

        String extraString = UtilsLocalStorage.getLocalStorageString(context, "popup", "extra", "");
        if (extraString.length() > 0) {
            try {
                JSONObject extra = new JSONObject(extraString);
                // Each field is overridden independently, e.g. an extra containing only "title"
                // replaces the title and keeps the other three defaults; unparsable JSON keeps all
                // defaults.
                updatePopupTitle = extra.optString("title", updatePopupTitle);
                updatePopupMessage = extra.optString("message", updatePopupMessage);
                updatePopupButtonUpdate = extra.optString("buttonUpdate", updatePopupButtonUpdate);
                updatePopupButtonCancel = extra.optString("buttonCancel", updatePopupButtonCancel);
            }
            catch (JSONException err) {
                err.printStackTrace();
            }
        }

        //
        final ComponentPopupUpdate componentPopupUpdate = new ComponentPopupUpdate(this);
        componentPopupUpdate.setTitle(updatePopupTitle);
        componentPopupUpdate.setMessage(updatePopupMessage);
        componentPopupUpdate.setButtonUpdateText(updatePopupButtonUpdate);
        componentPopupUpdate.setButtonCancelText(updatePopupButtonCancel);

        //
        componentPopupUpdate.setOnActionListener(new ComponentPopupUpdate.OnActionListener() {

            // Cancel re-runs onResume; since isSkipPopupUpdate is already true, that resume goes
            // straight on to refresh data and the later popups.
            @Override
            public void onButtonCancel() {

                //
                onResume();
                UtilsTracking.sendGAEvent(context, "ui_action_SuggestedUpdate", "Cancel", "", 0L);
                UtilsTracking.sendFBEvent(context, "SuggestedUpdate_Cancel");
                UtilsTracking.sendDBEvent("SuggestedUpdate", "Cancel", null);
            }

            @Override
            public void onButtonUpdateNow() {

                // launch app store and perform update
                UtilsGoToActivity.goToGooglePlay(context, "com.nordero.chat");
                UtilsTracking.sendGAEvent(context, "ui_action_SuggestedUpdate", "Update", "", 0L);
                UtilsTracking.sendFBEvent(context, "SuggestedUpdate_Update");
                UtilsTracking.sendDBEvent("SuggestedUpdate", "Update", null);
            }

        });
        componentPopupUpdate.show();
    }

    /**
     * Returns true only when a recognised activityName was acted on. An unrecognised name is kept
     * too, so every later call returns false without re-reading.
     */
    private boolean checkDeepLink() {

        boolean isDeepLink = false;

        if (this.deepLinkActivityName != null) return isDeepLink;

        // A missing activityName leaves the field null, so the next resume looks again; each
        // lookup also deletes its install-storage key.
        this.deepLinkActivityName = getDeepLinkParamValue("activityName", null);
        if (deepLinkActivityName != null) {

            // deep link activity
            if (this.deepLinkActivityName.equals("ActivityHome")) {

                int tabIndex = 0;
                try {
                    // A non-numeric tabIndex falls back to 0, e.g. "abc" opens Chats.
                    tabIndex = Integer.parseInt(getDeepLinkParamValue("tabIndex", "0"));
                } catch (NumberFormatException err) {
                    err.printStackTrace();
                }
                // The pager is moved directly; when the page actually changes, onPageSelected then
                // syncs the tab strip and the tab callbacks.
                this.customViewPager.setCurrentItem(tabIndex, false);
                isDeepLink = true;

            } else if (this.deepLinkActivityName.equals("ActivityUserProfile")) {

                String userId = getDeepLinkParamValue("userId", null);
                String originClickAction = "deepLink";
                UtilsGoToActivity.goToActivityUserProfile(this.context, userId, originClickAction, "");
                isDeepLink = true;

            } else if (this.deepLinkActivityName.equals("ActivityMyProfile")) {

                UtilsGoToActivity.goToActivityMyProfile(this.context);
                isDeepLink = true;

            } else if (this.deepLinkActivityName.equals("ActivityChat")) {

                String chatId = getDeepLinkParamValue("chatId", "");
                UtilsGoToActivity.goToActivityChat(this.context, chatId, null, null, null, null);
                isDeepLink = true;

            } else if (this.deepLinkActivityName.equals("ActivitySettings")) {

                UtilsGoToActivity.goToActivitySettings(this.context);
                isDeepLink = true;

            } else if (this.deepLinkActivityName.equals("nativeShare")) {

                String title = getDeepLinkParamValue("title", "");
                String text = getDeepLinkParamValue("text", "");
                UtilsShare.androidNativeShare(this.context, title, text, "", "", "AndroidNativeShare_DeepLink");
                isDeepLink = true;

            }
        }

        return isDeepLink;
    }

    /**
     * Lookup order: install storage, then the intent URI's query parameter, then a push extra with
     * the same key, then the key inside the JSON string held in extra "u", else defaultValue. For
     * example, "chatId" found nowhere returns the given default.
     */
    private String getDeepLinkParamValue(String key, String defaultValue) {

        String result = null;

        // search Shared preferences first
        result = UtilsLocalStorage.getLocalStorageString(Globals.context, "install", key, null);
        // The stored value is removed right after reading, so an install-time parameter is
        // returned only once.
        UtilsLocalStorage.removeLocalStorage(Globals.context, "install", key);
        if (result == null) {

            // get intent data
            Uri intentUri = getIntent().getData();
            if (intentUri != null) {
                result = intentUri.getQueryParameter(key);
            }

            // try to parse push notifications
            if (result == null) {

                // search intent extra
                Bundle pushBundle = getIntent().getExtras();
                if (pushBundle != null) {

                    // get
                    result = pushBundle.getString(key);
                    // An empty push extra doesn't count, and the JSON payload under "u" is tried
                    // next.
                    if (result != null && result.length() > 0) {
                        return result;
                    }

                    // "deepLink"
                    String u = pushBundle.getString("u");
                    if (u != null && u.length() > 0) {
                        try {
                            JSONObject jsonPayload = new JSONObject(u);
                            // optString gives an empty string for a missing key, so the length
                            // check decides whether the payload supplied a value.
                            result = jsonPayload.optString(key);
                            if (result != null && result.length() > 0) {
                                return result;
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    }
                }

                // default value
                result = defaultValue;
            }
        }

        return result;
    }

    /**
     * Records content shared into the app through ACTION_SEND. Plain text goes into
     * sharedTextFromExternalApp; an image or video stream becomes a JSON object holding its media
     * type and URI string. Other actions and types leave both globals unchanged.
     */
    private void checkShare() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            //
            if (type.equals("text/plain")) {

                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {

                    // update globals
                    Globals.sharedTextFromExternalApp = sharedText;
                }
            }
        }

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The part before the slash becomes the media type, e.g. "video/mp4" gives "video";
            // nothing is stored when the stream extra is missing.
            if (type.startsWith("image/") || type.startsWith("video/")) {

                //
                Uri mediaUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

                // then we have shared media uri from external app
                String mediaType = type.substring(0, type.indexOf("/")); // either image or video

                //
                if (mediaUri != null) {

                    // share media object contains the intent type and the local storage path
                    Globals.sharedMediaFromExternalApp = UtilsJSON.createJSONObjectFromList(
                            "type", mediaType,
                            "uri", mediaUri.toString()
                    );
                }
            }
        }
    }

    /**
     * Only codes 20 and 100 are recognised; any other code returns false, so onResume carries on
     * normally after clearing it.
     */
    private boolean notifyAppErrorPopup(int error) {
        boolean isErrorHandled = false;
        switch (error) {
            case 20: // Update version popup
                showUpdateAvailablePopup();
                // Besides showing the update popup, this makes later resumes skip the stored-error
                // step, including the offline popup, for the rest of this activity instance.
                isSkipPopupUpdate = true;
                isErrorHandled = true;
                break;
            case 100: // No internet connection
                showNoInternetConnectionPopup();
                isErrorHandled = true;
                break;
        }
        return isErrorHandled;
    }

}
