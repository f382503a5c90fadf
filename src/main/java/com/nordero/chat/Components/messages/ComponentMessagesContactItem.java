/*
 * Shows one row of the new-message search list, either as an app user who can be chatted with or
 * as a phone contact who can be invited. setItemData picks the mode: a "userId" in the item means
 * a user looked up in the user cache; otherwise the item is a phone contact. For a contact row,
 * setItemData writes "photoUri" and "whatsAppContact" back into the item JSON, and the invite code
 * reads them later. The search query comes from a static menu bar shared by every row, so
 * setSearchBar must run before any row is filled or tapped. Invite taps hide the keyboard, play a
 * shake animation and then run a Runnable, and isAnimatingButton blocks repeat taps in between.
 */
package com.nordero.chat.Components.messages;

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
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPhone;
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentMessagesContactItem extends LinearLayout implements ComponentListViewDataItem {

    private RelativeLayout layoutUser, layoutContact;
    private RelativeLayout layoutMain;
    private ComponentIconUser componentIconUser, componentIconContact;
    private TextView textViewUserName, textViewContactName;
    private ImageView imageButtonInvite, imageButtonInviteWhatsapp;
    private Context context;
    private JSONObject itemData;
    /**
     * Shared by both invite buttons. It is set on the first tap and cleared when the chosen invite
     * Runnable starts, so taps during the shake are ignored.
     */
    private boolean isAnimatingButton;
    /**
     * Passed to the user icon as its click-analytics origin in setUserId. setItemData overwrites
     * it with a fixed value.
     */
    private String origin;
    /**
     * Analytics category for the avatar, start-chat and invite-popup events. Empty until
     * setItemData sets it.
     */
    private String googleCategory;
    private Status status;

    /**
     * HIDDEN and USER lay out the row the same way (user part shown). HIDDEN marks the signed-in
     * user's own row and the reset state.
     */
    private enum Status {
        HIDDEN,
        USER,
        CONTACT
    }

    public ComponentMessagesContactItem(Context context){
        this(context, null, 0);
    }

    public ComponentMessagesContactItem(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ComponentMessagesContactItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Must run before any setter, because every setter works on the view fields found here. The
     * constructors call it.
     */
    public void init(Context context, AttributeSet attrs, int defStyle){
        // save context reference
        this.context = context;

        // inflate layout
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_messages_contact_item, this, true);

        // retrieve views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        layoutContact = (RelativeLayout) findViewById(R.id.layoutContact);
        componentIconContact = (ComponentIconUser) findViewById(R.id.componentIconContact);
        textViewContactName = (TextView) findViewById(R.id.textViewContactName);
        imageButtonInvite = (ImageView) findViewById(R.id.imageButtonInvite);
        imageButtonInviteWhatsapp = (ImageView) findViewById(R.id.imageButtonInviteWhatsapp);

        // initialize data
        itemData = null;
        origin = "";
        googleCategory = "";
        isAnimatingButton = false;

        // set default status
        setStatus(Status.HIDDEN, false);

        // add events
        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLayoutUser();
            }
        });
        // Sends the avatar analytics event with the current googleCategory, then hands the tap to
        // the icon's own handler.
        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsTracking.sendGAEvent(context, googleCategory, "Avatar", "", 0);
                componentIconUser.onClickUserIcon();
            }
        });
        // Tapping anywhere on the contact part acts like the invite button, so it is guarded by
        // the same isAnimatingButton flag.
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

    /**
     * Reads origin at call time, which is why setItemData sets the origin before calling this.
     */
    private void setUserId(String userId){
        componentIconUser.setUserId(userId);
        componentIconUser.setOriginClickAnalytics(origin, "");
    }

    private void setUserName(String userName){
        // Parsed as HTML because getUserNameToDisplay returns escaped text that may include
        // highlight markup from a string resource.
        textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setUserIconUrl(String url){
        componentIconUser.setIconUrl(url);
    }

    private void setContactName(String userName){
        textViewContactName.setText(Html.fromHtml(userName));
    }

    private void setContactIconUrl(String url){
        componentIconContact.setIconUrl(url);
    }

    /**
     * Hides the button first, so an empty id (as passed by resetItemData) always leaves it hidden.
     */
    private void setWhatsAppInviteVisibility(String whatsAppContact){
        imageButtonInviteWhatsapp.setVisibility(View.GONE);
        if(whatsAppContact.length() > 0){
            imageButtonInviteWhatsapp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only switches which of the two halves is visible.
     */
    private void setStatus(Status statusValue, boolean isAnimate){
        // save previous status and set current status
        Status oldStatus = status;
        status = statusValue;

        // handle status
        switch (status) {
            // HIDDEN falls through to USER, so the user half still shows for the signed-in user's
            // own row.
            case HIDDEN:
            case USER:
                layoutUser.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);
                break;
            case CONTACT:
                layoutUser.setVisibility(View.GONE);
                layoutContact.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setOrigin(String origin){
        this.origin = origin;
    }

    /**
     * Needs a non-null item and a menu bar already set through setSearchBar, because the query is
     * read in both branches.
     */
    public void setItemData(JSONObject itemData){
        // save data
        this.itemData = itemData;

        // get data
        String userId = itemData.isNull ("userId") ? null : itemData.optString("userId", null);
        String contactId;
        String name;
        String userName;
        String photoUri;
        String whatsAppContact;

        // set google category
        setOrigin("NewMessageScreen");
        setGoogleCategory("ui_action_NewMessageScreen");

        // handle data type
        if(userId != null){
            // retrieve user
            JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);

            // retrieve properties
            String userFirstName = user.optString("firstName");
            photoUri  = user.optString("icon");

            // display searched string
            String searchedString = componentMenuBar.getQuery();
            userName = getUserNameToDisplay(userFirstName, searchedString);

            // set data
            setUserId(userId);
            setUserName(userName);
            setUserIconUrl("");
            setUserIconUrl(photoUri);

            // set status
            if(userId.equals(Globals.userId)){
                setStatus(Status.HIDDEN, false);
            }
            else {
                setStatus(Status.USER, false);
            }
        }
        else {
            // retrieve contact ids
            contactId = itemData.optString("iconContactId", null);
            if(contactId == null){
                contactId = itemData.optString("contactId");
            }
            name = itemData.optString("name");

            // display searched string
            String searchedString = componentMenuBar.getQuery();
            userName = getUserNameToDisplay(name, searchedString);

            // retrieve contact image
            JSONObject contact = UtilsPhone.getContact(context, contactId);
            // A contact not found on the phone gives an empty photo URI, and the avatar is set
            // from "".
            photoUri = contact != null ? contact.optString("photoUri") : "";

            // keep photo uri
            UtilsJSON.JSONObjectPut(itemData, "photoUri", photoUri);

            // save whatsapp contact id
            whatsAppContact = UtilsJSON.JSONObjectOptString(contact, "", "social", "whatsapp");
            UtilsJSON.JSONObjectPut(itemData, "whatsAppContact", whatsAppContact);

            // set data
            setContactName(userName);
            setContactIconUrl(photoUri);
            setWhatsAppInviteVisibility(whatsAppContact);

            // set status
            setStatus(Status.CONTACT, false);
        }
    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void resetItemData(){
        // reset data
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setContactName("");
        setContactIconUrl("");
        setWhatsAppInviteVisibility("");

        // reset status
        setStatus(Status.HIDDEN, false);
    }

    @Override
    public void setOnActionListener(OnActionListener obj){

    }

    /**
     * Highlights the first place the search text starts a word, ignoring case. For example, the
     * name "Anna Bell" with the query "be" matches at 5..7, giving "Anna " + "Be" + "ll" in the
     * template. An empty query returns the name HTML-escaped.
     */
    private String getUserNameToDisplay(String userName, String userNameToSearch){
        String nameToDisplay = TextUtils.htmlEncode(userName);
        MatchResult[] matchResult;
        int nameStart, nameEnd;
        String strFirst, strMiddle, strLast;
        String content;

        // add callout if searched string is not empty
        if(userNameToSearch.length() != 0){
            // get all matches in first name
            matchResult = UtilsRegex.findMatches(Utils.toLowerCase(userName), "\\b" + Pattern.quote(Utils.toLowerCase(userNameToSearch)));

            // handle matched result
            if(matchResult.length > 0){
                nameStart = matchResult[0].start();

                // highlight first result
                if(nameStart > -1){
                    // retrieve indexes
                    nameEnd = matchResult[0].end();

                    // retrieve name strings
                    strFirst = TextUtils.htmlEncode(userName.substring(0, nameStart));
                    strMiddle = TextUtils.htmlEncode(userName.substring(nameStart, nameEnd));
                    strLast = TextUtils.htmlEncode(userName.substring(nameEnd));

                    // retrieve name from name maker
                    content = getResources().getString(R.string.search_string);
                    content = content.replace("%%strFirst%%", "" + strFirst);
                    content = content.replace("%%strMiddle%%", "" + strMiddle);
                    content = content.replace("%%strLast%%", "" + strLast);
                    nameToDisplay = content;
                }
            }
        }

        return nameToDisplay;
    }



    // components
    private static ComponentMenuBar componentMenuBar;
    public static void setSearchBar(ComponentMenuBar obj){
        componentMenuBar = obj;
    }

    /**
     * The plain invite button runs the Android native share Runnable after the shake. The keyboard
     * is hidden first so the share sheet is not covered.
     */
    private void onClickButtonInvite(){
        if(isAnimatingButton == false) {
            isAnimatingButton = true;
            Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
            Utils.performAnimationShake(imageButtonInvite, null, getInviteByANSRunnable());
        }
    }

    private void onClickButtonInviteWhatsapp(){
        if(isAnimatingButton == false) {
            isAnimatingButton = true;
            Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
            Utils.performAnimationShake(imageButtonInviteWhatsapp, null, getInviteByWhatsAppRunnable());
        }
    }

    /**
     * Parses the number using the country code from settings as the default region and formats it
     * as E.164. For example, "020 7946 0000" with region "GB" becomes "+442079460000". If parsing
     * fails, the input is returned unchanged, so the SMS still gets a number.
     */
    private String getNormalizedPhoneNumber(String phone){
        String phoneBeforeNormalize = phone;
        String phoneAfterNormalize = phone;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneBeforeNormalize, DataAccessLayerSettings.getCountryCodeAlpha2());
            phoneAfterNormalize = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneAfterNormalize;
    }

    /**
     * Opens a private-message chat with this row's user. The list of users is built from that
     * single id, and chat id, name and icon are passed as null.
     */
    private void onClickLayoutUser(){
        // retrieve user id
        String userId = itemData.optString("userId");
        String chatId = null;
        String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();
        JSONArray users =  DataAccessLayerUsers.createUsersFromUsersIds(userId);
        String chatName = null;
        String chatIcon = null;

        UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);
        UtilsTracking.sendGAEvent(context, googleCategory, "StartChat", "", 0);
    }

    public void setGoogleCategory(String value){
        googleCategory = value;
    }

    /**
     * Picks an invite channel from the counts in "phones" and "emails", with phones first. Exactly
     * one phone sends an SMS at once, and more than one opens a picker popup. Only with no phones
     * are emails tried the same way. For example, 0 phones and 2 emails opens the email popup. The
     * share tracking events at the end are sent whatever branch ran. Both arrays must be present,
     * since length() is called on them.
     */
    private Runnable getInviteBySMSEmailRunnable(){
        return new Runnable() {
            @Override
            public void run() {
                // retrieve my name
                JSONObject myUser = DataAccessLayerUsers.getDataFromCache(Globals.userId);
                String myName = myUser.optString("firstName");

                // Cleared first, so the invite buttons work again even while a popup is open.
                isAnimatingButton = false;
                itemData.optString("contactId");
                String name = itemData.optString("name");
                String photoUri = itemData.optString("photoUri");
                JSONArray phones = itemData.optJSONArray("phones");
                JSONArray emails = itemData.optJSONArray("emails");

                // share using sms if there is exactly 1 phone number
                if(phones.length() == 1){
                    // init tracking values
                    String initiatedBy = "Search";
                    String utmSource = "SMSShare_NewMessageScreen";

                    // normalize phone number
                    String phoneNumber = getNormalizedPhoneNumber(phones.optString(0));

                    // share message using sms
                    String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);
                    UtilsShare.shareUsingSmsWithTracking(context, phoneNumber, message, initiatedBy, utmSource);
                    UtilsTracking.sendGAEvent(context, googleCategory, "Invite", "Phone", 0);
                }
                // share using multiple phone numbers popup if there is more than 1 phone numbers
                else if(phones.length() > 1){
                    String message = context.getString(R.string.search_contacts_popup_phone_message);
                    String caption = context.getString(R.string.search_contacts_popup_phone_caption);

                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, message, caption, phones);
                    componentPopupInvite.show();
                    // The popup calls back with the chosen row, whose "text" holds the picked
                    // phone number. That number is normalized and sent like the single-number
                    // case.
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        @Override
                        public void onItemClicked(JSONObject itemData) {
                            // init tracking values
                            String initiatedBy = "Search";
                            String utmSource = "SMSShare_NewMessageScreen";

                            // normalize phone number
                            String text = itemData.optString("text");
                            text = getNormalizedPhoneNumber(text);

                            // share message using sms
                            String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);
                            UtilsShare.shareUsingSmsWithTracking(context, text, message, initiatedBy, utmSource);
                            UtilsTracking.sendGAEvent(context, googleCategory, "ChatInvitePopup", "Phone", 0);
                        }
                    });
                }
                // share using email if there is exactly 1 email address
                else if(emails.length() == 1){
                    // init tracking values
                    String initiatedBy = "Search";
                    String utmSource = "EmailShare";

                    // retrieve email subject
                    String subject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                    String message = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);
                    UtilsShare.shareUsingEmail(context, emails.optString(0), subject, message, initiatedBy, utmSource);
                    UtilsTracking.sendGAEvent(context, googleCategory, "Invite", "Email", 0);
                }
                // share using multiple email addresses if there is more than 1 email address
                else if(emails.length() > 1){
                    String message = context.getString(R.string.search_contacts_popup_email_message);
                    String caption = context.getString(R.string.search_contacts_popup_email_caption);

                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, message, caption, emails);
                    componentPopupInvite.show();
                    // The picked row's "text" is used as the address, and it gets the same subject
                    // and body as the single-address case.
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        @Override
                        public void onItemClicked(JSONObject itemData) {
                            // init tracking values
                            String initiatedBy = "Search";
                            String utmSource = "EmailShare";

                            // retrieve email subject
                            String emailAddress = itemData.optString("text");
                            String subject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                            String message = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);
                            UtilsShare.shareUsingEmail(context, emailAddress, subject, message, initiatedBy, utmSource);
                            UtilsTracking.sendGAEvent(context, googleCategory, "ChatInvitePopup", "Email", 0);
                        }
                    });
                }

                // send ga, fb , db
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "InviteBySMSEmail", "NewMessageScreen", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Invite_NewMessageScreen");
                UtilsTracking.sendDBEvent("ShareAttempt:Invite", "NewMessageScreen", null);
            }
        };
    }

    /**
     * Clears the tap guard, then opens the Android share sheet with the invite text filled with
     * the signed-in user's first name.
     */
    private Runnable getInviteByANSRunnable(){
        return new Runnable() {
            @Override
            public void run() {
                isAnimatingButton = false;
                String origin = "NewMessageScreen";
                String utmSource = "AndroidNativeShare_NewMsgScreen";

                // share using android native share
                String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
                UtilsShare.shareUsingAns(context, message, origin, utmSource);

                // log to google analytics, facebook analytics and database
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "NewMessageScreen", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_NewMessageScreen");
                UtilsTracking.sendDBEvent("ANSAttempt", "NewMessageScreen", null);

                // send whatsapp to ga in case if whatsapp button is visible
                if(imageButtonInviteWhatsapp.getVisibility() == View.VISIBLE){
                    UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "ANS", "NewMessageScreen", 0);
                }
            }
        };
    }

    /**
     * Sends the invite to the "whatsAppContact" id that setItemData stored in the item JSON, with
     * the same first-name message as the native share.
     */
    private Runnable getInviteByWhatsAppRunnable(){
        return new Runnable() {
            @Override
            public void run() {
                isAnimatingButton = false;
                String origin = "NewMessageScreen";
                String utmSource = "WhatsAppShare_NewMessageScreen";

                // share using whatsapp
                String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
                String whatsAppContact = itemData.optString("whatsAppContact");
                UtilsShare.shareUsingWhatsAppContact(context, whatsAppContact, message, origin, utmSource);

                // log to google analytics, facebook analytics and database
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "WhatsappAttempt", "WhatsappAttempt", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Whatsapp_NewMessageScreen");
                UtilsTracking.sendDBEvent("WhatsappAttempt", "NewMessageScreen", null);

                // send whatsapp to ga
                UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "Whatsapp", "NewMessageScreen", 0);
            }
        };
    }
}
