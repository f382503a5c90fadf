/*
 * A list row that shows either an app user or a phone contact from a search, with the search text
 * highlighted in the name. The list passes a JSON item to setItemData, which takes the user branch
 * when userId is present and the contact branch otherwise, fills the views and switches visibility
 * through setType. resetItemData returns the row to the blank HIDDEN state. Taps on the user area
 * pass the item to the OnActionListener, while invite taps hide the keyboard, play a shake
 * animation and then run a share Runnable. The isAnimatingButton flag is shared by these handlers
 * and cleared inside each Runnable, so a second invite is ignored until then.
 */
package com.nordero.chat.Components.chatCreate;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopupInvite;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPhone;
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages chat create user items in list
 */
public class ComponentChatCreateUserItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private RelativeLayout layoutLogo;
    private ImageView imageViewLogo;
    private RelativeLayout layoutContact;
    private ComponentIconUser componentIconContact;
    private TextView textViewContactName;
    private ImageView imageButtonInvite;
    private ImageView imageButtonInviteWhatsapp;

    /**
     * Current display mode, recorded by setType and matched by the visibility of the user, contact
     * and logo views.
     */
    private Type type;

    /**
     * Item last passed to setItemData; the contact branch adds photoUri and whatsAppContact to
     * this same object, and the invite Runnables and the user-click action read it back later.
     */
    private JSONObject itemData;
    /**
     * Taken from the item data; it supplies the search query used for highlighting and the edit
     * text whose keyboard is hidden before an invite. setItemData and both invite handlers call it
     * without a null check, so every item must carry it.
     */
    private ComponentMenuBar componentMenuBar;
    /**
     * Analytics category and action taken from each item; init sets both to empty strings so that
     * tracking calls made before setItemData never receive null.
     */
    private String googleAnalyticsCategory;
    private String googleAnalyticsAction;
    /**
     * Receives the user-row click; while it is null, taps on the user area do nothing.
     */
    private OnActionListener onActionListener;
    /**
     * Set when an invite button starts its shake and cleared only at the start of the Runnable
     * that the shake runs, so repeated taps during the animation are dropped.
     */
    private boolean isAnimatingButton;

    //---------------------------------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------------------------------

    public ComponentChatCreateUserItem(Context context) {
        this(context, null, 0);
    }

    public ComponentChatCreateUserItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatCreateUserItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chat_create_user_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        layoutLogo = (RelativeLayout) findViewById(R.id.layoutLogo);
        imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        layoutContact = (RelativeLayout) findViewById(R.id.layoutContact);
        componentIconContact = (ComponentIconUser) findViewById(R.id.componentIconContact);
        textViewContactName = (TextView) findViewById(R.id.textViewContactName);
        imageButtonInvite = (ImageView) findViewById(R.id.imageButtonInvite);
        imageButtonInviteWhatsapp = (ImageView) findViewById(R.id.imageButtonInviteWhatsapp);

        itemData = null;
        googleAnalyticsCategory = "";
        googleAnalyticsAction = "";

        isAnimatingButton = false;

        // A new row starts HIDDEN: the user layout is visible but empty, and the contact layout
        // and logo are gone.
        setType(Type.HIDDEN);

        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLayoutUser();
            }
        });

        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar tap is tracked under the item's category first, then handed to the
                // icon's own click handling.
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0L);
                componentIconUser.onClickUserIcon();
            }
        });

        // A tap anywhere on the contact row acts like the invite button, going through the same
        // animation guard.
        layoutContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonInvite();
            }
        });

        imageButtonInvite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonInvite();
            }
        });

        imageButtonInviteWhatsapp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonInviteWhatsapp();
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // View
    //---------------------------------------------------------------------------------------------

    private void setUserId(String userId) {
        componentIconUser.setUserId(userId);
        // Uses googleAnalyticsAction as it is at call time, so setItemData reads the action from
        // the item before calling this; during a reset the previous item's action is kept.
        componentIconUser.setOriginClickAnalytics(googleAnalyticsAction, "");
    }

    private void setUserName(String userName) {
        // The name is parsed as HTML so the highlight markup from getUserNameToDisplay is shown
        // styled. The name itself arrives HTML-escaped, so '<' or '&' shows as typed.
        textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setUserIconUrl(String iconUrl) {
        componentIconUser.setIconUrl(iconUrl);
    }

    private void setContactName(String contactName) {
        textViewContactName.setText(Html.fromHtml(contactName));
    }

    private void setContactIconUrl(String iconUrl) {
        componentIconContact.setIconUrl(iconUrl);
    }

    private void setWhatsAppInviteVisibility(String whatsAppContact) {
        // Hides first and shows only for a non-empty contact, so the empty string passed by
        // resetItemData hides the button. The argument must not be null, since length() is called
        // on it.
        imageButtonInviteWhatsapp.setVisibility(GONE);
        if (whatsAppContact.length() > 0) {
            imageButtonInviteWhatsapp.setVisibility(VISIBLE);
        }
    }

    /**
     * CONTACT changes only the user and contact layouts and leaves the logo views in whatever
     * state the previous type set.
     */
    private void setType(Type type) {
        this.type = type;

        switch (type) {
            case HIDDEN:
                layoutUser.setVisibility(VISIBLE);
                layoutContact.setVisibility(GONE);
                layoutLogo.setVisibility(GONE);
                imageViewLogo.setVisibility(GONE);
                break;
            case USER:
                layoutUser.setVisibility(VISIBLE);
                layoutContact.setVisibility(GONE);
                layoutLogo.setVisibility(VISIBLE);
                imageViewLogo.setVisibility(VISIBLE);
                break;
            case CONTACT:
                layoutUser.setVisibility(GONE);
                layoutContact.setVisibility(VISIBLE);
                break;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Interface: ComponentListViewDataItem
    //---------------------------------------------------------------------------------------------

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        // The menu bar object is stored directly in the item JSON and cast back here; items built
        // without it would make this null.
        componentMenuBar = (ComponentMenuBar) this.itemData.opt("componentMenuBar");
        googleAnalyticsCategory = this.itemData.optString("googleAnalyticsCategory");
        googleAnalyticsAction = this.itemData.optString("googleAnalyticsAction");

        // isNull is true both for a missing key and for JSON null, so {"userId": null} and an item
        // without userId both take the contact branch.
        String userId = this.itemData.isNull("userId") ? null : this.itemData.optString("userId", null);
        if (userId != null) {
            // Item is an app user

            JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);

            String userName = DataAccessLayerUsers.getUserName(userData);
            String iconUrl = userData.optString("icon");

            // The name is highlighted against the live search text, so rebinding the row after the
            // query changes updates the highlight.
            userName = getUserNameToDisplay(userName, componentMenuBar.getQuery());

            setUserId(userId);
            setUserName(userName);
            setUserIconUrl("");
            setUserIconUrl(iconUrl);
            setType(Type.USER);
        }
        else {
            // Item is a phone contact

            String contactId = this.itemData.optString("iconContactId", null);
            if (contactId == null) {
                contactId = this.itemData.optString("contactId");
            }
            String fullName = this.itemData.optString("name");

            fullName = getUserNameToDisplay(fullName, componentMenuBar.getQuery());

            JSONObject contactData = UtilsPhone.getContact(context, contactId);

            String iconUrl = "";
            // A contact not found on the device keeps an empty icon URL instead of failing.
            if (contactData != null) {
                iconUrl = contactData.optString("photoUri");
            }

            // Written back into the item so the SMS/Email invite can show the contact photo in its
            // popup without another lookup.
            UtilsJSON.JSONObjectPut(itemData, "photoUri", iconUrl);

            // Reads the nested path social.whatsapp, giving "" when contactData or a level is
            // absent; the value is stored for the WhatsApp invite Runnable and decides whether its
            // button shows.
            String whatsAppContact = UtilsJSON.JSONObjectOptString(contactData, "", "social", "whatsapp");
            UtilsJSON.JSONObjectPut(itemData, "whatsAppContact", whatsAppContact);

            setContactName(fullName);
            setContactIconUrl(iconUrl);
            setWhatsAppInviteVisibility(whatsAppContact);
            setType(Type.CONTACT);
        }
    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void resetItemData() {
        // Each setter gets an empty string, which clears the name, icons and WhatsApp button
        // before the row goes back to HIDDEN.
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setContactName("");
        setContactIconUrl("");
        setWhatsAppInviteVisibility("");
        setType(Type.HIDDEN);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    //---------------------------------------------------------------------------------------------
    // Miscellaneous
    //---------------------------------------------------------------------------------------------

    private String getUserNameToDisplay(String userName, String query) {

        // Wraps the first match of the query in the R.string.search_string template via its
        // %%strFirst%%, %%strMiddle%% and %%strLast%% placeholders. Matching ignores case. For
        // example, the name "Maria" with the query "AR" gives first "M", middle "ar", last "ia".
        // An empty query or no match returns the name HTML-escaped.
        if (query.length() == 0) {
            return TextUtils.htmlEncode(userName);
        }

        String queryLowerCase = Utils.toLowerCase(query);
        String userNameLowerCase = Utils.toLowerCase(userName);

        MatchResult[] matchResultArray;

        int indexMatchStart;
        int indexMatchEnd;

        String strFirst;
        String strMiddle;
        String strLast;

        String userNameToDisplay = TextUtils.htmlEncode(userName);

        // Pattern.quote makes the query match literally, so a query such as "a.b" matches only
        // those three characters and not "axb". Only the first match is used below.
        matchResultArray = UtilsRegex.findMatches(userNameLowerCase, Pattern.quote(queryLowerCase));

        if (matchResultArray.length > 0) {
            indexMatchStart = matchResultArray[0].start();
            if (indexMatchStart > -1) {

                indexMatchEnd = matchResultArray[0].end();

                // The substrings come from the original name, so its case is kept, while the
                // indices come from the lowercased copy; this relies on lowercasing leaving the
                // length unchanged.
                strFirst = TextUtils.htmlEncode(userName.substring(0, indexMatchStart));
                strMiddle = TextUtils.htmlEncode(userName.substring(indexMatchStart, indexMatchEnd));
                strLast = TextUtils.htmlEncode(userName.substring(indexMatchEnd));

                // Each of the three parts is HTML-escaped before being placed in the template, so
                // only the template's own markup is rendered by setUserName.
                userNameToDisplay = getResources().getString(R.string.search_string);
                userNameToDisplay = userNameToDisplay.replace("%%strFirst%%", "" + strFirst);
                userNameToDisplay = userNameToDisplay.replace("%%strMiddle%%", "" + strMiddle);
                userNameToDisplay = userNameToDisplay.replace("%%strLast%%", "" + strLast);
            }
        }

        return userNameToDisplay;
    }

    private void onClickButtonInvite() {
        // A tap while the shake is still running returns at once, so one tap cannot start two
        // shares.
        if (isAnimatingButton) {
            return;
        }
        isAnimatingButton = true;

        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
        // The Runnable passed to the shake is what clears isAnimatingButton, so the button stays
        // locked until it runs.
        Utils.performAnimationShake(imageButtonInvite, null, getInviteByANSRunnable());
    }

    private void onClickButtonInviteWhatsapp() {
        if (isAnimatingButton) {
            return;
        }
        isAnimatingButton = true;

        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
        Utils.performAnimationShake(imageButtonInviteWhatsapp, null, getInviteByWhatsAppRunnable());
    }

    /**
     * Parses the number with the app's country code as the default region and formats it in E.164,
     * for example "030 1234567" with region DE becomes "+49301234567". If parsing or formatting
     * throws, the input is returned unchanged.
     */
    private String getNormalizedPhoneNumber(String phoneNumber) {

        String phoneNumberNormalized = phoneNumber;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberPn = phoneUtil.parse(
                    phoneNumber, DataAccessLayerSettings.getCountryCodeAlpha2()
            );
            phoneNumberNormalized = phoneUtil.format(phoneNumberPn, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return phoneNumberNormalized;
    }

    private void onClickLayoutUser() {
        if (onActionListener != null) {
            // The listener gets the action name plus the whole item, including any fields added by
            // setItemData.
            JSONObject actionData = UtilsJSON.createJSONObjectFromList(
                    "action", "chatCreateUserItemLayout",
                    "itemData", itemData
            );
            onActionListener.onClick(actionData);
        }
    }

    private Runnable getInviteByANSRunnable() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Cleared first so the invite buttons work again even if the share call below
                // throws.
                isAnimatingButton = false;

                // The share text names the signed-in user by first name, which must be present in
                // the user cache.
                String contactShareMessage = context.getString(R.string.contact_share_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));

                UtilsShare.shareUsingAns(
                        context, contactShareMessage, "NewMessageScreen",
                        "AndroidNativeShare_NewMsgScreen"
                );

                UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "NewMessageScreen", 0L);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_NewMessageScreen");
                UtilsTracking.sendDBEvent("ANSAttempt", "NewMessageScreen", null);

                // The extra event is sent only when this contact also has WhatsApp, that is, when
                // the WhatsApp button was shown.
                if (imageButtonInviteWhatsapp.getVisibility() == VISIBLE) {
                    UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "ANS", "NewMessageScreen", 0L);
                }
            }
        };

        return runnable;
    }

    private Runnable getInviteByWhatsAppRunnable() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                isAnimatingButton = false;

                String contactShareMessage = context.getString(R.string.contact_share_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));

                // Uses the value stored by setItemData, so this share targets the contact the row
                // is currently bound to.
                String whatsAppContact = itemData.optString("whatsAppContact");

                UtilsShare.shareUsingWhatsAppContact(
                        context, whatsAppContact, contactShareMessage, "NewMessageScreen",
                        "WhatsAppShare_NewMessageScreen"
                );

                UtilsTracking.sendGAEvent(context, "ui_action_Share", "WhatsappAttempt", "NewMessageScreen", 0L);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Whatsapp_NewMessageScreen");
                UtilsTracking.sendDBEvent("WhatsappAttempt", "NewMessageScreen", null);
                UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "Whatsapp", "NewMessageScreen", 0L);
            }
        };

        return runnable;
    }

    /**
     * Picks one channel from the item's phone and email lists, with phones taking priority: one
     * phone sends an SMS, several open a popup to choose one, otherwise one email opens an email
     * and several open a popup. For example, two phones and one email give the phone popup. Both
     * arrays must be present, since their lengths are read without a null check.
     */
    private Runnable getInviteBySMSEmailRunnable() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                String authorUserId = UtilsUser.getUserId();
                JSONObject authorData = DataAccessLayerUsers.getDataFromCache(authorUserId);
                String authorName = DataAccessLayerUsers.getUserName(authorData);

                isAnimatingButton = false;

                String contactId = itemData.optString("contactId");
                String name = itemData.optString("name");
                String photoUri = itemData.optString("photoUri");

                JSONArray phonesJA = itemData.optJSONArray("phones");
                JSONArray emailsJA = itemData.optJSONArray("emails");

                // Share by SMS/Email
                if (phonesJA.length() == 1) {
                    // The single phone number is normalized to E.164 before the SMS is started.
                    String phoneNumber = phonesJA.optString(0);
                    phoneNumber = getNormalizedPhoneNumber(phoneNumber);

                    String message = context.getString(R.string.contact_share_message);
                    message = message.replace("%%name%%", authorName);

                    UtilsShare.shareUsingSmsWithTracking(context, phoneNumber, message, "SMSShare_NewMessageScreen", "SMSShare_NewMessageScreen");
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0L);

                }
                else if (phonesJA.length() > 1) {
                    String caption = context.getString(R.string.search_contacts_popup_phone_message);
                    String menuCaption = context.getString(R.string.search_contacts_popup_phone_caption);

                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, caption, menuCaption, phonesJA);
                    componentPopupInvite.show();
                    // The listener is attached after show(); the chosen entry's "text" is
                    // normalized and used as the SMS recipient.
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        @Override
                        public void onItemClicked(JSONObject jsonObject) {
                            String phoneNumber = jsonObject.optString("text");
                            phoneNumber = getNormalizedPhoneNumber(phoneNumber);

                            String message = context.getString(R.string.contact_share_message);
                            message = message.replace("%%name%%", authorName);

                            UtilsShare.shareUsingSmsWithTracking(context, phoneNumber, message, "SMSShare_NewMessageScreen", "SMSShare_NewMessageScreen");
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0L);
                        }
                    });
                }
                else if (emailsJA.length() == 1) {
                    String recipientList = emailsJA.optString(0);

                    String subject = context.getResources().getString(R.string.contact_share_header);
                    subject = subject.replace("%%name%%", authorName);

                    String extraText = context.getResources().getString(R.string.contact_share_message);
                    extraText = extraText.replace("%%name%%", authorName);

                    UtilsShare.shareUsingEmail(context, recipientList, subject, extraText, "EmailShare", "EmailShare");

                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0L);
                }
                else if (emailsJA.length() > 1) {

                    String caption = context.getString(R.string.search_contacts_popup_email_message);
                    String menuCaption = context.getString(R.string.search_contacts_popup_email_caption);

                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, caption, menuCaption, emailsJA);
                    componentPopupInvite.show();
                    // The chosen address becomes the only recipient; the subject and body both use
                    // the author's name.
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        @Override
                        public void onItemClicked(JSONObject jsonObject) {
                            String recipientList = jsonObject.optString("text");

                            String subject = context.getResources().getString(R.string.contact_share_header);
                            subject = subject.replace("%%name%%", authorName);

                            String extraText = context.getResources().getString(R.string.contact_share_message);
                            extraText = extraText.replace("%%name%%", authorName);

                            UtilsShare.shareUsingEmail(context, recipientList, subject, extraText, "EmailShare", "EmailShare");

                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0L);
                        }
                    });
                }

                // These share-attempt events are sent for every channel, including a contact with
                // no phones or emails, where nothing else happens.
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "InviteBySMSEmail", "NewMessageScreen", 0L);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Invite_NewMessageScreen");
                UtilsTracking.sendDBEvent("ShareAttempt:Invite", "NewMessageScreen", null);
            }
        };

        return runnable;
    }


    //---------------------------------------------------------------------------------------------
    // Type
    //---------------------------------------------------------------------------------------------

    private enum Type {
        HIDDEN,
        USER,
        CONTACT
    }
}
