/*
 * Stands in for the app's chat server, which can't be had here. This part holds the server's
 * data in memory and answers each endpoint the app calls, with the fields the app sends and
 * reads (see /work/shared/ref/api.md and the DataAccessLayer classes).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat server's data and endpoints. Every reply is a JSON object with
 * "status": {"error": int, "message": str}. Error codes: 102 bad request, 110 bad signature,
 * 120 not allowed, 121 not found, 130 bad code (verify), 141-144 join errors, 501 unknown user
 * (the app then drops its identity and registers again).
 */
class ChatApi {

    /**
     * The error codes the handlers return in "status"."error"; a reply that succeeded carries 0
     * there, as ok() builds it.
     */
    static final int ERROR_BAD_REQUEST = 102;
    static final int ERROR_SIGNATURE = 110;
    static final int ERROR_NOT_ALLOWED = 120;
    static final int ERROR_NOT_FOUND = 121;
    static final int ERROR_BAD_CODE = 130;
    static final int ERROR_UNKNOWN_USER = 501;

    /** Most members a group may have. */
    static final int GROUP_LIMIT = 256;
    /** The trending page's choice of all countries. */
    static final String GLOBAL = "global";
    /** Page size of msg/contacts. */
    static final int CONTACTS_PAGE = 50;

    /** The validation methods the app knows, in the order a failed one moves on to the next. */
    static final String[] METHODS = {"twilio:sms", "sinch:sms", "sinch:reverse_cli", "checkMobi:sms",
            "checkMobi:reverse_cli", "checkMobi:ivr", "sila:sms", "sila:delayed"};

    /** One push to send once a request's changes are made. */
    static class Push {
        /**
         * The device token the push is sent to, taken from the receiver's pushToken at the time
         * the push was queued.
         */
        final String token;
        /**
         * Every value is a string, so numbers and flags are written as text, e.g. the chat version
         * 3 as "3".
         */
        final Map<String, String> data;

