/*
 * Shows one row of the contacts list, either as a registered chat user or as a phone contact.
 * setItemData picks the form by whether the item JSON has a non-null userId, highlights the menu
 * bar's current search query in the name, and switches the visible layouts through setType;
 * resetItemData returns the row to HIDDEN. Tapping a user row opens a private chat. Tapping a
 * contact or its invite buttons shakes the button, then runs a share runnable, and
 * isAnimatingButton ignores repeat taps until that runnable clears it. The contact branch writes
 * photoUri and whatsAppContact back into the item JSON so the later WhatsApp share can read them.
 */
package com.nordero.chat.Components.homeContacts;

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
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPhone;
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ComponentListViewDataItem so a list view can bind item JSON to it with setItemData
 * and clear it with resetItemData.
 */
public class ComponentHomeContactsUserItem extends LinearLayout implements ComponentListViewDataItem {

    /**
     * Kept for the click listeners and share runnables, which run after init has returned.
     */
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
     * The JSON given to setItemData, held by reference; the contact branch adds photoUri and
     * whatsAppContact to it, so the caller's object changes too.
     */
    private JSONObject itemData;
    private Type type;
    /**
     * Set to true when an invite tap starts the shake animation and cleared only inside the
     * runnable run after it; until then every invite tap returns at once.
     */
    private boolean isAnimatingButton;
    /**
     * Both analytics strings stay empty until setItemData copies them from the item JSON, and the
     * listeners read them at click time.
     */
    private String googleAnalyticsCategory;
    private String googleAnalyticsAction;

    /**
     * Selects which sub-layouts setType shows: HIDDEN is the reset state, USER a chat user with
     * the logo, CONTACT a phone contact with invite buttons.
     */
    private enum Type {
        HIDDEN,
        USER,
        CONTACT,
    }

    /**
     * Taken from the item JSON on each bind; its query drives name highlighting and its edit text
     * loses the keyboard before an invite, so setItemData needs it present.
     */
    private ComponentMenuBar componentMenuBar;


    /**
     * Both shorter constructors pass null attributes and style 0 down to the three-argument form,
     * so init runs once for every construction path.
     */
    public ComponentHomeContactsUserItem(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeContactsUserItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeContactsUserItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the row layout into this view, binds the child views, resets state, and wires the
     * click handlers; it must finish before any setter is used.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_contacts_user_item, this, true);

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

        // Puts the row into a known visibility state before any data is bound.
        setType(Type.HIDDEN);

