/*
 * Previews a single video taken from the first entry of the "uris" JSON extra, lets the user type
 * a caption for it, and returns a JSON array holding that one item in the "result" extra. data
 * holds at most that one item, and the caption watcher writes into it directly, so the text sent
 * is the text present when send is pressed. Back and send both finish the screen; only send sets a
 * result. The menu bar's button ids are received but ignored.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Misc.CustomEditText;
import com.nordero.chat.Misc.CustomVideoView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGalleryPreviewVideo extends Activity {
	private final static String TAG = "ActivityGalleryPreviewVideo";

	private Context context;

	private RelativeLayout layoutMain;

	private ComponentMenuBar componentMenuBar;

	/**
	 * Holds at most one item, the first entry of the uris extra, whose "caption" the text watcher
	 * keeps up to date.
	 */
	private JSONArray data;
	private String chatId;

	private Button buttonSendMedia;

	private MediaController mediaController;
	private CustomVideoView videoView;
	private CustomEditText editTextCaption;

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

		setContentView(R.layout.activity_gallery_preview_video);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		videoView = (CustomVideoView) findViewById(R.id.videoView);

		buttonSendMedia = (Button) findViewById(R.id.buttonSendMedia);
		editTextCaption = (CustomEditText) findViewById(R.id.editTextCaption);
		componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);

		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);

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

		chatId = getIntent().getStringExtra("chatId");

		JSONArray uris = UtilsJSON.createJSONArray(strUris);
		initData(uris);

		buttonSendMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onPressSendButton();
			}
		});

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);

		// Reads the same JSONObject that initData placed in data, so the uri played is the uri
		// returned.
		Uri uri = Uri.parse(uris.optJSONObject(0).optString("uri"));
		videoView.setVideoURI(uri);
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
		// seekTo(700) in onPrepared runs once the player has loaded the video.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// show a frame from the video instead of a blank view
				videoView.seekTo(700);
			}
		});

		videoView.setOnActionListener(new CustomVideoView.OnActionListener() {
			@Override
			public void onPause()
			{

			}

			@Override
			public void onStart()
			{
				// Clears the view's background once playback starts.
				videoView.setBackground(null);
			}
		});

		// The caption wraps onto new lines instead of scrolling sideways, showing at most three
		// lines.
		editTextCaption.setHorizontallyScrolling(false);
		editTextCaption.setMaxLines(3);
		editTextCaption.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// A caption made only of spaces is not stored, and any caption stored earlier
				// is removed from data.
				if (editTextCaption.getText().toString().replace(" ", "").length() > 0) {
					String text = editTextCaption.getText().toString();
					UtilsJSON.JSONObjectPut(data.optJSONObject(0), "caption", text);
				} else {
					data.optJSONObject(0).remove("caption");
				}
			}
		});
	}

	private void initData(JSONArray uris)
	{
		data = new JSONArray();
		// Copies at most one item; any further uris are dropped without notice.
		for (int i = 0; (i < uris.length()) && (i < 1); i++) {
			JSONObject item = uris.optJSONObject(i);
			data.put(item);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	protected void onResume()
	{
		super.onResume();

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
	}

	public void onBackPressed()
	{
		finish();
		UtilsGoToActivity.setActivityTransition(context);
	}

	private void onPressSendButton()
	{
		Utils.performAnimationShake(buttonSendMedia, null, new Runnable() {
			@Override
			public void run()
			{
				Intent resultIntent = new Intent();
				// The result is set before onBackPressed finishes the activity, so the caller
				// receives it along with the transition.
				resultIntent.putExtra("result", data.toString());
				setResult(Activity.RESULT_OK, resultIntent);

				onBackPressed();
			}
		});
	}

	/**
	 * Neither the delete nor the edit button does anything on this screen.
	 */
	private void onClickMenuBarButton(String id)
	{

	}
}
