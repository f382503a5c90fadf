package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.nordero.chat.Components.chat.ComponentIconboardEmojis;
import com.nordero.chat.Components.chat.ComponentIconboardGiphy;
import com.nordero.chat.Components.chat.ComponentIconboardLannorexGifs;
import com.nordero.chat.Components.chat.ComponentIconboardStickers;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen with two tabbed iconboards: emoji plus stickers, and searchable GIF/sticker sources.
 * For each board, tab i, page i and entry i of the backing JSONArray refer to the same item.
 */
public class ActivityChat extends Activity implements View.OnClickListener {
    private Context context;
    private ComponentEditText componentEditText;

    private ComponentTabs componentTabsIconboardEmoji;
    private ComponentTabs componentTabsIconboardSearch;

    private CustomViewPager customViewPagerIconboardEmoji;
    private CustomViewPager customViewPagerIconboardSearch;

    private JSONArray responseEmoji;
    private JSONArray responseSearch;

    private PagerAdapter pagerAdapterEmoji;
    private PagerAdapter pagerAdapterSearch;

    private int emojiTabIndex;
    private enum IconboardTabType {
        EMOJI, STICKER, IMAGE, LANNOREX_GIF, LANNOREX_STICKER, GIPHY
    }
    /**
     * Each status maps to the short string returned by getStringValue(), and getEnum() maps it
     * back.
     */
    private enum KeyboardStatus {
        NONE("none"), KEYBOARD("keyboard"), ICONBOARD_EMOJI("emoji"), ICONBOARD_SEARCH("search"), ICONBOARD_MEDIA("media");

        private final String stringValue;

        KeyboardStatus(final String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return this.stringValue;
        }

        /**
         * Returns null for an unknown string or for null, so callers must handle a missing status.
         */
        public static KeyboardStatus getEnum(String value) {
            for (KeyboardStatus status : KeyboardStatus.values())
                if (status.getStringValue().equals(value)) return status;
            return null;
        }
    }

    /**
     * Fills the stranger popup with the other user's first name. A missing "firstName" gives an
     * empty string in the message. The popup view routes its clicks to this activity.
     */
    private void prepareStrangerPopup(View view) {
        String userUserId = getPrivateMessageOtherUserId();
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userUserId);
        String userFirstName = userData.optString("firstName");

