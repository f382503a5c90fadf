/*
 * Full-screen search over all users, where ComponentSearchAllUsers shows results and the menu bar
 * acts as its search field. init links the two, clears any earlier search, and runs an immediate
 * search when the "textToSearch" extra is not empty. The "isKeyboardOpen" extra opens the keyboard
 * once, when the window first gains focus, and each onResume asks the component to refresh its
 * data.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.searchAllUsers.ComponentSearchAllUsers;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;

public class ActivitySearchAllUsers extends Activity {

    private static final String TAG = "ActivitySearchAllUsers";

    private Context context;

    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private ComponentSearchAllUsers componentSearchAllUsers;

    /**
     * Search text from the launching intent; null when the extra is absent.
     */
    private String textToSearch;
    /**
     * One-shot flag read from the intent; cleared on the first focus change so later focus events
     * do not reopen the keyboard.
     */
    private boolean isKeyboardOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    // Events
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Showing the keyboard waits for window focus instead of running in init, so the edit text
        // is in a focused window when it is asked to show.
        if (isKeyboardOpen) {
            isKeyboardOpen = false;
            Utils.setKeyboardVisible(this, componentMenuBar.getEditText(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on the first resume right after init, so the component refreshes once at
        // start; refreshData skips the call if the view was not found.
        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }

    // Methods
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    // Init
    public void init() {
        context = this;

        setContentView(R.layout.activity_search_all_users);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        // The component is found under the id componentSearchAllContacts in this layout.
        componentSearchAllUsers = (ComponentSearchAllUsers) findViewById(R.id.componentSearchAllContacts);

        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        // Params
        textToSearch = getIntent().getStringExtra("textToSearch");
        isKeyboardOpen = getIntent().getBooleanExtra("isKeyboardOpen", false);

        componentSearchAllUsers.setOrigin("DiscoverPeopleSearchResults");

        // The bar is linked before clearSearch and setQuery so the component resets and receives
        // the query through that bar.
        componentSearchAllUsers.setSearchBar(componentMenuBar);
        componentSearchAllUsers.clearSearch();

        // Null or empty text skips both calls, leaving the cleared search and an empty field.
        if (textToSearch != null && textToSearch.length() > 0) {
            componentMenuBar.setQuery(textToSearch);
            componentMenuBar.callPerformSearch(textToSearch);
        }
    }

    private void refreshData() {
        if (componentSearchAllUsers != null) {
            componentSearchAllUsers.refreshData();
        }
    }

}
