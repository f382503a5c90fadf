/*
 * Runs a poll-composing screen with a title, three answer fields, a cover picture and three answer
 * pictures. init binds the views, parses the "poll" intent extra into JSON and wires the
 * listeners. A tap on a picture tile shakes it, then opens the shared picture popup from
 * UtilsPictureAdd, whose two callbacks show the progress overlay and then load the returned url
 * into the matching image view. Every text edit and every picture result reruns
 * updateMenuBarButtonsState, which decides whether the menu bar's "next" button is enabled.
 * Activity results and back presses go to UtilsPictureAdd first, so the popup flow can handle them
 * before the screen does.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ActivityPollCreate extends Activity {
    private static final String TAG = "ActivityPollCreate";

    /**
     * Identifies which of the four picture tiles a popup was opened for; showChoosePicturePopup
     * captures it so the result callback knows which image view, placeholder thumbnail and label
     * to update.
     */
    private enum PhotoType {
        PHOTO_COVER, PHOTO_1, PHOTO_2, PHOTO_3
    }

    private Context context;
    /**
     * Holds the JSON parsed from the "poll" extra in init; a missing key parses as an empty object
     * because of the "{}" default.
     */
    private JSONObject poll;
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private RelativeLayout layoutPhotoCover, layoutPhoto1, layoutPhoto2, layoutPhoto3;
    private ComponentEditText componentEditTextTitle, componentEditTextAnswer1, componentEditTextAnswer2, componentEditTextAnswer3;
    private CustomImageView customImageViewPhotoCover, customImageViewPhoto1, customImageViewPhoto2, customImageViewPhoto3;
    private CustomImageView customImageViewPhotoCoverThumbnail, customImageViewPhotoThumbnail1, customImageViewPhotoThumbnail2, customImageViewPhotoThumbnail3;
    private TextView textViewPhotoCover, textViewPhoto1, textViewPhoto2, textViewPhoto3;
    private RelativeLayout layoutProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which init calls, so this line
        // must stay ahead of init().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    public void init() {
        context = this;
        setContentView(R.layout.activity_poll_create);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        layoutPhotoCover = (RelativeLayout) findViewById(R.id.layoutPhotoCover);
        layoutPhoto1 = (RelativeLayout) findViewById(R.id.layoutPhoto1);
        layoutPhoto2 = (RelativeLayout) findViewById(R.id.layoutPhoto2);
        layoutPhoto3 = (RelativeLayout) findViewById(R.id.layoutPhoto3);
        componentEditTextTitle = (ComponentEditText) findViewById(R.id.componentEditTextTitle);
        componentEditTextAnswer1 = (ComponentEditText) findViewById(R.id.componentEditTextAnswer1);
        componentEditTextAnswer2 = (ComponentEditText) findViewById(R.id.componentEditTextAnswer2);
        componentEditTextAnswer3 = (ComponentEditText) findViewById(R.id.componentEditTextAnswer3);
        customImageViewPhotoCover = (CustomImageView) findViewById(R.id.customImageViewPhotoCover);
        customImageViewPhoto1 = (CustomImageView) findViewById(R.id.customImageViewPhoto1);
        customImageViewPhoto2 = (CustomImageView) findViewById(R.id.customImageViewPhoto2);
        customImageViewPhoto3 = (CustomImageView) findViewById(R.id.customImageViewPhoto3);
        customImageViewPhotoCoverThumbnail = (CustomImageView) findViewById(R.id.customImageViewPhotoCoverThumbnail);
        customImageViewPhotoThumbnail1 = (CustomImageView) findViewById(R.id.customImageViewPhotoThumbnail1);
        customImageViewPhotoThumbnail2 = (CustomImageView) findViewById(R.id.customImageViewPhotoThumbnail2);
        customImageViewPhotoThumbnail3 = (CustomImageView) findViewById(R.id.customImageViewPhotoThumbnail3);
        textViewPhotoCover = (TextView) findViewById(R.id.textViewPhotoCover);
        textViewPhoto1 = (TextView) findViewById(R.id.textViewPhoto1);
        textViewPhoto2 = (TextView) findViewById(R.id.textViewPhoto2);
        textViewPhoto3 = (TextView) findViewById(R.id.textViewPhoto3);
        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

        // Needs layoutMain to be bound already, so it must stay after the findViewById calls
        // above.
        Utils.fixStatusBarHeight(context, layoutMain);

        // Json data
        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras returns null when it has none
        // and the next line would then fail; the "{}" default only covers extras that lack the
        // "poll" key.
        Bundle extras = intent.getExtras();
        String pollString = extras.getString("poll", "{}");
        poll = UtilsJSON.createJSONObject(pollString);

        // Events
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String key) {
                onClickMenuBarButton(key);
            }
        });

        layoutPhotoCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPhotoCover();
            }
        });

        layoutPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPhoto1();
            }
        });

        layoutPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPhoto2();
            }
        });

        layoutPhoto3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPhoto3();
            }
        });

        // All four text fields share this pattern, and only afterTextChanged does anything, so the
        // "next" state is rechecked once per edit, after the text has changed.
        componentEditTextTitle.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsState();
            }
        });

        componentEditTextAnswer1.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsState();
            }
        });

        componentEditTextAnswer2.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsState();
            }
        });

        componentEditTextAnswer3.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Both the title and the answers use this watcher, but updateMenuBarButtonsState
            // decides which fields actually count.
            public void afterTextChanged(Editable s) {
                updateMenuBarButtonsState();
            }
        });

        // UI
        layoutProgressBar.setVisibility(View.GONE);

        // Update UI
        updateMenuBarButtonsState();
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
        // Every result is forwarded, because the picture popup started in showChoosePicturePopup
        // gets its camera or gallery result back through this activity.
        UtilsPictureAdd.activityResult(context, requestCode, resultCode, data);
    }

    /**
     * Back presses are handled in priority order. UtilsPictureAdd gets the first chance, under the
     * same "CreatePoll" key the popup was opened with. If it returns false, an open ComponentPopup
     * is closed. Only when neither applies does the screen finish, with the transition set after
     * finish.
     */
    @Override
    public void onBackPressed() {
        if (!UtilsPictureAdd.onBackPressed(context, "CreatePoll")) {
            if (ComponentPopup.isVisible()) {
                ComponentPopup.hide();
            } else {
                finish();
                UtilsGoToActivity.setActivityTransition(context);
            }
        }
    }

    /**
     * Only the "next" key is handled, and all it does here is send a tracking event with value 0L.
     * Any other key is ignored.
     */
    private void onClickMenuBarButton(final String key) {
        if (key.equals("next")) {
            UtilsTracking.sendGAEvent(context, "ui_action_", "next", "", 0L);
        }
    }

    private void onClickPhotoCover() {
        // The popup is opened from the Runnable handed to performAnimationShake rather than called
        // directly; the same pattern repeats for the other three tiles.
        Utils.performAnimationShake(layoutPhotoCover, null, new Runnable() {
            public void run() {
                showChoosePicturePopup(PhotoType.PHOTO_COVER);
            }
        });
    }

    private void onClickPhoto1() {
        Utils.performAnimationShake(layoutPhoto1, null, new Runnable() {
            public void run() {
                showChoosePicturePopup(PhotoType.PHOTO_1);
            }
        });
    }

    private void onClickPhoto2() {
        Utils.performAnimationShake(layoutPhoto2, null, new Runnable() {
            public void run() {
                showChoosePicturePopup(PhotoType.PHOTO_2);
            }
        });
    }

    private void onClickPhoto3() {
        Utils.performAnimationShake(layoutPhoto3, null, new Runnable() {
            public void run() {
                showChoosePicturePopup(PhotoType.PHOTO_3);
            }
        });
    }

    /**
     * The popup title comes from a string resource. The "CreatePoll" key passed here is the same
     * one onBackPressed gives UtilsPictureAdd. The first callback is used to show the progress
     * overlay, and the second delivers the result.
     */
    private void showChoosePicturePopup(final PhotoType photoType) {
        String title = context.getString(R.string.activity_poll_create_title);
        UtilsPictureAdd.showPopup(context, title, true, true, true, "CreatePoll", new RunnableArgs() {
            public void run(Object... arg) {
                // runOnUiThread keeps the view change on the main thread, whichever thread
                // UtilsPictureAdd calls back from.
                runOnUiThread(new Runnable() {
                    public void run() {
                        layoutProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, new RunnableArgs() {
            public void run(Object... arg) {
                // The result arrives as the first vararg and is cast to JSONObject. When it is
                // null, nothing in this callback runs, so the overlay is not hidden here and the
                // tiles are left as they were.
                final JSONObject response = (JSONObject) arg[0];
                if (response != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            layoutProgressBar.setVisibility(View.GONE);
                            // optString with a null fallback yields null when the response has no
                            // "url" key. A null url makes visibility VISIBLE, so the placeholder
                            // thumbnail and label stay shown. A response that does have a "url"
                            // makes them GONE, letting the loaded image show through.
                            String urlImage = response.optString("url", null);
                            int visibility = urlImage == null ? View.VISIBLE : View.GONE;
                            switch (photoType) {
                                case PHOTO_COVER:
                                    customImageViewPhotoCover.setUrl(urlImage, 0, 0, null);
                                    customImageViewPhotoCoverThumbnail.setVisibility(visibility);
                                    textViewPhotoCover.setVisibility(visibility);
                                    break;
                                case PHOTO_1:
                                    customImageViewPhoto1.setUrl(urlImage, 0, 0, null);
                                    customImageViewPhotoThumbnail1.setVisibility(visibility);
                                    textViewPhoto1.setVisibility(visibility);
                                    break;
                                case PHOTO_2:
                                    customImageViewPhoto2.setUrl(urlImage, 0, 0, null);
                                    customImageViewPhotoThumbnail2.setVisibility(visibility);
                                    textViewPhoto2.setVisibility(visibility);
                                    break;
                                case PHOTO_3:
                                    customImageViewPhoto3.setUrl(urlImage, 0, 0, null);
                                    customImageViewPhotoThumbnail3.setVisibility(visibility);
                                    textViewPhoto3.setVisibility(visibility);
                                    break;
                                default:
                                    break;
                            }
                            // Runs after setUrl so that the new url, read back through
                            // getUrlImage, counts toward enabling "next".
                            updateMenuBarButtonsState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Enables "next" when the title has any text or any of the four picture views holds a url. The
     * answer flags are computed but never feed into showNext. For example, an empty title with
     * only picture 2 set gives true, while an empty title with no pictures and text in answer 1
     * gives false.
     */
    private void updateMenuBarButtonsState() {
        boolean isTitleChanged = componentEditTextTitle.length() > 0;
        boolean isPhotoCoverChanged = customImageViewPhotoCover.getUrlImage() != null;
        boolean isPhoto1Changed = customImageViewPhoto1.getUrlImage() != null;
        boolean isPhoto2Changed = customImageViewPhoto2.getUrlImage() != null;
        boolean isPhoto3Changed = customImageViewPhoto3.getUrlImage() != null;
        boolean isAnswer1Changed = componentEditTextAnswer1.length() > 0;
        boolean isAnswer2Changed = componentEditTextAnswer2.length() > 0;
        boolean isAnswer3Changed = componentEditTextAnswer3.length() > 0;

        boolean showNext = false;
        if (isTitleChanged || isPhotoCoverChanged) {
            showNext = true;
        }
        if (isPhoto1Changed || isPhoto2Changed || isPhoto3Changed) {
            showNext = true;
        }

        // Uses the same "next" key that onClickMenuBarButton checks for.
        componentMenuBar.setButtonEnabled("next", showNext);
    }
}
