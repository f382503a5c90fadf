/*
 * Shows one row of a group-info list: either a registered member (avatar, name with the search
 * match highlighted, admin label) or a device contact with an invite button. setItemData checks
 * the JSON item for a userId. If one is present, it loads the profile from the user cache and
 * shows the user layout. Otherwise it looks up the contact's photo, writes "photoUri" back into
 * the item, and shows the contact layout. setSearchBar must be called before setItemData or any
 * invite tap, because both read from the menu bar. An invite tap shakes the button and then opens
 * SMS or email directly when there is one address, or through a popup when there are several.
 */
package com.nordero.chat.Components.groupInfo;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentDataItem;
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
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ComponentDataItem so a list can bind rows through setItemData, getItemData and
 * resetItemData.
 */
public class ComponentGroupInfoItem extends LinearLayout implements ComponentDataItem {

    /**
     * HIDDEN and USER produce the same layout visibility in setStatus. HIDDEN is used for the
     * empty state and for the signed-in user's own row.
     */
    private enum Status {
        HIDDEN,
        USER,
        CONTACT
    }

    private Context context;
    /**
     * The same object last given to setItemData, not a copy. The contact branch adds "photoUri" to
     * it, and the invite and long-click handlers read it later.
     */
    private JSONObject itemData;

    // cached views
    private RelativeLayout layoutMain;
    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private TextView textViewAdminLabel;
    private RelativeLayout layoutContact;
    private ComponentIconUser componentIconContact;
    private TextView textViewContactName;
    private Button buttonInvite;

    /**
     * Stays null until setSearchBar is called, and setItemData and onClickButtonInvite use it
     * without a check.
     */
    private ComponentMenuBar componentMenuBar;
    private String origin;
    private String googleAnalyticsCategory;

    /**
     * Blocks repeat taps while the shake runs, so one tap starts only one invite. The shake's
     * completion runnable clears it.
     */
    private boolean isAnimatingButton;
    private Status status;

    /**
     * Long presses are ignored while this is null.
     */
    private OnActionListener onActionListener = null;

    /*
        Constructors
     */