        view.setOnClickListener(this);
        TextView message = (TextView) view.findViewById(R.id.textView_message);
        // The resource is a format string that takes the first name as its argument.
        String messageText = getResources().getString(R.string.chat_stranger_user_chat_option_message);
        message.setText(String.format(messageText, userFirstName));
    }

    /**
     * Emojis come first, then stickers, so every sticker page sits after all emoji pages. Each
     * item gets "type" as an enum object, not a string, because instantiateItem casts it back to
     * IconboardTabType.
     */
    private void prepareAdapterIconboardEmojiData() {
        JSONArray emojisArray = this.getEmojis();
        for (int i = 0; i < emojisArray.length(); i++) {
            JSONObject item = emojisArray.optJSONObject(i);
            UtilsJSON.JSONObjectPut(item, "type", IconboardTabType.EMOJI);
        }
        JSONArray stickerArray = DataAccessLayerSettings.getStickers();
        for (int i = 0; i < stickerArray.length(); i++) {
            JSONObject item = stickerArray.optJSONObject(i);
            UtilsJSON.JSONObjectPut(item, "type", IconboardTabType.STICKER);
        }
        this.responseEmoji = UtilsJSON.JSONArrayConcatenate(emojisArray, stickerArray);
    }

    /**
     * Entries are added in the order lannorexGifs (0), lannorexStickers (1), giphy (2), which fixes both
     * tab order and pager positions. "view" starts as null and is set only while the page exists.
     * "status" starts empty, which shows neither the loading indicator nor the no-results message.
     */
    private void prepareAdapterIconboardSearchData() {
        this.responseSearch = new JSONArray();

        this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
            "name", "lannorexGifs",
            "type", IconboardTabType.LANNOREX_GIF,
            "title", this.getResources().getString(R.string.chat_tabs_lannorex_gif),
            "images", new JSONArray(),
            "view", null,
            "status", ""
        ));
        this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
            "name", "lannorexStickers",
            "type", IconboardTabType.LANNOREX_STICKER,
            "title", this.getResources().getString(R.string.chat_tabs_lannorex_sticker),
            "images", new JSONArray(),
            "view", null,
            "status", ""
        ));
        this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
            "name", "giphy",
            "type", IconboardTabType.GIPHY,
            "title", this.getResources().getString(R.string.chat_tabs_giphy),
            "images", new JSONArray(),
            "view", null,
            "status", ""
        ));
    }

    /**
     * Rebuilds the emoji/sticker tabs and pager from responseEmoji. Call
     * prepareAdapterIconboardEmojiData first.
     */
    private void prepareAdapterIconboardEmoji() {
        this.componentTabsIconboardEmoji.removeAllTabs();
        // The listener is detached while tabs are added, so any selection change raised during the
        // rebuild neither moves the pager nor sends tracking events.
        this.componentTabsIconboardEmoji.setOnActionListener(null);
        for (int i = 0; i < this.responseEmoji.length(); i++) {
            String title = this.responseEmoji.optJSONObject(i).optString("title");
            this.componentTabsIconboardEmoji.addTab(title);
        }
        this.componentTabsIconboardEmoji.setBadgeVisible(1, true);

        // Tab to pager direction. The pager to tab direction is handled by onPageSelected below.
        // ViewPager raises no onPageSelected when the item is already current, so the two calls do
        // not bounce back and forth.
        this.componentTabsIconboardEmoji.setOnActionListener(new ComponentTabs.OnActionListener() {
            @Override
            public void onSelectionChanged(int position) {
                ActivityChat.this.customViewPagerIconboardEmoji.setCurrentItem(position, true);

                String type = ActivityChat.this.responseEmoji.optJSONObject(position).optString("name");
                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_UserChat_Emojis", "ClickOnTabs", type, 0L);
                UtilsTracking.sendFBEvent(ActivityChat.this.context, "StickerTab_" + type);
                UtilsTracking.sendDBEvent("StickerTab", type, null);
            }
        });

        this.pagerAdapterEmoji = new PagerAdapter() {
            @Override
            public int getCount() {
                return ActivityChat.this.responseEmoji.length();
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (View) object;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseEmoji.optJSONObject(position), "view", null);
                container.removeView((View) object);
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                JSONObject itemData = ActivityChat.this.responseEmoji.optJSONObject(position);
                JSONArray images = itemData.optJSONArray("images");
                String title = itemData.optString("title");
                final IconboardTabType type = (IconboardTabType) itemData.opt("type");
                String status = itemData.optString("status");

                switch (type) {
                    case EMOJI: {
                        ComponentIconboardEmojis componentTabEmojis = new ComponentIconboardEmojis(ActivityChat.this.context);
                        componentTabEmojis.resetItemData();
                        componentTabEmojis.setItemData(itemData);
                        componentTabEmojis.isShowLoading(false);
                        componentTabEmojis.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // Backspace items delete text instead of inserting it, and they
                                // are not tracked.
                                if (UtilsJSON.JSONObjectOptString(itemData, "", "action").equals("backspace")) {
                                    ActivityChat.this.onClickBackspace();
                                } else {
                                    ActivityChat.this.onClickEmojiItem(itemData);

                                    // Tracking label is category and unicode joined by "_". For
                                    // example, category "people" with unicode "1f600" gives
                                    // "people_1f600", and the FB event becomes
                                    // "AddEmoji_people_1f600".
                                    String category = itemData.optString("category", "");
                                    String unicode = itemData.optString("unicode", "");
                                    UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_UserChat_Emojis", "AddEmoji", category + "_" + unicode, 0L);
                                    UtilsTracking.sendFBEvent(ActivityChat.this.context, "AddEmoji_" + category + "_" + unicode);
                                    UtilsTracking.sendDBEvent("AddEmoji", category + "_" + unicode, null);
                                    trackCampaignSentItem("Emoji");
                                }
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabEmojis;
                        break;
                    }
                    case STICKER: {
                        ComponentIconboardStickers componentTabStickers = new ComponentIconboardStickers(ActivityChat.this.context);
                        componentTabStickers.resetItemData();
                        componentTabStickers.setItemData(itemData);
                        componentTabStickers.isShowLoading(false);
                        componentTabStickers.isShowNoResultsFoundMessage(false);
                        componentTabStickers.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // The input is cleared and the keyboard restored before the
                                // sticker is sent.
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickStickerItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                // In this case type is STICKER, so the action is always
                                // "SendSticker".
                                String action = (type == IconboardTabType.STICKER ? "SendSticker" : "SendLannorexSticker");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", action, urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, action);
                                UtilsTracking.sendDBEvent(action, "", null);
                                trackCampaignSentItem((type == IconboardTabType.STICKER ? "Sticker" : "LannorexSticker"));
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabStickers;
                        break;
                    }
                    default:
                        break;
                }
                // The page view is stored on its data item so it can be reached by position while
                // attached.
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseEmoji.optJSONObject(position), "view", view);
                // The returned view is also the page key, which isViewFromObject compares by
                // identity.
                container.addView(view, 0);
                return view;
            }
        };
        this.customViewPagerIconboardEmoji.setAdapter(this.pagerAdapterEmoji);
        // Keeps up to three pages on each side of the current one. Pages further away go through
        // destroyItem and lose their "view".
        this.customViewPagerIconboardEmoji.setOffscreenPageLimit(3);
        // Removes listeners added with addOnPageChangeListener. setOnPageChangeListener replaces
        // the single listener it holds, so rebuilding does not stack listeners.
        this.customViewPagerIconboardEmoji.clearOnPageChangeListeners();
        this.customViewPagerIconboardEmoji.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                ActivityChat.this.componentTabsIconboardEmoji.setSelectedTab(position, true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPosition = ActivityChat.this.customViewPagerIconboardEmoji.getCurrentItem();
                }
            }
        });
        // Restores the stored tab after the adapter is attached, so the tab listener can move the
        // pager to that page. emojiTabIndex must be below responseEmoji.length().
        this.componentTabsIconboardEmoji.setSelectedTab(this.emojiTabIndex, false);
    }

    /**
     * Rebuilds the search tabs and pager from responseSearch. Call
     * prepareAdapterIconboardSearchData first.
     */
    private void prepareAdapterIconboardSearch() {
        this.componentTabsIconboardSearch.removeAllTabs();
        // The listener is detached during the rebuild for the same reason as on the emoji board.
        this.componentTabsIconboardSearch.setOnActionListener(null);
        for (int i = 0; i < this.responseSearch.length(); i++) {
            String title = this.responseSearch.optJSONObject(i).optString("title");
            this.componentTabsIconboardSearch.addTab(title);
        }
        this.componentTabsIconboardSearch.setOnActionListener(new ComponentTabs.OnActionListener() {
            @Override
            public void onSelectionChanged(int position) {
                ActivityChat.this.customViewPagerIconboardSearch.setCurrentItem(position, true);

                String type = ActivityChat.this.responseSearch.optJSONObject(position).optString("name");
                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_UserChatLannorex", "ClickOnTabs", type, 0L);
            }
        });
        this.componentTabsIconboardSearch.setSelectedTab(0, false);

        this.pagerAdapterSearch = new PagerAdapter() {
            @Override
            public int getCount() {
                return ActivityChat.this.responseSearch.length();
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (View) object;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseSearch.optJSONObject(position), "view", null);
                container.removeView((View) object);
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                JSONObject itemData = ActivityChat.this.responseSearch.optJSONObject(position);
                JSONArray images = itemData.optJSONArray("images");
                String title = itemData.optString("title");
                final IconboardTabType type = (IconboardTabType) itemData.opt("type");
                String status = itemData.optString("status");

                // "status" drives the overlays: "loading" shows the loading indicator and
                // "noResults" shows the empty message. Any other value shows neither.
                switch (type) {
                    case LANNOREX_GIF: {
                        ComponentIconboardLannorexGifs componentTabGifs = new ComponentIconboardLannorexGifs(ActivityChat.this.context);
                        componentTabGifs.resetItemData();
                        componentTabGifs.setItemData(itemData);
                        componentTabGifs.isShowLoading(status.equals("loading"));
                        componentTabGifs.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabGifs.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickLannorexGifItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", "SendLannorexGif", urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, "SendLannorexGif");
                                UtilsTracking.sendDBEvent("SendLannorexGif", "", null);
                                trackCampaignSentItem("LannorexGif");
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabGifs;
                        break;
                    }
                    case LANNOREX_STICKER: {
                        ComponentIconboardStickers componentTabStickers = new ComponentIconboardStickers(ActivityChat.this.context);
                        componentTabStickers.resetItemData();
                        componentTabStickers.setItemData(itemData);
                        componentTabStickers.isShowLoading(status.equals("loading"));
                        componentTabStickers.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabStickers.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                            @Override
                            public void onClick(JSONObject itemData) {
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickLannorexStickerItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                // In this case type is LANNOREX_STICKER, so the action is always
                                // "SendLannorexSticker" and the campaign label is "LannorexSticker".
                                String action = (type == IconboardTabType.STICKER ? "SendSticker" : "SendLannorexSticker");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", action, urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, action);
                                UtilsTracking.sendDBEvent(action, "", null);
                                trackCampaignSentItem((type == IconboardTabType.STICKER ? "Sticker" : "LannorexSticker"));
                            }
                            @Override
                            public void onLongClick(JSONObject itemData){
                            }
                        });
                        view = componentTabStickers;
                        break;
                    }
                    case GIPHY: {
                        ComponentIconboardGiphy componentTabGiphy = new ComponentIconboardGiphy(ActivityChat.this.context);
                        componentTabGiphy.resetItemData();
                        componentTabGiphy.setItemData(itemData);
                        componentTabGiphy.isShowLoading(status.equals("loading"));
                        componentTabGiphy.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabGiphy.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // The typed text is copied into the item before the field is
                                // cleared, so the Giphy send carries what the user had written.
                                // Reading it after setText("") would yield an empty string.
                                UtilsJSON.JSONObjectPut(itemData, "text", ActivityChat.this.componentEditText.getText().toString());
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickGiphyGifItem(itemData);

                                // Giphy items must contain a "fixed_height" object. Its "url" is
                                // the tracked value.
                                String urlDigits = itemData.optJSONObject("fixed_height").optString("url", "");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", "SendGiphyGif", urlDigits, 0L);
                                // The FB and DB event name here is "SendGiphy", while GA uses
                                // "SendGiphyGif". Keep each name as-is if reports rely on it.
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, "SendGiphy");
                                UtilsTracking.sendDBEvent("SendGiphy", "", null);
                                trackCampaignSentItem("Giphy");
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabGiphy;
                        break;
                    }
                    case IMAGE: {
                        ComponentIconboardStickers componentTabStickers = new ComponentIconboardStickers(ActivityChat.this.context);
                        componentTabStickers.resetItemData();
                        componentTabStickers.setItemData(itemData);
                        componentTabStickers.isShowLoading(status.equals("loading"));
                        componentTabStickers.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabStickers.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {

                            @Override
                            public void onClick(JSONObject itemData) {
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickImageItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", "SendGooglePicture", urlDigits, 0L);
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabStickers;
                        break;
                    }
                    default:
                        break;
                }
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseSearch.optJSONObject(position), "view", view);
                container.addView(view, 0);
                return view;
            }
        };
        this.customViewPagerIconboardSearch.setAdapter(this.pagerAdapterSearch);
        // Only one neighbour is kept, so with three pages, selecting the middle page keeps all of
        // them alive.
        this.customViewPagerIconboardSearch.setOffscreenPageLimit(1);
        // Same listener replacement as on the emoji pager.
        this.customViewPagerIconboardSearch.clearOnPageChangeListeners();
        this.customViewPagerIconboardSearch.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                ActivityChat.this.componentTabsIconboardSearch.setSelectedTab(position, true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPosition = ActivityChat.this.customViewPagerIconboardSearch.getCurrentItem();
                }
            }
        });
    }
}
