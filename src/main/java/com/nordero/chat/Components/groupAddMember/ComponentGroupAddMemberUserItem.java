/*
 * Renders one row of the add-member list as a group member, a phone contact to invite or a pending
 * contact, and reports taps on it. setItemData reads a JSON item, looks up cached user, chat and
 * device-contact data, highlights the search query in the name and picks a Type. setType then
 * shows only the layout for that Type. Taps on the user layout go to the OnActionListener with the
 * same itemData object, and taps on a contact row start an SMS or e-mail invite. setItemData must
 * run before any tap handler, since those handlers read itemData and componentMenuBar.
 */
package com.nordero.chat.Components.groupAddMember;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopupInvite;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPhone;
import com.nordero.chat.Utils.UtilsRegex;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Checkable so the list can mark rows as selected; the checked state changes the user
 * and pending-contact name and icon but not the plain contact row.
 */
public class ComponentGroupAddMemberUserItem extends LinearLayout implements ComponentListViewDataItem, Checkable {
    /**
     * HIDDEN is the state after construction and after resetItemData; the three user types share
     * layoutUser, and the two pending types share layoutPendingContact.
     */
    private enum Type {HIDDEN, USER, ADMIN, FEED, CONTACT, PENDING_CONTACT, PENDING_CONTACT_REINVITE}

    /**
     * Taken from the item data on each setItemData; it supplies the current search query for name
     * highlighting and the edit text whose keyboard is hidden before an invite.
     */
    private ComponentMenuBar componentMenuBar;
    private Context context;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private RelativeLayout layoutLogo;
    private ImageView imageViewUser;
    private ImageView imageViewFeed;
    private TextView textViewUserName;
    private TextView textViewAdmin;
    private RelativeLayout layoutContact;
    private ComponentIconUser componentIconContact;
    private TextView textViewContactName;
    private Button buttonInvite;
    private RelativeLayout layoutPendingContact;
    private ComponentIconUser componentIconPendingContact;
    private TextView textViewPendingContactName;
    private Button buttonInvitePendingContact;
    /**
     * The JSON object passed to setItemData, kept by reference and not copied; the invite and
     * click handlers read it, and some handlers write keys back into it before passing it to the
     * listener.
     */
    private JSONObject itemData;
    private String googleAnalyticsCategory;
    /**
     * Passed to the user icon as its click origin, but only for non-feed users.
     */
    private String googleAnalyticsAction;
    private boolean isChecked;
    private boolean isEnabled;
    /**
     * Set while the invite shake animation runs so that repeated taps start only one invite.
     */
    private boolean isAnimatingButton;
    private OnActionListener onActionListener = null;
    private Type type;

    public ComponentGroupAddMemberUserItem(Context contextArg) {
        this(contextArg, null);
    }

    public ComponentGroupAddMemberUserItem(Context contextArg, AttributeSet attrs) {
        this(contextArg, attrs, 0);
    }

    public ComponentGroupAddMemberUserItem(Context contextArg, AttributeSet attrs, int defStyleAttr) {
        super(contextArg, attrs, defStyleAttr);
        this.init(contextArg, attrs, defStyleAttr);
    }