        layoutUser.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickLayoutUser();
            }
        });

        componentIconUser.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The category is read when the tap happens, so it reflects the most recent
                // setItemData.
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0);
                componentIconUser.onClickUserIcon();
            }
        });

        // Tapping anywhere on a contact row acts the same as its invite button and starts the
        // native share flow.
        layoutContact.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickButtonInvite();
            }
        });

        imageButtonInvite.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickButtonInvite();
            }
        });

        imageButtonInviteWhatsapp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickButtonInviteWhatsapp();
            }
        });
    }

    public void setOnActionListener(OnActionListener onActionListener) {}

    public JSONObject getItemData() {
        return null;
    }

    /**
     * Passes googleAnalyticsAction to the icon, so setItemData sets that field before calling
     * here; after resetItemData the previous item's action stays in place.
     */
    private void setUserId(String userId) {
        componentIconUser.setUserId(userId);
        componentIconUser.setOriginClickAnalytics(googleAnalyticsAction, "");
    }

    private void setUserName(String userName) {
        // The text arrives already HTML-escaped, possibly with highlight markup from
        // getUserNameToDisplay, so fromHtml renders the highlight and not raw tags.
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

    /**
     * Hides the WhatsApp button first and shows it only for a non-empty contact string;
     * resetItemData passes "" so the button ends hidden.
     */
    private void setWhatsAppInviteVisibility(String whatsAppContact) {
        imageButtonInviteWhatsapp.setVisibility(View.GONE);
        if (whatsAppContact.length() > 0) {
            imageButtonInviteWhatsapp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * CONTACT leaves the two logo views as the previous call set them; they matter only while the
     * user layout is shown.
     */
    private void setType(Type type) {
        this.type = type;
        switch (type) {
            case HIDDEN:
                layoutUser.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);
                layoutLogo.setVisibility(View.GONE);
                imageViewLogo.setVisibility(View.GONE);
                break;
            case USER:
                layoutUser.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);
                layoutLogo.setVisibility(View.VISIBLE);
                imageViewLogo.setVisibility(View.VISIBLE);
                break;
            case CONTACT:
                layoutUser.setVisibility(View.GONE);
                layoutContact.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * jsonObject must be non-null and carry a ComponentMenuBar under componentMenuBar, because the
     * query is read in both branches.
     */
    public void setItemData(JSONObject jsonObject) {
        itemData = jsonObject;
        componentMenuBar = (ComponentMenuBar) itemData.opt("componentMenuBar");
        googleAnalyticsCategory = itemData.optString("googleAnalyticsCategory");
        googleAnalyticsAction = itemData.optString("googleAnalyticsAction");

        // An explicit JSON null counts as no user; without isNull, optString would return the text
        // "null" and the row would be bound as a user.
        String userId = itemData.isNull("userId") ? null : itemData.optString("userId", null);
        if (userId != null) {
            // The user has to be in the cache, since the returned object is read straight away for
            // its name and icon.
            JSONObject itemDataUser = DataAccessLayerUsers.getDataFromCache(userId);
            String userName = DataAccessLayerUsers.getUserName(itemDataUser);
            String iconUrl = itemDataUser.optString("icon");
            userName = getUserNameToDisplay(userName, componentMenuBar.getQuery());

            setUserId(userId);
            setUserName(userName);
            // The icon URL is set to empty before the real one, so the icon component gets a reset
            // on every bind.
            setUserIconUrl("");
            setUserIconUrl(iconUrl);
            setType(Type.USER);
        } else {
            // Prefers iconContactId over contactId for the phone-book lookup; if both are missing
            // the lookup uses "".
            String iconContactId = itemData.optString("iconContactId", null);
            String contactId = iconContactId != null ? iconContactId : itemData.optString("contactId");
            String userName = itemData.optString("name");
            userName = getUserNameToDisplay(userName, componentMenuBar.getQuery());

            String photoUri = "";
            // When the phone book has no such contact, photoUri stays "" and the contact icon is
            // set to an empty URL.
            JSONObject contact = UtilsPhone.getContact(context, contactId);
            if (contact != null) {
                photoUri = contact.optString("photoUri");
            }
            UtilsJSON.JSONObjectPut(itemData, "photoUri", photoUri);

            // Stored in itemData so getInviteByWhatsAppRunnable can read it after the shake
            // animation.
            String whatsAppContact = UtilsJSON.JSONObjectOptString(contact, "", "social", "whatsapp");
            UtilsJSON.JSONObjectPut(itemData, "whatsAppContact", whatsAppContact);

            setContactName(userName);
            setContactIconUrl(photoUri);
            setWhatsAppInviteVisibility(whatsAppContact);
            setType(Type.CONTACT);
        }
    }

    /**
     * Empty strings clear each view and leave the WhatsApp button hidden; itemData and
     * componentMenuBar are left as they were.
     */
    public void resetItemData() {
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setContactName("");
        setContactIconUrl("");
        setWhatsAppInviteVisibility("");
        setType(Type.HIDDEN);
    }

    // Highlights the first match of the search query inside the name using the search_string template.
    private String getUserNameToDisplay(String userName, String query) {
        // An empty query returns the name HTML-escaped and skips matching. The query must not be null.
        if (query.length() == 0) {
            // Escaping matters because the result goes through Html.fromHtml, where a name like
            // "A<b" would otherwise be read as markup.
            return TextUtils.htmlEncode(userName);
        }
        // This stays the result when the query does not appear in the name.
        String displayName = TextUtils.htmlEncode(userName);

        // Both sides are lowercased so matching ignores case, and Pattern.quote treats regex
        // characters in the query literally; the indices are then used on the original name.
        MatchResult[] matches = UtilsRegex.findMatches(Utils.toLowerCase(userName), Pattern.quote(Utils.toLowerCase(query)));

        int matchesCount = matches.length;
        if (matchesCount > 0) {
            // Only the first match is highlighted. Example: name "Anna Smith" and query "sm" match
            // at 5 to 7, giving "Anna ", "Sm" and "ith".
            int start = matches[0].start();
            if (start > -1) {
                int end = matches[0].end();

                String strFirst = userName.substring(0, start);
                String strMiddle = userName.substring(start, end);
                String strLast = userName.substring(end);

                // Each of the three pieces is escaped on its own before going into the
                // search_string template, so only the template's markup stays live.
                displayName = getResources().getString(R.string.search_string)
                        .replace("%%strFirst%%", TextUtils.htmlEncode(strFirst) + "")
                        .replace("%%strMiddle%%", TextUtils.htmlEncode(strMiddle) + "")
                        .replace("%%strLast%%", TextUtils.htmlEncode(strLast) + "");
            }
        }

        return displayName;
    }

    /**
     * Hides the keyboard from the menu bar's edit text, then shakes the button; the native share
     * runs only when the shake calls its end runnable.
     */
    private void onClickButtonInvite() {
        if (isAnimatingButton) {
            return;
        }

        isAnimatingButton = true;

        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
        Utils.performAnimationShake(imageButtonInvite, null, getInviteByANSRunnable());
    }

    /**
     * Uses the same guard and keyboard step as onClickButtonInvite but shakes the WhatsApp button
     * and ends in the WhatsApp share.
     */
    private void onClickButtonInviteWhatsapp() {
        if (isAnimatingButton) {
            return;
        }

        isAnimatingButton = true;

        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
        Utils.performAnimationShake(imageButtonInviteWhatsapp, null, getInviteByWhatsAppRunnable());
    }

    // Formats the number as E.164 using the user's country; returns the input unchanged if parsing fails.
    private String getNormalizedPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil;
        String countryCodeAlpha2;
        Phonenumber.PhoneNumber phone;
        try {
            phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            // The settings country is the default region for numbers with no international prefix,
            // so a local number is given that country's code in E.164.
            countryCodeAlpha2 = DataAccessLayerSettings.getCountryCodeAlpha2();
            phone = phoneUtil.parse(phoneNumber, countryCodeAlpha2);
            phoneNumber = phoneUtil.format(phone, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return phoneNumber;
    }

    /**
     * Builds a one-element participant list from this row's userId and opens a "pm" chat with it,
     * then logs StartChat under the row's category.
     */
    private void onClickLayoutUser() {
        String userId = itemData.optString("userId");
        JSONArray participants = UtilsJSON.createJSONArrayFromList(userId);
        JSONObject inviteData = new JSONObject();
        UtilsGoToActivity.goToActivityChat(context, null, "pm", participants, null, null);
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "StartChat", "", 0);
    }

    /**
     * Phones are checked before emails. One phone sends an SMS straight away, several open a
     * picker popup, and only a contact with no phones reaches the email branches. Both phones and
     * emails must be arrays in itemData.
     */
    private Runnable getInviteBySMSEmailRunnable() {
        return new Runnable() {
            public void run() {
                JSONObject userData = DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId());
                String userName = DataAccessLayerUsers.getUserName(userData);

                // Cleared first so later invite taps are accepted again whichever branch runs.
                isAnimatingButton = false;
                String phoneId = itemData.optString("contactId");
                String name = itemData.optString("name");
                String photoUri = itemData.optString("photoUri");
                JSONArray phones = itemData.optJSONArray("phones");
                JSONArray emails = itemData.optJSONArray("emails");
                if (phones.length() == 1) {
                    String phone = getNormalizedPhoneNumber(phones.optString(0));
                    String message = context.getString(R.string.contact_share_message)
                            .replace("%%name%%", userName);

                    UtilsShare.shareUsingSmsWithTracking(context, phone, message, "SMSShare_ContactsTab", "SMSShare_ContactsTab");
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0);
                } else if (phones.length() > 1) {
                    // Copied into a final local so the popup's anonymous listener can capture it.
                    final String localUserName = userName;
                    String message = context.getString(R.string.search_contacts_popup_phone_message);
                    String caption = context.getString(R.string.search_contacts_popup_phone_caption);

                    // The popup lists the phone entries, and the chosen entry's "text" field is
                    // the number that gets normalized and texted.
                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, message, caption, phones);
                    componentPopupInvite.show();
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        public void onItemClicked(JSONObject itemDataPhoneNumber) {
                            String phone = getNormalizedPhoneNumber(itemDataPhoneNumber.optString("text"));
                            String message = context.getString(R.string.contact_share_message)
                                    .replace("%%name%%", localUserName);

                            UtilsShare.shareUsingSmsWithTracking(context, phone, message, "SMSShare_ContactsTab", "SMSShare_ContactsTab");
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0);
                        }
                    });
                } else if (emails.length() == 1) {
                    // A single email is used as given; the subject and body both put the current
                    // user's name in place of %%name%%.
                    String email = emails.optString(0);
                    String subject = context.getResources()
                            .getString(R.string.contact_share_header)
                            .replace("%%name%%", userName);
                    String message = context.getResources()
                            .getString(R.string.contact_share_message)
                            .replace("%%name%%", userName);

                    UtilsShare.shareUsingEmail(context, email, subject, message, "EmailShare", "EmailShare");
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0);
                } else if (emails.length() > 1) {
                    final String localUserName = userName;
                    String message = context.getString(R.string.search_contacts_popup_email_message);
                    String caption = context.getString(R.string.search_contacts_popup_email_caption);

                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, message, caption, emails);
                    componentPopupInvite.show();
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        public void onItemClicked(JSONObject itemDataEmail) {
                            String email = itemDataEmail.optString("text");
                            String subject = context.getResources()
                                    .getString(R.string.contact_share_header)
                                    .replace("%%name%%", localUserName);
                            String message = context.getResources()
                                    .getString(R.string.contact_share_message)
                                    .replace("%%name%%", localUserName);

                            UtilsShare.shareUsingEmail(context, email, subject, message, "EmailShare", "EmailShare");
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0);
                        }
                    });
                }

                // These three events are sent after whichever branch ran, including when the
                // contact has neither phones nor emails.
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "InviteBySMSEmail", "ContactsTab", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Invite_ContactsTab");
                UtilsTracking.sendDBEvent("ShareAttempt:Invite", "ContactsTab", null);
            }
        };
    }

    /**
     * Clears the tap guard, fills the share message with the current user's cached firstName, and
     * opens the platform share sheet.
     */
    private Runnable getInviteByANSRunnable() {
        return new Runnable() {
            public void run() {
                isAnimatingButton = false;
                String message = context.getString(R.string.contact_share_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
                UtilsShare.shareUsingAns(context, message, "ContactsTab", "AndroidNativeShare_ContactsTab");

                UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "ContactsTab", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_ContactsTab");
                UtilsTracking.sendDBEvent("ANSAttempt", "ContactsTab", null);
                // The extra event is sent only when this contact also offers WhatsApp, so the
                // choice between the two channels can be counted.
                if (imageButtonInviteWhatsapp.getVisibility() == View.VISIBLE) {
                    UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "ANS", "ContactsTab", 0);
                }
            }
        };
    }

    /**
     * Reads the whatsAppContact that setItemData stored in itemData and shares the same message
     * directly to that WhatsApp contact.
     */
    private Runnable getInviteByWhatsAppRunnable() {
        return new Runnable() {
            public void run() {
                isAnimatingButton = false;
                String message = context.getString(R.string.contact_share_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
                String whatsAppContact = itemData.optString("whatsAppContact");
                UtilsShare.shareUsingWhatsAppContact(context, whatsAppContact, message, "ContactsTab", "WhatsAppShare_ContactsTab");

                UtilsTracking.sendGAEvent(context, "ui_action_Share", "WhatsappAttempt", "ContactsTab", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Whatsapp_ContactsTab");
                UtilsTracking.sendDBEvent("WhatsappAttempt", "ContactsTab", null);
                // Sent on every WhatsApp share, pairing with the ANS-side event logged when both
                // buttons are shown.
                UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "Whatsapp", "ContactsTab", 0);
            }
        };
    }
}
