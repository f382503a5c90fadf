package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import com.nordero.chat.Components.chat.ComponentIconboardGiphy;
import com.nordero.chat.Components.chat.ComponentIconboardLannorexGifs;
import com.nordero.chat.Components.chat.ComponentIconboardStickers;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatAcknowledge;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsEmoji;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;
import com.lannorex.guggysdk.bll.Lannorex;
import com.lannorex.guggysdk.interfaces.ICallback;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {

  // region Variables

  private Context context;

  private String previousSentMessage;
  private String previousSubTitle;
  private boolean previousSubTitleVisibility;

  private Promise promise;

  private String chatId;
  private DataAccessLayerChatCreate.ChatType chatType;

  private ComponentMenuBar componentMenuBar;

  private JSONArray response;

  private ComponentEditText componentEditText;
  private CustomViewPager customViewPagerIconboardSearch;

  private JSONArray responseSearch;

  private enum KeyboardStatus {
    NONE("none"),
    KEYBOARD("keyboard"),
    ICONBOARD_EMOJI("emoji"),
    ICONBOARD_SEARCH("search"),
    ICONBOARD_MEDIA("media");

    private final String stringValue;
    KeyboardStatus(String stringValue) {
      this.stringValue = stringValue;
    }
    public String getStringValue() { return stringValue; }
    /**
     * The lookup is exact and case-sensitive. An unknown string returns null.
     */
    public static KeyboardStatus getEnum(String value) {
      for(KeyboardStatus v : values()) if(v.getStringValue().equals(value)) return v;
      return null;
    }
  }

  // endregion

  // region Intents

  private Intent getPictureIntent(String url, String createdAt, String message, String caption, String type) {
    // The hash is chatId and createdAt joined as strings, e.g. "c1" and "1700" give "c11700".
    String hash = chatId + createdAt;

    Intent intent = new Intent();
    intent.putExtra("hash", hash + "");
    intent.putExtra("chatId", chatId);
    // createdAt must be a decimal number string, because Long.valueOf throws on anything else.
    intent.putExtra("chatTimeStamp", Long.valueOf(createdAt));
    intent.putExtra("url", url);
    intent.putExtra("isSent", true);
    intent.putExtra("message", message);
    intent.putExtra("caller", this.getClass().getName());

    JSONObject media = new JSONObject();
    UtilsJSON.JSONObjectPut(media, "type", type);
    UtilsJSON.JSONObjectPut(media, "uri", url);
    UtilsJSON.JSONObjectPut(media, "caption", caption);
    // The caption is already set above for every type, so these branches write the same value
    // again.
    if (type.equals("picture")) {
      UtilsJSON.JSONObjectPut(media, "caption", caption);
    } else if (type.equals("video")) {
      UtilsJSON.JSONObjectPut(media, "caption", caption);
    }

    intent.putExtra("media", media.toString());

    return intent;
  }

  // endregion

  // region Click

  private void onLongClickButtonSend() {
    // An empty input repeats the previous search. The current text, even if empty, then becomes
    // the new previous message.
    String textToSearch;

    if (!componentEditText.getText().toString().equals("")) {
      textToSearch = componentEditText.getText().toString();
    } else {
      textToSearch = previousSentMessage;
    }

    previousSentMessage = componentEditText.getText().toString();

    // The search pager is reset to its first tab before every tab is refilled.
    customViewPagerIconboardSearch.setCurrentItem(0, true);

    prepareAdapterIconboardSearch();

    buildLannorexGifsTabs(textToSearch);
    buildLannorexStickersTabs(textToSearch);
    buildGiphyTabs(textToSearch);

    setKeyboardStatus(KeyboardStatus.ICONBOARD_SEARCH);

    UtilsTracking.sendGAEvent(context, "ui_action_UserChatLannorex", "RequestLannorexAndGoogle", "", 0L);
  }

  // endregion

  // region JSONArray responseSearch

  private int getResponseSearchIndexByName(String name) {
    int index = -1;
    for (int i = 0; i < responseSearch.length(); i++) {
      String itemName = responseSearch.optJSONObject(i).optString("name");
      if (name.equals(itemName)) {
        index = i;
        break;
      }
    }

    return index;
  }

  // endregion

  // region Search

  private void buildLannorexGifsTabs(final String textToSearch) {
    // The index is looked up once and used later by the async callbacks, so responseSearch must
    // keep its order until the request finishes.
    final int indexLannorexGifs = getResponseSearchIndexByName("lannorexGifs");
    if (indexLannorexGifs != -1) {
      // Clearing images and setting "loading" before the first UI update makes the tab show a
      // spinner instead of the previous results.
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "images", new JSONArray());
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "status", "loading");

      final Runnable runnableUpdateTabWithData = new Runnable() {
        @Override
        public void run() {
          JSONObject responseStickersLannorexGifs = responseSearch.optJSONObject(indexLannorexGifs);
          // The tab is redrawn only when a view has been stored under "view". The fetched data
          // stays in responseSearch either way.
          if (responseStickersLannorexGifs.opt("view") != null) {
            ComponentIconboardLannorexGifs componentTabGifs = (ComponentIconboardLannorexGifs) responseStickersLannorexGifs.opt("view");
            componentTabGifs.setItemData(responseStickersLannorexGifs);
            componentTabGifs.isShowLoading(responseStickersLannorexGifs.optString("status").equals("loading"));
            componentTabGifs.isShowNoResultsFoundMessage(responseStickersLannorexGifs.optString("status").equals("noResults") ? true : false);
          }
        }
      };

      runOnUiThread(runnableUpdateTabWithData);

      // Gifs and stickers each make their own createGug call with the same text.
      Lannorex.createGug(textToSearch, new ICallback<com.lannorex.guggysdk.dataaccess.LannorexResult>() {
        @Override
        public void onComplete(com.lannorex.guggysdk.dataaccess.LannorexResult lannorexResult) {
          JSONArray lannorexGifs = new JSONArray();
          java.util.ArrayList<com.lannorex.guggysdk.dataaccess.AnimatedMediaResult> gifs = lannorexResult.getAnimated();
          if (gifs != null) {
            for (int i = 0; i < gifs.size(); i++) {
              String url = gifs.get(i).getGif().getOriginal().getUrl();
              String previewUrl = gifs.get(i).getGif().getPreview().getUrl();
              String singleFrameUrl = gifs.get(i).getThumbnail().getOriginal().getUrl();

              int height = gifs.get(i).getGif().getPreview().getDimensions().getHeight();
              int width = gifs.get(i).getGif().getPreview().getDimensions().getWidth();

              lannorexGifs.put(UtilsJSON.createJSONObjectFromList("url", url, "width", width, "height", height, "text", textToSearch, "previewUrl", previewUrl, "singleFrameUrl", singleFrameUrl));
            }
          }

          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "images", lannorexGifs);
          // An empty status means results exist, and "noResults" makes the tab show its empty
          // message.
          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "status", lannorexGifs.length() > 0 ? "" : "noResults");

          runOnUiThread(runnableUpdateTabWithData);
        }

        // On error the entry is not changed, so it is redrawn with the empty list and the
        // "loading" status set before the request.
        @Override
        public void onError(Exception e) {
          runOnUiThread(runnableUpdateTabWithData);
        }
      });
    }
  }

  private void buildLannorexStickersTabs(final String textToSearch) {
    final int indexLannorexStickers = getResponseSearchIndexByName("lannorexStickers");
    if (indexLannorexStickers != -1) {
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "images", new JSONArray());
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "status", "loading");

      final Runnable runnableUpdateTabWithData = new Runnable() {
        @Override
        public void run() {
          JSONObject responseStickersLannorexStickers = responseSearch.optJSONObject(indexLannorexStickers);
          if (responseStickersLannorexStickers.opt("view") != null) {
            ComponentIconboardStickers componentTabStickers = (ComponentIconboardStickers) responseStickersLannorexStickers.opt("view");
            componentTabStickers.setItemData(responseStickersLannorexStickers);
            componentTabStickers.isShowLoading(responseStickersLannorexStickers.optString("status").equals("loading"));
            componentTabStickers.isShowNoResultsFoundMessage(responseStickersLannorexStickers.optString("status").equals("noResults") ? true : false);
          }
        }
      };

      runOnUiThread(runnableUpdateTabWithData);

      Lannorex.createGug(textToSearch, new ICallback<com.lannorex.guggysdk.dataaccess.LannorexResult>() {
        @Override
        public void onComplete(com.lannorex.guggysdk.dataaccess.LannorexResult lannorexResult) {
          JSONArray lannorexStickers = new JSONArray();
          java.util.ArrayList<com.lannorex.guggysdk.dataaccess.StickerMediaResult> stickers = lannorexResult.getSticker();
          if (stickers != null) {
            for (int i = 0; i < stickers.size(); i++) {
              String url = stickers.get(i).getPng().getOriginal().getUrl();

              // Sticker entries always get a fixed 130x130 size instead of the size from the
              // result.
              lannorexStickers.put(UtilsJSON.createJSONObjectFromList("url", url, "width", 130, "height", 130, "alt", textToSearch));
            }
          }

          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "images", lannorexStickers);
          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "status", lannorexStickers.length() > 0 ? "" : "noResults");

          runOnUiThread(runnableUpdateTabWithData);
        }

        @Override
        public void onError(Exception e) {
          runOnUiThread(runnableUpdateTabWithData);
        }
      });
    }
  }

  private void buildGiphyTabs(final String textToSearch) {
    final int indexGiphy = getResponseSearchIndexByName("giphy");
    if (indexGiphy != -1) {
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "images", new JSONArray());
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "status", "loading");

      final Runnable runnableUpdateTabWithData = new Runnable() {
        @Override
        public void run() {
          JSONObject responseStickersItem = responseSearch.optJSONObject(indexGiphy);
          if (responseStickersItem.opt("view") != null) {
            ComponentIconboardGiphy componentIconboardGiphy = (ComponentIconboardGiphy) responseStickersItem.opt("view");
            componentIconboardGiphy.setItemData(responseStickersItem);
            componentIconboardGiphy.isShowLoading(responseStickersItem.optString("status").equals("loading"));
            componentIconboardGiphy.isShowNoResultsFoundMessage(responseStickersItem.optString("status").equals("noResults") ? true : false);
          }
        }
      };

      runOnUiThread(runnableUpdateTabWithData);

      new Promise()
              .then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                  String apiKey = "YOUR_GIPHY_API_KEY";
                  String lang = getLangFromMessage(textToSearch);
                  String limit = "8";
                  // A random start offset makes repeated searches for the same text return a
                  // different page of results.
                  String offset = Utils.getRandomInt(0, 50) + "";

                  String url = "http://api.giphy.com/v1/gifs/search?q=%%textToSearch%%&api_key=%%apiKey%%&lang=%%lang%%&limit=%%limit%%&offset=%%offset%%";
                  // "%%" has no special meaning in a regex, so each placeholder is matched
                  // literally.
                  url = url.replaceAll("%%apiKey%%", apiKey).replaceAll("%%lang%%", lang).replaceAll("%%limit%%", limit);
                  url = url.replaceAll("%%offset%%", offset);

                  // quoteReplacement keeps a "$" or "\" typed by the user from being read as a
                  // group reference by replaceAll. Spaces become %20 only after the text is
                  // inserted, so spaces in the search text are encoded too.
                  url = url.replaceAll("%%textToSearch%%", Matcher.quoteReplacement(textToSearch)).replaceAll(" ", "%20");

                  JSONObject response = new HttpRequest().getData(url, null, 1, false, false);

                  JSONArray images = new JSONArray();

                  if (response != null) {
                    String str = response.optString("response");
                    JSONObject jsonObject = UtilsJSON.createJSONObject(str);
                    if (jsonObject != null) {
                      JSONArray data = jsonObject.optJSONArray("data");
                      for (int i = 0; i < data.length(); i++) {
                        JSONObject itemImages = data.optJSONObject(i).optJSONObject("images");
                        images.put(itemImages);
                      }
                    }
                  }

                  UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "images", images);
                  UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "status", images.length() > 0 ? "" : "noResults");

                  runOnUiThread(runnableUpdateTabWithData);

                  return null;
                }
              })
              .fulfill(null);
    }
  }

  private void buildImagesTabs(final String textToSearch) {
    JSONArray searchImages = DataAccessLayerSettings.getSearchImages();

    for (int i = 0; i < searchImages.length(); i++) {
      final JSONObject item = searchImages.optJSONObject(i);

      String itemName = item.optString("name");
      final int indexName = getResponseSearchIndexByName(itemName);
      if (indexName != -1) {
        UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "images", new JSONArray());
        UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "status", "loading");

        final Runnable runnableUpdateTabWithData = new Runnable() {
          @Override
          public void run() {
            JSONObject responseStickersItem = responseSearch.optJSONObject(indexName);
            if (responseStickersItem.opt("view") != null) {
              ComponentIconboardStickers componentTabStickers = (ComponentIconboardStickers) responseStickersItem.opt("view");
              componentTabStickers.setItemData(responseStickersItem);
              componentTabStickers.isShowLoading(responseStickersItem.optString("status").equals("loading"));
              componentTabStickers.isShowNoResultsFoundMessage(responseStickersItem.optString("status").equals("noResults") ? true : false);
            }
          }
        };

        runOnUiThread(runnableUpdateTabWithData);

        new Promise()
                .then(new PromiseRunnableThen() {
                  @Override
                  public Object run(Object[] arg) throws Exception {
                    item.optString("title");
                    String url = item.optString("url");
                    String regex = item.optString("regex");
                    int group = item.optInt("group");

                    url = url.replaceAll("%%textToSearch%%", Matcher.quoteReplacement(textToSearch)).replaceAll(" ", "%20");

                    JSONObject response = new HttpRequest().getData(url, null, 1, false, false);

                    JSONArray images = new JSONArray();

                    if (response != null) {
                      String data = response.optString("response");

                      Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
                      Matcher matcher = pattern.matcher(data);
                      // At most 100 matches are read from one page. Skipped matches still count
                      // toward the limit.
                      for (int j = 0; j < 100 && matcher.find(); j++) {
                        // If the configured group number is higher than the pattern has groups,
                        // the match is skipped instead of calling group() out of range.
                        if (group > matcher.groupCount()) {
                          continue;
                        }

                        String alt = context.getResources().getString(R.string.messages_users_chat_message_picture);
                        String icon = matcher.group(group).replaceAll("\\\\u003d", "=");

                        images.put(UtilsJSON.createJSONObjectFromList("url", icon, "width", 130, "height", 130, "alt", alt));
                      }
                    }

                    UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "images", images);
                    UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "status", images.length() > 0 ? "" : "noResults");

                    runOnUiThread(runnableUpdateTabWithData);
                    return null;
                  }
                })
                .fulfill(null);
      }
    }
  }

  /**
   * Picks a language code from the first character only: a Hebrew letter gives "iw", an Arabic
   * letter gives "ar", and anything else gives "en". The message must be non-empty.
   */
  private String getLangFromMessage(String message) {
    String lang = "en";

    String c = message.charAt(0) + "";
    if (c.matches("[אבגדהוזחטיךכלםמןנסעףפץצקרשת]")) {
      lang = "iw";
    } else if (c.matches("[غظضذخثتشرقصفعسنملكيطحزوهدجبا]")) {
      lang = "ar";
    }

    return lang;
  }

  // endregion

  // region Emojis

  private JSONArray getEmojis() {
    JSONObject item = UtilsJSON.createJSONObjectFromList(
            "name", "emojis",
            "title", getResources().getString(R.string.chat_iconboard_tabs_emoji),
            "images", UtilsEmoji.getEmojis());

    JSONArray emojis = new JSONArray();
    emojis.put(item);

    return emojis;
  }

  // endregion

  private void onClickBackspace() {
    // Sends only a key-down DEL, which deletes like the keyboard's backspace key: the selection,
    // or the character before the cursor.
    componentEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
  }

  private void onClickImageViewVoice() {
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_ADDITIONAL_LANGUAGES, new String[0]);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Globals.language);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Globals.language);
    i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, Globals.language);

    try {
      // The recognition result comes back to this activity with request code 500.
      startActivityForResult(i, 500);
    } catch (Exception e) {
      Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
    }
  }

  private void onClickPopupMenuGroupInfo() {
    UtilsGoToActivity.goToActivityGroupInfo(context, chatId);
    UtilsTracking.sendGAEvent(context, "ui_action_GroupChatMenu", "GroupInfo", "", 0L);
  }

  // region OnEvents

  private void sendPushToMyself(JSONObject response) {
    Bundle bundle = new Bundle();
    bundle.putString("from", "local");
    bundle.putString("chatId", response.optString("chatId"));
    bundle.putString("userId", response.optString("userId"));
    bundle.putString("version", response.optInt("version") + "");
    bundle.putString("chatType", response.optString("chatType"));
    bundle.putString("dataType", response.optString("dataType"));
    bundle.putString("groupInfo", response.optJSONObject("groupInfo").toString());

    ServicePush servicePush = new ServicePush();
    servicePush.onMessageReceived("ActivityChat", bundle);
  }

  // endregion

  // region Acknowledgments

  private void sendAcknowledgmentsToServer(JSONObject usersHashMap) {
    // usersHashMap maps each userId to the array of hash keys to acknowledge as read for that
    // user.
    JSONArray usersToAcknowledge = UtilsJSON.getKeys(usersHashMap);
    if (usersToAcknowledge == null || usersToAcknowledge.length() == 0) {
      return;
    }

    // Each user gets one chained step, and the steps run in order once the promise is fulfilled.
    Promise promise = new Promise();
    for (int i = 0; i < usersToAcknowledge.length(); i++) {
      final String userId = usersToAcknowledge.optString(i);
      final JSONArray hashKeysPerUser = usersHashMap.optJSONArray(userId);

      promise.then(new PromiseRunnableThen() {
        @Override
        public Object run(Object[] arg) throws Exception {
          DataAccessLayerChatAcknowledge.getData(chatId, userId, hashKeysPerUser, DataAccessLayerChatAcknowledge.ACK_TYPE.ACK_TYPE_READ);

          return null;
        }
      });
    }

    promise.fulfill(null);
  }

  // endregion

  // region Typing

  private void sendTypingEvent(boolean isTyping) {
    // Nothing is sent until the chat has an id.
    if (chatId != null) {
      Presence presence = Presence.getInstance();
      presence.setTyping(chatId, isTyping);
    }
  }

  private void onTypingEventChanged(String userId, boolean isTyping) {
    if (isTyping) {
      // The chat type is read from the cached chat, not from the chatType field.
      String chatType = DataAccessLayerChats.getDataFromCache(chatId).optString("chatType");
      DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
      String subTitle = "";

      // A private chat shows a generic typing text. A group chat puts the user's first name in
      // place of %%username%%.
      if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
        subTitle = getResources().getString(R.string.chat_typing);
      } else {
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        if (user != null) {
          String userName = user.optString("firstName");
          subTitle = getResources().getString(R.string.chat_group_typing).replace("%%username%%", userName);
        }
      }

      // In a group, if the typing user is not in the cache, the subtitle stays empty and the menu
      // bar is left unchanged.
      if (subTitle.length() > 0) {
        final String typingText = subTitle;

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            componentMenuBar.setSubTitleVisible(true);
            componentMenuBar.setSubTitle(typingText);
          }
        });
      }
    } else {
      // When typing stops, the subtitle text and its visibility are restored from the saved
      // previous values.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          componentMenuBar.setSubTitle(previousSubTitle);
          componentMenuBar.setSubTitleVisible(previousSubTitleVisibility);
        }
      });
    }
  }

  // endregion

}
