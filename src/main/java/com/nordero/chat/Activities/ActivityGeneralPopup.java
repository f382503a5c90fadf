package com.nordero.chat.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Utils.UtilsGoToActivity;

/**
 * Screen that hosts one fragment as a popup. The fragment's class name comes from the
 * "fragmentName" extra and its arguments from the "options" Bundle extra.
 */
public class ActivityGeneralPopup extends Activity {

    private static final String TAG = "ActivityGeneralPopup";

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        init(savedInstanceState);
    }

    /**
     * The fragment is added only on the first creation; after a recreation the fragment manager
     * restores it by itself. The name must be a Fragment subclass with a public no-argument
     * constructor, or instantiate throws.
     */
    public void init(Bundle savedInstanceState) {
        context = this;

        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra("fragmentName");
            Bundle options = getIntent().getBundleExtra("options");

            Fragment fragment = Fragment.instantiate(context, fragmentName, options);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, fragmentName).commit();
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes an open popup before it finishes the activity.
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
        }
        else {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }
}