    /**
     * Inflates the row layout into this view with attachToRoot true, so findViewById works on this
     * view right after inflation. It then sets defaults and wires the click listeners. The contact
     * layout and its invite button share one handler, and so do the pending layout and its button.
     */
    public void init(Context contextArg, AttributeSet attrs, int defStyleAttr) {
        context = contextArg;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.component_group_add_member_user_item, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        layoutLogo = (RelativeLayout) findViewById(R.id.layoutLogo);
        imageViewUser = (ImageView) findViewById(R.id.imageViewUser);
        imageViewFeed = (ImageView) findViewById(R.id.imageViewFeed);
        textViewAdmin = (TextView) findViewById(R.id.textViewAdmin);
        layoutContact = (RelativeLayout) findViewById(R.id.layoutContact);
        componentIconContact = (ComponentIconUser) findViewById(R.id.componentIconContact);
        textViewContactName = (TextView) findViewById(R.id.textViewContactName);
        buttonInvite = (Button) findViewById(R.id.buttonInvite);
        layoutPendingContact = (RelativeLayout) findViewById(R.id.layoutPendingContact);
        componentIconPendingContact = (ComponentIconUser) findViewById(R.id.componentIconPendingContact);
        textViewPendingContactName = (TextView) findViewById(R.id.textViewPendingContactName);
        buttonInvitePendingContact = (Button) findViewById(R.id.buttonInvitePendingContact);
        itemData = null;
        googleAnalyticsCategory = "";
        googleAnalyticsAction = "";
        isChecked = false;
        isEnabled = true;
        isAnimatingButton = false;
        // Calling setType here hides every section except layoutUser until item data arrives.
        setType(Type.HIDDEN);
        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLayoutUser();
            }
        });
        layoutUser.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no short click follows it.
                onLongClickLayoutUser();
                return true;
            }
        });
        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performIconClick();
            }
        });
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
        layoutPendingContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPendingContact();
            }
        });
        buttonInvitePendingContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPendingContact();
            }
        });
    }

    /**
     * setItemData
     *
     * @param itemDataArg: JSONObject
     */
    public void setItemData(JSONObject itemDataArg) {
        // The local isChecked and isEnabled shadow the fields; the fields are only updated through
        // setChecked and setEnabled at the end.
        String userId = null;
        String contactId = null;
        boolean isChecked;
        boolean isEnabled;
        itemData = itemDataArg;
        // The item must carry a "componentMenuBar" entry: getQuery is called on it for both user
        // and contact rows.
        componentMenuBar = (ComponentMenuBar) itemData.opt("componentMenuBar");
        googleAnalyticsCategory = itemData.optString("googleAnalyticsCategory");
        googleAnalyticsAction = itemData.optString("googleAnalyticsAction");
        // isNull is true both for a missing key and for JSON null, so either case turns the row
        // into a contact or leaves it unset.
        userId = itemData.isNull("userId") ? null : itemData.optString("userId", null);
        // A contactId of "-1" is treated as no contact. A missing key also gives null through the
        // null fallback of optString.
        contactId = itemData.optString("contactId").equals("-1") ? null : itemData.optString("contactId", null);
        // A userId takes priority. The contact branch runs only when there is no userId, and with
        // neither id the views keep their previous content.
        if (userId != null) {
            JSONObject json = DataAccessLayerUsers.getDataFromCache(userId);
            String userName = DataAccessLayerUsers.getUserName(json);
            // When the user is not in the cache, the icon is empty and the type falls back to
            // "user".
            String userProimg = (json != null) ? json.optString("icon") : "";
            String userNameToDisplay = getUserNameToDisplay(userName, componentMenuBar.getQuery());
            boolean isAdmin = itemData.optBoolean("isAdmin", false);
            String usertype = (json != null) ? json.optString("type", "user") : "user";
            JSONObject chatData = DataAccessLayerChats.getDataFromCache(itemData.optString("chatId"));
            // The chat type only changes the admin label text: "channel" picks the channel
            // wording, and any other value, including an empty one for an uncached chat, picks the
            // normal one.
            String querychatType = (chatData != null) ? chatData.optString("chatType"):"";
            setUserType(querychatType);
            setUserId(userId);
            setUserName(userNameToDisplay);
            setUserIconUrl("");
            setUserIconUrl(userProimg);
            // For the signed-in user, the localized "you" string replaces the highlighted name.
            if (userId.equals(UtilsUser.getUserId())) {
                setUserName(context.getResources().getString(R.string.you));
            }
            // Admin wins over feed: a feed account that is marked isAdmin is still shown as ADMIN.
            if (isAdmin) {
                setType(Type.ADMIN);
            } else if (usertype.equals("feed")) {
                setType(Type.FEED);
            } else {
                setType(Type.USER);
            }
        } else if (contactId != null) {
            String iconContactId = itemData.optString("iconContactId", null);

            // Without an icon contact id, the contact's own id is used for the photo lookup
            iconContactId = iconContactId == null ?
                    itemData.optString("contactId") : iconContactId;

            String name = itemData.optString("name");
            String nameToDisplay = getUserNameToDisplay(name, componentMenuBar.getQuery());
            // Looks up the device contact to get its photo URI. An unknown contact gives an empty
            // URI and the default icon.
            JSONObject contactData = UtilsPhone.getContact(context, iconContactId);
            String photoUri;

            if (contactData != null) {
                photoUri = contactData.optString("photoUri");
            } else {
                photoUri = "";
            }

            // The photo URI is stored in itemData so that the invite popup and the pending-contact
            // listener can read it later without another lookup.
            UtilsJSON.JSONObjectPut(itemData, "photoUri", photoUri);

            boolean isPendingContact = itemData.optBoolean("isPendingContact", false);
            boolean isPendingContactReInvite = itemData.optBoolean("isPendingContactReInvite", false);

            // isPendingContact is checked first, so an item with both pending flags is shown
            // without the reinvite button.
            if (isPendingContact) {
                setType(Type.PENDING_CONTACT);
                setPendingContactName(nameToDisplay);
                setPendingContactIconUrl(photoUri);
            } else if (isPendingContactReInvite) {
                setType(Type.PENDING_CONTACT_REINVITE);
                setPendingContactName(nameToDisplay);
                setPendingContactIconUrl(photoUri);
            } else {
                setType(Type.CONTACT);
                setContactName(nameToDisplay);
                setContactIconUrl(photoUri);
            }

            // The pending-contact name and icon are written for every contact row, whatever type
            // was chosen above.
            setPendingContactName(nameToDisplay);
            setPendingContactIconUrl(photoUri);
        }
        // Missing flags default to unchecked and enabled, so a reused row does not carry over the
        // previous item's state.
        isChecked = itemData.optBoolean("isChecked", false);
        isEnabled = itemData.optBoolean("isEnabled", true);
        setChecked(isChecked);
        setEnabled(isEnabled);
    }

    /**
     * getItemData
     *
     * @return JSONObject
     */
    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * resetItemData
     */
    public void resetItemData() {
        setUserType("");
        setUserId("");
        setUserName("");
        setUserIconUrl("");
        setChecked(false);
        setContactName("");
        setContactIconUrl("");
        setPendingContactName("");
        setPendingContactIconUrl("");
        setType(Type.HIDDEN);
    }

    /**
     * setOnActionListener
     *
     * @param onActionListenerArg: OnActionListener
     */
    public void setOnActionListener(final OnActionListener onActionListenerArg) {
        onActionListener = onActionListenerArg;
    }

    /**
     * setChecked
     *
     * @param checked: boolean
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        textViewUserName.setSelected(isChecked);
        componentIconUser.setChecked(isChecked);
        textViewPendingContactName.setSelected(isChecked);
        componentIconPendingContact.setChecked(isChecked);
        refreshDrawableState();
    }

    /**
     * isChecked
     *
     * @return: boolean
     */
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * toggle
     */
    public void toggle() {
        this.setChecked(!this.isChecked());
    }

    /**
     * setUserType
     *
     * @param type: String
     */
    private void setUserType(String type) {
        if (type.equals("channel")) {
            textViewAdmin.setText(getResources().getString(R.string.activity_group_info_item_admin_channel));
        } else {
            textViewAdmin.setText(getResources().getString(R.string.activity_group_info_item_admin));
        }
    }

    /**
     * setUserId
     *
     * @param userId: String
     */
    private void setUserId(String userId) {
        componentIconUser.setUserId(null);
        componentIconUser.setOriginClickAnalytics(null, null);
        JSONObject json = DataAccessLayerUsers.getDataFromCache(userId);
        if (json != null && !json.optString("type", "user").equals("feed")) {
            componentIconUser.setUserId(userId);
            componentIconUser.setOriginClickAnalytics(googleAnalyticsAction, "");
        }
    }

    /**
     * setUserName
     *
     * @param userName: String
     */
    private void setUserName(String userName) {
        // The text is parsed as HTML so the highlight markup from getUserNameToDisplay is
        // rendered. Plain names are already HTML-escaped there.
        textViewUserName.setText(android.text.Html.fromHtml(userName));
    }

    /**
     * setUserIconUrl
     *
     * @param iconUrl: String
     */
    private void setUserIconUrl(String iconUrl) {
        componentIconUser.setIconUrl(iconUrl);
    }

    /**
     * setContactName
     *
     * @param contactName: String
     */
    private void setContactName(String contactName) {
        textViewContactName.setText(android.text.Html.fromHtml(contactName));
    }

    /**
     * setContactIconUrl
     *
     * @param iconUrl: String
     */
    private void setContactIconUrl(String iconUrl) {
        componentIconContact.setIconUrl(iconUrl);
    }

    /**
     * setPendingContactName
     *
     * @param contactName: String
     */
    private void setPendingContactName(String contactName) {
        textViewPendingContactName.setText(android.text.Html.fromHtml(contactName));
    }

    /**
     * setPendingContactIconUrl
     *
     * @param iconUrl: String
     */
    private void setPendingContactIconUrl(String iconUrl) {
        componentIconPendingContact.setIconUrl(iconUrl);
    }

    /**
     * setType
     *
     * @param typeArg: Type
     */
    private void setType(Type typeArg) {
        type = typeArg;
        layoutUser.setVisibility(View.GONE);
        layoutContact.setVisibility(View.GONE);
        layoutLogo.setVisibility(View.GONE);
        imageViewUser.setVisibility(View.GONE);
        imageViewFeed.setVisibility(View.GONE);
        textViewAdmin.setVisibility(View.GONE);
        layoutPendingContact.setVisibility(View.GONE);
        switch (type) {
            case HIDDEN:
                layoutUser.setVisibility(View.VISIBLE);
                break;
            case USER:
                layoutUser.setVisibility(View.VISIBLE);
                layoutLogo.setVisibility(View.VISIBLE);
                imageViewUser.setVisibility(View.VISIBLE);
                break;
            case ADMIN:
                layoutUser.setVisibility(View.VISIBLE);
                layoutLogo.setVisibility(View.VISIBLE);
                textViewAdmin.setVisibility(View.VISIBLE);
                break;
            case FEED:
                layoutUser.setVisibility(View.VISIBLE);
                layoutLogo.setVisibility(View.VISIBLE);
                imageViewFeed.setVisibility(View.VISIBLE);
                break;
            case CONTACT:
                layoutContact.setVisibility(View.VISIBLE);
                break;
            case PENDING_CONTACT: {
                layoutPendingContact.setVisibility(View.VISIBLE);
                // The pending-contact invite button is only shown for the reinvite type;
                // PENDING_CONTACT hides it.
                buttonInvitePendingContact.setVisibility(View.GONE);
                break;
            }
            case PENDING_CONTACT_REINVITE: {
                layoutPendingContact.setVisibility(View.VISIBLE);
                buttonInvitePendingContact.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * setEnabled
     *
     * @param enabled: boolean
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        textViewUserName.setEnabled(isEnabled);
        componentIconUser.setChecked(isChecked);
        refreshDrawableState();
    }

    /**
     * isEnabled
     *
     * @return: boolean
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * getUserNameToDisplay
     *
     * @param userNameArg:   String
     * @param queryStringArg: String
     *
     * @return String
     */
    private String getUserNameToDisplay(String userNameArg, String queryStringArg) {
        // Wraps the first case-insensitive match of the query in the search_string template. For
        // example, with "Anna Smith" and query "sm" the match spans 5..7, giving first "Anna ",
        // middle "Sm" and last "ith". The indices come from the lowercased text and are applied to
        // the original text. An empty query, or no match, returns the name HTML-escaped.
        String userName = android.text.TextUtils.htmlEncode(userNameArg);
        if (queryStringArg.length() > 0) {
            // Pattern.quote makes the query match literally. A query like "a.b" only matches the
            // text "a.b", not "axb".
            MatchResult[] matches = UtilsRegex.findMatches(Utils.toLowerCase(userNameArg), Pattern.quote(Utils.toLowerCase(queryStringArg)));
            int matchIndex = (matches.length > 0) ? matches[0].start() : -1;
            if (matchIndex > -1) {
                int matchIndexEnd = (matches.length > 0) ? matches[0].end() : -1;
                String strFirst = android.text.TextUtils.htmlEncode(userNameArg.substring(0, matchIndex));
                String strMiddle = android.text.TextUtils.htmlEncode(userNameArg.substring(matchIndex, matchIndexEnd));
                String strLast = android.text.TextUtils.htmlEncode(userNameArg.substring(matchIndexEnd));
                userName = getResources().getString(R.string.search_string).replace("%%strFirst%%", "" + strFirst).replace("%%strMiddle%%", "" + strMiddle).replace("%%strLast%%", "" + strLast);
            }
        }
        return userName;
    }

    /**
     * Ignores taps while a shake is running. It hides the keyboard, shakes the invite button, and
     * only picks a channel when the animation finishes. Phones are checked before e-mails: one
     * phone sends an SMS directly, several open a chooser popup, and e-mails are used only when
     * there is no phone. The item must carry a "phones" array, because its length is read first.
     */
    private void onClickButtonInvite() {
        if (isAnimatingButton) {
            return;
        }
        isAnimatingButton = true;
        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
        Utils.performAnimationShake(buttonInvite, null, new Runnable() {
            @Override
            public void run() {
                // The signed-in user's name fills %%name%% in the invite text, so the recipient
                // sees who is inviting them.
                JSONObject myContact = DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId());
                String userName = DataAccessLayerUsers.getUserName(myContact);
                // The guard is cleared when the animation ends, before any share or popup starts,
                // so the button can be tapped again while the popup is open.
                isAnimatingButton = false;
                String contactId = itemData.optString("contactId");
                String name = itemData.optString("name");
                String photoUri = itemData.optString("photoUri");
                JSONArray phones = itemData.optJSONArray("phones");
                JSONArray emails = itemData.optJSONArray("emails");
                if (phones.length() == 1) {
                    // The single stored number is normalized to E.164 before the SMS. For example,
                    // "020 7946 0000" with the region set to GB becomes "+442079460000".
                    final String number = getNormalizedPhoneNumber(phones.optString(0));
                    final String message = context.getString(R.string.contact_share_message).replace("%%name%%", userName);
                    UtilsShare.shareUsingSms(context, number, message, "SMSShare", "SMSShare");
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0);
                } else if (phones.length() > 1) {
                    final String message = context.getString(R.string.search_contacts_popup_phone_message);
                    final String caption = context.getString(R.string.search_contacts_popup_phone_caption);
                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, message, caption, phones);
                    componentPopupInvite.show();
                    // The listener is set after show(). Each number picked in the popup is
                    // normalized and shared by SMS the same way as the single-phone path, but it
                    // is tracked under "ChatInvitePopup" instead of "Invite".
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        @Override
                        public void onItemClicked(JSONObject data) {
                            String number = getNormalizedPhoneNumber(data.optString("text"));
                            String message = context.getString(R.string.contact_share_message).replace("%%name%%", userName);
                            UtilsShare.shareUsingSms(context, number, message, "SMSShare", "SMSShare");
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0);
                        }
                    });
                } else if (emails.length() == 1) {
                    String email = emails.optString(0);
                    String subject = context.getResources().getString(R.string.contact_share_header).replace("%%name%%", userName);
                    String text = context.getResources().getString(R.string.contact_share_message).replace("%%name%%", userName);
                    UtilsShare.shareUsingEmail(context, email, subject, text, "EmailShare", "EmailShare");
                    UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0);
                } else if (emails.length() > 1) {
                    final String message = context.getString(R.string.search_contacts_popup_email_message);
                    final String caption = context.getString(R.string.search_contacts_popup_email_caption);
                    ComponentPopupInvite componentPopupInvite = new ComponentPopupInvite(context);
                    componentPopupInvite.setData(photoUri, name, message, caption, emails);
                    componentPopupInvite.show();
                    componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
                        @Override
                        public void onItemClicked(JSONObject data) {
                            String email = data.optString("text");
                            String subject = context.getResources().getString(R.string.contact_share_header).replace("%%name%%", userName);
                            String text = context.getResources().getString(R.string.contact_share_message).replace("%%name%%", userName);
                            UtilsShare.shareUsingEmail(context, email, subject, text, "EmailShare", "EmailShare");
                            UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * getNormalizedPhoneNumber
     *
     * @param phoneNumber: String
     * @return String
     */
    private String getNormalizedPhoneNumber(String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            PhoneNumber phoneNumberFullPrototype = phoneUtil.parse(phoneNumber, DataAccessLayerSettings.getCountryCodeAlpha2());
            phoneNumber = phoneUtil.format(phoneNumberFullPrototype, PhoneNumberFormat.E164);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    /**
     * onClickLayoutUser
     */
    private void onClickLayoutUser() {
        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ShortClick", getType(), 0);
    }

    /**
     * onLongClickLayoutUser
     */
    private void onLongClickLayoutUser() {
        if (onActionListener != null) {
            // subAction is set to an empty string before the long-click callback, so the listener
            // sees this key on every long press.
            UtilsJSON.JSONObjectPut(itemData, "subAction", "");
            onActionListener.onLongClick(itemData);
        }
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "LongClick", getType(), 0);
    }

    /**
     * performIconClick
     */
    public void performIconClick() {
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0);
        componentIconUser.onClickUserIcon();
    }

    /**
     * getType
     *
     * @return String
     */
    private String getType() {
        // Returns the enum constant name used as the tracking label. Because init always sets a
        // type, the empty fallback only applies before init has run.
        return (type != null) ? type.toString() : "";
    }

    /**
     * onClickPendingContact
     */
    private void onClickPendingContact() {
        String contactId = itemData.optString("contactId");
        String name = itemData.optString("name");
        String photoUri = itemData.optString("photoUri");

        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "contactId", contactId);
            UtilsJSON.JSONObjectPut(itemData, "photoUri", photoUri);
            UtilsJSON.JSONObjectPut(itemData, "name", name);

            onActionListener.onClick(itemData);
        }
    }

}
