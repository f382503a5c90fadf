/*
 * A list row that shows either an app user (avatar, name, checked state) or a phone contact (icon,
 * name, invite button). setItemData picks the mode: a non-null "userId" fills the user layout from
 * the user cache, and anything else fills the contact layout from the phone's contacts. Names are
 * passed through the search bar's query so the matching part can be set apart through a string
 * resource template. setSearchBar must be called before setItemData or any invite, because both
 * read componentMenuBar. Tapping a contact shakes the invite button and then sends an invitation
 * by SMS or email, opening a popup when there are several numbers or addresses to choose from.
 */
package com.nordero.chat.Components.groupAddDetails;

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

/**
 * Item of the list in the View ComponentGroupAddDetails
 *
 * Supports: ComponentDataItem Checkable
 */
public class ComponentGroupAddDetailsItem extends LinearLayout implements ComponentDataItem, Checkable {
	/**
	 * HIDDEN and USER set the same visibility (user layout shown, contact layout gone); HIDDEN is
	 * used for the signed-in user and for reset rows.
	 */
	private enum Status {HIDDEN, USER, CONTACT}

	private RelativeLayout layoutMain;
	private RelativeLayout layoutUser;
	private ComponentIconUser componentIconUser;
	private TextView textViewUserName;
	private RelativeLayout layoutContact;
	private ComponentIconUser componentIconContact;
	private TextView textViewContactName;
	private Button buttonInvite;

	private Status status;
	private Context context;
	private OnActionListener onActionListener = null;

	// Component data
	private JSONObject itemData;
	private String origin;
	private String googleAnalyticsCategory;
	private boolean isChecked;
	private ComponentMenuBar componentMenuBar;
	/**
	 * Set while the invite button is shaking so repeated taps are ignored; it is cleared inside
	 * the shake's runnable.
	 */
	private boolean isAnimatingButton;

    public ComponentGroupAddDetailsItem(Context context) {
		this(context, null, 0);
	}

	public ComponentGroupAddDetailsItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentGroupAddDetailsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;

