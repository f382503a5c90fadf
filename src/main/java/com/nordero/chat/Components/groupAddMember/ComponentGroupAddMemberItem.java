/*
 * Renders one row of the add-member list, either as a registered user looked up in the user cache
 * by the item's userId or as a phone contact with an invite button. setItemData picks the branch,
 * fills the views and highlights the current query read from the menu bar given to setSearchBar,
 * so setSearchBar must be called before setItemData. Tapping a user row hands the item's JSON to
 * the OnActionListener. Tapping a contact row or its button plays a shake animation and then
 * invites by SMS or email, using the photoUri that setItemData wrote into that same JSON. Checked
 * and enabled flags live in fields and are mirrored onto the name and icon views.
 */
package com.nordero.chat.Components.groupAddMember;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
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

public class ComponentGroupAddMemberItem
extends LinearLayout implements ComponentDataItem, Checkable {

    //
    // UI Elements
    //

    private RelativeLayout layoutMain;
    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private RelativeLayout layoutContact;
    private ComponentIconUser componentIconContact;
    private TextView textViewContactName;
    private Button buttonInvite;

    //
    // Viewer data
    //

    private Context context;
    private ComponentMenuBar componentMenuBar;
    private JSONObject itemData;

    /**
     * Current display mode, written only by setStatus, which also decides which of layoutUser and
     * layoutContact is visible.
     */
    private Status status;
    /**
     * True from an accepted invite tap until the shake animation's end runnable runs; taps
     * arriving in between are ignored by onClickButtonInvite.
     */
    private boolean isAnimatingButton;
    /**
     * Handed to the user icon for click analytics in setUserId, so it must be set before
     * setItemData to apply to that item.
     */
    private String origin;
    /**
     * Category used for every tracking event this row sends; it stays empty until
     * setGoogleAnalyticsCategory is called.
     */
    private String googleAnalyticsCategory;

    //
    // Checkable data
    //

    private boolean isChecked;
    /**
     * Backs isEnabled; setEnabled below does not call the View superclass, so this field and the
     * name view carry the enabled state.
     */
    private boolean isEnabled;

    //
    // Listener
    //

    private OnActionListener onActionListener = null;

    public ComponentGroupAddMemberItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Every constructor ends here, so the layout is inflated and the listeners are registered
        // once per instance.
        init(context, attrs, defStyle);
    }

    public ComponentGroupAddMemberItem(Context context)
    {
        this(context, null, 0);
    }

    public ComponentGroupAddMemberItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * init
     * Initialize the component by loading and laying out its children.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this LinearLayout makes the inflated children its own, which is what lets
        // the findViewById calls below resolve them.
        inflater.inflate(R.layout.component_group_add_member_item, this, true);

        //
        // Initialize component UI.
        //

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout) this.findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) this.findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) this.findViewById(R.id.textViewUserName);
        layoutContact = (RelativeLayout) this.findViewById(R.id.layoutContact);
        componentIconContact = (ComponentIconUser) this.findViewById(R.id.componentIconContact);
        textViewContactName = (TextView) this.findViewById(R.id.textViewContactName);
        buttonInvite = (Button) this.findViewById(R.id.buttonInvite);

        //
        // Default values.
        //

        itemData = null;
        origin = "";
        googleAnalyticsCategory = "";
        isChecked = false;
        isEnabled = true;
        isAnimatingButton = false;

        // Before any data arrives, the user layout is shown and the contact layout is gone.
        setStatus(Status.HIDDEN, false);

        //
        // Register listeners.
        //

        layoutUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickLayoutUser();
            }
        });

        componentIconUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The avatar logs its own event and lets the icon handle the click, separately
                // from the row-selection listener on layoutUser.
                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0);
                componentIconUser.onClickUserIcon();
            }
        });

        // The whole contact row acts like the invite button, so both go through the same animation
        // guard.
        layoutContact.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickButtonInvite();
            }
        });

        buttonInvite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickButtonInvite();
            }
        });
    }

    //
    // Private members.
    //

    private enum Status {HIDDEN, USER, CONTACT}

    //
    // Private methods.
    //

    private void setUserId(String userId)
    {
        componentIconUser.setUserId(userId);
        componentIconUser.setOriginClickAnalytics(origin, "");
    }

    private void setUserName(String userName)
    {
        textViewUserName.setText(Html.fromHtml(userName));
    }

    private void setUserIconUrl(String url)
    {
        componentIconUser.setIconUrl(url);
    }

    private void setContactName(String userName)
    {
        textViewContactName.setText(Html.fromHtml(userName));
    }

    private void setContactIconUrl(String url)
    {
        componentIconContact.setIconUrl(url);
    }

    /**
     * Only visibility changes here: HIDDEN and USER both show layoutUser and hide layoutContact,
     * and only CONTACT swaps them.
     */
    private void setStatus(Status statusValue, boolean isAnimate)
    {
        Status status = this.status;
        this.status = statusValue;

        switch(statusValue)
        {
            case HIDDEN:
            {
                layoutUser.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);
            }
            break;

            case USER:
            {
                layoutUser.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);
            }
            break;

            case CONTACT:
            {
                layoutUser.setVisibility(View.GONE);
                layoutContact.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    //
    // Public methods.
    //

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    /**
     * itemData must not be null, and componentMenuBar must already be set, because both are
     * dereferenced in either branch.
     */
    public void setItemData(JSONObject itemData)
    {
        this.itemData = itemData;

        //
        // Validate user id.
        //

        String userId = null;
        // isNull is true both for a missing key and for a JSON null, so either case sends the item
        // to the contact branch.
        if (itemData.isNull("userId")==false)
            userId = itemData.optString("userId", null);

        //
        // Process data.
        //

        if (userId != null)
        {
            // Name and icon come from the cached user record, not from itemData itself.
            JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
            String userName = user.optString("firstName");
            String userIcon = user.optString("icon");
            String userNameToSearch = componentMenuBar.getQuery();
            userName = getUserNameToDisplay(userName, userNameToSearch);

            boolean isChecked = itemData.optBoolean("isChecked", false);
            boolean isEnabled = itemData.optBoolean("isEnabled", true);

            setUserId(userId);
            setUserName(userName);
            // Setting an empty URL first and then the real one clears whatever icon this row
            // showed for earlier data.
            setUserIconUrl("");
            setUserIconUrl(userIcon);
            // The signed-in user's own row gets HIDDEN, which still shows the user layout, just
            // like USER.
            if (userId.equals(Globals.userId))
                setStatus(Status.HIDDEN, false);
            else
                setStatus(Status.USER, false);
            // When the item omits them, the checked flag defaults to false and the enabled flag
            // defaults to true.
            setChecked(isChecked);
            setEnabled(isEnabled);
        }
        else
        {
            setStatus(Status.CONTACT, false);

            // The photo lookup prefers iconContactId and falls back to contactId when the former
            // is absent.
            String iconContactId = itemData.optString("iconContactId", null);
            if (iconContactId == null)
                iconContactId = itemData.optString("contactId");

            String name = itemData.optString("name");
            String userNameToSearch = componentMenuBar.getQuery();
            name = getUserNameToDisplay(name, userNameToSearch);

            JSONObject contact = UtilsPhone.getContact(context, iconContactId);
            String photoUri = "";
            if (contact != null)
                photoUri = contact.optString("photoUri");

            // The resolved photo URI, or an empty string if the contact was not found, is stored
            // back into the item, where onClickButtonInvite reads it for the invite popup.
            UtilsJSON.JSONObjectPut(itemData, "photoUri", photoUri);

            setContactName(name);
            setContactIconUrl(photoUri);
        }
    }

    public JSONObject getItemData()
    {
        return itemData;
    }

    /**
     * Clears the views for reuse but leaves itemData and the enabled flag unchanged, so
     * getItemData still returns the previous item.
     */
    public void resetItemData()
    {
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setChecked(false);
        setContactName("");
        setContactIconUrl("");
        setStatus(Status.HIDDEN, false);
    }

    /**
     * Checked state is shown by selecting the name view and checking the user icon, and the field
     * itself is what isChecked reports.
     */
    public void setChecked(boolean isChecked)
    {
        this.isChecked = isChecked;

        textViewUserName.setSelected(isChecked);
        componentIconUser.setChecked(isChecked);

        refreshDrawableState();
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    /**
     * Goes through setChecked so the views stay in step with the field.
     */
    public void toggle()
    {
        setChecked(!isChecked());
    }

    /**
     * Only the name view's enabled state is updated; the icon is re-sent the current checked flag,
     * not the enabled flag.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;

        textViewUserName.setEnabled(isEnabled);
        componentIconUser.setChecked(isChecked);

        refreshDrawableState();
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * With an empty query the name is returned unchanged. Otherwise the name is split around the
     * first word-start match. For example, "Anna Maria" with query "mar" gives strFirst "Anna ",
     * strMiddle "Mar" and strLast "ia", which fill the search_string template.
     */
    private String getUserNameToDisplay(String userName, String userNameToSearch)
    {
        String nameToDisplay = userName;

        if (userNameToSearch.length() != 0)
        {
            // The search text is matched literally, not as a regular expression
            MatchResult[] matchResult = UtilsRegex.findMatches(Utils.toLowerCase(userName), "\\b" + Pattern.quote(Utils.toLowerCase(userNameToSearch)));

            if (matchResult.length > 0)
            {
                // Only the first match is used, and \b ties the query to the start of a word, so
                // "mar" matches in "Anna Maria" but not in "Omar".
                int start = matchResult[0].start();
                if (start > -1)
                {
                    int end = matchResult[0].end();

                    // Positions found in the lowercased copy cut the original string, so the
                    // displayed parts keep their original case.
                    String strFirst = userName.substring(0, start);
                    String strMiddle = userName.substring(start, end);
                    String strLast = userName.substring(end);

                    // The template's three placeholders receive the parts, and callers render the
                    // result through Html.fromHtml.
                    String searchString = getResources().getString(R.string.search_string);
                    searchString = searchString.replace("%%strFirst%%", "" + strFirst);
                    searchString = searchString.replace("%%strMiddle%%", "" + strMiddle);
                    searchString = searchString.replace("%%strLast%%", "" + strLast);

                    nameToDisplay = searchString;
                }
            }
        }

        return nameToDisplay;
    }

    public void setSearchBar(ComponentMenuBar componentMenuBar)
    {
        this.componentMenuBar = componentMenuBar;
    }

    /**
     * When no animation is running, this sets the guard, hides the keyboard and chooses the invite
     * channel only after the shake animation's end runnable runs.
     */
    private void onClickButtonInvite()
    {
        if (isAnimatingButton == false)
        {
            isAnimatingButton = true;

            // The keyboard belongs to the menu bar's edit text, so it is hidden before an SMS app,
            // email app or popup takes over.
            Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);

            Utils.performAnimationShake(buttonInvite, null, new Runnable() {
                @Override
                public void run()
                {
                    // The inviter's first name fills the %%name%% placeholder in every SMS and
                    // email text below.
                    JSONObject myUser = DataAccessLayerUsers.getDataFromCache(Globals.userId);
                    final String myName = myUser.optString("firstName");

                    // The guard is cleared before any share or popup starts, so a new tap can
                    // animate again right away.
                    isAnimatingButton = false;

                    final String contactId = itemData.optString("contactId");
                    final String name = itemData.optString("name");
                    final String photoUri = itemData.optString("photoUri");
                    final JSONArray phones = itemData.optJSONArray("phones");
                    final JSONArray emails = itemData.optJSONArray("emails");

                    // Phones take priority over emails: one phone sends an SMS directly and
                    // several open a chooser popup, and emails are considered only when there are
                    // no phones. For example, 0 phones and 2 emails opens the email popup.
                    if (phones.length() == 1)
                    {
                        String utmSource = "SMSShare";
                        String initiatedBy = "Search";
                        // The contact's stored number is converted to E.164 before it is handed to
                        // the SMS share.
                        String phoneNumber = getNormalizedPhoneNumber(phones.optString(0));
                        String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);

                        UtilsShare.shareUsingSms(context, phoneNumber, message, initiatedBy, utmSource);
                        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0);
                    }
                    else if (phones.length() > 1)
                    {
                        String message = context.getString(R.string.search_contacts_popup_phone_message);
                        String caption = context.getString(R.string.search_contacts_popup_phone_caption);
                        // The popup lists every phone, and the tapped entry's "text" field becomes
                        // the SMS destination.
                        ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                        componentPopupInvite.setData(photoUri, name, message, caption, phones);
                        componentPopupInvite.show();
                        componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener()
                        {
                            @Override
                            public void onItemClicked(JSONObject itemData)
                            {
                                String utmSource = "SMSShare";
                                String initiatedBy = "Search";
                                String phoneNumber = getNormalizedPhoneNumber(itemData.optString("text"));
                                String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);

                                UtilsShare.shareUsingSms(context, phoneNumber, message, initiatedBy, utmSource);
                                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0);
                            }
                        });
                    }
                    else if (emails.length() == 1)
                    {
                        // A single email address is used directly, with the subject and body both
                        // personalised with the inviter's name.
                        String emailAddress = emails.optString(0);
                        String emailSubject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                        String emailBody = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);
                        String initiatedBy = "Search";
                        String utmSource = "EmailShare";

                        UtilsShare.shareUsingEmail(context, emailAddress, emailSubject, emailBody, initiatedBy, utmSource);
                        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0);
                    }
                    else if (emails.length() > 1)
                    {
                        String message = context.getString(R.string.search_contacts_popup_email_message);
                        String caption = context.getString(R.string.search_contacts_popup_email_caption);
                        // The same popup type is reused for emails, and the tapped entry's "text"
                        // field is used as the address.
                        ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                        componentPopupInvite.setData(photoUri, name, message, caption, emails);
                        componentPopupInvite.show();
                        componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener()
                        {
                            @Override
                            public void onItemClicked(JSONObject itemData)
                            {
                                String emailAddress = itemData.optString("text");
                                String emailSubject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
                                String emailBody = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);
                                String initiatedBy = "Search";
                                String utmSource = "EmailShare";

                                UtilsShare.shareUsingEmail(context, emailAddress, emailSubject, emailBody, initiatedBy, utmSource);
                                UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Parses the number using the app's stored country as the default region and formats it as
     * E.164, so "(202) 555-0100" with region US becomes "+12025550100". Any parse failure returns
     * the input unchanged.
     */
    private String getNormalizedPhoneNumber(String phone)
    {
        String phoneBeforeNormalize = phone;
        String phoneAfterNormalize = phone;
        try
        {
            // Normalize the phone number
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneBeforeNormalize, DataAccessLayerSettings.getCountryCodeAlpha2());
            phoneAfterNormalize = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        catch(Exception e)
        {
            // The failure is only logged, so the caller still receives a usable string, the raw
            // number.
            e.printStackTrace();
        }

        return phoneAfterNormalize;
    }

    private void onClickLayoutUser()
    {
        // Passes this row's whole item JSON, and nothing happens if no listener has been set.
        if (onActionListener != null) onActionListener.onClick(itemData);
    }

    public void setGoogleAnalyticsCategory(String googleAnalyticsCategory)
    {
        this.googleAnalyticsCategory = googleAnalyticsCategory;
    }

    public void setOnActionListener(OnActionListener onActionListener)
    {
        this.onActionListener = onActionListener;
    }

    /**
     * Receives the item JSON when a user row, not a contact row, is tapped.
     */
    public interface OnActionListener
    {
        public void onClick(JSONObject userData);
    }
}
