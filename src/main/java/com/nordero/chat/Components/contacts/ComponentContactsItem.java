/*
 * Shows one row of a contacts list, either as an app user with an avatar and name or as a phone
 * contact with an avatar, name and invite buttons. setItemData binds the row's JSON. It looks up
 * the user in the users cache or the contact on the phone, highlights the search bar's query
 * inside the name, and calls setStatus to choose which sub-layout is visible. A tap on the user
 * layout opens a private chat. Invite taps hide the keyboard, shake a button and run a share
 * Runnable when the shake ends, while isAnimatingButton blocks more invite taps. setSearchBar must
 * come before setItemData or any invite tap, because both dereference componentMenuBar.
 */
package com.nordero.chat.Components.contacts;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentDataItem;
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

/**
 * Implements ComponentDataItem, so the owning list feeds rows through setItemData and
 * resetItemData and sets origin and the tracking category on each row.
 */
public class ComponentContactsItem extends LinearLayout implements ComponentDataItem
{
    private Context context;

    /* styling (dependent on parameters) */
    private enum Status
    {
        /**
         * Used for the signed-in user's own entry and for a reset row; setStatus shows the user
         * layout for it, the same as for USER.
         */
        HIDDEN,
        USER,
        CONTACT,
    }

    /**
     * Last value passed to setStatus; it is null until init calls setStatus(HIDDEN).
     */
    private Status status;

    /* styling (independent on parameters) */
    private RelativeLayout layoutMain;
    /**
     * layoutUser and layoutContact are toggled by setStatus so that exactly one of them is visible
     * at a time.
     */
    private RelativeLayout layoutUser;
    private RelativeLayout layoutContact;

    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private ComponentIconUser componentIconContact;
    private TextView textViewContactName;

    /**
     * This is the view that shakes for both a tap on the contact layout and a tap on this button.
     */
    private ImageView imageButtonInvite;
    /**
     * Visible only when setItemData found a non-empty WhatsApp entry for the contact.
     */
    private ImageView imageButtonInviteWhatsapp;

    /* internal data */
    private JSONObject itemData;
    /**
     * One flag for both invite buttons: set on tap and cleared when the share Runnable starts, so
     * only one share can be queued at a time.
     */
    private boolean isAnimatingButton;
    /**
     * Supplies the search query used for highlighting and the edit text whose keyboard is hidden
     * before an invite.
     */
    private ComponentMenuBar componentMenuBar;
    /**
     * Both start as empty strings, so tracking calls and setUserId never receive null before the
     * owner sets them.
     */
    private String googleAnalyticsCategory;
    private String origin;

    public ComponentContactsItem(Context context)
    {
        this(context, null, 0);
    }

    public ComponentContactsItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so init runs exactly once, after the LinearLayout
     * constructor.
     */
    public ComponentContactsItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates with attachToRoot true, so the findViewById lookups below search the inflated
     * children. Listeners are wired once, but they read itemData and googleAnalyticsCategory when
     * tapped, so they follow later rebinding.
     */
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;