		final LayoutInflater layoutInflater;

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_group_add_details_item, this, true);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
		componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
		textViewUserName = (TextView) findViewById(R.id.textViewUserName);
		layoutContact = (RelativeLayout) findViewById(R.id.layoutContact);
		componentIconContact = (ComponentIconUser) findViewById(R.id.componentIconContact);
		textViewContactName = (TextView) findViewById(R.id.textViewContactName);
		buttonInvite = (Button) findViewById(R.id.buttonInvite);

		// Data
		itemData = null;
		origin = "";
		googleAnalyticsCategory = "";
		isChecked = false;
		isAnimatingButton = false;
		// Starts with the user layout visible and the contact layout gone.
		setStatus(Status.HIDDEN, false);

		// User layout and icon click
		layoutUser.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onClickLayoutUser();
			}
		});
		componentIconUser.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logs an "Avatar" event under the current analytics category before handing the
				// click to the icon.
				UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Avatar", "", 0L);
				componentIconUser.onClickUserIcon();
			}
		});

		// The whole contact row behaves like the invite button.
		layoutContact.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onClickButtonInvite();
			}
		});

		buttonInvite.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onClickButtonInvite();
			}
		});
	}

	// User methods
	private void setUserId(String userId) {
		componentIconUser.setUserId(userId);
		componentIconUser.setOriginClickAnalytics(origin, "");
	}
	private void setUserName(String userName) {
		// Html.fromHtml is needed because getUserNameToDisplay may return a name wrapped in the
		// search_string markup.
		textViewUserName.setText(Html.fromHtml(userName));
	}
	private void setUserIconUrl(String url) {
		componentIconUser.setIconUrl(url);
	}

	// Contact methods
	private void setContactName(String userName) {
		textViewContactName.setText(Html.fromHtml(userName));
	}
	private void setContactIconUrl(String url) {
		componentIconContact.setIconUrl(url);
	}

	// General
	private void setStatus(Status statusValue, boolean isAnimate) {
		Status statusOld;
		statusOld = status;
		status = statusValue;
		switch (statusValue) {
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
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	// ComponentDataItem methods
	public void setItemData(JSONObject itemData) {
		this.itemData = itemData;

		// Get the data
		String userId;
		// isNull is true for a missing key and for JSON null alike, so both cases take the contact
		// branch.
		if (itemData.isNull("userId")) {
			userId = null;
		} else {
			userId = itemData.optString("userId", null);
		}

		if (userId != null) {
			JSONObject user;
			String userName;
			String userIcon;
			String userNameToDisplay;
			String userNameToSearch;
			boolean isChecked;

			user = DataAccessLayerUsers.getDataFromCache(userId);
			userName = user.optString("firstName");
			userIcon = user.optString("icon");
			userNameToSearch = componentMenuBar.getQuery();
			userNameToDisplay = getUserNameToDisplay(userName, userNameToSearch);
			isChecked = itemData.optBoolean("isChecked", false);

			setUserId(userId);
			setUserName(userNameToDisplay);
			setUserIconUrl("");
			setUserIconUrl(userIcon);

			// The signed-in user's own row gets HIDDEN, which looks the same as USER.
			if (userId.equals(Globals.userId)) {
				setStatus(Status.HIDDEN, false);
			} else {
				setStatus(Status.USER, false);
			}

			// The checked state comes from the item's "isChecked" flag and is false when the flag
			// is absent.
			setChecked(isChecked);
		} else {
			String iconContactId;
			String contactName;
			String contactIcon;
			String contactNameToSearch;
			String contactNameToDisplay;

			setStatus(Status.CONTACT, false);

			// When "iconContactId" is absent, the contact is looked up by "contactId" instead.
			iconContactId = itemData.optString("iconContactId", null);
			if (iconContactId == null) {
				iconContactId = itemData.optString("contactId");
			}
			contactName = itemData.optString("name");
			contactNameToSearch = componentMenuBar.getQuery();
			contactNameToDisplay = getUserNameToDisplay(contactName, contactNameToSearch);

			// Contact icon
			contactIcon = "";
			JSONObject contact;
			contact = UtilsPhone.getContact(context, iconContactId);
			if (contact != null) {
				contactIcon = contact.optString("photoUri");
			}
			// The found photo URI, or "" if the contact is not found, is written back into
			// itemData so the invite popup can show it later.
			UtilsJSON.JSONObjectPut(itemData, "photoUri", contactIcon);

			setContactName(contactNameToDisplay);
			setContactIconUrl(contactIcon);
		}
	}
	public JSONObject getItemData() {
		return itemData;
	}
	public void resetItemData() {
		// Blanks every displayed field but leaves itemData as it was.
		setUserId("");
		setUserName("");
		setUserIconUrl("");
		setChecked(false);
		setContactName("");
		setContactIconUrl("");
		setStatus(Status.HIDDEN, false);
	}


	// Checkable methods
	public void setChecked(boolean isChecked) {
		// Update data
		this.isChecked = isChecked;

		// Notify children
		textViewUserName.setSelected(isChecked);
		// The name's selected state and the icon's checked state follow the row;
		// refreshDrawableState then lets state-based drawables pick up the new checked value.
		componentIconUser.setChecked(isChecked);

		// Notify changes
		refreshDrawableState();
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void toggle() {
		setChecked(!isChecked());
	}

	/**
	 * Returns the name unchanged when the query is empty or has no match. Otherwise the first
	 * match of "\b" plus the quoted query, both lowercased, splits the original name. For example,
	 * "Anna Bell" with query "be" matches at 5..7, giving "Anna ", "Be" and "ll" for the three
	 * placeholders. Because of \b, the match must start at a word boundary, so the query "nn"
	 * leaves "Anna" unchanged.
	 */
	private String getUserNameToDisplay(String userName, String userNameToSearch) {
		String result;
		MatchResult[] matchResult;

		result = userName;

		if (userNameToSearch.length() != 0) {
			// Get the match
			matchResult = UtilsRegex.findMatches(Utils.toLowerCase(userName), "\\b" + Pattern.quote(Utils.toLowerCase(userNameToSearch)));

			if (matchResult.length > 0) {
				// The first match is the only needed
				MatchResult match;
				match = matchResult[0];

				if (match.start() > -1) {
					int indexStart;
					int indexEnd;
					String strFirst;
					String strMiddle;
					String strLast;
					String strFormat;

					indexStart = match.start();
					indexEnd = match.end();

					strFirst = userName.substring(0, indexStart);
					strMiddle = userName.substring(indexStart, indexEnd);
					strLast = userName.substring(indexEnd);

					// Prepare the name format
					strFormat = getResources().getString(R.string.search_string);
					strFormat = strFormat.replace("%%strFirst%%", "" + strFirst);
					strFormat = strFormat.replace("%%strMiddle%%", "" + strMiddle);
					strFormat = strFormat.replace("%%strLast%%", "" + strLast);
					result = strFormat;
				}
			}
		}

		return result;
	}
	public void setSearchBar(ComponentMenuBar componentMenuBar) {
		this.componentMenuBar = componentMenuBar;
	}

	// Contacts
	private void onClickButtonInvite() {
		// Taps that arrive while the shake is running are dropped.
		if (!isAnimatingButton) {
			isAnimatingButton = true;

			// The search bar's keyboard is hidden before any share screen or popup opens.
			Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);

			// The runnable passed to the shake does the actual invite and clears
			// isAnimatingButton.
			Utils.performAnimationShake(buttonInvite, null, new Runnable() {
				public void run() {
					JSONObject myUser;
					String myName;

					myUser = DataAccessLayerUsers.getDataFromCache(Globals.userId);
					myName = myUser.optString("firstName");

					isAnimatingButton = false;

					String contactId;
                    String name;
                    String photoUri;
					JSONArray phones;
					JSONArray emails;

					contactId = itemData.optString("contactId");
                    name = itemData.optString("name");
                    photoUri = itemData.optString("photoUri");
					phones = itemData.optJSONArray("phones");
					emails = itemData.optJSONArray("emails");

					// Phones take priority over email. One phone sends an SMS directly and several
					// open a chooser. Emails are tried only when there is no phone, with one
					// sending an email and several opening a chooser. When there is neither,
					// nothing happens.
					if (phones.length() == 1) {
						// Share using SMS
						String phone;
						String initiatedBy;
						String utmSource;
						String smsMessage;

                        utmSource = "SMSShare";
						initiatedBy = "Search";

						// The number is converted to E.164 before it is passed to the SMS share.
						phone = getNormalizedPhoneNumber(phones.optString(0));
						smsMessage = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);
						UtilsShare.shareUsingSms(context, phone, smsMessage, initiatedBy, utmSource);

						UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Phone", 0L);
					} else if (phones.length() > 1) {
						// Choose the phone to share

						// Prepare the popup
						String title;
						String subtitle;
						ComponentPopupInvite componentPopupInvite;

						title = context.getString(R.string.search_contacts_popup_phone_message);
						subtitle = context.getString(R.string.search_contacts_popup_phone_caption);

						componentPopupInvite = new ComponentPopupInvite(context);
						componentPopupInvite.setData(photoUri, name, title, subtitle, phones);
						componentPopupInvite.show();

						componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
							// Inside this callback, itemData is the chosen popup entry, which
							// shadows the row's field, and its "text" holds the selected number.
							public void onItemClicked(JSONObject itemData) {
								String phone;
								String initiatedBy;
								String utmSource;
								String smsMessage;

                                utmSource = "SMSShare";
								initiatedBy = "Search";

								phone = getNormalizedPhoneNumber(itemData.optString("text"));
								smsMessage = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", myName);
								UtilsShare.shareUsingSms(context, phone, smsMessage, initiatedBy, utmSource);

								UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Phone", 0L);
							}
						});
					} else if (emails.length() == 1) {
						// Share using Email

						String email;
						String subject;
						String body;
						String initiatedBy;
						String utmSource;

						email = emails.optString(0);
						subject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
						body = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);
						initiatedBy = "Search";
                        utmSource = "EmailShare";

						UtilsShare.shareUsingEmail(context, email, subject, body, initiatedBy, utmSource);

						UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "Invite", "Email", 0L);
					} else if (emails.length() > 1) {
						// Choose the email to share

						// Prepare the popup
						String title;
						String subtitle;
						ComponentPopupInvite componentPopupInvite;

						title = context.getString(R.string.search_contacts_popup_email_message);
						subtitle = context.getString(R.string.search_contacts_popup_email_caption);

						componentPopupInvite = new ComponentPopupInvite(context);
						componentPopupInvite.setData(photoUri, name, title, subtitle, emails);
						componentPopupInvite.show();

						componentPopupInvite.setOnActionListener(new ComponentPopupInvite.OnActionListener() {
							// Here too itemData is the popup entry, and "text" is the chosen email
							// address.
							public void onItemClicked(JSONObject itemData) {
								String email;
								String subject;
								String body;
								String initiatedBy;
								String utmSource;

								email = itemData.optString("text");
								subject = context.getResources().getString(R.string.search_contacts_email_subject).replace("%%name%%", myName);
								body = context.getResources().getString(R.string.search_contacts_email_message).replace("%%name%%", myName);
								initiatedBy = "Search";
                                utmSource = "EmailShare";

								UtilsShare.shareUsingEmail(context, email, subject, body, initiatedBy, utmSource);

								UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "ChatInvitePopup", "Email", 0L);
							}
						});
					}
				}
			});
		}
	}
	/**
	 * Parses the number using the region from settings and formats it as E.164, so a local number
	 * gains its "+" and country prefix. Any parse or format failure returns the input string
	 * unchanged.
	 */
	private String getNormalizedPhoneNumber(String phone) {
		String phoneBeforeNormalize;
		String phoneAfterNormalize;

		phoneBeforeNormalize = phone;
		phoneAfterNormalize = phone;

		try {
			PhoneNumberUtil phoneUtil;
			Phonenumber.PhoneNumber phoneNumber;

			phoneUtil = PhoneNumberUtil.getInstance();
			phoneNumber = phoneUtil.parse(phoneBeforeNormalize, DataAccessLayerSettings.getCountryCodeAlpha2());
			phoneAfterNormalize = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception exception) {
			// Normalization error, keep the original number
			exception.printStackTrace();
		}

		return phoneAfterNormalize;
	}

	// Custom listeners methods
	private void onClickLayoutUser() {
		// The listener receives the row's whole JSON, the same object that setItemData stored.
		if (onActionListener != null) {
			onActionListener.onClick(itemData);
		}
	}

	// General
	public void setGoogleAnalyticsCategory(String googleAnalyticsCategory) {
		// Used as the event category for the avatar, invite and popup-invite tracking events.
		this.googleAnalyticsCategory = googleAnalyticsCategory;
	}

	// Listeners methods
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}


	// Custom interface
	public interface OnActionListener {
		/**
		 * Called only from taps on the user layout; contact rows go to the invite flow instead.
		 */
		public void onClick(JSONObject itemData);
	}
}