        Push(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    /**
     * A registered account, or a feed account made by customFeedAdd. The string fields start as ""
     * rather than null, so isSigned can join phone, adId and code into a key, and lengths can be
     * tested without null checks. A null latitude means the user has no location, which keeps him
     * off every map endpoint.
     */
    static class User {
        String id, phone = "", adId = "", code = "", token = "";
        String name = "", tagline = "", icon = "", pushToken = "", backupAccount = "";
        Double latitude, longitude;
        boolean isProfileComplete, isChatWithEverybodyAllowed = true;
        /**
         * Only the keys matter here: a user is blocked while his id is a key, and privateMessages
         * sends the map as it is.
         */
        final Map<String, Object> blockedUsers = new LinkedHashMap<>();
        /**
         * The address book from the last contactssync, keyed by contactId; each sync replaces it
         * whole.
         */
        final Map<String, JSONObject> contacts = new LinkedHashMap<>();
        final Set<String> excluded = new HashSet<>();
        final Set<String> hiddenChats = new HashSet<>();
    }

    /**
     * One registration attempt, from user/new to user/verify. userId stays null until a code is
     * verified, so until then handle cannot reach a user through this candidate.
     */
    static class Candidate {
        String id, phone, adId, method, code, userId;
    }

    static class Chat {
        /**
         * token is the invite-link token that msg/join and msg/gethistory look chats up by;
         * revokeChatInviteLink replaces it with a new id, so old links stop matching.
         */
        String id, type, name = "", icon = "", description = "", createdBy, token, chatCreateType = "", welcomeMsg = "";
        /**
         * lastMessageAt stays 0 until the first msg/add, and chatList leaves "lastMessage" out
         * while it is 0.
         */
        long createdAt = System.currentTimeMillis(), lastMessageAt;
        /**
         * Raised by one for each groupChange, before the group info is built, so the reply and
         * every push carry the new number.
         */
        int version = 1;
        /** userId to isAdmin, in joining order. */
        final Map<String, Boolean> members = new LinkedHashMap<>();
        /**
         * Users removed by an admin; msg/join refuses them with 142 until an admin adds them
         * again, which drops them from this set.
         */
        final Set<String> banned = new HashSet<>();
        /**
         * Every message packet in sending order; gethistory returns the last 100, and posts()
         * scans them for news lines.
         */
        final List<JSONObject> messages = new ArrayList<>();
    }

    /**
     * A routed endpoint: gets the user who signed the request and the parsed body, and returns the
     * whole reply, status included.
     */
    interface Handler {
        JSONObject run(User me, JSONObject args) throws JSONException;
    }

    /**
     * Shared by newId and the 4-digit codes of userNew.
     */
    private static final SecureRandom random = new SecureRandom();

    private final ChatServer server;
    /**
     * Endpoint path to handler. It holds only requests made by a known, signed user; the four
     * endpoints handle deals with before the user check are not in it.
     */
    private final Map<String, Handler> routes = new HashMap<>();
    /**
     * In registration order, which is the order people, search and the map lists give users in
     * before any sorting. Feed users are held here as well as in feeds.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Candidate> candidates = new HashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    /** Feed users made from custom feed links, by host and account. */
    final Map<String, User> feeds = new HashMap<>();
    /** Last code sent to each phone number, as an SMS would carry it. */
    final Map<String, String> outbox = new HashMap<>();
    final Map<String, String> shortUrls = new HashMap<>();
    final List<JSONObject> logs = new ArrayList<>();
    /**
     * Points at the caller's list during each handle call, so push() adds to the pushes of the
     * request being answered; handle being synchronized keeps two requests from sharing it.
     */
    private List<Push> pushes = new ArrayList<>();

    /**
     * Each route is a method reference or a short lambda; the lambdas read their paging from
     * "start" and "limit", with 20 items by default unless a different default is written.
     */
    ChatApi(ChatServer server) {
        this.server = server;
        routes.put("/v4/user/completeprofile", this::completeProfile);
        routes.put("/v4/user/settings", this::settings);
        routes.put("/v4/user/update", this::userUpdate);
        // isFcmInvalid is true only while no push token is stored, as after logout.
        routes.put("/v4/user/checkfcmtoken", (me, a) -> ok().put("isFcmInvalid", me.pushToken.length() == 0));
        // With the token cleared, push() skips this user until user/update sends a new one.
        routes.put("/v4/user/logout", (me, a) -> { me.pushToken = ""; return ok(); });
        routes.put("/v4/user/delete", this::userDelete);
        routes.put("/v4/user/backupadd", (me, a) -> { me.backupAccount = a.optString("accountName"); return ok(); });
        // The tagline comes from "data"; an absent one keeps the old value.
        routes.put("/v4/object/tagline", (me, a) -> { me.tagline = data(a).optString("tagline", me.tagline); return ok(); });
        routes.put("/v4/user/infoeventping", (me, a) -> ok());
        routes.put("/v4/user/infoevents", (me, a) -> ok());
        routes.put("/v4/user/info", this::userInfo);
        routes.put("/v4/user/contactssync", this::contactsSync);
        routes.put("/v4/msg/contacts", this::searchContacts);
        routes.put("/v4/user/search", this::searchUsers);
        routes.put("/v4/user/people", this::people);
        routes.put("/v4/user/exclude", this::exclude);
        // Located users other than me, nearest first, kept to the request's country and city, then
        // paged.
        routes.put("/v4/map/users", (me, a) -> ok().put("data", userIds(page(inPlace(withGeo(me), a), a.optInt("start"), a.optInt("limit", 20)))));
        routes.put("/v4/map/clusters", this::mapClusters);
        routes.put("/v4/map/feeds", this::mapFeeds);
        // Channels created by the located users of the requested place, paged like map/users.
        routes.put("/v4/map/channels", (me, a) -> ok().put("chatIds", chatIds(page(channelsOf(inPlace(withGeo(me), a)), a.optInt("start"), a.optInt("limit", 20)))));
        routes.put("/v4/map/lastseen", (me, a) -> ok());
        routes.put("/v4/msg/create", this::chatCreate);
        routes.put("/v4/msg/add", this::chatAdd);
        routes.put("/v4/msg/acknowledge", this::chatAcknowledge);
        routes.put("/v4/msg/list", this::chatList);
        routes.put("/v4/msg/getgroup", this::chatGet);
        routes.put("/v4/msg/update", this::chatUpdate);
        routes.put("/v4/msg/exit", this::chatExit);
        routes.put("/v4/msg/remove", (me, a) -> { me.hiddenChats.add(a.optString("chatId")); return ok(); });
        routes.put("/v4/msg/join", this::chatJoin);
        routes.put("/v4/msg/gethistory", this::chatHistory);
        routes.put("/v4/msg/setwelcomemsg", this::chatSetWelcomeMsg);
        routes.put("/v4/msg/invitecontacts", (me, a) -> ok());
        routes.put("/v4/msg/getbyfeed", this::chatsByFeed);
        routes.put("/v4/msg/publicgroups", this::publicGroups);
        // Paged with 16 items by default, unlike the other lists, and with no name filter.
        routes.put("/v4/msg/publicgroupsmore", (me, a) -> ok().put("chatIds", chatIds(page(publicChats(a.optString("chatType"), ""), a.optInt("start"), a.optInt("limit", 16)))));
        // Here the text and the paging are read from the "search" object, not from the top level
        // of the body.
        routes.put("/v4/msg/searchgroups", (me, a) -> ok().put("chatIds", chatIds(page(publicChats(a.optString("chatType"), search(a).optString("text")), search(a).optInt("start"), search(a).optInt("limit", 20)))));
        routes.put("/v4/msg/userpublicgroups", (me, a) -> ok());
        // The feed users are those a custom feed link made.
        routes.put("/v4/feed/list", (me, a) -> ok().put("categories", feedCategories()));
        routes.put("/v4/feed/intro", (me, a) -> ok().put("categories", feedCategories()));
        routes.put("/v4/feed/search", (me, a) -> ok().put("users", ids(page(feedsNamed(search(a).optString("text")), search(a).optInt("start"), search(a).optInt("limit", 20)))));
        routes.put("/v4/feed/customadd", this::customFeedAdd);
        routes.put("/v4/trends/info", this::trendsInfo);
        routes.put("/v4/trends/get", this::trends);
        routes.put("/v4/upload/media", this::uploadMedia);
        routes.put("/v4/upload/image", this::uploadImage);
        routes.put("/v4/s/create", this::shortUrlCreate);
    }

    /**
     * True for a routed endpoint or one of the four that handle answers itself; handle expects
     * only endpoints for which this is true.
     */
    boolean isRoute(String endpoint) {
        return routes.containsKey(endpoint) || endpoint.equals("/v4/user/new") || endpoint.equals("/v4/user/verify")
                || endpoint.equals("/v4/user/referrer") || endpoint.equals("/logs/app-live");
    }

    /**
     * Answers one request. endpoint is the path without the signature segment; body is the exact
     * body the signature covers. The pushes the request causes are added to pushesOut.
     */
    synchronized JSONObject handle(String endpoint, String signature, String body, List<Push> pushesOut) throws JSONException {
        // A body that is not a JSON object is answered with 102 before the push list is taken
        // over, so that request queues no pushes.
        JSONObject args;
        try {
            args = new JSONObject(body);
        } catch (JSONException e) {
            return error(ERROR_BAD_REQUEST, "the body is not a JSON object");
        }
        pushes = pushesOut;

        // Registration and logging are answered before any user lookup, since a caller of these
        // has no userId yet; user/new and user/verify check their own signatures with the key
        // parts of the request or candidate.
        switch (endpoint) {
            case "/v4/user/new":
                return userNew(args, body, signature);
            case "/v4/user/verify":
                return userVerify(args, body, signature);
            case "/v4/user/referrer":
            case "/logs/app-live":
                // Sent before registration too, when no key exists yet, so not checked.
                logs.add(args.put("endpoint", endpoint));
                return ok();
        }

        // A request from a just-verified app may carry only its candidateId; the candidate's
        // userId, set by userVerify, then names the user. A candidate not yet verified has a null
        // userId and finds no user.
        User me = users.get(args.optString("userId"));
        if (me == null) {
            Candidate candidate = candidates.get(args.optString("candidateId"));
            me = candidate == null ? null : users.get(candidate.userId);
        }
        if (me == null) {
            // 501 makes the app drop its identity and register again, as after userDelete.
            return error(ERROR_UNKNOWN_USER, "unknown user");
        }
        // The key is the stored phone, adId and code of the user, unless the body itself carries
        // phoneNumber, adId or smsCode.
        if (!isSigned(body, signature, args, me.phone, me.adId, me.code)) {
            return error(ERROR_SIGNATURE, "bad signature");
        }
        return routes.get(endpoint).run(me, args);
    }

    /**
     * The check HttpJson's signing asks for: each key part comes from the body when the body has
     * it, otherwise from what the server knows.
     */
    static boolean isSigned(String body, String signature, JSONObject args, String phone, String adId, String code) {
        // Each part falls back to the given value only when the body lacks the key. For instance,
        // with no such keys in the body and phone "+15550100", adId "a1" and code "0420" stored,
        // the key is "+15550100a10420".
        String key = args.optString("phoneNumber", phone) + args.optString("adId", adId) + args.optString("smsCode", code);
        // An empty signature never passes; the hex comparison ignores case, so upper- and
        // lower-case digests both match.
        return signature.length() > 0 && signature.equalsIgnoreCase(ChatServer.hmacHex(key, body));
    }

    // region Registration

    private JSONObject userNew(JSONObject a, String body, String signature) throws JSONException {
        // The number is required, since it is both the first part of the signing key and the key
        // of the outbox.
        String phone = a.optString("phoneNumber");
        if (phone.length() == 0) {
            return error(ERROR_BAD_REQUEST, "no phoneNumber");
        }
        // A new caller has no code yet, so the key is the number and the body's adId only (smsCode
        // if the body has one).
        if (!isSigned(body, signature, a, phone, "", "")) {
            return error(ERROR_SIGNATURE, "bad signature");
        }
        // The method after the last failed one is chosen, wrapping round the list; an absent or
        // unknown lastFailedMethod gives the first. For instance, "sila:delayed" is the eighth, so
        // (7 + 1) % 8 = 0 picks "twilio:sms".
        int index = 0;
        String lastFailed = a.optString("lastFailedMethod");
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i].equals(lastFailed)) {
                index = (i + 1) % METHODS.length;
            }
        }
        Candidate c = new Candidate();
        c.id = newId();
        c.phone = phone;
        c.adId = a.optString("adId");
        c.method = METHODS[index];
        // Four digits, zero-padded: a draw of 42 gives "0042".
        c.code = String.format("%04d", random.nextInt(10000));
        candidates.put(c.id, c);
        // Only the newest code per number is kept; a second user/new for the number replaces it,
        // though the older candidate still holds its own code.
        outbox.put(phone, c.code);
        return ok().put("candidateId", c.id).put("phoneValidation", c.method).put("nextMethod", METHODS[(index + 1) % METHODS.length]);
    }

    /**
     * The typed code is not in the body: it is the last part of the signing key. Methods checked
     * by a third-party SDK (checkMobi, sinch) make the app use the phone number as the code.
     */
    private JSONObject userVerify(JSONObject a, String body, String signature) throws JSONException {
        // An unknown candidate gets the same 130 as a wrong code.
        Candidate c = candidates.get(a.optString("candidateId"));
        if (c == null) {
            return error(ERROR_BAD_CODE, "unknown candidate");
        }
        String code = null;
        // First tried with the code sent by SMS as the last key part.
        if (isSigned(body, signature, a, c.phone, c.adId, c.code)) {
            code = c.code;
        } else if ((c.method.startsWith("checkMobi:") || c.method.startsWith("sinch:")) && isSigned(body, signature, a, c.phone, c.adId, c.phone)) {
            code = c.phone;
        }
        if (code == null) {
            return error(ERROR_BAD_CODE, "bad code");
        }
        // A number that is already registered gets its old account back, with its id, chats and
        // contacts; only adId, code and token are renewed.
        User u = userByPhone(c.phone);
        if (u == null) {
            u = new User();
            u.id = newId();
            u.phone = c.phone;
            users.put(u.id, u);
        }
        u.adId = a.optString("adId", c.adId);
        // The accepted code becomes the last part of the key that every later request of this user
        // is signed with.
        u.code = code;
        // A new token on each verification.
        u.token = newId();
        // Links the candidate to the user, so requests that carry only the candidateId resolve in
        // handle.
        c.userId = u.id;
        // The app reads isCompleteProfile true as "go and complete the profile".
        return ok().put("isSuccess", true).put("userId", u.id).put("userIdToken", u.token)
                .put("isCompleteProfile", !u.isProfileComplete).put("isBackupExist", u.backupAccount.length() > 0);
    }

    private JSONObject completeProfile(User me, JSONObject a) throws JSONException {
        // The profile fields come from the "data" object of the body.
        applyProfile(me, data(a));
        // Only users with a complete profile are listed by people.
        me.isProfileComplete = true;
        return ok().put("userId", me.id).put("userIdToken", me.token);
    }

    private void applyProfile(User me, JSONObject d) {
        // Each field keeps its old value when the key is absent; an empty string present in the
        // body does clear it.
        me.name = d.optString("name", me.name);
        me.tagline = d.optString("taglineText", me.tagline);
        me.icon = d.optString("icon", me.icon);
    }

    /**
     * Sticker and mask urls point under /files/ of this server's base url; the counts, four
     * stickers and two masks, are fixed.
     */
    private JSONObject settings(User me, JSONObject a) throws JSONException {
        String base = server.baseUrl() + "/files/";
        JSONArray stickerImages = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            stickerImages.put(obj("url", base + "sticker" + i + ".png", "alt", "sticker " + i, "width", 128, "height", 128));
        }
        JSONArray maskImages = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            maskImages.put(obj("name", "mask" + i, "iconBig", base + "mask" + i + ".png", "iconSmall", base + "mask" + i + ".png", "width", 128, "height", 128));
        }
        // With no such system property set, the HMAC key is the empty string.
        String secret = System.getProperty(ChatServer.FIREBASE_SECRET_PROPERTY, "");
        // customAuthToken is the user id, a dot, and the lower-case hex HMAC of the id under that
        // secret.
        return ok().put("feature", new JSONArray().put(privateMessages(me)))
                .put("isRateUsPopupEnabled", true).put("isShowMenuItemRateUs", true).put("isResetUpdateContactsNeeded", false)
                .put("searchImages", new JSONObject())
                .put("stickers", new JSONArray().put(obj("name", "stickers", "title", "Stickers", "images", stickerImages)))
                .put("masks", new JSONArray().put(obj("name", "masks", "title", "Masks", "iconOn", base + "mask1.png", "iconOff", base + "mask2.png", "images", maskImages)))
                .put("callLogTopX", 12)
                .put("customAuthToken", me.id + "." + ChatServer.hmacHex(secret, me.id).toLowerCase())
                .put("isChatWithEverybodyAllowed", me.isChatWithEverybodyAllowed);
    }

    private JSONObject userUpdate(User me, JSONObject a) throws JSONException {
        JSONObject d = data(a);
        // Tested with has() so that an update without the key keeps the token, while an empty
        // value clears it.
        if (d.has("pushToken")) {
            me.pushToken = d.optString("pushToken");
        }
        // A geo object sets both coordinates at once.
        JSONObject geo = d.optJSONObject("geo");
        if (geo != null) {
            me.latitude = geo.optDouble("latitude");
            me.longitude = geo.optDouble("longitude");
        }
        JSONObject settings = d.optJSONObject("privateMessagesSettings");
        // Missing settings or a missing blockedUsers object give no keys, so nothing changes; a
        // true value blocks the user and any other value unblocks him.
        JSONObject blocked = settings == null ? null : settings.optJSONObject("blockedUsers");
        for (String id : keys(blocked)) {
            if (blocked.optBoolean(id)) {
                me.blockedUsers.put(id, true);
            } else {
                me.blockedUsers.remove(id);
            }
        }
        // Tested with has() so an update that leaves the flag out keeps it.
        if (d.has("isChatWithEverybodyAllowed")) {
            me.isChatWithEverybodyAllowed = d.optBoolean("isChatWithEverybodyAllowed");
        }
        // The name, tagline and icon can be changed here as well as by completeprofile.
        applyProfile(me, d);
        return ok();
    }

    private JSONObject userDelete(User me, JSONObject a) throws JSONException {
        // The chats stay, with their messages; the user only leaves their member lists, and his
        // later requests get 501.
        users.remove(me.id);
        for (Chat c : chats.values()) {
            c.members.remove(me.id);
        }
        return ok();
    }

    // endregion

    // region Users and contacts

    private JSONObject userInfo(User me, JSONObject a) throws JSONException {
        JSONArray result = new JSONArray();
        // Each item may be a plain user id or an object with "userId"; ids that are not registered
        // are left out of the reply.
        JSONArray d = a.optJSONArray("data");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONObject item = d.optJSONObject(i);
            User u = users.get(item == null ? d.optString(i) : item.optString("userId"));
            if (u != null) {
                // "type" is "customFeed" when the user is one of the feed users made by
                // customFeedAdd.
                result.put(obj("_id", u.id, "firstName", u.name, "icon", u.icon, "taglineText", u.tagline, "tagline", obj("text", u.tagline),
                        "type", feeds.containsValue(u) ? "customFeed" : "user", "feature", new JSONArray().put(privateMessages(u))));
            }
        }
        return ok().put("users", result);
    }

    private JSONObject privateMessages(User u) throws JSONException {
        return obj("name", "privateMessages", "blockedUsers", new JSONObject(u.blockedUsers), "isChatWithEverybodyAllowed", u.isChatWithEverybodyAllowed);
    }

    /** Keeps the address book PhoneContacts reads: {contactId: {contactId, name, phones[], emails[]}}. */
    private JSONObject contactsSync(User me, JSONObject a) throws JSONException {
        // The sync replaces the whole address book; entries that are not JSON objects are dropped.
        JSONObject contacts = a.optJSONObject("contacts");
        me.contacts.clear();
        for (String id : keys(contacts)) {
            if (contacts.optJSONObject(id) != null) {
                me.contacts.put(id, contacts.optJSONObject(id));
            }
        }
        return ok();
    }

    /**
     * The synced contacts matching "search", each with the userId of the registered user owning
     * one of its phones (or null). "from" is the offset of the page.
     */
    private JSONObject searchContacts(User me, JSONObject a) throws JSONException {
        // Matched without regard to case on the name; the phones are matched on their JSON text,
        // so a digit string finds any number containing it.
        String text = a.optString("search").toLowerCase();
        String type = a.optString("type", "all");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject contact : me.contacts.values()) {
            JSONArray phones = array(contact.optJSONArray("phones"));
            JSONArray emails = array(contact.optJSONArray("emails"));
            if (text.length() > 0 && !contact.optString("name").toLowerCase().contains(text) && !phones.toString().contains(text)) {
                continue;
            }
            User u = null;
            // The first phone that belongs to a registered user links the contact to him.
            for (int i = 0; u == null && i < phones.length(); i++) {
                u = userByPhone(phones.optString(i));
            }
            // My own entry is never listed; "users" keeps only linked contacts, "contacts" only
            // unlinked ones, and any other type keeps both.
            if (u == me || (type.equals("users") && u == null) || (type.equals("contacts") && u != null)) {
                continue;
            }
            String id = contact.optString("contactId");
            rows.add(obj("userId", u == null ? JSONObject.NULL : u.id, "contactId", id, "iconContactId", id, "name", contact.optString("name"),
                    "phones", texts(phones), "emails", texts(emails), "photoUri", "", "whatsAppContact", false));
        }
        // Sorted by name without regard to case before paging, so the pages are stable across
        // calls while the book is unchanged.
        Collections.sort(rows, (x, y) -> x.optString("name").compareToIgnoreCase(y.optString("name")));
        int from = 0;
        try {
            // "from" is read as text; "50" gives the second page, rows 50 to 99.
            from = Integer.parseInt(a.optString("from", "0"));
        } catch (NumberFormatException e) {
            // An unreadable offset starts at the first page.
        }
        return ok().put("data", new JSONArray(page(rows, from, CONTACTS_PAGE)));
    }

    private JSONObject searchUsers(User me, JSONObject a) throws JSONException {
        JSONObject s = search(a);
        // An empty search text matches every named user, since every name contains "".
        return ok().put("users", userIds(page(usersNamed(s.optString("text"), me), s.optInt("start"), s.optInt("limit", 20))));
    }

    private JSONObject people(User me, JSONObject a) throws JSONException {
        List<User> list = new ArrayList<>();
        String filter = a.optString("filter", "all");
        // "around_me" lists located users nearest first; any other filter lists all users in
        // registration order.
        for (User u : filter.equals("around_me") ? withGeo(me) : users.values()) {
            if (u == me || !u.isProfileComplete || me.excluded.contains(u.id) || me.blockedUsers.containsKey(u.id)) {
                continue;
            }
            // "may_know" keeps a user when either of us has the other's number in the address
            // book.
            if (filter.equals("may_know") && !hasContact(me, u.phone) && !hasContact(u, me.phone)) {
                continue;
            }
            list.add(u);
        }
        return ok().put("users", userIds(page(list, a.optInt("start"), a.optInt("limit", 20))));
    }

    private JSONObject exclude(User me, JSONObject a) throws JSONException {
        JSONArray d = array(a.optJSONArray("data"));
        for (int i = 0; i < d.length(); i++) {
            JSONObject item = d.optJSONObject(i);
            if (item != null) {
                // Excluded users are kept only out of people; search and the maps still list them.
                me.excluded.add(item.optString("userId"));
            }
        }
        return ok();
    }

    /** Users with a location, nearest to me first (when I have one). */
    private List<User> withGeo(final User me) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            // Only users with a location count, and never the asker.
            if (u.latitude != null && u != me) {
                list.add(u);
            }
        }
        // Without a location of my own the list keeps registration order.
        if (me.latitude != null) {
            Collections.sort(list, (x, y) -> Double.compare(distance(me, x), distance(me, y)));
        }
        return list;
    }

    private static double distance(User a, User b) {
        // A squared flat distance, used only for ordering, so no root is taken. Longitude is
        // scaled by the cosine of my latitude: at latitude 60 a user one degree east scores 0.25
        // and one a degree north scores 1, so the eastern one sorts first.
        double dLat = a.latitude - b.latitude;
        double dLon = (a.longitude - b.longitude) * Math.cos(Math.toRadians(a.latitude));
        return dLat * dLat + dLon * dLon;
    }

    /** Countries of the Arab world, whose feeds the map lists after a country's own. */
    private static final List<String> ARAB_COUNTRIES = java.util.Arrays.asList("DZA", "BHR", "COM", "DJI", "EGY", "IRQ", "JOR",
            "KWT", "LBN", "LBY", "MRT", "MAR", "OMN", "PSE", "QAT", "SAU", "SOM", "SDN", "SYR", "TUN", "ARE", "YEM");

    /**
     * A located user's country (ISO 3166 alpha-3, as the app's country names are keyed): the app
     * sends only coordinates, so it is his phone number's country; "" when that has none.
     */
    private static String country(User u) {
        try {
            // The phone's two-letter code is turned into three letters, e.g. "il" from a +972
            // number gives "ISR"; a code with no three-letter form throws MissingResourceException
            // and gives "".
            return new java.util.Locale("", phoneCountry(u.phone)).getISO3Country();
        } catch (java.util.MissingResourceException e) {
            return "";
        }
    }

    /** A located user's city: the tenth of a degree (about 10 km) of latitude and longitude he is in. */
    private static String city(User u) {
        // Locale.ROOT keeps a point as the decimal sign, so 32.08, 34.78 gives "32.1,34.8"
        // whatever the device's locale.
        return String.format(java.util.Locale.ROOT, "%.1f,%.1f", u.latitude, u.longitude);
    }

    /** The users of the list in the request's country and, when it names one, city. */
    private static List<User> inPlace(List<User> list, JSONObject a) {
        List<User> result = new ArrayList<>();
        for (User u : list) {
            // The country must match exactly, so a request without one keeps only users whose
            // phone gives no country; an absent or empty city keeps the whole country.
            if (country(u).equals(a.optString("country")) && (a.optString("city").isEmpty() || city(u).equals(a.optString("city")))) {
                result.add(u);
            }
        }
        return result;
    }

    /** The feeds the users follow: feed users in a chat with one of them. */
    private List<User> feedsOf(List<User> list) {
        // A set, so a feed followed by several of the users, or in several of their chats, is
        // listed once.
        Set<User> result = new LinkedHashSet<>();
        for (Chat c : chats.values()) {
            for (User u : list) {
                if (c.members.containsKey(u.id)) {
                    for (User feed : feeds.values()) {
                        if (c.members.containsKey(feed.id)) {
                            result.add(feed);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The channels the users created. */
    private List<Chat> channelsOf(List<User> list) {
        List<Chat> result = new ArrayList<>();
        for (Chat c : chats.values()) {
            // A channel whose creator was deleted has no user here and is left out.
            if (c.type.equals("channel") && list.contains(users.get(c.createdBy))) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * For zoom "country": "world", one entry per country with located users; for "city": per
     * country of zoomList, one entry per city. Each entry has the box of its users' locations and
     * the clusters of its users, the feeds they follow and the channels they created.
     */
    private JSONObject mapClusters(User me, JSONObject a) throws JSONException {
        boolean isCity = a.optString("zoom").equals("city");
        List<String> zoomList = strings(a.optJSONArray("zoomList"));
        JSONObject data = new JSONObject();
        // A TreeMap, so places come out sorted by key: the country for zoom "country",
        // "country/city" for zoom "city".
        Map<String, List<User>> places = new java.util.TreeMap<>();
        for (User u : withGeo(me)) {
            // For zoom "city" only users in a country of zoomList are placed.
            if (!isCity || zoomList.contains(country(u))) {
                places.computeIfAbsent(country(u) + (isCity ? "/" + city(u) : ""), k -> new ArrayList<>()).add(u);
            }
        }
        // Every requested key starts as an empty array, so a country with no located users still
        // appears in the reply.
        for (String country : isCity ? zoomList : Collections.singletonList("world")) {
            data.put(country, new JSONArray());
        }
        for (Map.Entry<String, List<User>> place : places.entrySet()) {
            List<User> located = place.getValue();
            // The bounds start at the far ends of the valid ranges so the first user sets all
            // four.
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (User u : located) {
                minLat = Math.min(minLat, u.latitude);
                maxLat = Math.max(maxLat, u.latitude);
                minLng = Math.min(minLng, u.longitude);
                maxLng = Math.max(maxLng, u.longitude);
            }
            // A closed ring of five points, longitude before latitude, whose last point repeats
            // the first.
            JSONArray ring = new JSONArray().put(new JSONArray().put(minLng).put(minLat)).put(new JSONArray().put(maxLng).put(minLat))
                    .put(new JSONArray().put(maxLng).put(maxLat)).put(new JSONArray().put(minLng).put(maxLat)).put(new JSONArray().put(minLng).put(minLat));
            JSONArray clusters = new JSONArray();
            cluster(clusters, "users", located.size(), located);
            cluster(clusters, "feeds", feedsOf(located).size(), located);
            cluster(clusters, "channel", channelsOf(located).size(), located);
            // All users of a place share its country, so the first one gives it.
            String country = country(located.get(0));
            JSONObject entry = obj("country", country, "geometry", obj("type", "Polygon", "coordinates", new JSONArray().put(ring)), "clusters", clusters);
            if (isCity) {
                entry.put("city", city(located.get(0)));
            }
            // For zoom "city" the country key was put in data above, since only zoomList countries
            // were placed.
            data.getJSONArray(isCity ? country : "world").put(entry);
        }
        return ok().put("data", data);
    }

    /** Adds a cluster of count items of the type at the middle of the place's users; none for no items. */
    private static void cluster(JSONArray clusters, String type, int count, List<User> located) throws JSONException {
        // A type with no items adds no cluster at all rather than one with count 0.
        if (count == 0) {
            return;
        }
        double lat = 0, lng = 0;
        for (User u : located) {
            // The mean of the place's users, built as a running sum of shares: users at latitudes
            // 10 and 20 give 5 + 10 = 15.
            lat += u.latitude / located.size();
            lng += u.longitude / located.size();
        }
        clusters.put(obj("type", type, "count", count, "text", obj("en", "" + count),
                "location", obj("type", "Point", "coordinates", new JSONArray().put(lng).put(lat))));
    }

    /** The feeds followed in the place, then the other feeds followed in the Arab world. */
    private JSONObject mapFeeds(User me, JSONObject a) throws JSONException {
        // Feeds followed by the users of the requested country and city.
        List<User> country = feedsOf(inPlace(withGeo(me), a));
        List<User> arab = new ArrayList<>();
        for (User u : withGeo(me)) {
            if (ARAB_COUNTRIES.contains(country(u))) {
                arab.add(u);
            }
        }
        // Feeds followed by any located user in an Arab country, less those already in the country
        // list, so no feed is named twice.
        arab = feedsOf(arab);
        arab.removeAll(country);
        return ok().put("country", userIds(country)).put("arab", userIds(arab));
    }

    private List<User> usersNamed(String text, User me) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            // Users without a name are never found, and the match ignores case.
            if (u != me && u.name.length() > 0 && u.name.toLowerCase().contains(text.toLowerCase())) {
                list.add(u);
            }
        }
        return list;
    }

    private User userByPhone(String phone) {
        // The first match in registration order wins.
        for (User u : users.values()) {
            if (isSamePhone(u.phone, phone)) {
                return u;
            }
        }
        return null;
    }

    private static boolean hasContact(User owner, String phone) {
        for (JSONObject contact : owner.contacts.values()) {
            if (hasPhone(contact, phone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares digits only. A number written without its country code matches on its last 7 or
     * more digits, e.g. "055 123 4567" and "+972551234567".
     */
    static boolean isSamePhone(String a, String b) {
        // Only digits count, so spaces, dashes and a leading + are ignored.
        String x = a.replaceAll("[^0-9]", "");
        String y = b.replaceAll("[^0-9]", "");
        // A number with no digits matches nothing, not even another empty one.
        if (x.length() == 0 || y.length() == 0) {
            return false;
        }
        // Leading zeros are dropped from the shorter number before the suffix test. Tracing the
        // example above: "0551234567" is shorter than "972551234567", becomes "551234567", has 9
        // digits and ends both, so the numbers match. With equal lengths the second number is the
        // one trimmed.
        String shorter = x.length() < y.length() ? x.replaceFirst("^0+", "") : y.replaceFirst("^0+", "");
        return x.equals(y) || (shorter.length() >= 7 && (x.endsWith(shorter) && y.endsWith(shorter)));
    }

    // endregion

    // region Chats

    private JSONObject chatCreate(User me, JSONObject a) throws JSONException {
        // Without a chatType a private chat ("pm") is made.
        String type = a.optString("chatType", "pm");
        List<String> others = new ArrayList<>();
        for (String id : strings(a.optJSONArray("users"))) {
            // Unknown ids, my own id and repeats are dropped from the member list.
            if (users.containsKey(id) && !id.equals(me.id) && !others.contains(id)) {
                others.add(id);
            }
        }
        if (type.equals("pm") || type.equals("stream")) {
            if (type.equals("pm") && others.size() != 1) {
                return error(ERROR_BAD_REQUEST, "a private chat needs one other user");
            }
            // One pm per pair of users and one stream per user: an existing one is returned.
            for (Chat c : chats.values()) {
                boolean isSame = type.equals("stream") ? c.createdBy.equals(me.id)
                        : c.members.size() == 2 && c.members.containsKey(me.id) && c.members.containsKey(others.get(0));
                if (c.type.equals(type) && isSame) {
                    me.hiddenChats.remove(c.id);
                    // An existing chat is returned as it is, with no version change and no pushes.
                    return chatReply(me, c, groupInfo(c, "createGroup", c.members.keySet())).put("isLimitReached", false);
                }
            }
            // The creator is admin of a stream, not of a pm. A new pm or stream pushes nothing;
            // the other user first hears of it with a message.
            Chat c = newChat(type, me, type.equals("stream"));
            if (type.equals("pm")) {
                c.members.put(others.get(0), false);
            }
            return chatReply(me, c, groupInfo(c, "createGroup", c.members.keySet())).put("isLimitReached", false);
        }
        // Every other type is a group whose creator is admin.
        Chat c = newChat(type, me, true);
        c.name = a.optString("name");
        c.icon = a.optString("icon");
        c.description = a.optString("description");
        c.chatCreateType = a.optString("chatCreateType");
        boolean isLimitReached = false;
        for (String id : others) {
            // The creator counts toward the limit, so at most 255 others join; the rest are left
            // out and isLimitReached tells the app.
            if (c.members.size() >= GROUP_LIMIT) {
                isLimitReached = true;
                break;
            }
            c.members.put(id, false);
        }
        // All members are both the targets and the ones told of the new group, the creator being
        // skipped by groupChange.
        return groupChange(me, c, "createGroup", c.members.keySet(), c.members.keySet()).put("isLimitReached", isLimitReached);
    }

    private Chat newChat(String type, User creator, boolean isCreatorAdmin) {
        Chat c = new Chat();
        c.id = newId();
        c.type = type;
        c.createdBy = creator.id;
        // The invite token is a separate random id, so knowing the chat id is not enough to join.
        c.token = newId();
        c.members.put(creator.id, isCreatorAdmin);
        chats.put(c.id, c);
        return c;
    }

    /**
     * Stores the message and pushes it to every other member, except those who blocked the
     * sender. A member who removed the chat gets it back.
     */
    private JSONObject chatAdd(User me, JSONObject a) throws JSONException {
        Chat c = chats.get(a.optString("chatId"));
        // Only members may write to a chat.
        if (c == null || !c.members.containsKey(me.id)) {
            return error(ERROR_NOT_FOUND, "no such chat");
        }
        long now = System.currentTimeMillis();
        // The app's hashKey is kept when sent, so its acknowledgments can name the line; otherwise
        // a new id is given.
        String hashKey = a.optString("hashKey", newId());
        // createdAt is sent as text in milliseconds.
        JSONObject packet = obj("chatId", c.id, "message", a.optString("message"), "userId", me.id, "hashKey", hashKey, "createdAt", "" + now);
        JSONObject media = a.optJSONObject("media");
        if (media != null) {
            // Media is stored as JSON text, which posts() parses back.
            packet.put("media", media.toString());
        }
        c.messages.add(packet);
        c.lastMessageAt = now;
        for (String id : c.members.keySet()) {
            User u = users.get(id);
            // Skipped: deleted members, the sender, and members who blocked the sender.
            if (u == null || u == me || u.blockedUsers.containsKey(me.id)) {
                continue;
            }
            u.hiddenChats.remove(c.id);
            // The push carries the common chat fields and then every packet field as text.
            Map<String, String> data = pushData("message", c, me.id);
            for (String key : keys(packet)) {
                data.put(key, packet.optString(key));
            }
            // A private chat's first line from someone not in the receiver's contacts.
            data.put("isStranger", "" + (c.type.equals("pm") && c.messages.size() == 1 && !hasContact(u, me.phone)));
            // Receivers without a push token get nothing, but the message stays in the history.
            push(u, data);
        }
        return ok().put("chatId", c.id).put("hashKey", hashKey).put("createdAt", "" + now);
    }

    /** Pushes to the sender that the lines hashKeys were read (state 2) by me. */
    private JSONObject chatAcknowledge(User me, JSONObject a) throws JSONException {
        Chat c = chats.get(a.optString("chatId"));
        User sender = users.get(a.optString("senderUserId"));
        if (c == null || sender == null || !c.members.containsKey(me.id)) {
            return error(ERROR_NOT_FOUND, "no such chat or sender");
        }
        Map<String, String> data = pushData("acknowledgment", c, me.id);
        // The keys travel as the JSON text of the array, "[]" when none were sent.
        data.put("hashKeys", array(a.optJSONArray("hashKeys")).toString());
        data.put("state", "" + a.optInt("state", 2));
        push(sender, data);
        return ok();
    }

    private JSONObject chatList(User me, JSONObject a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Chat c : chats.values()) {
            if (!c.members.containsKey(me.id) || me.hiddenChats.contains(c.id)) {
                continue;
            }
            JSONObject userIds = new JSONObject();
            for (String id : c.members.keySet()) {
                // Members are sent as an object of id to true, not as the admin flags.
                userIds.put(id, true);
            }
            JSONObject item = obj("chatId", c.id, "isEnabled", true, "userIds", userIds, "type", c.type, "chatType", c.type,
                    "createdAt", "" + c.createdAt, "extraData", new JSONObject(), "isAutoSubscribed", false);
            if (c.lastMessageAt > 0) {
                item.put("lastMessage", "" + c.lastMessageAt);
            }
            list.put(item);
        }
        JSONArray suggestedUsers = new JSONArray();
        JSONArray suggestedContacts = new JSONArray();
        // Each phone of a registered user other than me suggests that user; each unregistered
        // phone suggests the first of my contacts holding it; my own number suggests nothing.
        for (String phone : strings(a.optJSONArray("phoneNumbers"))) {
            User u = userByPhone(phone);
            if (u != null && u != me) {
                suggestedUsers.put(u.id);
            } else if (u == null) {
                for (JSONObject contact : me.contacts.values()) {
                    if (hasPhone(contact, phone)) {
                        suggestedContacts.put(contact);
                        break;
                    }
                }
            }
        }
        return ok().put("data", list).put("users", suggestedUsers).put("contacts", suggestedContacts);
    }

    private static boolean hasPhone(JSONObject contact, String phone) {
        JSONArray phones = array(contact.optJSONArray("phones"));
        for (int i = 0; i < phones.length(); i++) {
            if (isSamePhone(phones.optString(i), phone)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject chatGet(User me, JSONObject a) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : strings(a.optJSONArray("chatIds"))) {
            Chat c = chats.get(id);
            // Unknown ids are skipped, and a chat is returned to non-members too, with an empty
            // memberStatus.
            if (c != null) {
                result.put(chatJson(c, me));
            }
        }
        return ok().put("chats", result);
    }

    private JSONObject chatJson(Chat c, User me) throws JSONException {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Boolean> m : c.members.entrySet()) {
            members.put(obj("userId", m.getKey(), "isAdmin", m.getValue()));
        }
        // followCount is always 0.
        return obj("chatId", c.id, "chatType", c.type, "name", c.name, "icon", c.icon, "description", c.description,
                "users", members, "chatToken", c.token, "memberStatus", c.members.containsKey(me.id) ? "member" : "",
                "memberCount", c.members.size(), "followCount", 0, "createdBy", c.createdBy, "createdAt", "" + c.createdAt,
                "welcomeMsg", c.welcomeMsg, "chatCreateType", c.chatCreateType, "version", c.version);
    }

    /**
     * One change of ChatUpdateMethod (its wire string in "method"). Only admins may change a
     * chat. Members before the change hear of it, so a removed user learns he was removed.
     */
    private JSONObject chatUpdate(User me, JSONObject a) throws JSONException {
        Chat c = chats.get(a.optString("chatId"));
        if (c == null) {
            return error(ERROR_NOT_FOUND, "no such chat");
        }
        // A non-member's entry is null and a plain member's is false, so both are refused.
        if (!Boolean.TRUE.equals(c.members.get(me.id))) {
            return error(ERROR_NOT_ALLOWED, "only admins may change the chat");
        }
        JSONArray d = array(a.optJSONArray("data"));
        // Copied before the change, so a removed user is still told and members added below are
        // told as well.
        Set<String> notify = new LinkedHashSet<>(c.members.keySet());
        // The first item of "data" is the new name or icon, or the user id acted on.
        String target = d.optString(0);
        boolean isLimitReached = false;
        String action;
        List<String> targets = new ArrayList<>();
        switch (a.optString("method")) {
            case "updateName":
                c.name = target;
                action = "changeGroupName";
                break;
            case "updateIcon":
                c.icon = target;
                action = "changeGroupIcon";
                break;
            case "addUsers":
            case "addUsersManual":
            case "addUsersAuto":
                for (String id : strings(d)) {
                    // Unknown users and members already in the chat are skipped without counting
                    // toward the limit.
                    if (!users.containsKey(id) || c.members.containsKey(id)) {
                        continue;
                    }
                    if (c.members.size() >= GROUP_LIMIT) {
                        isLimitReached = true;
                        break;
                    }
                    c.members.put(id, false);
                    // Adding a user lifts a ban from an earlier removal, and his hidden copy of
                    // the chat comes back.
                    c.banned.remove(id);
                    targets.add(id);
                    users.get(id).hiddenChats.remove(c.id);
                }
                notify.addAll(targets);
                action = "addUser";
                break;
            case "removeUser":
            case "addAdmin":
            case "removeAdmin":
                if (!c.members.containsKey(target)) {
                    return error(ERROR_NOT_FOUND, "not a member");
                }
                targets.add(target);
                if (a.optString("method").equals("removeUser")) {
                    c.members.remove(target);
                    // A removed user is also banned, so he cannot rejoin by token until an admin
                    // adds him again.
                    c.banned.add(target);
                    action = "deleteUser";
                } else {
                    // addAdmin sets the flag to true and removeAdmin to false.
                    c.members.put(target, a.optString("method").equals("addAdmin"));
                    action = c.members.get(target) ? "setAdmin" : "unsetAdmin";
                }
                break;
            case "updatePublicGroupDetails":
                // The details object is the first item of "data"; each field absent from it keeps
                // its old value.
                JSONObject details = d.optJSONObject(0) == null ? new JSONObject() : d.optJSONObject(0);
                c.name = details.optString("name", c.name);
                c.icon = details.optString("icon", c.icon);
                c.description = details.optString("description", c.description);
                // Only a conversion to public is handled; any other "convert" value leaves the
                // type.
                if (details.optString("convert").equals("toPublic")) {
                    c.type = "publicGroup";
                }
                action = "changeGroupDetails";
                break;
            case "revokeChatInviteLink":
                // A new token makes earlier invite links answer 141 on join.
                c.token = newId();
                action = "revokeChatInviteLink";
                break;
            default:
                return error(ERROR_BAD_REQUEST, "unknown method");
        }
        return groupChange(me, c, action, targets, notify).put("isLimitReached", isLimitReached);
    }

    private JSONObject chatExit(User me, JSONObject a) throws JSONException {
        Chat c = chats.get(a.optString("chatId"));
        if (c == null || !c.members.containsKey(me.id)) {
            return error(ERROR_NOT_FOUND, "not a member");
        }
        c.members.remove(me.id);
        // When the last admin leaves, the member who joined first becomes admin: of A (admin), B
        // and C, A leaving makes B admin. An emptied chat stays with no members.
        if (!c.members.isEmpty() && !c.members.containsValue(true)) {
            c.members.put(c.members.keySet().iterator().next(), true);
        }
        // Members are told unless the body sets isNotifyMembers to false; the leaver is already
        // out of the list.
        Collection<String> notify = a.optBoolean("isNotifyMembers", true) ? c.members.keySet() : Collections.<String>emptySet();
        return groupChange(me, c, "leaveGroup", Collections.singletonList(me.id), notify);
    }

    /**
     * Joins a public chat by its token. Errors: 141 bad token, 142 banned, 143 already joined,
     * 144 limit reached.
     */
    private JSONObject chatJoin(User me, JSONObject a) throws JSONException {
        Chat c = null;
        // Any chat whose token matches is found, whatever its type.
        for (Chat chat : chats.values()) {
            if (chat.token.equals(a.optString("chatToken"))) {
                c = chat;
            }
        }
        // The checks run in this order, so a banned user gets 142 even when the chat is full.
        if (c == null) {
            return error(141, "bad chat token");
        } else if (c.banned.contains(me.id)) {
            return error(142, "banned from this chat");
        } else if (c.members.containsKey(me.id)) {
            return error(143, "already joined");
        } else if (c.members.size() >= GROUP_LIMIT) {
            return error(144, "the chat is full");
        }
        c.members.put(me.id, false);
        me.hiddenChats.remove(c.id);
        // Every member, the new one included, is named as notified; groupChange skips me.
        return groupChange(me, c, "addUser", Collections.singletonList(me.id), c.members.keySet());
    }

    private JSONObject chatHistory(User me, JSONObject a) throws JSONException {
        JSONArray history = new JSONArray();
        for (Chat c : chats.values()) {
            // The chat is found by its id or by its invite token.
            if (c.id.equals(a.optString("chatId")) || c.token.equals(a.optString("chatToken"))) {
                // Non-members may read only public groups.
                if (!c.members.containsKey(me.id) && !c.type.equals("publicGroup")) {
                    return error(ERROR_NOT_ALLOWED, "not a member");
                }
                // At most the last 100 messages, oldest first, each wrapped as {"packet": ...}.
                for (JSONObject packet : c.messages.subList(Math.max(0, c.messages.size() - 100), c.messages.size())) {
                    history.put(obj("packet", packet));
                }
            }
        }
        // "posts" is always empty.
        return ok().put("chats", history).put("posts", new JSONArray());
    }

    private JSONObject chatSetWelcomeMsg(User me, JSONObject a) throws JSONException {
        Chat c = chats.get(a.optString("chatId"));
        // A missing chat gets the same 120 as a non-admin.
        if (c == null || !Boolean.TRUE.equals(c.members.get(me.id))) {
            return error(ERROR_NOT_ALLOWED, "only admins may change the chat");
        }
        c.welcomeMsg = a.optString("msg");
        return ok();
    }

    /**
     * The feed user a link names: the provider's host ("youtube" is youtube.com) with an account
     * as the last part of its path; one user per provider and account. Error 50: no such feed.
     */
    private JSONObject customFeedAdd(User me, JSONObject a) throws JSONException {
        java.net.URI uri;
        try {
            uri = new java.net.URI(a.optString("url").contains("://") ? a.optString("url") : "https://" + a.optString("url"));
        } catch (java.net.URISyntaxException e) {
            return error(50, "feed not found");
        }
        String host = uri.getHost() == null ? "" : uri.getHost().replaceFirst("^(www|m|mobile)\\.", "");
        // Leading and trailing slashes are trimmed before splitting, so the account is the last
        // path part even with a trailing slash.
        String[] path = (uri.getPath() == null ? "" : uri.getPath()).replaceAll("^/+|/+$", "").split("/+");
        String account = path[path.length - 1].replaceFirst("^@", "");
        // The host must be exactly the provider plus ".com"; a link with no path gives an empty
        // account and error 50.
        if (!host.equals(a.optString("provider") + ".com") || account.isEmpty()) {
            return error(50, "feed not found");
        }
        User feed = feeds.get(host + "/" + account.toLowerCase());
        if (feed == null) {
            feed = new User();
            feed.id = newId();
            // The account keeps its case as the name, although the key is lower case.
            feed.name = account;
            feed.isProfileComplete = true;
            users.put(feed.id, feed);
            feeds.put(host + "/" + account.toLowerCase(), feed);
        }
        return ok().put("userId", feed.id);
    }

    /** The channels and public groups that have the feed as a member, and my chats that have it. */
    private JSONObject chatsByFeed(User me, JSONObject a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Chat c : chats.values()) {
            if (c.members.containsKey(a.optString("feedId")) && (c.members.containsKey(me.id) || c.type.equals("channel") || c.type.equals("publicGroup"))) {
                list.put(chatJson(c, me));
            }
        }
        return ok().put("chats", list);
    }

    /**
     * The posts of the feed "feedId": the news lines (media type "news") the server carries that
     * name the feed in their media, or that the feed sent; one per url, newest first, paged by
     * start and limit. A list of feedIds is answered with a list of pages, one per feed.
     */
    private JSONObject trendsInfo(User me, JSONObject a) throws JSONException {
        // "feedId" may be a single id or an array; an array gets one page per feed, all with the
        // same start and limit.
        JSONArray feedIds = a.optJSONArray("feedId");
        if (feedIds == null) {
            return ok().put("posts", posts(a.optString("feedId"), a.optInt("start"), a.optInt("limit", 20)));
        }
        JSONArray pages = new JSONArray();
        for (String feedId : strings(feedIds)) {
            pages.put(posts(feedId, a.optInt("start"), a.optInt("limit", 20)));
        }
        return ok().put("posts", pages);
    }

    private JSONArray posts(String feedId, int start, int limit) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (Chat c : chats.values()) {
            for (JSONObject packet : c.messages) {
                // Packets without media read as "{}"; stored media is always JSON text from
                // chatAdd.
                JSONObject media = new JSONObject(packet.optString("media", "{}"));
                // A line counts for the feed named in its media, or, with no "feedId" there, for
                // its sender; the url set keeps only the first line found per url across every
                // chat.
                if (media.optString("type").equals("news") && media.optString("feedId", packet.optString("userId")).equals(feedId)
                        && urls.add(media.optString("newsUrl"))) {
                    list.add(obj("feedId", feedId, "url", media.opt("newsUrl"), "title", media.opt("title"), "description", media.opt("content"),
                            "imageLink", media.opt("imageUrl"), "createdAt", packet.optString("createdAt")));
                }
            }
        }
        // Sorted newest first by the createdAt text read as milliseconds, then paged.
        Collections.sort(list, (x, y) -> Long.compare(Long.parseLong(y.optString("createdAt")), Long.parseLong(x.optString("createdAt"))));
        return new JSONArray(page(list, start, limit));
    }

    /** The feed users by category: the provider of the link that made each ("youtube" for youtube.com). */
    private Map<String, List<User>> feedsByCategory() {
        Map<String, List<User>> categories = new LinkedHashMap<>();
        // Walked in key order, so categories and their feeds come out alphabetical; the category
        // is the key up to ".com/", so "youtube.com/news" goes to "youtube".
        for (Map.Entry<String, User> feed : new java.util.TreeMap<>(feeds).entrySet()) {
            categories.computeIfAbsent(feed.getKey().replaceFirst("\\.com/.*", ""), k -> new ArrayList<>()).add(feed.getValue());
        }
        return categories;
    }

    private JSONArray feedCategories() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<User>> category : feedsByCategory().entrySet()) {
            list.put(obj("name", category.getKey(), "users", ids(category.getValue())));
        }
        return list;
    }

    private List<User> feedsNamed(String text) {
        List<User> list = new ArrayList<>();
        // Searched category by category, so matches keep the alphabetical order of
        // feedsByCategory.
        for (List<User> category : feedsByCategory().values()) {
            for (User u : category) {
                if (u.name.toLowerCase().contains(text.toLowerCase())) {
                    list.add(u);
                }
            }
        }
        return list;
    }

    /**
     * The trending page of a country ("countryCode"; empty is mine, by my phone number): a row for
     * each feed with posts, a button for each feed category (opened at its first feed with posts),
     * and the other countries of the users held as regions.
     */
    private JSONObject trends(User me, JSONObject a) throws JSONException {
        // Without a countryCode, my phone number's country is used.
        String country = a.optString("countryCode").length() > 0 ? a.optString("countryCode") : phoneCountry(me.phone);
        JSONArray main = new JSONArray();
        JSONArray buttons = new JSONArray();
        for (Map.Entry<String, List<User>> category : feedsByCategory().entrySet()) {
            User opened = null;
            for (User feed : category.getValue()) {
                // A feed gets a row only when it has at least one post.
                if (posts(feed.id, 0, 1).length() > 0) {
                    main.put(obj("feedId", feed.id, "name", category.getKey(), "title", obj("en", feed.name), "openWith", category.getKey()));
                    opened = opened == null ? feed : opened;
                }
            }
            // The button opens the first feed of the category with posts, or its first feed when
            // none has any; every category has at least one feed, since it was made from one.
            buttons.put(obj("feedId", (opened == null ? category.getValue().get(0) : opened).id, "title", obj("en", category.getKey())));
        }
        Set<String> regions = new java.util.TreeSet<>();
        for (User u : users.values()) {
            // Regions are the countries of all users' phones, sorted, leaving out the page's own
            // country and users whose number gives no country.
            String region = phoneCountry(u.phone);
            if (region.length() > 0 && !region.equals(country)) {
                regions.add(region);
            }
        }
        JSONArray regionList = new JSONArray();
        for (String region : regions) {
            regionList.put(countryJson(region));
        }
        return ok().put("main", main).put("buttons", buttons).put("regions", regionList)
                .put("global", countryJson(GLOBAL)).put("country", countryJson(country));
    }

    /** The country of a phone number by its calling code (lower-case ISO 3166 alpha-2, as the trending page's codes are). */
    private static String phoneCountry(String phone) {
        try {
            com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            // With "ZZ" as default region a number is read only with its own + calling code; e.g.
            // +972 gives "IL", returned as "il". A calling code shared by several countries gives
            // its main one.
            return util.getRegionCodeForCountryCode(util.parse(phone, "ZZ").getCountryCode()).toLowerCase();
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            return "";
        }
    }

    private static JSONObject countryJson(String code) throws JSONException {
        // Titles are the country's English name, except "Global" for GLOBAL.
        String title = code.equals(GLOBAL) ? "Global" : new java.util.Locale("", code).getDisplayCountry(java.util.Locale.ENGLISH);
        return obj("countryCode", code, "title", obj("en", title));
    }

    private JSONObject publicGroups(User me, JSONObject a) throws JSONException {
        List<Chat> list = publicChats(a.optString("chatType"), "");
        JSONObject category = obj("name", "all", "title", obj("en", "All"), "displayCount", list.size(), "chatIds", chatIds(list));
        // One category, "all", holding every match, or no category when there are none.
        return ok().put("data", list.isEmpty() ? new JSONArray() : new JSONArray().put(category));
    }

    /**
     * Public groups ("closedGroup" asked) or channels whose name holds text.
     */
    private List<Chat> publicChats(String chatType, String text) {
        // Any chatType but "channel", "closedGroup" included, asks for public groups.
        String type = chatType.equals("channel") ? "channel" : "publicGroup";
        List<Chat> list = new ArrayList<>();
        for (Chat c : chats.values()) {
            // Empty text matches every chat of the type, ignoring case.
            if (c.type.equals(type) && c.name.toLowerCase().contains(text.toLowerCase())) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Applies nothing itself: bumps the chat's version, pushes the group info to each user in
     * notify but me, and returns the reply the app uses for its push to itself.
     */
    private JSONObject groupChange(User me, Chat c, String action, Collection<String> targets, Collection<String> notify) throws JSONException {
        // The bump comes first so the pushes and the reply carry the new version.
        c.version++;
        JSONObject info = groupInfo(c, action, targets);
        // notify may hold users who were deleted; they are skipped, as am I.
        for (String id : notify) {
            User u = users.get(id);
            if (u != null && u != me) {
                Map<String, String> data = pushData("groupInfo", c, me.id);
                data.put("groupInfo", info.toString());
                push(u, data);
            }
        }
        return chatReply(me, c, info);
    }

    private JSONObject groupInfo(Chat c, String action, Collection<String> targets) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : targets) {
            list.put(obj("userId", id));
        }
        return obj("action", action, "chatId", c.id, "chatType", c.type, "name", c.name, "icon", c.icon, "description", c.description,
                "chatCreateType", c.chatCreateType, "chatToken", c.token, "users", list);
    }

    private JSONObject chatReply(User me, Chat c, JSONObject info) throws JSONException {
        return ok().put("chatId", c.id).put("userId", me.id).put("version", c.version).put("chatType", c.type)
                .put("dataType", "groupInfo").put("groupInfo", info);
    }

    private Map<String, String> pushData(String dataType, Chat c, String userId) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("from", "server");
        data.put("dataType", dataType);
        data.put("chatId", c.id);
        data.put("chatType", c.type);
        data.put("userId", userId);
        data.put("version", "" + c.version);
        return data;
    }

    /**
     * Users without a push token are skipped; the push joins the list of the request being
     * answered.
     */
    private void push(User u, Map<String, String> data) {
        if (u.pushToken.length() > 0) {
            pushes.add(new Push(u.pushToken, data));
        }
    }

    // endregion

    // region Uploads, short urls

    /**
     * A PUT slot on the https server for a chat's picture or video ("fileType" jpg or mp4), and
     * the urls it is served from once put.
     */
    private JSONObject uploadMedia(User me, JSONObject a) throws JSONException {
        Chat c = chats.get(a.optString("chatId"));
        if (c == null || !c.members.containsKey(me.id)) {
            return error(ERROR_NOT_FOUND, "no such chat");
        }
        // The file type is cut to letters and digits, so "mp4" gives "<id>.mp4" and anything that
        // looks like a path loses its slashes and dots; the thumbnail takes the same name with
        // "thumb_" before it.
        String name = newId() + "." + a.optString("fileType", "jpg").replaceAll("[^A-Za-z0-9]", "");
        String thumb = "thumb_" + name;
        return ok().put("uploadUrl", server.uploadSlot(name)).put("uploadThumbUrl", server.uploadSlot(thumb))
                .put("mediaUrl", server.fileUrl(name)).put("mediaThumbUrl", server.fileUrl(thumb));
    }

    private JSONObject uploadImage(User me, JSONObject a) throws JSONException {
        // Unlike uploadMedia, no chat is checked and no thumbnail is made.
        String name = newId() + ".jpg";
        return ok().put("url", server.uploadSlot(name)).put("urlIcon", server.fileUrl(name));
    }

    private JSONObject shortUrlCreate(User me, JSONObject a) throws JSONException {
        String url = a.optString("url");
        if (url.length() == 0) {
            // A missing url still returns "success" false next to the error status.
            return error(ERROR_BAD_REQUEST, "no url").put("success", false);
        }
        // Codes count up in base 36 from the number of urls held: the 36th url gets "10".
        String code = Integer.toString(shortUrls.size() + 1, 36);
        shortUrls.put(code, url);
        return ok().put("success", true).put("url", server.baseUrl() + "/s/" + code);
    }

    // endregion

    // region Helpers

    static String newId() {
        // Twelve random bytes as 24 lower-case hex digits.
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b & 0xff));
        }
        return id.toString();
    }

    /**
     * Every success reply is a status with error 0.
     */
    static JSONObject ok() throws JSONException {
        return error(0, "ok");
    }

    static JSONObject error(int code, String message) throws JSONException {
        return obj("status", obj("error", code, "message", message));
    }

    /**
     * The arguments alternate key and value; each key must be a String.
     */
    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject data(JSONObject a) {
        return a.optJSONObject("data") == null ? new JSONObject() : a.optJSONObject("data");
    }

    private static JSONObject search(JSONObject a) {
        return a.optJSONObject("search") == null ? new JSONObject() : a.optJSONObject("search");
    }

    private static JSONArray array(JSONArray a) {
        return a == null ? new JSONArray() : a;
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        // A null object gives no keys, so callers can pass an optional JSON object straight in.
        for (java.util.Iterator<String> it = o == null ? Collections.<String>emptyIterator() : o.keys(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            // A null array gives an empty list; items that are not strings are taken as their
            // text.
            list.add(a.optString(i));
        }
        return list;
    }

    private static JSONArray texts(JSONArray values) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            list.put(obj("text", values.optString(i)));
        }
        return list;
    }

    private static JSONArray userIds(List<User> list) throws JSONException {
        JSONArray result = new JSONArray();
        for (User u : list) {
            result.put(obj("userId", u.id));
        }
        return result;
    }

    private static JSONArray ids(List<User> list) {
        JSONArray result = new JSONArray();
        for (User u : list) {
            result.put(u.id);
        }
        return result;
    }

    private static JSONArray chatIds(List<Chat> list) {
        JSONArray result = new JSONArray();
        for (Chat c : list) {
            result.put(c.id);
        }
        return result;
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        // Start and limit are clamped into the list: for 5 items, start 3 and limit 20 give items
        // 3 and 4, start 9 gives none, and a negative start reads from 0. The result is a view of
        // the list, not a copy.
        int from = Math.min(Math.max(start, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    // endregion
}
