package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.chat.ComponentChatLoadMore;
import com.nordero.chat.Components.chat.ComponentChatMeGiphyGif;
import com.nordero.chat.Components.chat.ComponentChatMeLannorexGif;
import com.nordero.chat.Components.chat.ComponentChatMeImage;
import com.nordero.chat.Components.chat.ComponentChatMePicture;
import com.nordero.chat.Components.chat.ComponentChatMeSticker;
import com.nordero.chat.Components.chat.ComponentChatMeText;
import com.nordero.chat.Components.chat.ComponentChatMeVideo;
import com.nordero.chat.Components.chat.ComponentChatOtherGiphyGif;
import com.nordero.chat.Components.chat.ComponentChatOtherLannorexGif;
import com.nordero.chat.Components.chat.ComponentChatOtherImage;
import com.nordero.chat.Components.chat.ComponentChatOtherNews;
import com.nordero.chat.Components.chat.ComponentChatOtherPicture;
import com.nordero.chat.Components.chat.ComponentChatOtherSticker;
import com.nordero.chat.Components.chat.ComponentChatOtherText;
import com.nordero.chat.Components.chat.ComponentChatOtherVideo;
import com.nordero.chat.Components.chat.ComponentChatStrangerChoice;
import com.nordero.chat.Components.chat.ComponentChatSystemDate;
import com.nordero.chat.Components.chat.ComponentChatSystemMessage;
import com.nordero.chat.Components.chat.ComponentIconboard;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Firebase.PresenceNotifier;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Services.ServiceUploader;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {
    private Context context;
    private PresenceNotifier presenceNotifier;
    private Promise promise;
    private ComponentListViewLoading progressBarFooter;
    private ComponentIconboard componentIconboard;
    private ComponentEditText componentEditText;
    private CustomImageView customImageViewBg;
    private ComponentListView componentListView;
    private JSONArray response;
    private RelativeLayout layoutIconboardEmoji;
    private RelativeLayout layoutIconboardSearch;
    private RelativeLayout layoutMediaButtons;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutChat;
    private BaseAdapter baseAdapter;
    private ComponentMenuBar componentMenuBar;
    private PubSubRunnable pubSubRunnableChat;
    private PubSubRunnable pubSubRunnableChatAcknowledgement;
    private PubSubRunnable pubSubServerUploaderError;
    private ComponentChatLoadMore componentChatLoadMore;
    private KeyboardStatus keyboardStatus;
    private String strKeyboardStatus;
    private MentionListType mentionListType;
    private boolean checkModeEnabled;
    public static ActivityChat instance = null;

    private enum RefreshScrollType {
        NO_SCROLL,
        FAST_SCROLL_TO_ITEM,
        SMOOTH_SCROLL_TO_ITEM
    }

    private enum RefreshProgressBarType {
        NO_PROGRESS_BAR,
        PROGRESS_BAR_TOP,
        PROGRESS_BAR_BOTTOM
    }

    private enum MentionListType {
        NONE,
        USERS;
    }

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

        public String getStringValue() {
            return stringValue;
        }

        /**
         * Returns null when no status matches, including for a null value, since equals(null) is
         * false. Callers must check the result.
         */
        public static KeyboardStatus getEnum(String value) {
            KeyboardStatus[] vals = values();
            for (KeyboardStatus val : vals) {
                if (val.getStringValue().equals(value)) {
                    return val;
                }
            }
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The push and uploader listeners are removed on pause, so no chat event reaches an
        // activity that is not in front.
        ServicePush.pubSubChat.unsubscribe(pubSubRunnableChat);
        ServicePush.pubSubChatAcknowledgment.unsubscribe(pubSubRunnableChatAcknowledgement);
        ServiceUploader.pubSubServiceUploaderError.unsubscribe(pubSubServerUploaderError);
        // The static instance is cleared so other code does not hold this paused activity.
        instance = null;
        if (this.presenceNotifier != null) {
            this.presenceNotifier.removeListeners();
            // Nulled after removing listeners, so a later pause does not remove them again.
            this.presenceNotifier = null;
        }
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
    protected void onDestroy() {
        super.onDestroy();
        // componentIconboard is only created in prepareKeyboard, which must have run before
        // destruction.
        componentIconboard.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is handed on with the activity's context for parsing.
        parseActivityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Checked before the popup is hidden below; after hide() isVisible() would no longer
        // report the stranger popup.
        if (ComponentPopup.getInstance() instanceof ComponentPopupCheckboxOptions && ComponentPopup.isVisible()) {
            UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Cancel", null);
        }
        // Back closes one layer at a time, in this order: popup, check mode, mention list,
        // keyboard or iconboard. Only when none is open does it leave for the home screen.
        if (ComponentPopup.isVisible()) {
            ComponentPopup componentPopup = ComponentPopup.getInstance();
            if (componentPopup instanceof ComponentPopupGeneral) {
                String currentTitle = ((ComponentPopupGeneral) componentPopup).getPopupTitle();
                // A popup with an empty title is tracked as the delete-message popup.
                if (currentTitle.equals("")) {
                    UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Cancel", "", 0L);
                } else if (currentTitle.equals(context.getResources().getString(R.string.phone_validation_delayed_popup_title))) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Back", "", 0L);
                    UtilsTracking.sendFBEvent(context, "LateValidationPopup_Back");
                    UtilsTracking.sendDBEvent("LateValidationPopup", "Back", null);
                }
            }
            ComponentPopup.hide();
        } else if (checkModeEnabled) {
            setCheckModeEnabled(false);
            cancelAllCheckedItems();
            baseAdapter.notifyDataSetChanged();
        } else if (mentionListType != MentionListType.NONE) {
            setMentionListVisible(MentionListType.NONE);
        } else if (keyboardStatus != KeyboardStatus.NONE) {
            setKeyboardStatus(KeyboardStatus.NONE);
        } else {
            UtilsGoToActivity.goToActivityHome(context, 0, false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A saved keyboard status is applied on the first focus change after it is set, then
        // cleared so it runs only once. Strings that match no status are dropped without effect.
        if (strKeyboardStatus != null) {
            KeyboardStatus keyboardStatus = KeyboardStatus.getEnum(strKeyboardStatus);
            if (keyboardStatus != null) {
                setKeyboardStatus(keyboardStatus);
            }
            strKeyboardStatus = null;
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }

    private void prepareMenuBar() {
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String id) {
                // Button ids other than these three are ignored.
                if (id.equals("menu")) {
                    onClickMenuBarButtonMenu();
                } else if (id.equals("copy")) {
                    onClickMenuBarButtonCopy();
                } else if (id.equals("delete")) {
                    onClickMenuBarButtonDelete();
                }
            }
        });
        componentMenuBar.getIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuBarIcon();
            }
        });
        // Tapping the title does the same thing as tapping the icon.
        componentMenuBar.getTitleContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuBarIcon();
            }
        });
    }

    private void prepareChatBgImage() {
        // When nothing is stored, the "Ramadan" wallpaper is used. A name matching none of the
        // branches leaves the current background unchanged.
        String wallpaperName = UtilsLocalStorage.getLocalStorageString(context, "settings", "wallpaperName", "Ramadan");
        if (wallpaperName.equals("Default")) {
            customImageViewBg.setImageDrawable(null);
        } else if (wallpaperName.equals("Ramadan")) {
            customImageViewBg.setImageResource(R.drawable.sila_wall_ramadan);
        } else if (wallpaperName.equals("Sila pattern")) {
            customImageViewBg.setImageResource(R.drawable.sila_wall_silapattern);
        }
    }

    private void prepareKeyboard() {
        componentIconboard = new ComponentIconboard(context);
        componentIconboard.set(layoutMain, 0, 0, 0, 0);
        ((ViewGroup) layoutIconboardEmoji.getParent()).removeView(layoutIconboardEmoji);
        ((ViewGroup) layoutIconboardSearch.getParent()).removeView(layoutIconboardSearch);
        ((ViewGroup) layoutMediaButtons.getParent()).removeView(layoutMediaButtons);
        componentIconboard.getLayoutMain().addView(layoutIconboardEmoji);
        componentIconboard.getLayoutMain().addView(layoutIconboardSearch);
        componentIconboard.getLayoutMain().addView(layoutMediaButtons);
        componentListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The tag keeps the largest bottom seen, i.e. the bottom with no keyboard shown
                if (componentListView.getTag() == null) {
                    componentListView.setTag(0);
                }
                componentListView.setTag(Math.max(bottom, (int) componentListView.getTag()));
                int screenBottom = (int) componentListView.getTag();
                // The tag holds the tallest bottom seen, so a bottom equal to it means the
                // keyboard has closed. A smaller bottom means the list was shrunk by a keyboard.
                if (bottom != oldBottom) {
                    if (bottom == screenBottom) {
                        setKeyboardStatus(KeyboardStatus.NONE);
                    } else if (bottom < screenBottom) {
                        // Posted so the iconboard is placed after this layout pass, when
                        // layoutChat's new visible rect is known. It fills the space the keyboard
                        // took: with a 1920 px screen, rect.top 100 and rect.height() 1000, the
                        // top margin is 1100 and the height is 820.
                        layoutMain.post(new Runnable() {
                            @Override
                            public void run() {
                                Rect rect = new Rect();
                                layoutChat.getGlobalVisibleRect(rect);
                                int marginTop = rect.top + rect.height();
                                int height = UtilsScreen.getScreenSize(context).heightPixels - rect.top - rect.height();
                                componentIconboard.set(layoutMain, 0, marginTop, ViewGroup.LayoutParams.MATCH_PARENT, height);
                            }
                        });
                        // A keyboard opening while no board is tracked and the text field is shown
                        // is recorded as the soft keyboard. Emoji, search or media boards that are
                        // already active keep their status.
                        if (keyboardStatus == KeyboardStatus.NONE && componentEditText.getVisibility() == View.VISIBLE) {
                            setKeyboardStatus(KeyboardStatus.KEYBOARD);
                        }
                        // Jumps to the last row only when the list was already scrolled to the end
                        // before it shrank. A reader scrolled up in the history keeps their place.
                        if (componentListView.getListView().getScrollOffsetBottom() + bottom >= componentListView.getListView().getScrollRange()) {
                            componentListView.getListView().setSelection(componentListView.getListView().getCount() - 1);
                        }
                    }

                }
            }
        });
    }

    private void prepareAdapterChats() {
        progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);
        componentChatLoadMore = new ComponentChatLoadMore(context);
        componentListView.addViewHeader(componentChatLoadMore);
        // Pull-to-refresh at the top is off, and the load-more header starts hidden. Older history
        // is fetched only through the header's click.
        componentListView.setRefreshingTopEnabled(false);
        componentChatLoadMore.setVisible(false);
        componentChatLoadMore.setOnActionListener(new ComponentChatLoadMore.OnActionListener() {
            @Override
            public void onClick() {
                // Loads older messages without scrolling and shows the progress bar at the top,
                // where the new rows appear.
                refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.PROGRESS_BAR_TOP);
            }

            @Override
            public void onLongClick() {
            }
        });
        // Starts with an empty list and no pending request, so getCount() is 0 until data is
        // loaded.
        promise = null;
        response = new JSONArray();
        baseAdapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                // Every value returned by getItemViewType must be below this count, or ListView's
                // view recycling fails.
                return ChatItemType.getNumberOfItems();
            }

            @Override
            public int getItemViewType(int position) {
                int viewType = ChatItemType.BLANK.getValue();
                JSONObject itemData = response.optJSONObject(position);
                String userId = itemData.optString("userId");
                // The media descriptor is stored as a JSON string, not a nested object. A missing
                // field is parsed as "{}", which gives an empty type.
                JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
                String type = media.optString("type", "");
                // System and stranger-popup types are checked before the sender. These rows
                // therefore render the same whatever their userId.
                if (type.equals("systemDate")) {
                    viewType = ChatItemType.SYSTEM_DATE.getValue();
                } else if (type.equals("systemMessage")) {
                    viewType = ChatItemType.SYSTEM_MESSAGE.getValue();
                } else if (type.equals("strangerPopup")) {
                    viewType = ChatItemType.STRANGER_POPUP.getValue();
                } else if (Globals.userId.equals(userId)) {
                    if (type.equals("picture")) {
                        viewType = ChatItemType.ME_PICTURE.getValue();
                    } else if (type.equals("video")) {
                        viewType = ChatItemType.ME_VIDEO.getValue();
                    } else if (type.equals("lannorexGif")) {
                        viewType = ChatItemType.ME_LANNOREX_GIF.getValue();
                    } else if (type.equals("lannorexSticker")) {
                        viewType = ChatItemType.ME_LANNOREX_STICKER.getValue();
                    } else if (type.equals("giphyGif")) {
                        viewType = ChatItemType.ME_GIPHY_GIF.getValue();
                    } else if (type.equals("image")) {
                        viewType = ChatItemType.ME_IMAGE.getValue();
                    } else if (type.equals("sticker")) {
                        viewType = ChatItemType.ME_STICKER.getValue();
                    } else if (type.equals("text")) {
                        viewType = ChatItemType.ME_TEXT.getValue();
                    } else {
                        viewType = ChatItemType.ME_TEXT.getValue();
                    }
                } else {
                    // News items are only laid out as incoming messages. A "news" item from the
                    // current user falls through to ME_TEXT.
                    if (type.equals("news")) {
                        viewType = ChatItemType.OTHER_NEWS.getValue();
                    } else if (type.equals("picture")) {
                        viewType = ChatItemType.OTHER_PICTURE.getValue();
                    } else if (type.equals("video")) {
                        viewType = ChatItemType.OTHER_VIDEO.getValue();
                    } else if (type.equals("lannorexGif")) {
                        viewType = ChatItemType.OTHER_LANNOREX_GIF.getValue();
                    } else if (type.equals("lannorexSticker")) {
                        viewType = ChatItemType.OTHER_LANNOREX_STICKER.getValue();
                    } else if (type.equals("giphyGif")) {
                        viewType = ChatItemType.OTHER_GIPHY_GIF.getValue();
                    } else if (type.equals("image")) {
                        viewType = ChatItemType.OTHER_IMAGE.getValue();
                    } else if (type.equals("sticker")) {
                        viewType = ChatItemType.OTHER_STICKER.getValue();
                    } else if (type.equals("text")) {
                        viewType = ChatItemType.OTHER_TEXT.getValue();
                    } else {
                        viewType = ChatItemType.OTHER_TEXT.getValue();
                    }
                }
                return viewType;
            }

            @Override
            public int getCount() {
                return response.length();
            }

            @Override
            public Object getItem(int i) {
                return response.opt(i);
            }

            @Override
            public long getItemId(int i) {
                // The position doubles as the id, so ids shift whenever items are inserted or
                // removed above.
                return i;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // A recycled loading or blank view is never bound to message data. A fresh blank
                // view is returned instead.
                if (view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
                    view = new ComponentListViewBlank(viewGroup.getContext());
                } else {
                    // New views are built only when there is no view to recycle. ListView passes
                    // back only views of the same type as getItemViewType, so a recycled view
                    // already has the right component class.
                    if (view == null) {
                        int viewType = getItemViewType(position);
                        ChatItemType chatItemType = ChatItemType.getEnum(viewType);
                        switch (chatItemType) {
                            case ME_TEXT:
                                view = new ComponentChatMeText(viewGroup.getContext());
                                break;
                            case OTHER_TEXT:
                                view = new ComponentChatOtherText(viewGroup.getContext());
                                break;
                            case ME_STICKER:
                                view = new ComponentChatMeSticker(viewGroup.getContext());
                                break;
                            case OTHER_STICKER:
                                view = new ComponentChatOtherSticker(viewGroup.getContext());
                                break;
                            case ME_PICTURE:
                                view = new ComponentChatMePicture(viewGroup.getContext());
                                break;
                            case OTHER_PICTURE:
                                view = new ComponentChatOtherPicture(viewGroup.getContext());
                                break;
                            case ME_LANNOREX_GIF:
                                view = new ComponentChatMeLannorexGif(viewGroup.getContext());
                                break;
                            case OTHER_LANNOREX_GIF:
                                view = new ComponentChatOtherLannorexGif(viewGroup.getContext());
                                break;
                            case ME_LANNOREX_STICKER:
                                // Lannorex stickers reuse the plain sticker components. They have
                                // their own view types but share the sticker layout.
                                view = new ComponentChatMeSticker(viewGroup.getContext());
                                break;
                            case OTHER_LANNOREX_STICKER:
                                view = new ComponentChatOtherSticker(viewGroup.getContext());
                                break;
                            case ME_GIPHY_GIF:
                                view = new ComponentChatMeGiphyGif(viewGroup.getContext());
                                break;
                            case OTHER_GIPHY_GIF:
                                view = new ComponentChatOtherGiphyGif(viewGroup.getContext());
                                break;
                            case ME_VIDEO:
                                view = new ComponentChatMeVideo(viewGroup.getContext());
                                break;
                            case OTHER_VIDEO:
                                view = new ComponentChatOtherVideo(viewGroup.getContext());
                                break;
                            case ME_IMAGE:
                                view = new ComponentChatMeImage(viewGroup.getContext());
                                break;
                            case OTHER_IMAGE:
                                view = new ComponentChatOtherImage(viewGroup.getContext());
                                break;
                            case OTHER_NEWS:
                                view = new ComponentChatOtherNews(viewGroup.getContext());
                                break;
                            case STRANGER_POPUP:
                                view = new ComponentChatStrangerChoice(viewGroup.getContext());
                                prepareStrangerPopup(view);
                                break;
                            case SYSTEM_DATE:
                                view = new ComponentChatSystemDate(viewGroup.getContext());
                                break;
                            case SYSTEM_MESSAGE:
                                view = new ComponentChatSystemMessage(viewGroup.getContext());
                                break;
                            case BLANK:
                                view = new ComponentListViewBlank(viewGroup.getContext());
                                break;
                        }
                        ((ComponentListViewDataItem) view).setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                onClickMessage(itemData);
                            }

                            @Override
                            public void onLongClick(JSONObject itemData) {
                                onLongClickMessage(itemData);
                            }

                            @Override
                            public void onClickRetry(JSONObject itemData) {
                                onRetryMessage(itemData);
                            }
                        });
                    }
                    // Bound by position from the shared response array, which getCount() also
                    // reads. Both must see the same array.
                    JSONObject dataItem = response.optJSONObject(position);
                    setDescendant(response, position);
                    ComponentListViewDataItem componentListViewDataItem = (ComponentListViewDataItem) view;
                    // Recycled views still hold the previous message's state, so the view is reset
                    // before the new item is bound.
                    componentListViewDataItem.resetItemData();
                    componentListViewDataItem.setItemData(dataItem);
                }
                return view;
            }
        };
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScrollStop() {
            }

            @Override
            public void onScrollReachedTop() {
            }

            @Override
            public void onScrollReachedBottom() {
            }

            @Override
            public void onRefreshTop() {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
                // The date bubble is refreshed both while scrolling and when the scroll state
                // changes, so it follows flings as well as drags.
                showDateBubble();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                showDateBubble();
            }
        });
    }
}
