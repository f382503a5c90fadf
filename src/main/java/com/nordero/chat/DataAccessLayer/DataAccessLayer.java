package com.nordero.chat.DataAccessLayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of every DataAccessLayerX. It holds the endpoint urls that subclasses read by name, and
 * the host choice that HttpJson makes for each request.
 */
public class DataAccessLayer {

    // User
    public static final String URL_CHECK_FCM_TOKEN          = "https://apis.chatservice.example/v4/user/checkfcmtoken";
    public static final String URL_DELETE_ACCOUNT           = "https://apis.chatservice.example/v4/user/delete";

    // Chats
    public static final String URL_CHAT_JOIN                = "https://apis.chatservice.example/v4/msg/join";
    public static final String URL_CHAT_SET_WELCOME_MSG     = "https://apis.chatservice.example/v4/msg/setwelcomemsg";
    public static final String URL_CHAT_INVITE_CONTACTS     = "https://apis.chatservice.example/v4/msg/invitecontacts";
    public static final String URL_GET_CHAT_HISTORY         = "https://apis.chatservice.example/v4/msg/gethistory";
    public static final String URL_GET_CHATS_BY_FEED        = "https://apis.chatservice.example/v4/msg/getbyfeed";

    // Public groups and channels
    public static final String URL_PUBLIC_GROUPS            = "https://apis.chatservice.example/v4/msg/publicgroups";
    public static final String URL_PUBLIC_GROUPS_MORE       = "https://apis.chatservice.example/v4/msg/publicgroupsmore";
    public static final String URL_GET_USER_PUBLIC_GROUPS   = "https://apis.chatservice.example/v4/msg/userpublicgroups";

    // Feeds and trends
    public static final String URL_FEED_LIST                = "https://apis.chatservice.example/v4/feed/list";
    public static final String URL_FEED_SEARCH              = "https://apis.chatservice.example/v4/feed/search";
    public static final String URL_CUSTOM_FEED_ADD          = "https://apis.chatservice.example/v4/feed/customadd";
    public static final String URL_GET_INTRO                = "https://apis.chatservice.example/v4/feed/intro";
    public static final String URL_GET_TRENDS_INFO          = "https://apis.chatservice.example/v4/trends/info";

    // People map
    public static final String URL_MAP_USERS                = "https://apis.chatservice.example/v4/map/users";
    public static final String URL_MAP_CLUSTERS             = "https://apis.chatservice.example/v4/map/clusters";
    public static final String URL_MAP_FEEDS                = "https://apis.chatservice.example/v4/map/feeds";
    public static final String URL_MAP_CHANNELS             = "https://apis.chatservice.example/v4/map/channels";
    public static final String URL_MAP_LAST_SEEN            = "https://apis.chatservice.example/v4/map/lastseen";

    /**
     * System property naming the server that takes every backend request, e.g.
     * "http://127.0.0.1:8080". When it is set, the scheme and host of each url are replaced by it
     * and the path is kept, so ".../v4/user/info" goes to "http://127.0.0.1:8080/v4/user/info".
     * When it is unset or empty, each url keeps its own host.
     */
    public static final String SERVER_PROPERTY = "chat.server";

    /**
     * Hosts still to try, per url, as full urls, the current one first. A host marked bad is
     * removed, and an emptied list is built again on the next request for that url.
     */
    private static final HashMap<String, ArrayList<String>> urlHostLists = new HashMap<String, ArrayList<String>>();

    /**
     * The server setting the lists were built with. A change of setting drops every list.
     */
    private static String urlHostListsServer = "";

    /**
     * Returns the full url to request for url: the first host of its list that was not marked
     * bad.
     */
    synchronized static public String getNextUrl(String url) {
        ArrayList<String> hosts = getUrlHostList(url);

        if (hosts.isEmpty()) {
            hosts.add(getServerUrl(url, urlHostListsServer));
        }

        return hosts.get(0);
    }

    /**
     * Drops host from the list of url, so the next request for url goes to the following one.
     */
    synchronized static public void markUrlHostAsBad(String url, String host) {
        getUrlHostList(url).remove(host);
    }

    synchronized static public boolean isNextUrlAvailable(String url) {
        return !getUrlHostList(url).isEmpty();
    }

    synchronized static public boolean isUrlHostListEmpty(String url) {
        return getUrlHostList(url).isEmpty();
    }

    private static ArrayList<String> getUrlHostList(String url) {
        String server = System.getProperty(SERVER_PROPERTY, "");

        if (!server.equals(urlHostListsServer)) {
            urlHostLists.clear();
            urlHostListsServer = server;
        }

        ArrayList<String> hosts = urlHostLists.get(url);

        if (hosts == null) {
            hosts = new ArrayList<String>();
            urlHostLists.put(url, hosts);
        }

        return hosts;
    }

    /**
     * Puts url on the server the "chat.server" property names, as getNextUrl does, for requests
     * that keep no host list. A url already on that server is returned unchanged.
     */
    public static String getServerUrl(String url) {
        return getServerUrl(url, System.getProperty(SERVER_PROPERTY, ""));
    }

    /**
     * Puts url on server, keeping its path and query. An empty server leaves url unchanged.
     * Example: "https://apis.chatservice.example/v4/msg/add" on "http://127.0.0.1:8080/" gives
     * "http://127.0.0.1:8080/v4/msg/add".
     */
    private static String getServerUrl(String url, String server) {
        if (server.length() == 0) {
            return url;
        }

        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        String path = "";
        int schemeEnd = url.indexOf("://");
        int pathStart = url.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);

        if (pathStart >= 0) {
            path = url.substring(pathStart);
        }

        return server + path;
    }
}
