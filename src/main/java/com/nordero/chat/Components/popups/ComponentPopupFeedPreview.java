package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerGetTrendsInfo;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preview of one feed: icon, name, category, tagline and the titles of its latest posts, with one
 * action button (subscribe, unsubscribe or select, as the caller labels it) and a close button.
 * Both buttons close the popup first, then report to the listener.
 */
public class ComponentPopupFeedPreview extends ComponentPopup {

	/**
	 * How many of the feed's newest posts are listed.
	 */
	private static final int POSTS_LIMIT = 3;

	private ComponentIconUser componentIconUser;
	private TextView textViewUserName;
	private TextView textViewCategory;
	private TextView textViewDescription;
	private LinearLayout layoutItems;
	private ProgressBar progressBar;
	private Button buttonAction;
	private ImageView imageViewClose;

	/**
	 * The feed's user object, or just {"userId": feedId} until it is known. This is what
	 * onClickSelectAction receives.
	 */
	private JSONObject feedData;

	/**
	 * Counts calls to set, so a background load finishing after a later set is ignored.
	 */
	private int requestCount = 0;

	private OnActionListener onActionListener = null;

	public ComponentPopupFeedPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupFeedPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupFeedPreview(Context context) {
		super(context);
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_feed_preview, this, true);
		componentIconUser = (ComponentIconUser)this.findViewById(R.id.componentIconUser);
		textViewUserName = (TextView)this.findViewById(R.id.textViewUserName);
		textViewCategory = (TextView)this.findViewById(R.id.textViewCategory);
		textViewDescription = (TextView)this.findViewById(R.id.textViewDescription);
		layoutItems = (LinearLayout)this.findViewById(R.id.layoutItems);
		progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
		buttonAction = (Button)this.findViewById(R.id.buttonAction);
		imageViewClose = (ImageView)this.findViewById(R.id.imageViewClose);
		// Handlers are wired only outside the layout editor.
		if (!isInEditMode())
		{
			feedData = new JSONObject();
			buttonAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onClickSelectAction(feedData);
					}
				}
			});
			imageViewClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onClickClose();
					}
				}
			});
		}
	}

	public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener = onActionListener;
	}

	/**
	 * Shows what the user cache already holds at once, then loads the feed (when not cached) and
	 * its latest posts in the background. isActionVisible false hides the action button, for
	 * example when the feed is already selected.
	 */
	public void set(final String feedId, String actionText, boolean isActionVisible)
	{
		final int request = ++requestCount;
		feedData = DataAccessLayerUsers.createObjectUserFromUserId(feedId);

		buttonAction.setText(actionText);
		buttonAction.setVisibility(isActionVisible ? View.VISIBLE : View.GONE);

		componentIconUser.setUserId(feedId);

		final JSONObject cachedFeed = DataAccessLayerUsers.getDataFromCache(feedId);
		if (cachedFeed != null)
		{
			setFeedData(cachedFeed);
		}

		layoutItems.removeAllViews();
		progressBar.setVisibility(View.VISIBLE);

		new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				JSONObject feed = cachedFeed;
				if (feed == null)
				{
					JSONArray users = DataAccessLayerUsers.getData(feedId, false).optJSONArray("users");
					feed = (users != null) ? users.optJSONObject(0) : null;
				}

				JSONObject postsData = DataAccessLayerGetTrendsInfo.getData(feedId, 0, POSTS_LIMIT);
				final JSONArray posts = (postsData != null) ? postsData.optJSONArray("posts") : null;

				final JSONObject feedLoaded = feed;
				Utils.runOnUiThread(context, new Runnable() {
					@Override
					public void run() {
						if (request != requestCount)
						{
							return;
						}
						if (feedLoaded != null && cachedFeed == null)
						{
							setFeedData(feedLoaded);
						}
						setPosts(posts);
						progressBar.setVisibility(View.GONE);
					}
				});
				return null;
			}
		}).fulfill(null);
	}

	private void setFeedData(JSONObject feed)
	{
		feedData = feed;

		componentIconUser.setIconUrl(feed.optString("icon"));
		textViewUserName.setText(Html.fromHtml(DataAccessLayerUsers.getUserName(feed)));

		// Only the top level of the category is named: "sports.football" shows "sports".
		String categoryId = feed.optString("category", "").split("\\.")[0];
		textViewCategory.setText(DataAccessLayerSettings.getFeedCategoryName(categoryId));

		// A "tagline" object wins over the flat "taglineText".
		JSONObject tagline = feed.optJSONObject("tagline");
		String description = (tagline != null) ? tagline.optString("text", "") : feed.optString("taglineText", "");
		textViewDescription.setText(description);
		textViewDescription.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * One line per post title. Posts without a title are skipped; a null array shows nothing.
	 */
	private void setPosts(JSONArray posts)
	{
		layoutItems.removeAllViews();

		if (posts == null)
		{
			return;
		}

		for (int i = 0; i < posts.length(); i++)
		{
			JSONObject post = posts.optJSONObject(i);
			String title = (post != null) ? post.optString("title", "") : "";

			if (title.length() > 0)
			{
				TextView textViewPost = new TextView(context);
				textViewPost.setText(Html.fromHtml(title));
				textViewPost.setMaxLines(2);
				textViewPost.setEllipsize(TextUtils.TruncateAt.END);
				layoutItems.addView(textViewPost);
			}
		}
	}

	public interface OnActionListener
	{
		/**
		 * feed is the feed's user object; it always holds "userId".
		 */
		public void onClickSelectAction(JSONObject feed);
		public void onClickClose();
	}

}
