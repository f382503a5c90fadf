/*
 * Shows an otherwise blank screen with a menu bar whose title comes from the launching intent's
 * activityTitle extra. The back key closes any open popup before finishing with the shared
 * transition. The menu bar's "ok" button only sends a tracking event.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTracking;

public class ActivityEmpty extends Activity {

    private static final String TAG = "ActivityEmpty";

    private Context context;
    private String activityTitle;


    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }


    public void init(){
        context = this;


        this.setContentView(R.layout.activity_empty);

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) this.findViewById(R.id.componentMenuBar);


        Utils.fixStatusBarHeight(context, layoutMain);

        // getExtras must not be null, so callers have to pass at least one extra; when the
        // activityTitle key is absent, the empty default is used.
        activityTitle = this.getIntent().getExtras().getString("activityTitle", "");
        // The check matters only when the extra was put explicitly as null.
        if(activityTitle != null){
            componentMenuBar.setTitle(activityTitle);
        }


        prepareMenuBar();
    }

    @Override
    public void onStart(){
        super.onStart();
    }


    @Override
    public void onStop(){
        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {

        // A visible popup is closed first; the activity finishes only when none is showing.
        if(ComponentPopup.isVisible()){
            ComponentPopup.hide();
        }
        else{
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }

    }




    /**
     * Forwards every menu bar button press, by its id, to onClickMenuBarButton.
     */
    private void prepareMenuBar(){
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {

            @Override
            public void onClickButton(String itemId) {
                onClickMenuBarButton(itemId);
            }

        });
    }


    private void onClickMenuBarButton(String id){
        // Only the "ok" id has an effect, which is a tracking event; other ids are ignored, and id
        // must not be null.
        if(id.equals("ok")){

            UtilsTracking.sendGAEvent(context, "ui_action_", id, "",  0);

        }

    }


}