        /* inflate layout */
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_contacts_item, this, true);

        /* styling (independent on parameters) */
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout)findViewById(R.id.layoutUser);

        componentIconUser = (ComponentIconUser)findViewById(R.id.componentIconUser);
        textViewUserName = (TextView)findViewById(R.id.textViewUserName);
        layoutContact = (RelativeLayout)findViewById(R.id.layoutContact);

        componentIconContact = (ComponentIconUser)findViewById(R.id.componentIconContact);
        textViewContactName = (TextView)findViewById(R.id.textViewContactName);

        imageButtonInvite = (ImageView) findViewById(R.id.imageButtonInvite);
        imageButtonInviteWhatsapp = (ImageView) findViewById(R.id.imageButtonInviteWhatsapp);

        /* init values */
        itemData = null;
        origin = "";
        googleAnalyticsCategory = "";
        isAnimatingButton = false;

        /* setup tap layout for layout user */
        layoutUser.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickLayoutUser();
            }
        });

        // An avatar tap logs an event and then hands over to the icon's own click handling instead
        // of opening a chat, while a tap elsewhere on the user layout opens a chat.
        componentIconUser.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                /* send analytics */
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0);

                componentIconUser.onClickUserIcon();
            }
        });

        /* setup tap layout for layout contact */
        layoutContact.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The contact layout and the invite button both lead to the same share flow, and
                // both shake imageButtonInvite.
                onClickButtonInvite();
            }
        });

        imageButtonInvite.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickButtonInvite();
            }
        });

        imageButtonInviteWhatsapp.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickButtonInviteWhatsapp();
            }
        });

        /* set initial status */
        setStatus(Status.HIDDEN, false);
    }

    /**
     * Also re-applies the current origin to the icon, so setOrigin has to run before setItemData
     * for the value to reach it.
     */
    private void setUserId(String value)
    {
        componentIconUser.setUserId(value);
        componentIconUser.setOriginClickAnalytics(origin, "");
    }

    /**
     * The value may carry markup from getUserNameToDisplay, which is why it is parsed with
     * Html.fromHtml; an empty string blanks the label.
     */
    private void setUserName(String value)
    {
        textViewUserName.setText(Html.fromHtml(value));
    }

    private void setUserIconUrl(String value)
    {
        componentIconUser.setIconUrl(value);
    }

    private void setContactName(String value)
    {
        textViewContactName.setText(Html.fromHtml(value));
    }

    private void setContactIconUrl(String value)
    {
        componentIconContact.setIconUrl(value);
    }

    /**
     * Any non-empty value shows the button and an empty string hides it; the value must not be
     * null, since length() is called on it.
     */
    private void setWhatsAppInviteVisibility(String value)
    {
        // Set to GONE first, so a reused row that last showed a WhatsApp contact ends up hidden
        // unless this value turns it on again.
        imageButtonInviteWhatsapp.setVisibility(GONE);

        if(value.length() > 0)
        {
            imageButtonInviteWhatsapp.setVisibility(VISIBLE);
        }
    }

    /**
     * Maps the status to visibility: HIDDEN and USER show the user layout, and CONTACT shows the
     * contact layout. The previous status and isAnimate do not affect the result.
     */
    private void setStatus(Status value, boolean isAnimate)
    {
        Status old_status = status;
        this.status = value;

        boolean layoutUserVisible = false;
        boolean layoutContactVisible = false;

        switch (status)
        {
            case HIDDEN:
                layoutUserVisible = true;
                layoutContactVisible = false;
                break;

            case USER:
                layoutUserVisible = true;
                layoutContactVisible = false;
                break;

            case CONTACT:
                layoutUserVisible = false;
                layoutContactVisible = true;
                break;
        }

        // GONE rather than INVISIBLE, so the hidden layout takes no space in the row.
        layoutUser.setVisibility(layoutUserVisible ? VISIBLE : GONE);
        layoutContact.setVisibility(layoutContactVisible ? VISIBLE : GONE);
    }

    /* ---------------------------------------------------------------
   /* ComponentDataItem (from interface ComponentDataItem)
    /* --------------------------------------------------------------- */
    public void setOrigin(String value)
    {
        // Only stored here; it reaches the user icon the next time setUserId runs.
        origin = value;
    }

    /**
     * A non-null userId selects the user path, and anything else selects the contact path. The
     * data object is kept and written to (photoUri and whatsAppContact are added), and the invite
     * runnables later read those keys back from this same object.
     */
    @Override
    public void setItemData(JSONObject data)
    {
        itemData = data;

        // A userId that is JSON null is treated as absent, so the row is bound as a contact.
        String userId = itemData.isNull("userId") ? null : itemData.optString("userId", null);
        if(userId != null)
        {
            // The user must be in the users cache, because the result is used without a null
            // check.
            JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);

            String userName = user.optString("firstName");
            String userIcon = user.optString("icon");
            // The query is read at bind time, so the row shows the highlight for the query current
            // when it was bound, not for later edits; an empty query gives the plain name.
            String userNameToSearch = componentMenuBar.getQuery();
            String userNameToDisplay = getUserNameToDisplay(userName, userNameToSearch);

            setUserId(userId);
            setUserName(userNameToDisplay);
            setUserIconUrl("");
            setUserIconUrl(userIcon);

            // The signed-in user's own entry gets HIDDEN, and every other user gets USER.
            if(userId.equals(Globals.userId))
            {
                setStatus(Status.HIDDEN, false);
            }
            else
            {
                setStatus(Status.USER, false);
            }
        }
        else
        {
            // iconContactId takes precedence as the id for the phone lookup, and contactId is the
            // fallback only when that key is missing.
            String contactId = itemData.optString("iconContactId", null);
            if(contactId == null)
            {
                contactId = itemData.optString("contactId");
            }

            String contactName = itemData.optString("name");
            String contactNameToSearch = componentMenuBar.getQuery();
            String contactNameToDisplay = getUserNameToDisplay(contactName, contactNameToSearch);

            // When no phone contact is found, the photo URL is empty and no WhatsApp entry is
            // stored, instead of the bind failing.
            JSONObject contact = UtilsPhone.getContact(context, contactId);
            String contactIconUrl = (contact != null) ? contact.optString("photoUri") : "";

            UtilsJSON.JSONObjectPut(itemData, "photoUri", contactIconUrl);

            /* add social informations */
            String whatsAppContact = UtilsJSON.JSONObjectOptString(contact, "", "social", "whatsapp");
            // Stored on itemData because the WhatsApp runnable reads the recipient from there when
            // tapped, not from the contact object.
            UtilsJSON.JSONObjectPut(itemData, "whatsAppContact", whatsAppContact);

            setContactName(contactNameToDisplay);
            setContactIconUrl(contactIconUrl);
            setWhatsAppInviteVisibility(whatsAppContact);
            setStatus(Status.CONTACT, false);
        }
    }

    @Override
    public JSONObject getItemData()
    {
        return null;
    }

    /**
     * Blanks every visible field, hides the WhatsApp button and returns to HIDDEN. itemData itself
     * is left as it was until the next setItemData.
     */
    @Override
    public void resetItemData()
    {
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setContactName("");
        setContactIconUrl("");
        setWhatsAppInviteVisibility("");
        setStatus(Status.HIDDEN, false);
    }

    /**
     * Wraps the first word-start match of the search text in R.string.search_string, so the
     * matched part can be marked up when the result goes through Html.fromHtml. Example: name
     * "Anna Maria" and search "mar" give a word-start pattern for "mar" on "anna maria", which matches 5..8.
     * That yields first "Anna ", middle "Mar" and last "ia", with the original case kept. An empty
     * search or no match returns the name unchanged.
     */
    private String getUserNameToDisplay(String userName, String userNameToSearch)
    {
        String userNameToDisplay = userName;

        /* find name to search string and split up user name if possible */
        if (userNameToSearch.length() != 0)
        {
            // Both strings are lowercased for a case-insensitive match, and the query is quoted so
            // '.' or '(' match literally. \b requires a word start: name "Jo-Ann" with query "ann"
            // matches at 3..6 because '-' is not a word character, giving first "Jo-", middle
            // "Ann" and last "". The query "nna" on "Anna" does not match. The indices come from
            // the lowercased copy and are applied to the original name, which relies on
            // lowercasing keeping the length.
            MatchResult[] matchResult = UtilsRegex.findMatches(Utils.toLowerCase(userName), "\\b" + Pattern.quote(Utils.toLowerCase(userNameToSearch)));
            if (matchResult.length > 0) /* we only have results if something was found */
            {
                /* the first group represents the complete search string */
                int matchingIndexStart = matchResult[0].start();
                if (matchingIndexStart > -1) /* -1 means no matching string was found, otherwise it represents the start index */
                {
                    int matchingIndexEnd = matchResult[0].end();

                    String userNameFirst = userName.substring(0, matchingIndexStart);
                    String userNameMiddle = userName.substring(matchingIndexStart, matchingIndexEnd);
                    String userNameLast = userName.substring(matchingIndexEnd);

                    // String.replace is literal, so '%' or '$' inside a name is copied through
                    // unchanged.
                    String formatString = getResources().getString(R.string.search_string);
                    formatString = formatString.replace("%%strFirst%%", "" + userNameFirst);
                    formatString = formatString.replace("%%strMiddle%%", "" + userNameMiddle);
                    formatString = formatString.replace("%%strLast%%", "" + userNameLast);

                    userNameToDisplay = formatString;
                }
            }
        }

        return userNameToDisplay;
    }

    public void setSearchBar(ComponentMenuBar componentMenuBar)
    {
        this.componentMenuBar = componentMenuBar;
    }

    /**
     * Taps during a running shake are ignored. performAnimationShake receives the share Runnable
     * as its third argument, and that Runnable resets the flag.
     */
    private void onClickButtonInvite()
    {
        if(isAnimatingButton == false)
        {
            this.isAnimatingButton = true;

            Utils.setKeyboardVisible(context, this.componentMenuBar.getEditText(), false);
            Utils.performAnimationShake(imageButtonInvite, null, getInviteByANSRunnable());
        }
    }

    /**
     * Shares the flag with the invite button, so a WhatsApp tap during an invite shake is ignored
     * too, and the reverse.
     */
    private void onClickButtonInviteWhatsapp()
    {
        if(isAnimatingButton == false)
        {
            this.isAnimatingButton = true;

            Utils.setKeyboardVisible(context, this.componentMenuBar.getEditText(), false);
            Utils.performAnimationShake(imageButtonInviteWhatsapp, null, getInviteByWhatsAppRunnable());
        }
    }

    /**
     * Parses the number against the region from settings and formats it as E.164: a local number
     * with a national prefix becomes '+', then the country code, then the national number. On any
     * exception the input is returned unchanged, so the SMS still gets an address.
     */
    private String getNormalizedPhoneNumber(String phoneNumber)
    {
        String phoneNumberNormalized = phoneNumber;

        try
        {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, DataAccessLayerSettings.getCountryCodeAlpha2());
            phoneNumberNormalized = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return phoneNumberNormalized;
    }


    /**
     * Opens a private-message chat with this row's user. Origin id, subject and icon are passed as
     * null, so only the chat type and the one-user list describe the chat.
     */
    private void onClickLayoutUser()
    {
        String userId = itemData.optString("userId");
        String originId = null;
        String originType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();
        JSONArray chatUsersToAdd = DataAccessLayerUsers.createUsersFromUsersIds(userId);
        String chatSubject = null;
        String chatIcon = null;

        UtilsGoToActivity.goToActivityChat(context, originId, originType, chatUsersToAdd, chatSubject, chatIcon);

        /* send analytics */
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "StartChat", "", 0);
    }


    /**
     * Category used for this row's own events; the share-attempt events in the runnables use fixed
     * categories instead.
     */
    public void setGoogleAnalyticsCategory(String value)
    {
        this.googleAnalyticsCategory = value;
    }

    /**
     * Picks the channel from the row's lists: one phone sends an SMS directly, and several phones
     * open a picker popup. Emails get the same one-or-many treatment only when there are no
     * phones, so 2 phones and 1 email opens the phone picker, and 0 phones and 2 emails opens the
     * email picker. Both arrays must be present, since length() is called on them.
     */
    private Runnable getInviteBySMSEmailRunnable()
    {
        Runnable result = new Runnable()
        {
            @Override
            public void run()
            {
                // The sender's first name fills %%name%% in every message, so the signed-in user
                // must be in the users cache.
                JSONObject myUser = DataAccessLayerUsers.getDataFromCache(Globals.userId);
                String myName = myUser.optString("firstName");

                // Cleared before the share starts, so the buttons accept taps again even if a
                // popup is shown next.
                isAnimatingButton = false;

                /* get data */
                String contactId = itemData.optString("contactId");
                String name = itemData.optString("name");
                String photoUri = itemData.optString("photoUri");

                JSONArray phones = itemData.optJSONArray("phones");
                JSONArray emails = itemData.optJSONArray("emails");

                if(phones.length() == 1)
                {
                    String utmSource = "SMSShare_ContactsTab";
                    String shareTextType = "Search";
                    // The number is normalized so that a local-format entry from the phone book
                    // becomes a full international address.
                    String shareRecipientAddress = getNormalizedPhoneNumber(phones.optString(0));
                    String shareTextBody = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);

                    UtilsShare.shareUsingSmsWithTracking(context, shareRecipientAddress, shareTextBody, shareTextType, utmSource);

                    /* send analytics */
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0);
                }
                else if(phones.length() > 1)
                {
                    String popupMessage = context.getString(R.string.search_contacts_popup_phone_message);
                    String popupCaption = context.getString(R.string.search_contacts_popup_phone_caption);

                    /* create popup */
                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, popupMessage, popupCaption, phones);
                    componentPopupInvite.show();
                    // The listener is set after show(). The picked entry's "text" field holds the
                    // address, and the inner itemData parameter shadows the row's field.
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener()
                    {
                        @Override
                        public void onItemClicked(JSONObject itemData)
                        {
                            String utmSource = "SMSShare_ContactsTab";
                            String shareTextType = "Search";
                            String shareRecipientAddress = getNormalizedPhoneNumber(itemData.optString("text"));
                            String shareTextBody = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);

                            UtilsShare.shareUsingSmsWithTracking(context, shareRecipientAddress, shareTextBody, shareTextType, utmSource);

                            /* send analytics */
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0);
                        }
                    });
                }
                else if(emails.length() == 1)
                {
                    /* do share */
                    String emailAddress = emails.optString(0);
                    String emailSubject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                    String emailBody = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);

                    String utmSource = "EmailShare";
                    String shareTextType = "Search";

                    UtilsShare.shareUsingEmail(context, emailAddress, emailSubject, emailBody, shareTextType, utmSource);

                    /* send analytics */
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0);
                }
                else if(emails.length() > 1)
                {
                    String popupMessage = context.getString(R.string.search_contacts_popup_email_message);
                    String popupCaption = context.getString(R.string.search_contacts_popup_email_caption);

                    /* create popup */
                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, popupMessage, popupCaption, emails);
                    componentPopupInvite.show();
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener()
                    {
                        @Override
                        public void onItemClicked(JSONObject itemData)
                        {
                            /* do share */
                            String emailAddress = itemData.optString("text");
                            String emailSubject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                            String emailBody = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);

                            String utmSource = "EmailShare";
                            String shareTextType = "Search";

                            UtilsShare.shareUsingEmail(context, emailAddress, emailSubject, emailBody, shareTextType, utmSource);

                            /* send analytics */
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0);
                        }
                    });
                }

                /* send analytics */
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "InviteBySMSEmail", "ContactsTab", 0);
                // These attempt events fire whichever branch ran, including when the contact has
                // neither phones nor emails.
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Invite_ContactsTab");
                UtilsTracking.sendDBEvent("ShareAttempt:Invite", "ContactsTab", null);
            }
        };

        return result;
    }

    /**
     * Shares a fixed invite text through shareUsingAns with no recipient taken from the row; only
     * the sender's first name is filled in.
     */
    private Runnable getInviteByANSRunnable()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Reset first, so later taps are accepted again before the share flow opens.
                isAnimatingButton = false;

                /* get data */
                JSONObject social = itemData.optJSONObject("social");

                String utmSource = "AndroidNativeShare_ContactsTab";
                String shareTextType = "ContactsTab";
                String shareTextBody = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));

                UtilsShare.shareUsingAns(context, shareTextBody, shareTextType, utmSource);

                /* send analytics */
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "ContactsTab", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_ContactsTab");
                UtilsTracking.sendDBEvent("ANSAttempt", "ContactsTab", null);

                // track ANS clicks on items that also offer a WhatsApp invite
                if (imageButtonInviteWhatsapp.getVisibility() == View.VISIBLE) {
                    // Fires only when this row's WhatsApp button is showing, so it counts taps
                    // where both options were on offer.
                    UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "ANS", "ContactsTab", 0);
                }
            }
        };

        return runnable;
    }

    /**
     * Sends the same invite text as the other share flows to the WhatsApp entry that setItemData
     * stored on itemData.
     */
    private Runnable getInviteByWhatsAppRunnable()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                isAnimatingButton = false;

                String utmSource = "WhatsAppShare_ContactsTab";
                String shareTextType = "ContactsTab";
                String shareTextBody = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));

                // An empty string here means setItemData found no WhatsApp entry; in that case the
                // button was hidden, so this flow is normally reached only with a value.
                String whatsAppContact = itemData.optString("whatsAppContact");

                UtilsShare.shareUsingWhatsAppContact(context, whatsAppContact, shareTextBody, shareTextType, utmSource);

                /* send analytics */
                UtilsTracking.sendGAEvent(context, "ui_action_Share", "WhatsappAttempt", "ContactsTab", 0);
                UtilsTracking.sendFBEvent(context, "ShareAttempt_Whatsapp_ContactsTab");
                UtilsTracking.sendDBEvent("WhatsappAttempt", "ContactsTab", null);

                // when Whatsapp button is clicked
                UtilsTracking.sendGAEvent(context, "ui_action_ANSandWhatsapp", "Whatsapp", "ContactsTab", 0);
            }
        };

        return runnable;
    }
}