    public ComponentGroupInfoItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupInfoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGroupInfoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors end up here, so layout inflation and listener setup run the same
        // way however the view is created.
        init(context, attrs, defStyle);
    }

    /*
        Init methods
     */

    public void init(final Context context, AttributeSet attrs, int defStyle) {

        // Kept for string resources, contact lookups and share intents used after construction.
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children belong to this LinearLayout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.component_group_info_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewAdminLabel = (TextView) findViewById(R.id.textViewAdminLabel);
        layoutContact = (RelativeLayout) findViewById(R.id.layoutContact);
        componentIconContact = (ComponentIconUser) findViewById(R.id.componentIconContact);
        textViewContactName = (TextView) findViewById(R.id.textViewContactName);
        buttonInvite = (Button) findViewById(R.id.buttonInvite);

        // Empty strings rather than null, so analytics calls made before the setters run pass an
        // empty category or origin.
        itemData = null;
        origin = "";
        googleAnalyticsCategory = "";
        isAnimatingButton = false;

        // Before any data arrives, the user layout is visible and the contact layout is gone.
        setStatus(Status.HIDDEN, false);

        // A tap anywhere on the user row does the same as tapping the avatar, but without the
        // "Avatar" analytics event sent at 133.
        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                componentIconUser.onClickUserIcon();
            }
        });

        layoutUser.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickLayoutUser(v);
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });


        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0);
                componentIconUser.onClickUserIcon();
            }
        });

        // The contact row and the invite button share one handler, so the isAnimatingButton guard
        // covers both.
        layoutContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonInvite();
            }
        });


        buttonInvite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonInvite();
            }
        });
    }

    /*
        Private methods
     */

    private void setUserId(String userId) {
        // Also passes the current origin to the icon for click analytics, so setOrigin has to be
        // called before setItemData for the origin to take effect.
        componentIconUser.setUserId(userId);
        componentIconUser.setOriginClickAnalytics(origin, "");
    }

    private void setUserName(String userName) {
        // The text goes through Html.fromHtml because getUserNameToDisplay returns escaped markup.
        // Characters like < or & in a name therefore show literally, and only the search_string
        // template adds formatting.
        textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setUserIconUrl(String url) {
        componentIconUser.setIconUrl(url);
    }

    private void setContactName(String contactName) {
        textViewContactName.setText(Html.fromHtml(contactName));
    }

    private void setContactIconUrl(String url) {
        componentIconContact.setIconUrl(url);
    }

    /**
     * Only switches between the user and contact layouts; layoutMain is left alone.
     */
    private void setStatus(Status statusValue, boolean isAnimate) {

        Status statusOld = status;
        status = statusValue;

        switch (status) {
            case HIDDEN:
                layoutUser.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);
                break;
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

    /*
        Public methods
     */

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public void setItemData(JSONObject itemDataNew) {

        itemData = itemDataNew;

        // isNull is true for both a missing key and a JSON null, so either one sends the item down
        // the contact branch.
        String userId = itemData.isNull("userId") ? null : itemData.optString("userId", null);

        if(userId != null) {
            // The user must already be in the cache, because the result is used with no null
            // check.
            JSONObject item = DataAccessLayerUsers.getDataFromCache(userId);
            String userName = item.optString("firstName");
            String userIconUrl = item.optString("icon");
            String searchMenuText = componentMenuBar.getQuery();
            String userNameForDisplay = getUserNameToDisplay(userName, searchMenuText);
            boolean isAdmin = itemData.optBoolean("isAdmin", false);
            setUserId(userId);
            setUserName(userNameForDisplay);
            setUserIconUrl("");
            setUserIconUrl(userIconUrl);
            setIsAdmin(isAdmin);

            // On the signed-in user's own row, the name is replaced with the "you" string. The row
            // stays HIDDEN rather than USER, but the layout looks the same; the admin label still
            // follows the data.
            if(userId.equals(Globals.userId)) {
                setUserName(context.getResources().getString(R.string.you));
                setStatus(Status.HIDDEN, false);
            } else {
                setStatus(Status.USER, false);
            }
        } else {
            setStatus(Status.CONTACT, false);
            // Prefers "iconContactId". optString returns the null fallback only when that key is
            // missing, and the line below then falls back to "contactId".
            String contactId = itemData.optString("iconContactId", null);
            if(contactId == null) {
                contactId = itemData.optString("contactId");
            }
            String contactName = itemData.optString("name");
            String searchMenuText = componentMenuBar.getQuery();
            String contactNameForDisplay = getUserNameToDisplay(contactName, searchMenuText);

            // When no matching device contact is found, the photo URI is an empty string. It is
            // stored in itemData so the invite popup can show the same picture later.
            JSONObject contact = UtilsPhone.getContact(context, contactId);
            String contactImageUri = contact != null ? contact.optString("photoUri") : "";
            UtilsJSON.JSONObjectPut(itemData, "photoUri", contactImageUri);

            setContactName(contactNameForDisplay);
            setContactIconUrl(contactImageUri);
        }
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Clears only what is shown. itemData is kept, so getItemData still returns the last bound
        // item after a reset.
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setIsAdmin(false);
        setContactName("");
        setContactIconUrl("");
        setStatus(Status.HIDDEN, false);
    }

    private String getUserNameToDisplay(String name, String query) {

        String result = TextUtils.htmlEncode(name);

        // An empty query returns the name HTML-escaped. Otherwise only the first match counts, and it
        // must start at a word boundary. Example: name "Anna Smith", query "sm" gives regex
        // "\bsm", which matches at 5..7 in "anna smith". The parts are then "Anna ", "Sm" and
        // "ith", and they fill the search_string template.
        if(query.length() != 0) {

            // 1. find match
            String haystack =  Utils.toLowerCase(name);
            // Both sides are lower-cased, so the match ignores case. The substrings below are cut
            // from the original name, so the displayed case is kept. Pattern.quote makes regex
            // symbols in the query literal, so "a.b" matches only the text "a.b".
            String regex = "\\b" + Pattern.quote(Utils.toLowerCase(query));
            MatchResult[] matches = UtilsRegex.findMatches(haystack, regex);
            if(matches.length > 0) {
                int indexStart = matches[0].start();
                if(indexStart > -1) {
                    int indexEnd = matches[0].end();

                    // 2. get resource string and replace values
                    String strFirst = TextUtils.htmlEncode(name.substring(0, indexStart));
                    // Each part is escaped on its own, so the only markup in the result comes from
                    // the template.
                    String strMiddle = TextUtils.htmlEncode(name.substring(indexStart, indexEnd));
                    String strLast = TextUtils.htmlEncode(name.substring(indexEnd));
                    String strResultOld = getResources().getString(R.string.search_string);
                    String strResultNew = strResultOld.replace("%%strFirst%%", "" + strFirst);
                    strResultNew = strResultNew.replace("%%strMiddle%%", "" + strMiddle);
                    strResultNew = strResultNew.replace("%%strLast%%", "" + strLast);

                    // 3. update result
                    result = strResultNew;
                }
            }
        }
        return result;
    }

    /*
        Listener methods
     */

    public void setSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    private void onClickButtonInvite(){

        // Hiding the keyboard first means the shake and any popup are not covered by the keyboard.
        if(!isAnimatingButton) {

            isAnimatingButton = true;

            Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);

            Utils.performAnimationShake(buttonInvite, null, new Runnable() {
                @Override
                public void run() {

                    // The signed-in user's first name fills %%name%% in the SMS or email text.
                    JSONObject user = DataAccessLayerUsers.getDataFromCache(Globals.userId);
                    final String myName = user.optString("firstName");

                    // The flag is cleared before the invite is built, so another tap works again
                    // while an invite popup is open.
                    isAnimatingButton = false;

                    String contactId = itemData.optString("contactId");
                    final String contactName = itemData.optString("name");
                    final String contactPhotoUrl = itemData.optString("photoUri");
                    final JSONArray contactPhoneNumbers = itemData.optJSONArray("phones");
                    final JSONArray contactEmails = itemData.optJSONArray("emails");

                    // Phones win over emails: emails are read only when "phones" is empty, and
                    // with no phones and no emails nothing happens. "phones" is expected to be an
                    // array, since its length is read directly.
                    if(contactPhoneNumbers.length() == 1) {

                        String utmSource = "SMSShare";
                        String utmCampaign = "Search";
                        // A single number is normalized and sent without asking. The tracking
                        // action "Invite" separates this from the popup path, which sends
                        // "ChatInvitePopup".
                        String phone = getNormalizedPhoneNumber(contactPhoneNumbers.optString(0));
                        String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);
                        UtilsShare.shareUsingSms(context, phone, message, utmCampaign, utmSource);
                        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0);

                    } else if(contactPhoneNumbers.length() > 1) {

                        String message = context.getString(R.string.search_contacts_popup_phone_message);
                        String caption = context.getString(R.string.search_contacts_popup_phone_caption);

                        ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                        // The popup lists every number. The chosen entry comes back as a
                        // JSONObject holding the value under "text".
                        componentPopupInvite.setData(contactPhotoUrl, contactName, message, caption, contactPhoneNumbers);
                        componentPopupInvite.show();
                        componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                            @Override
                            public void onItemClicked(JSONObject item) {

                                String utmSource = "SMSShare";
                                String utmCampaign = "Search";
                                String phone = getNormalizedPhoneNumber(item.optString("text"));
                                String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);
                                UtilsShare.shareUsingSms(context, phone, message, utmCampaign, utmSource);
                                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0);
                            }
                        });

                    } else if(contactEmails.length() == 1) {

                        // A single email goes straight to the share intent. The subject and body
                        // both use the sender's name in place of %%name%%.
                        String email = contactEmails.optString(0);
                        String subject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                        String body = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);

                        String utmCampaign = "Search";
                        String utmSource = "EmailShare";

                        UtilsShare.shareUsingEmail(context, email, subject, body, utmCampaign, utmSource);
                        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0);

                    } else if(contactEmails.length() > 1) {

                        String message = context.getString(R.string.search_contacts_popup_email_message);
                        String caption = context.getString(R.string.search_contacts_popup_email_caption);

                        // Works like the phone popup, but lists email addresses and sends an email
                        // for the chosen one.
                        ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                        componentPopupInvite.setData(contactPhotoUrl, contactName, message, caption, contactEmails);
                        componentPopupInvite.show();
                        componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                            @Override
                            public void onItemClicked(JSONObject item) {
                                String email = item.optString("text");
                                String subject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                                String body = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);

                                String utmCampaign = "Search";
                                String utmSource = "EmailShare";

                                UtilsShare.shareUsingEmail(context, email, subject, body, utmCampaign, utmSource);
                                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0);
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Parses the number using the country code from settings as the default region and formats it
     * as E.164. For example, with "GB" the input "07700 900123" becomes "+447700900123". If
     * parsing fails, the input is returned unchanged.
     */
    private String getNormalizedPhoneNumber(String phone) {

        String phoneIn = phone;
        String phoneOut = phone;

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneIn, DataAccessLayerSettings.getCountryCodeAlpha2());
            phoneOut = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return phoneOut;
    }

    /**
     * Passes the row's bound item to the listener so the caller knows which member was
     * long-pressed.
     */
    private void onLongClickLayoutUser(View view) {
        if(onActionListener != null) {
            onActionListener.onLongClick(view, itemData);
        }
    }


    public void setGoogleAnalyticsCategory(String googleAnalyticsCategory) {
        this.googleAnalyticsCategory = googleAnalyticsCategory;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Long presses on the user row are the only callback; contact rows have no long-click
     * listener.
     */
    public interface  OnActionListener {
        public void onLongClick(View view, JSONObject item);
    }

    /**
     * GONE rather than INVISIBLE, so the label takes no space on non-admin rows.
     */
    public void setIsAdmin(boolean isAdmin) {
        if(isAdmin) {
            textViewAdminLabel.setVisibility(View.VISIBLE);
        } else {
            textViewAdminLabel.setVisibility(View.GONE);
        }

    }
}
