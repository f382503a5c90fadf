/*
 * Drives a map tab that shows location clusters of people, feeds, groups and channels, plus a
 * slide-in list for a tapped cluster. When the camera settles, onMapMoveIdle picks a zoom band
 * (continent, country or city) and fetches clusters for the visible region. addMapData turns them
 * into markers whose icons come from per-type caches and whose visibility follows the persisted
 * filters and the markerTypeVisible table. Tapping a countable cluster stores its type, country
 * and city and pages its members into the list through getNextChunk, which swaps listAdapterData
 * on the UI thread. Background Promise steps that touch the map first wait for onMapReady to set
 * map, and the map and list fetches each keep one request in flight through their promise fields.
 */
package com.nordero.chat.Components.homePeople;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerGeo;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerMapChannels;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerMapClusters;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerMapFeeds;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerMapUsers;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.Components.popups.ComponentPopupPermissionRational;
import com.nordero.chat.Components.progressBar.ComponentProgressBar;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerMapLastSeen;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Images.AsyncImage;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsCountries;
import com.nordero.chat.Utils.UtilsGPS;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsGroups;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPermissions;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A RelativeLayout that serves as one tab through ComponentTabItem. Fields are changed on the UI
 * thread, except inside Promise steps, which hand their results back through runOnUiThread.
 */
public class ComponentHomePeople extends RelativeLayout implements ComponentTabItem {
    /**
     * Fallback camera target used by getMyUserLastKnownLocation when no last known fix exists.
     */
    private static double JERUSALEM_LAT = 31.777917;
    private static double JERUSALEM_LNG = 35.236092;
    /**
     * ZOOM_INITIAL (5.0) lies between ZOOM_COUNTRY and ZOOM_CITY, so the first camera idle after
     * onMapReady requests country-level clusters. ZOOM_COUNTRY is also the zoom the camera jumps
     * to when a marker with no country and no city is tapped.
     */
    private static float ZOOM_CONTINENT = 2.0f;
    private static float ZOOM_COUNTRY = 3.5f;
    private static float ZOOM_CITY = 7.0f;
    private static float ZOOM_MAX = 11.0f;
    private static float ZOOM_MIN = 2.0f;
    private static float ZOOM_INITIAL = 5.0f;

    private final static String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private Context context;
    private RelativeLayout layoutMain;
    private ComponentListViewData componentListViewData;
    private TextView textViewNoResultsFound;
    private ComponentMenuBar componentMenuBar;
    /**
     * Icon caches keyed by the text drawn on the icon, which is a cluster's title. The Many maps
     * hold a single entry under a fixed key. Entries live as long as this view, so each distinct
     * label is rendered once.
     */
    private HashMap<String, BitmapDescriptor> bitmapsUsers;
    private HashMap<String, BitmapDescriptor> bitmapsUsersMany;
    private HashMap<String, BitmapDescriptor> bitmapsFeeds;
    private HashMap<String, BitmapDescriptor> bitmapsFeedsMany;
    private HashMap<String, BitmapDescriptor> bitmapsGroups;
    private HashMap<String, BitmapDescriptor> bitmapsGroupsMany;
    private HashMap<String, BitmapDescriptor> bitmapsChannels;
    private HashMap<String, BitmapDescriptor> bitmapsChannelsMany;
    /**
     * Country-name label icons keyed by the localized country name.
     */
    private HashMap<String, BitmapDescriptor> bitmapsText;
    /**
     * Built lazily by createBitmapDescriptorUserIconPlaceHolder and createBitmapUserIconCover.
     * Null means the bitmap has not been built yet.
     */
    private BitmapDescriptor bitmapUserIconPlaceHolder;
    private Bitmap bitmapUserIconCover;
    /**
     * Zoom band of the last fetch: "continent", "country", "city", or empty before the first
     * fetch. getMapData compares the new band with it to decide whether old markers are cleared.
     */
    private String mapZoomType;
    /**
     * Offset passed to the paged users and channels requests. It grows by each page's length on
     * the UI thread.
     */
    private int listChunkStart;
    /**
     * Set when a page comes back empty, and after the single feeds load. Once set, getNextChunk
     * does nothing until a new cluster is tapped.
     */
    private boolean isListLastChunk;
    /**
     * Tag data of the tapped cluster marker. Its title fills the list header text.
     */
    private JSONObject listItem;
    private String listItemType;
    private String listCountry;
    private String listCity;
    private JSONArray listAdapterData;
    /**
     * Null until onMapReady runs. Background steps poll it through waitingUntilMapIsReady.
     */
    private Map map;
    /**
     * Non-null while a cluster fetch is running. getMapData drops camera idle events during that
     * time instead of queueing them.
     */
    private Promise mapPromiseData;
    /**
     * Per-type marker visibility flags. A type with no entry counts as visible in
     * setMarkerTypeVisible, and onMapMove toggles the countryName entry by zoom.
     */
    private JSONObject markerTypeVisible;
    private RelativeLayout layoutFilter;
    /**
     * Persisted show flags for people, feeds, groups and channels, kept under "map"/"filters" in
     * local storage.
     */
    private JSONObject filters;
    /**
     * Zoom seen by the previous onMapMove call, starting at 0. It is used to tell a zoom in from a
     * zoom out.
     */
    private float mapZoom;
    /**
     * Set of "continent, country, city" keys already drawn in the current zoom band. It stops
     * overlapping fetches in the same band from adding duplicate markers, and it is reset together
     * with the markers when the band changes.
     */
    private JSONObject mapMarkersKeys;
    private boolean isLocationPermissionEnabled;
    /**
     * Marker tapped while the location permission was missing. onTabRequestPermissionsResult
     * replays that tap once the permission is granted, then clears it.
     */
    private Marker clickedMarkerBeforePermission;
    private MapView mapView;
    /**
     * Non-null while a list page is loading. getNextChunk then returns early, so scrolling to the
     * bottom cannot start a second, overlapping page.
     */
    private Promise listPromiseData;
    private RelativeLayout layoutUsersList;
    private ComponentProgressBar componentProgressBar;
    private TextView textViewConsole;

    public ComponentHomePeople(Context context) {
        this(context, null, 0);
    }

    public ComponentHomePeople(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomePeople(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the layout, binds the views, loads the filters and the permission state, then
     * prepares the map and the list. prepareMap starts getMapAsync, so the GoogleMap arrives later
     * through onMapReady.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_people, this, true);

        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        this.textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        this.mapView = (MapView) findViewById(R.id.mapView);
        this.layoutUsersList = (RelativeLayout) findViewById(R.id.layoutUsersList);
        this.componentProgressBar = (ComponentProgressBar) findViewById(R.id.componentProgressBar);
        this.textViewConsole = (TextView) findViewById(R.id.textViewConsole);
        this.layoutFilter = (RelativeLayout) findViewById(R.id.layoutFilter);

        // In the layout editor only the views are bound; storage, permissions and the map are
        // skipped.
        if (this.isInEditMode()) {
            return;
        }

        // Reads the stored filters, passing all four flags set to true as the default value.
        this.filters = UtilsJSON.createJSONObject(UtilsLocalStorage.getLocalStorageString(
                context, "map", "filters", UtilsJSON.createJSONObjectFromList(
                        "isShowPeople", true,
                        "isShowFeeds", true,
                        "isShowGroups", true,
                        "isShowChannels", true
                ).toString()));
        // The filter button stays hidden until onMapReady shows it, so no filter popup can open
        // before markers can be updated.
        this.layoutFilter.setVisibility(GONE);
        this.layoutFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFilter();
            }
        });

        this.componentProgressBar.setStyle(ComponentProgressBar.Style.INFINITE);
        this.componentProgressBar.setState(ComponentProgressBar.State.IDLE);
        this.componentProgressBar.setProgress(0);

        // getNeededPermissions returns the permissions still missing, so an empty array means fine
        // location is granted. A null result counts as not granted.
        String[] permissions = UtilsPermissions.getNeededPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissions != null && permissions.length == 0) {
            isLocationPermissionEnabled = true;
        } else {
            isLocationPermissionEnabled = false;
        }

        prepareMap();
        prepareMapAdapter();
        prepareListAdapter();

        setUsersListVisible(false);
    }

    /**
     * Resets the map state and icon caches and asks for the GoogleMap asynchronously. map stays
     * null until onMapReady runs.
     */
    private void prepareMap() {
        map = null;
        mapMarkersKeys = new JSONObject();
        markerTypeVisible = new JSONObject();

        // A MapView needs its lifecycle forwarded. onCreate has to run before getMapAsync, whose
        // callback later delivers the GoogleMap on the UI thread.
        this.mapView.onCreate(null);
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ComponentHomePeople.this.onMapReady(googleMap);
            }
        });

        bitmapsUsers = new HashMap<>();
        bitmapsUsersMany = new HashMap<>();
        bitmapsFeeds = new HashMap<>();
        bitmapsFeedsMany = new HashMap<>();
        bitmapsGroups = new HashMap<>();
        bitmapsGroupsMany = new HashMap<>();
        bitmapsChannels = new HashMap<>();
        bitmapsChannelsMany = new HashMap<>();
        bitmapsText = new HashMap<>();
        bitmapUserIconPlaceHolder = null;
        bitmapUserIconCover = null;
        mapZoom = 0;
    }

    /**
     * An empty mapZoomType makes the first getMapData call count as a band change. That first call
     * therefore clears the map and adds the country-name labels.
     */
    private void prepareMapAdapter() {
        mapPromiseData = null;
        mapZoomType = "";
    }

    /**
     * Resets list paging and wires the list view. Reaching the bottom of the scroll loads the next
     * page, and row clicks are dispatched by the action string in the row's data.
     */
    private void prepareListAdapter() {
        listChunkStart = 0;
        isListLastChunk = false;
        listCountry = null;
        listCity = null;
        listPromiseData = null;
        listAdapterData = new JSONArray();

        // Pull-to-refresh at the top is off, so only reaching the bottom drives loading.
        this.componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        // The footer is a loading indicator. It stays invisible except while getNextChunk has a
        // page in flight.
        final ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
        this.componentListViewData.addViewFooter(componentListViewLoading);
        this.componentListViewData.getViewFooter().setVisibility(INVISIBLE);

        // Row view classes. Each row's dataType field names one of them, set when getNextChunk
        // builds the rows.
        this.componentListViewData.setAdapterDataTypes(
                ComponentHomePeopleHeaderItem.class,
                ComponentHomePeopleUserItem.class,
                ComponentHomePeopleFeedItem.class,
                ComponentHomePeopleChannelsItem.class
        );
        this.componentListViewData.setAdapterData(listAdapterData);
        this.componentListViewData.notifyDataSetChanged();

        this.componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int l, int t, int oldl, int oldt, int scroll) {
            }

            // Does nothing while a page is loading or after the last page, because of the guards
            // in getNextChunk.
            @Override
            public void onScrollReachedBottom() {
                getNextChunk();
            }

            @Override
            public void onScrollReachedTop() {

            }

            @Override
            public void onScrollStop() {

            }

            @Override
            public void onRefreshTop() {

            }
        });

        this.componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
            @Override
            public void onLongClick(JSONObject itemData) {
                return;
            }

            @Override
            public void onClick(JSONObject itemData) {
                // A click carries the action name and the row's data under itemData. An unknown
                // action is ignored.
                String action = itemData.optString("action", "");
                JSONObject data = itemData.optJSONObject("itemData");

                if (action.equals("userItem")) {
                    onClickUserItem(data);
                } else if (action.equals("feedItem")) {
                    onClickFeedItem(data);
                } else if (action.equals("feedItemSubscribe")) {
                    onClickFeedItemSubscribe(data);
                } else if (action.equals("feedItemUnSubscribe")) {
                    onClickFeedItemUnSubscribe(data);
                } else if (action.equals("homePeopleChannelsItemJoin")) {
                    onClickChannelJoin(data);
                } else if (action.equals("homePeopleChannelsItemIcon") || action.equals("homePeopleChannelsItemLayout")) {
                    onClickChannelItem(data, action);
                }
            }

        });
    }

    /**
     * Forwards resume to the MapView and refreshes the join state of channel rows, which may have
     * changed while the tab was away.
     */
    @Override
    public void onTabResume() {
        this.mapView.onResume();

        updateAdapterDataStatus();
    }

    /**
     * Forwards pause to the MapView.
     */
    @Override
    public void onTabPause() {
        this.mapView.onPause();
    }

    @Override
    public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    /**
     * Sets the shared menu bar to button mode with search shown and stream hidden, then installs
     * this tab's search and button listeners on it.
     */
    @Override
    public void onTabSelected() {
        this.componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        this.componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
        this.componentMenuBar.setMainTitleVisible(true);
        this.componentMenuBar.setQuery("");
        this.componentMenuBar.setButtonVisible("search", true);
        this.componentMenuBar.setButtonVisible("stream", false);
        setSearchBarListeners();
        Utils.fixToolbarPositionForScroll(context, this.componentMenuBar, null);

        setSearchBarListeners();
    }

    /**
     * Closes the cluster list when the tab loses focus.
     */
    @Override
    public void onTabUnselected() {
        if (this.layoutUsersList.getVisibility() == VISIBLE) {
            setUsersListVisible(false);
        }
    }

    /**
     * Handles a "filter" action sent from outside the tab; other actions and a null action are
     * ignored. The work runs as a Promise step so it can wait for the map before changing markers
     * on the UI thread.
     */
    @Override
    public void onTabAction(final JSONObject action) {
        String actionType = action != null ? action.optString("action", "") : "";

        if (actionType.equals("filter")) {
            new Promise().
                    then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] args) throws Exception {
                            // Blocks this step until onMapReady has set map, because
                            // updateMarkerTypeVisible walks map.markers.
                            waitingUntilMapIsReady();

                            final JSONObject itemData = action;

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isShowPeople = itemData.optBoolean("isShowPeople", true);
                                    boolean isShowFeeds = itemData.optBoolean("isShowFeeds", true);
                                    boolean isShowGroups = itemData.optBoolean("isShowGroups", true);
                                    boolean isShowChannels = itemData.optBoolean("isShowChannels", true);

                                    JSONObject filters = UtilsJSON.createJSONObjectFromList(
                                            "isShowPeople", isShowPeople,
                                            "isShowFeeds", isShowFeeds,
                                            "isShowGroups", isShowGroups,
                                            "isShowChannels", isShowChannels
                                    );
                                    // The flags built from the action are passed as the default of
                                    // the stored-filters read. The result replaces this.filters
                                    // before marker visibility is recomputed.
                                    ComponentHomePeople.this.filters = UtilsJSON.createJSONObject(
                                            UtilsLocalStorage.getLocalStorageString(context, "map", "filters", filters.toString()));

                                    updateMarkerTypeVisible();
                                }
                            });

                            return null;
                        }
                    }).
                    fulfill(null);
        }
    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * When the location request comes back granted, replays the marker tap that triggered it and
     * refreshes geo data, then last-seen data, in the background. The stored marker is cleared
     * whatever the result, and the result is tracked.
     */
    @Override
    public void onTabRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == RequestCodes.REQUEST_CODE_PERMISSIONS_LOCATION) {
            String[] requiredPermissions = UtilsPermissions.getNeededPermissions(this.context, Manifest.permission.ACCESS_FINE_LOCATION);

            if (requiredPermissions != null && requiredPermissions.length == 0) {
                this.isLocationPermissionEnabled = true;

                // Opens the list for the cluster tapped before the permission prompt;
                // onMarkerClick now passes its permission check.
                onMarkerClick(clickedMarkerBeforePermission);

                new Promise().
                        then(new PromiseRunnableThen() {
                            @Override
                            public Object run(Object[] args) throws Exception {
                                final Promise promise = BusinessLogicLayerGeo.getData(ComponentHomePeople.this.context);

                                return promise;
                            }
                        }).
                        then(new PromiseRunnableThen() {
                            @Override
                            public Object run(Object[] args) throws Exception {
                                // The previous step returns the geo promise, so this last-seen
                                // refresh follows it.
                                DataAccessLayerMapLastSeen.getData(true);

                                return null;
                            }
                        }).
                        fulfill(null);
            }

            clickedMarkerBeforePermission = null;
        }

        UtilsTracking.sendRunTimePermissionsTracking(context, permissions, grantResults, "MapTab");
    }

    /**
     * Returns true when back was consumed: an open location permission popup is closed, or else an
     * open cluster list is hidden. With any other popup showing, or with nothing open, it returns
     * false so the host handles back.
     */
    @Override
    public boolean onTabBackPressed() {
        boolean isBackPressedHandled = false;

        if (ComponentPopup.isVisible()) {
            if (ComponentPopup.getInstance() instanceof ComponentPopupPermissionRational) {
                isBackPressedHandled = true;
                UtilsTracking.sendGAEvent(context, "ui_action_LocationPermissionSilaPopup", "Back",
                                          "MapTab", 0);
                UtilsTracking.sendDBEvent("SilaLocationPermission", "LaterOrBack", null);
                ComponentPopup.hide();
            }
        } else if (this.layoutUsersList.getVisibility() == VISIBLE) {
            isBackPressedHandled = true;
            setUsersListVisible(false);
            UtilsPushwoosh.updateFeedsFromStreamTag();
        }

        return isBackPressedHandled;
    }

    @Override
    public void setTabOnActionListener(ComponentTabItem.OnActionListener onActionListener) {
    }

    /**
     * Configures the GoogleMap once it is ready: style, zoom limits, listeners routed to this
     * class's handlers, and UI controls. Only then is map assigned, which releases threads waiting
     * in waitingUntilMapIsReady. The camera then moves to the user and the filter button appears.
     */
    private void onMapReady(GoogleMap googleMap) {
        // Map style JSON. It lightens administrative border strokes, turns off the map's own
        // country name labels (this class adds countryName markers instead) and sets the water
        // fill color.
        MapStyleOptions options = new MapStyleOptions("[\n" +
                "    {\n" +
                "        \"featureType\": \"administrative\",\n" +
                "        \"elementType\": \"geometry.stroke\",\n" +
                "        \"stylers\": [\n" +
                "            {\n" +
                "                \"lightness\": 45\n" +
                "            }\n" +
                "        ]\n" +
                "    },\n" +
                "    {\n" +
                "        \"featureType\"  : \"administrative.country\",\n" +
                "        \"elementType\"  : \"labels.text\",\n" +
                "        \"stylers\"      : [{\n" +
                "            \"visibility\": \"off\"\n" +
                "        }]\n" +
                "    },\n" +
                "    {\n" +
                "        \"featureType\": \"water\",\n" +
                "        \"elementType\": \"geometry.fill\",\n" +
                "        \"stylers\": [\n" +
                "            {\n" +
                "                \"color\": \"#add9e9\"\n" +
                "            }\n" +
                "        ]\n" +
                "    }\n" +
                "]\n");
        googleMap.setMapStyle(options);

        // Clamps zoom to [ZOOM_MIN, ZOOM_MAX]. This keeps onMapMoveIdle inside its bands.
        googleMap.setMaxZoomPreference(ZOOM_MAX);
        googleMap.setMinZoomPreference(ZOOM_MIN);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                ComponentHomePeople.this.onMapClick(point);
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return ComponentHomePeople.this.onMarkerClick(marker);
            }
        });
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                ComponentHomePeople.this.onMapLoaded();
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                ComponentHomePeople.this.onMapMoveIdle();
            }
        });
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                ComponentHomePeople.this.onMapMoveStarted(i);
            }
        });
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                ComponentHomePeople.this.onMapMove();
            }
        });
        googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                ComponentHomePeople.this.onMapMoveCanceled();
            }
        });

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);

        this.map = new Map(googleMap);

        // Falls back to the fixed coordinates when no fix exists. The 500 ms animation ends in a
        // camera idle at ZOOM_INITIAL, which triggers the first country-level fetch.
        Location location = getMyUserLastKnownLocation();
        this.map.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_INITIAL), 500, null);

        this.layoutFilter.setVisibility(VISIBLE);
    }

    private void onMapLoaded() {
    }

    /**
     * Runs on every camera move and once after each addMapData. It writes the camera state into
     * textViewConsole, records the first zoom in and the first zoom out once each using stored
     * flags, and toggles the country-name labels by zoom.
     */
    private void onMapMove() {
        CameraPosition cameraPosition = map.googleMap.getCameraPosition();
        this.textViewConsole.setText("zoom: " + cameraPosition.zoom + "\n" +
                                     "lat: " + cameraPosition.target.latitude + "\n" +
                                     "lng: " + cameraPosition.target.longitude);
        boolean isFirstZoomIn = UtilsLocalStorage.getLocalStorageBoolean(context, "map", "FirstZoomIn", false);
        boolean isFirstZoomOut = UtilsLocalStorage.getLocalStorageBoolean(context, "map", "FirstZoomOut", false);

        // mapZoom starts at 0, so on the first move any positive zoom compares as a zoom in. After
        // that, each call compares against the zoom of the previous call.
        if (!isFirstZoomIn && cameraPosition.zoom > mapZoom) {
            UtilsTracking.sendGAEvent(context, "ui_action_People", "FirstZoomIn", "", 0);
            UtilsTracking.sendDBEvent("PeopleTabFirstZoomIn", "", null);
            UtilsLocalStorage.setLocalStorageBoolean(context, "map", "FirstZoomIn", true);
        }

        if (!isFirstZoomOut && cameraPosition.zoom < mapZoom) {
            UtilsTracking.sendGAEvent(context, "ui_action_People", "FirstZoomOut", "", 0);
            UtilsTracking.sendDBEvent("PeopleTabFirstZoomOut", "", null);
            UtilsLocalStorage.setLocalStorageBoolean(context, "map", "FirstZoomOut", true);
        }

        // country name labels are shown only between zoom levels 3 and 5
        if (cameraPosition.zoom > 3.0f && cameraPosition.zoom < 5.0f) {
            // setMarkerTypeVisible walks every marker, so it is called only when the flag actually
            // changes.
            if (!markerTypeVisible.optBoolean("countryName", false)) {
                setMarkerTypeVisible(new String[]{"countryName"}, new String[]{});
            }
        } else {
            if (markerTypeVisible.optBoolean("countryName", false)) {
                setMarkerTypeVisible(new String[]{}, new String[]{"countryName"});
            }
        }

        mapZoom = cameraPosition.zoom;
    }

    private void onMapMoveCanceled() {
    }

    /**
     * Picks the zoom band for the settled camera and requests clusters for the visible region.
     * Examples: idle at zoom 7.0 is city, at 6.9 is country, and at 3.5 is country.
     */
    private void onMapMoveIdle() {
        CameraPosition cameraPosition = this.map.googleMap.getCameraPosition();
        final VisibleRegion visibleRegion = map.googleMap.getProjection().getVisibleRegion();

        // The bands are half-open: 2.0 to 3.5 is continent, 3.5 to 7.0 is country, 7.0 to 11.0 is
        // city. The city band also includes ZOOM_MAX (11.0, also the max zoom preference) itself.
        // Zoom below ZOOM_CONTINENT cannot occur because ZOOM_MIN has the same value.
        if (cameraPosition.zoom >= ZOOM_CONTINENT && cameraPosition.zoom < ZOOM_COUNTRY) {
            getMapData("continent", visibleRegion);
        } else if (cameraPosition.zoom >= ZOOM_COUNTRY && cameraPosition.zoom < ZOOM_CITY) {
            getMapData("country", visibleRegion);
        } else if (cameraPosition.zoom >= ZOOM_CITY && cameraPosition.zoom <= ZOOM_MAX) {
            getMapData("city", visibleRegion);
        }
    }

    private void onMapMoveStarted(int reason) {
    }

    /**
     * A tap on an empty part of the map closes the cluster list.
     */
    private void onMapClick(LatLng point) {
        setUsersListVisible(false);
    }

    /**
     * Handles a tap on a marker whose tag is the JSONObject built in addMapData. A marker with
     * neither country nor city, such as a countryName label, zooms the camera to ZOOM_COUNTRY
     * there. A users cluster first needs the location permission. A users, feeds, groups or
     * channel cluster resets the list to that cluster and loads its first page. Returning true
     * stops the map's default marker handling; other types, such as usersMany or user, return
     * false.
     */
    private boolean onMarkerClick(Marker marker) {
        JSONObject itemData = (JSONObject) marker.getTag();
        boolean isEventConsumed = true;
        String type = itemData.optString("type");
        String country = itemData.optString("country");
        String city = itemData.optString("city");

        if (country.equals("") && city.equals("")) {
            double lat = itemData.optDouble("lat");
            double lng = itemData.optDouble("lng");
            LatLng latLngNe = new LatLng(lat, lng);

            this.map.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngNe, ZOOM_COUNTRY), 500, null);

            return isEventConsumed;
        }

        // Asks only when the cached flag is false and the permission is still missing. The popup
        // keeps the marker so the tap can be replayed after the grant.
        if (type.equals("users") && !isLocationPermissionEnabled) {
            String[] permissions = UtilsPermissions.getNeededPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissions != null && permissions.length > 0) {
                showPopupPermissionLocation(permissions, marker);
                isEventConsumed = true;

                return isEventConsumed;
            }
        }

        if (type.equals("users") || type.equals("feeds") || type.equals("groups") || type.equals("channel")) {
            listItem = itemData;
            listItemType = type;
            listCountry = itemData.optString("country");
            listCity = itemData.optString("city");
            listChunkStart = 0;
            isListLastChunk = false;
            // Clearing listPromiseData lets getNextChunk start at once, even if a page for the
            // previous cluster is still loading. That page is dropped by the identity check on
            // listAdapterData.
            listPromiseData = null;
            listAdapterData = new JSONArray();

            getNextChunk();

            setUsersListVisible(true);

            // Maps the cluster type to its tracking event name. Both lookups cover the same four
            // types this branch accepts.
            String event = UtilsJSON.createJSONObjectFromList(
                    "users", "ClickOnPeopleCluster",
                    "feeds", "ClickOnFeedCluster",
                    "groups", "ClickOnGroupCluster",
                    "channel", "ClickOnChannelCluster"
            ).optString(type);
            UtilsTracking.sendGAEvent(context, "ui_action_People", event, listCountry, 0);
            UtilsTracking.sendDBEvent("ClickOnCluster",
                                      UtilsJSON.createJSONObjectFromList(
                                              "users", "People",
                                              "feeds", "Feed",
                                              "groups", "Group",
                                              "channel", "Channel"
                                      ).optString(type),
                                      UtilsJSON.createJSONObjectFromList("country", listCountry));
        } else {
            isEventConsumed = false;
        }

        return isEventConsumed;
    }

    /**
     * Fetches clusters for a zoom band and region, then draws them; a call made while a fetch is
     * running is dropped. When the band differs from the last one, old markers are cleared first.
     * Example: moving from zoom 5 (country) to zoom 8 (city) clears the map, while panning at zoom
     * 8 keeps existing markers and adds only regions not yet drawn.
     */
    private void getMapData(String zoomType, VisibleRegion visibleRegion) {
        if (this.mapPromiseData != null) {
            return;
        }

        final String mapZoomType = zoomType;
        final boolean isClearOldDataFromMap = (!this.mapZoomType.equals(zoomType));

        this.mapZoomType = zoomType;
        this.componentProgressBar.setVisibility(VISIBLE);
        this.mapPromiseData = new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        Promise promise = BusinessLogicLayerMapClusters.getData(mapZoomType, visibleRegion);

                        // The first step starts the cluster request and returns its promise, so
                        // the next step receives the response array as args[0].
                        promise.fulfill(null);

                        return promise;
                    }
                }).
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        final JSONArray response = (JSONArray) args[0];
                        // The in-flight marker is released before waiting for the map and drawing.
                        // A later camera idle may therefore start a new fetch while this response
                        // is still being drawn.
                        mapPromiseData = null;
                        waitingUntilMapIsReady();

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drawing runs on the UI thread, since Google Maps objects must be
                                // changed from that thread.
                                componentProgressBar.setVisibility(GONE);
                                addMapData(response, isClearOldDataFromMap);
                            }
                        });

                        return null;
                    }
                }).
                fulfill(null);
    }

    /**
     * Blocks the calling thread, polling every 50 ms, until onMapReady assigns map. Callers run it
     * inside Promise steps; onMapReady itself runs on the UI thread, so a call made there would
     * never see map set.
     */
    private void waitingUntilMapIsReady() {
        while (true) {
            if (this.map != null) {
                return;
            }

            SystemClock.sleep(50);
        }
    }

    /**
     * Loads the next page of the tapped cluster's list and appends it. Users and channels pass
     * listChunkStart with a page size of 10, while feeds load one combined response. The merged
     * array is built in a background step and swapped in on the UI thread.
     */
    private void getNextChunk() {
        if (this.listPromiseData != null || this.isListLastChunk) {
            return;
        }

        this.textViewNoResultsFound.setVisibility(GONE);
        // The loading footer shows until the page lands. Setting the adapter data here shows the
        // freshly reset, empty list right after a cluster tap.
        this.componentListViewData.getViewFooter().setVisibility(VISIBLE);
        this.componentListViewData.setAdapterData(listAdapterData);
        this.componentListViewData.notifyDataSetChanged();

        // The list this page extends. A cluster tap replaces it, and a page loaded for the older
        // list is then dropped. Paging state is updated on the UI thread only.
        final JSONArray chunkListAdapterData = this.listAdapterData;
        // Single-element array, so the background step can hand the page length to the UI step.
        final int[] chunkLength = new int[1];
        this.listPromiseData = new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        Promise promise = null;

                        if (ComponentHomePeople.this.listItemType.equals("users")) {
                            promise = BusinessLogicLayerMapUsers.getNextChunk(ComponentHomePeople.this.listCountry, ComponentHomePeople.this.listCity, ComponentHomePeople.this.listChunkStart, 10);
                        } else if (ComponentHomePeople.this.listItemType.equals("feeds")) {
                            promise = BusinessLogicLayerMapFeeds.getNextChunk(ComponentHomePeople.this.listCountry, ComponentHomePeople.this.listCity);
                        } else if (ComponentHomePeople.this.listItemType.equals("channel")) {
                            promise = BusinessLogicLayerMapChannels.getNextChunk(ComponentHomePeople.this.listCountry, ComponentHomePeople.this.listCity, ComponentHomePeople.this.listChunkStart, 10);
                        }

                        // Groups have no list request, so their cluster lists nothing.
                        if (promise != null) {
                            promise.fulfill(null);
                        }

                        return promise;
                    }
                }).
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // A page for a replaced list builds nothing here. The UI step checks
                        // again, because a new tap can land between the two steps.
                        if (chunkListAdapterData != listAdapterData) {
                            return null;
                        }
                        JSONObject response = (JSONObject) args[0];
                        JSONArray chunkAdapterData = null;

                        JSONArray mergedAdapterData = new JSONArray();

                        // Users: the header is added only to a non-empty first page, while the
                        // list is still empty. Each row is then tagged with its view class, click
                        // action, menu bar and tracking names.
                        if (listItemType.equals("users")) {
                            JSONArray chunks = response.optJSONArray("data");
                            chunkLength[0] = chunks.length();

                            chunkAdapterData = new JSONArray();
                            if (chunks.length() > 0 && listAdapterData.length() == 0) {
                                // %%numberOfUsers%% is filled with the title drawn on the tapped
                                // marker.
                                String text = context.
                                        getResources().
                                        getString(R.string.people_list_title_people).
                                        replaceAll("%%numberOfUsers%%", listItem.optString("title"));
                                chunkAdapterData.put(UtilsJSON.createJSONObjectFromList(
                                        "dataType", ComponentHomePeopleHeaderItem.class,
                                        "name", "title",
                                        "title", text
                                ));
                            }
                            for (int i = 0; i < chunks.length(); i++) {
                                JSONObject item = chunks.optJSONObject(i);
                                UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomePeopleUserItem.class);
                                UtilsJSON.JSONObjectPut(item, "action", "userItem");
                                UtilsJSON.JSONObjectPut(item, "componentMenuBar", componentMenuBar);
                                UtilsJSON.JSONObjectPut(item, "googleAnalyticsCategory", "ui_action_show_user_profile");
                                UtilsJSON.JSONObjectPut(item, "googleAnalyticsAction", "show_user_profile");

                                chunkAdapterData.put(item);
                            }

                            mergedAdapterData = UtilsJSON.JSONArrayConcatenate(listAdapterData, chunkAdapterData);
                        } else if (listItemType.equals("feeds")) {
                            // Feeds arrive in one response holding two arrays, each with its own
                            // header. chunkLength stays 0, so this single load marks the list as
                            // finished and no further page is requested.
                            JSONArray chunkFeedsCountry = response.optJSONArray("country");
                            JSONArray chunkFeedsArab = response.optJSONArray("arab");
                            chunkLength[0] = 0;

                            chunkAdapterData = new JSONArray();
                            if (chunkFeedsCountry.length() > 0) {
                                String text = context.
                                        getResources().
                                        getString(R.string.people_list_title_feeds_country).
                                        replaceAll("%%countryName%%", UtilsCountries.getCountryName(listItem.
                                                optString("country", ""), UtilsUser.getLanguage())).
                                        replaceAll("%%numberOfFeeds%%", listItem.optString("title"));
                                chunkAdapterData.put(UtilsJSON.createJSONObjectFromList(
                                        "dataType", ComponentHomePeopleHeaderItem.class,
                                        "name", "title",
                                        "title", text
                                ));
                            }
                            for (int i = 0; i < chunkFeedsCountry.length(); i++) {
                                JSONObject item = chunkFeedsCountry.optJSONObject(i);
                                UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomePeopleFeedItem.class);
                                UtilsJSON.JSONObjectPut(item, "action", "feedItem");
                                UtilsJSON.JSONObjectPut(item, "componentMenuBar", componentMenuBar);
                                UtilsJSON.JSONObjectPut(item, "googleAnalyticsCategory", "ui_action_show_user_profile");
                                UtilsJSON.JSONObjectPut(item, "googleAnalyticsAction", "show_user_profile");

                                chunkAdapterData.put(item);
                            }
                            if (chunkFeedsArab.length() > 0) {
                                String text = context.
                                        getResources().
                                        getString(R.string.people_list_title_feeds_arab);
                                chunkAdapterData.put(UtilsJSON.createJSONObjectFromList(
                                        "dataType", ComponentHomePeopleHeaderItem.class,
                                        "name", "title",
                                        "title", text
                                ));
                            }
                            for (int i = 0; i < chunkFeedsArab.length(); i++) {
                                JSONObject item = chunkFeedsArab.optJSONObject(i);
                                UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomePeopleFeedItem.class);
                                UtilsJSON.JSONObjectPut(item, "action", "feedItem");
                                UtilsJSON.JSONObjectPut(item, "componentMenuBar", componentMenuBar);
                                UtilsJSON.JSONObjectPut(item, "googleAnalyticsCategory", "ui_action_show_user_profile");
                                UtilsJSON.JSONObjectPut(item, "googleAnalyticsAction", "show_user_profile");

                                chunkAdapterData.put(item);
                            }

                            mergedAdapterData = UtilsJSON.JSONArrayConcatenate(listAdapterData, chunkAdapterData);
                        } else if (listItemType.equals("channel")) {
                            // Channels arrive as chat ids only. Each row stores the id plus its
                            // current join state from UtilsGroups, which updateAdapterDataStatus
                            // refreshes later.
                            JSONArray chunks = response.optJSONArray("chatIds");
                            chunkLength[0] = chunks.length();

                            chunkAdapterData = new JSONArray();
                            if (chunks.length() > 0 && listAdapterData.length() == 0) {
                                String title = context.
                                        getResources().
                                        getString(R.string.people_list_title_channels).
                                        replaceAll("%%numberOfChannels%%", listItem.optString("title"));

                                chunkAdapterData.put(UtilsJSON.createJSONObjectFromList(
                                        "dataType", ComponentHomePeopleHeaderItem.class,
                                        "name", "title",
                                        "title", title
                                ));
                            }
                            for (int i = 0; i < chunks.length(); i++) {
                                String chatId = chunks.optString(i);
                                JSONObject item = new JSONObject();
                                UtilsJSON.JSONObjectPut(item, "chatId", chatId);
                                UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomePeopleChannelsItem.class);
                                UtilsJSON.JSONObjectPut(item, "componentMenuBar", componentMenuBar);
                                UtilsJSON.JSONObjectPut(item, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(chatId));
                                UtilsJSON.JSONObjectPut(item, "origin", "ChannelsListOnPeopleTab");

                                chunkAdapterData.put(item);
                            }

                            mergedAdapterData = UtilsJSON.JSONArrayConcatenate(listAdapterData, chunkAdapterData);
                        }

                        return mergedAdapterData;
                    }
                }).
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        final JSONArray adapterDataTemp = (JSONArray) args[0];

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (chunkListAdapterData != listAdapterData) {
                                    return;
                                }
                                // Example: a first users page of 10 moves listChunkStart from 0 to
                                // 10. A later empty page leaves it at 10 and sets isListLastChunk,
                                // which ends further loads.
                                listChunkStart += chunkLength[0];
                                if (chunkLength[0] == 0) {
                                    isListLastChunk = true;
                                }
                                listAdapterData = adapterDataTemp;
                                componentListViewData.setAdapterData(listAdapterData);
                                componentListViewData.notifyDataSetChanged();
                                // The no-results text shows only when the whole list, header
                                // included, is empty, for example for a groups cluster or an empty
                                // first page.
                                int visibility = listAdapterData.length() == 0 ? View.VISIBLE : View.GONE;
                                ComponentHomePeople.this.textViewNoResultsFound.setVisibility(visibility);
                                ComponentHomePeople.this.componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                                // Clearing listPromiseData last reopens getNextChunk for the next
                                // scroll to the bottom.
                                ComponentHomePeople.this.listPromiseData = null;
                            }
                        });

                        return null;
                    }
                }).
                fulfill(null);
    }

    /**
     * Returns the last GPS fix, or a Location with an empty provider at the fallback coordinates
     * when none is known.
     */
    private Location getMyUserLastKnownLocation() {
        Location location = UtilsGPS.getLastKnownLocation(context);

        if (location == null) {
            location = new Location("");
            location.setLatitude(JERUSALEM_LAT);
            location.setLongitude(JERUSALEM_LNG);
        }

        return location;
    }

    /**
     * Turns a cluster response into markers. Each response item is a region (continent, country,
     * city) with a clusters array, and regions already drawn in the current band are skipped. New
     * markers start hidden, get their icon by type, then fade in, and updateMarkerTypeVisible
     * decides which of them show. A null response draws nothing.
     */
    private void addMapData(JSONArray chunks, boolean isClearOldData) {
        if (chunks == null) {
            return;
        }

        // googleMap.clear removes every marker, the country-name labels included, so the key set
        // is reset and the labels are added again below.
        if (isClearOldData) {
            map.removeAllMarkers();
            mapMarkersKeys = new JSONObject();
        }

        final JSONArray idleMapData = new JSONArray();
        for (int i = 0; i < chunks.length(); i++) {
            JSONObject itemData = chunks.optJSONObject(i);
            String continent = itemData.optString("continent");
            String country = itemData.optString("country");
            String city = itemData.optString("city");
            // Example: continent "A", country "B" and an empty city give the key "A, B, ".
            String key = continent + ", " + country + ", " + city;

            // isNull is true for an absent key, so only regions not seen since the last clear are
            // processed.
            if (mapMarkersKeys.isNull(key)) {
                UtilsJSON.JSONObjectPut(mapMarkersKeys, key, true);

                JSONArray clusters = itemData.optJSONArray("clusters");

                for (int j = 0; j < clusters.length(); j++) {
                    JSONObject cluster = clusters.optJSONObject(j);
                    // The label text is taken in the user's language, falling back to the "en"
                    // entry.
                    String name = cluster.optJSONObject("text").optString(UtilsUser.getLanguage(), cluster.optJSONObject("text").optString("en"));
                    // Coordinates are stored longitude first, as in GeoJSON, so index 1 is the
                    // latitude and index 0 the longitude.
                    double lat = cluster.optJSONObject("location").optJSONArray("coordinates").optDouble(1);
                    double lng = cluster.optJSONObject("location").optJSONArray("coordinates").optDouble(0);

                    idleMapData.put(UtilsJSON.createJSONObjectFromList(
                            "type", cluster.optString("type"),
                            "title", name,
                            "lat", lat,
                            "lng", lng,
                            "continent", continent,
                            "country", country,
                            "city", city,
                            "marker", null));
                }
            }
        }

        // Country-name labels, each a three-letter code with a position, are added only after a
        // clear, which is also the only time they are removed.
        if (isClearOldData) {
            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "PSE",
                    "lat", 31.101306,
                    "lng", 34.912974,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "EGY",
                    "lat", 26.934835,
                    "lng", 28.989145,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "JOR",
                    "lat", 30.107770,
                    "lng", 36.334279,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "SYR",
                    "lat", 35.206306,
                    "lng", 38.434627,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "LBN",
                    "lat", 34.113325,
                    "lng", 35.804665,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "IRQ",
                    "lat", 33.052455,
                    "lng", 42.628725,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "SAU",
                    "lat", 24.052802,
                    "lng", 44.923289,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "KWT",
                    "lat", 29.099867,
                    "lng", 47.655798,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "LBY",
                    "lat", 27.826446,
                    "lng", 17.384216,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "DZA",
                    "lat", 28.898307,
                    "lng", 2.865708,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "TUN",
                    "lat", 34.469437,
                    "lng", 9.976814,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "MAR",
                    "lat", 32.242310,
                    "lng", -7.471732,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "SDN",
                    "lat", 15.528474,
                    "lng", 29.762807,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "YEM",
                    "lat", 16.266096,
                    "lng", 48.476350,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "OMN",
                    "lat", 19.949298,
                    "lng", 55.915006,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "ARE",
                    "lat", 24.407069,
                    "lng", 54.309822,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "QAT",
                    "lat", 25.365968,
                    "lng", 51.099455,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "BHR",
                    "lat", 26.095980,
                    "lng", 50.518233,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "TUR",
                    "lat", 39.247677,
                    "lng", 35.459922,
                    "marker", null));

            idleMapData.put(UtilsJSON.createJSONObjectFromList(
                    "type", "countryName",
                    "countryNameCode", "MRT",
                    "lat", 21.289831,
                    "lng", -10.22989,
                    "marker", null));
        }

        for (int i = 0; i < idleMapData.length(); i++) {
            final JSONObject itemData = idleMapData.optJSONObject(i);
            String type = itemData.optString("type");
            double lat = itemData.optDouble("lat");
            double lng = itemData.optDouble("lng");

            // Markers are created with no title or icon and start hidden. The tag keeps the item
            // data, which in turn points back to its Marker for the visibility and fade passes.
            final Marker itemMarker = this.map.addMarker(lat, lng, null, null, 0);
            UtilsJSON.JSONObjectPut(itemData, "marker", itemMarker);
            UtilsJSON.JSONObjectPut(itemData, "isAnimate", true);
            itemMarker.setTag(itemData);
            itemMarker.setVisible(false);

            // A single user marker shows a placeholder until its photo loads. The loaded photo is
            // merged with a circular border bitmap of the same 50 dp size and swapped in; a failed
            // load keeps the placeholder.
            if (type.equals("user")) {
                String title = itemData.optString("title");
                String imageUrl = itemData.optString("icon");
                BitmapDescriptor bitmapDescriptorUser = createBitmapDescriptorUserIconPlaceHolder();
                itemMarker.setTitle(title);
                itemMarker.setIcon(bitmapDescriptorUser);
                final int iconSize = (int) UtilsScreen.convertDpToPixel(context, 50);
                AsyncImage.get(imageUrl, null, iconSize, iconSize,
                               UtilsImage.ScalingLogic.CROP, true, false,
                               new AsyncImage.OnActionListener() {
                                   @Override
                                   public void onLoadingFinished(Drawable drawable) {
                                       if (drawable == null) {
                                           return;
                                       }

                                       Bitmap userIcon = ((BitmapDrawable) drawable).getBitmap();
                                       Bitmap userIconCover = createBitmapUserIconCover();
                                       userIcon = UtilsImage.mergeBitmaps(userIcon, userIconCover);

                                       BitmapDescriptor bitmapDescriptorUser = BitmapDescriptorFactory.fromBitmap(userIcon);
                                       Marker marker = (Marker) itemData.opt("marker");
                                       marker.setIcon(bitmapDescriptorUser);
                                   }
                               });

                // fade the single user marker out and remove it once it is invisible
                Utils.performAnimation(5000, 3000, 0, 1.0f, 0.0f, new RunnableArgs() {
                    @Override
                    public void run(Object... args) {
                        float value = (float) args[1];
                        itemMarker.setAlpha(value);

                        if (value == 0.0f) {
                            map.removeMarker(itemMarker);
                        }
                    }
                });
            } else if (type.equals("users")) {
                // Count clusters draw their title onto the type icon through a per-text cache.
                // usersMany and the other Many types use one shared icon with no text.
                String title = itemData.optString("title");
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorUsers(title);
                itemMarker.setTitle(title);
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("usersMany")) {
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorUsersMany();
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("feeds")) {
                String title = itemData.optString("title");
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorFeeds(title);
                itemMarker.setTitle(title);
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("feedsMany")) {
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorFeedsMany();
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("groups")) {
                String title = itemData.optString("title");
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorGroups(title);
                itemMarker.setTitle(title);
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("groupsMany")) {
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorGroupsMany();
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("channel")) {
                String title = itemData.optString("title");
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorChannels(title);
                itemMarker.setTitle(title);
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("channelMany")) {
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorChannelsMany();
                itemMarker.setIcon(bitmapDescriptor);
            } else if (type.equals("countryName")) {
                String countryNameCode = itemData.optString("countryNameCode");
                String countryName = UtilsCountries.getCountryName(countryNameCode, UtilsUser.getLanguage());
                BitmapDescriptor bitmapDescriptor = createBitmapDescriptorText(countryName);
                itemMarker.setIcon(bitmapDescriptor);
            }
        }

        // fade the new markers in
        Utils.performAnimation(0, 600, 0, 0.0f, 1.0f, new RunnableArgs() {
            @Override
            public void run(Object... args) {
                float value = (float) args[1];

                for (int i = 0; i < idleMapData.length(); i++) {
                    JSONObject itemData = idleMapData.optJSONObject(i);
                    boolean isAnimate = itemData.optBoolean("isAnimate");

                    if (isAnimate) {
                        Marker marker = (Marker) itemData.opt("marker");
                        marker.setAlpha(value);
                    }

                    if (value == 1.0f) {
                        UtilsJSON.JSONObjectPut(itemData, "isAnimate", true);
                    }
                }
            }
        });

        // Applies the filters to the new markers, which were created hidden.
        updateMarkerTypeVisible();

        // Re-runs onMapMove with the current camera, so the country-name flag is checked against
        // the present zoom right after drawing.
        onMapMove();
    }

    private void addGeometryLayers(JSONArray chunks) {
        for (int j = 0; j < chunks.length(); j++) {
            JSONObject itemData = chunks.optJSONObject(j);
            String geometryString = itemData.optString("geometry");
            JSONObject geometry = UtilsJSON.createJSONObject(geometryString);
            GeoJsonLayer geoJsonLayer = new GeoJsonLayer(this.map.googleMap, geometry);
            geoJsonLayer.addLayerToMap();
            geoJsonLayer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
                @Override
                public void onFeatureClick(Feature feature) {
                    Log.d("zzz", "");
                }
            });
            geoJsonLayer.getDefaultPointStyle().setTitle("aaa");
            geoJsonLayer.getDefaultPolygonStyle().setVisible(true);
            geoJsonLayer.getDefaultPolygonStyle().setStrokeColor(Color.parseColor("#aa00ff00"));
            geoJsonLayer.getDefaultPolygonStyle().setFillColor(Color.parseColor("#55ff0000"));
        }
    }

    /**
     * Wraps the GoogleMap together with a list of the markers added through it, since GoogleMap
     * cannot enumerate its markers. setMarkerTypeVisible walks this list.
     */
    private class Map {
        public GoogleMap googleMap;
        public ArrayList<Marker> markers;

        public Map(GoogleMap googleMap) {
            this.googleMap = googleMap;
            markers = new ArrayList<>();
        }

        /**
         * Markers have to be added through here to be tracked in markers.
         */
        public Marker addMarker(MarkerOptions markerOptions) {
            Marker marker = googleMap.addMarker(markerOptions);
            markers.add(marker);

            return marker;
        }

        /**
         * A null icon leaves MarkerOptions without an icon, which shows the default marker image;
         * a null title shows no title.
         */
        public Marker addMarker(double lat, double lng,
                                String title,
                                Bitmap icon,
                                int zIndex) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(lat, lng));
            markerOptions.title(title);
            markerOptions.icon(icon == null ? null : BitmapDescriptorFactory.fromBitmap(icon));
            markerOptions.zIndex(zIndex);

            Marker marker = addMarker(markerOptions);

            return marker;
        }

        /**
         * Removes the marker from the map and every equal entry from the tracked list, then
         * returns the same marker.
         */
        public Marker removeMarker(Marker marker) {
            marker.remove();

            for (Iterator<Marker> iterator = markers.iterator(); iterator.hasNext(); ) {
                Marker m = iterator.next();

                if (m.equals(marker)) {
                    iterator.remove();
                }
            }

            return marker;
        }

        /**
         * Clears the whole GoogleMap, not only the tracked markers, and empties the list.
         */
        public void removeAllMarkers() {
            googleMap.clear();
            markers.clear();
        }

    }

    /**
     * Builds the 50 dp placeholder icon once and reuses it.
     */
    private BitmapDescriptor createBitmapDescriptorUserIconPlaceHolder() {
        if (this.bitmapUserIconPlaceHolder != null) {
            return this.bitmapUserIconPlaceHolder;
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 50);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_user);
        icon = UtilsImage.createScaledBitmap(icon, size, size);

        this.bitmapUserIconPlaceHolder = BitmapDescriptorFactory.fromBitmap(icon);

        return this.bitmapUserIconPlaceHolder;
    }

    /**
     * Border bitmap laid over loaded user photos. It is built once at 50 dp to match the photo
     * size.
     */
    private Bitmap createBitmapUserIconCover() {
        if (this.bitmapUserIconCover != null) {
            return this.bitmapUserIconCover;
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 50);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.border_circle_gray);
        icon = UtilsImage.createScaledBitmap(icon, size, size);

        this.bitmapUserIconCover = icon;

        return this.bitmapUserIconCover;
    }

    /**
     * Draws the text on a 40 dp users icon, centered and then shifted down by 8 dp, and caches the
     * result per text. Example: an 80 px icon, a 30 by 12 px text bitmap and an offsetY of 16 px
     * place the text at x = 40 - 15 + 0 = 25 and y = 40 - 6 + 16 = 50.
     */
    private BitmapDescriptor createBitmapDescriptorUsers(String text) {
        if (this.bitmapsUsers.containsKey(text)) {
            return this.bitmapsUsers.get(text);
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        float textSize = UtilsScreen.convertDpToPixel(this.context, 8);
        int offsetX = (int) UtilsScreen.convertDpToPixel(this.context, 0);
        int offsetY = (int) UtilsScreen.convertDpToPixel(this.context, 8);
        Bitmap textBitmap = UtilsImage.createBitmapWithText(text, Typeface.NORMAL, textSize, Color.parseColor("#ccffffff"), Color.parseColor("#00000000"), 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_users);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        icon = UtilsImage.mergeBitmaps(icon.getWidth(), icon.getHeight(),
                                       icon, 0, 0,
                                       textBitmap, icon.getWidth() / 2 - textBitmap.getWidth() / 2 + offsetX, icon.getHeight() / 2 - textBitmap.getHeight() / 2 + offsetY);

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
        this.bitmapsUsers.put(text, bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * The icon has no text, so the cache holds one entry under a fixed key.
     */
    private BitmapDescriptor createBitmapDescriptorUsersMany() {
        if (this.bitmapsUsersMany.containsKey("usersMany")) {
            return this.bitmapsUsersMany.get("usersMany");
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_users_many);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);

        this.bitmapsUsersMany.put("usersMany", bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Same layout as createBitmapDescriptorUsers, but with dark text on the feeds icon, shifted 3
     * dp to the left.
     */
    private BitmapDescriptor createBitmapDescriptorFeeds(String feeds) {
        if (this.bitmapsFeeds.containsKey(feeds)) {
            return this.bitmapsFeeds.get(feeds);
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        float textSize = UtilsScreen.convertDpToPixel(this.context, 8);
        int offsetX = (int) -UtilsScreen.convertDpToPixel(this.context, 3);
        int offsetY = (int) UtilsScreen.convertDpToPixel(this.context, 8);
        Bitmap textBitmap = UtilsImage.createBitmapWithText(feeds, Typeface.NORMAL, textSize, Color.parseColor("#cc000000"), Color.parseColor("#00000000"), 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_feeds);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        icon = UtilsImage.mergeBitmaps(icon.getWidth(), icon.getHeight(),
                                       icon, 0, 0,
                                       textBitmap, icon.getWidth() / 2 - textBitmap.getWidth() / 2 + offsetX, icon.getHeight() / 2 - textBitmap.getHeight() / 2 + offsetY);

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
        this.bitmapsFeeds.put(feeds, bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Single shared feedsMany icon, cached under a fixed key.
     */
    private BitmapDescriptor createBitmapDescriptorFeedsMany() {
        if (this.bitmapsFeedsMany.containsKey("feedsMany")) {
            return this.bitmapsFeedsMany.get("feedsMany");
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_feeds_many);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);

        this.bitmapsFeedsMany.put("feedsMany", bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Same layout as the users icon, drawn on the groups image and cached per text.
     */
    private BitmapDescriptor createBitmapDescriptorGroups(String groups) {
        if (this.bitmapsGroups.containsKey(groups)) {
            return this.bitmapsGroups.get(groups);
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        float textSize = UtilsScreen.convertDpToPixel(this.context, 8);
        int offsetX = (int) UtilsScreen.convertDpToPixel(this.context, 0);
        int offsetY = (int) UtilsScreen.convertDpToPixel(this.context, 8);
        Bitmap textBitmap = UtilsImage.createBitmapWithText(groups, Typeface.NORMAL, textSize, Color.parseColor("#ccffffff"), Color.parseColor("#00000000"), 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_groups);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        icon = UtilsImage.mergeBitmaps(icon.getWidth(), icon.getHeight(),
                                       icon, 0, 0,
                                       textBitmap, icon.getWidth() / 2 - textBitmap.getWidth() / 2 + offsetX, icon.getHeight() / 2 - textBitmap.getHeight() / 2 + offsetY);

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
        this.bitmapsGroups.put(groups, bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Single shared groupsMany icon, cached under a fixed key.
     */
    private BitmapDescriptor createBitmapDescriptorGroupsMany() {
        if (this.bitmapsGroupsMany.containsKey("groupsMany")) {
            return this.bitmapsGroupsMany.get("groupsMany");
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_groups_many);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);

        this.bitmapsGroupsMany.put("groupsMany", bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Same layout as the users icon, drawn on the channels image and cached per text.
     */
    private BitmapDescriptor createBitmapDescriptorChannels(String channel) {
        if (this.bitmapsChannels.containsKey(channel)) {
            return this.bitmapsChannels.get(channel);
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        float textSize = UtilsScreen.convertDpToPixel(this.context, 8);
        int offsetX = (int) UtilsScreen.convertDpToPixel(this.context, 0);
        int offsetY = (int) UtilsScreen.convertDpToPixel(this.context, 8);
        Bitmap textBitmap = UtilsImage.createBitmapWithText(channel, Typeface.NORMAL, textSize, Color.parseColor("#ccffffff"), Color.parseColor("#00000000"), 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_channels);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        icon = UtilsImage.mergeBitmaps(icon.getWidth(), icon.getHeight(),
                                       icon, 0, 0,
                                       textBitmap, icon.getWidth() / 2 - textBitmap.getWidth() / 2 + offsetX, icon.getHeight() / 2 - textBitmap.getHeight() / 2 + offsetY);

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
        this.bitmapsChannels.put(channel, bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Single shared channelMany icon, cached under a fixed key.
     */
    private BitmapDescriptor createBitmapDescriptorChannelsMany() {
        if (this.bitmapsChannelsMany.containsKey("channelMany")) {
            return this.bitmapsChannelsMany.get("channelMany");
        }

        int size = (int) UtilsScreen.convertDpToPixel(this.context, 40);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_channels_many);
        icon = UtilsImage.createScaledBitmap(icon, size, size);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);

        this.bitmapsChannelsMany.put("channelMany", bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Country-name label: bold 20 dp black text, with a light second color and a 1 dp stroke,
     * cached per localized name.
     */
    private BitmapDescriptor createBitmapDescriptorText(String text) {
        if (this.bitmapsText.containsKey(text)) {
            return this.bitmapsText.get(text);
        }

        float textSize = UtilsScreen.convertDpToPixel(this.context, 20);
        float strokeWidth = UtilsScreen.convertDpToPixel(this.context, 1);
        Bitmap textBitmap = UtilsImage.createBitmapWithText(text, Typeface.BOLD, textSize, Color.parseColor("#000000"), Color.parseColor("#f5f1e6"), strokeWidth);

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(textBitmap);
        this.bitmapsText.put(text, bitmapDescriptor);

        return bitmapDescriptor;
    }

    /**
     * Records the given types as visible or hidden, then applies the table to every tracked
     * marker. A type named in neither list keeps its earlier entry, and a type never recorded
     * stays visible, since optBoolean defaults to true here. Example: hiding only users leaves
     * usersMany markers visible.
     */
    private void setMarkerTypeVisible(String[] visibleTypes, String[] hiddenTypes) {
        for (int i = 0; i < visibleTypes.length; i++) {
            UtilsJSON.JSONObjectPut(this.markerTypeVisible, visibleTypes[i], true);
        }
        for (int i = 0; i < hiddenTypes.length; i++) {
            UtilsJSON.JSONObjectPut(this.markerTypeVisible, hiddenTypes[i], false);
        }

        for (int i = 0; i < map.markers.size(); i++) {
            // The tag is the item data from addMapData, whose marker field points back to this
            // marker.
            JSONObject itemData = (JSONObject) map.markers.get(i).getTag();
            Marker marker = (Marker) itemData.opt("marker");
            String type = itemData.optString("type");
            boolean isVisible = this.markerTypeVisible.optBoolean(type, true);

            marker.setVisible(isVisible);
        }
    }

    /**
     * Turns the four filter flags into show and hide lists, with each flag covering a cluster type
     * and its Many variant. Single user markers and country-name labels belong to no filter.
     */
    private void updateMarkerTypeVisible() {
        ArrayList<String> visibleTypes = new ArrayList<>();
        ArrayList<String> hiddenTypes = new ArrayList<>();

        if (this.filters.optBoolean("isShowPeople", true)) {
            visibleTypes.add("users");
            visibleTypes.add("usersMany");
        } else {
            hiddenTypes.add("users");
            hiddenTypes.add("usersMany");
        }

        if (this.filters.optBoolean("isShowFeeds", true)) {
            visibleTypes.add("feeds");
            visibleTypes.add("feedsMany");
        } else {
            hiddenTypes.add("feeds");
            hiddenTypes.add("feedsMany");
        }

        if (this.filters.optBoolean("isShowGroups", true)) {
            visibleTypes.add("groups");
            visibleTypes.add("groupsMany");
        } else {
            hiddenTypes.add("groups");
            hiddenTypes.add("groupsMany");
        }

        if (this.filters.optBoolean("isShowChannels", true)) {
            visibleTypes.add("channel");
            visibleTypes.add("channelMany");
        } else {
            hiddenTypes.add("channel");
            hiddenTypes.add("channelMany");
        }

        String[] visibleTypesFinal = visibleTypes.toArray(new String[]{});
        String[] hiddenTypesFinal = hiddenTypes.toArray(new String[]{});

        setMarkerTypeVisible(visibleTypesFinal, hiddenTypesFinal);
    }

    /**
     * Acts only on an actual change, so repeated hide calls do not replay the animation.
     */
    private void setUsersListVisible(boolean isVisible) {
        if (this.layoutUsersList.getVisibility() != VISIBLE && isVisible) {
            this.layoutUsersList.setVisibility(VISIBLE);
            Utils.performAnimation(R.anim.home_people_users_list_show, this.layoutUsersList, null, null);
        } else if (this.layoutUsersList.getVisibility() == VISIBLE && !isVisible) {
            this.layoutUsersList.setVisibility(INVISIBLE);
            Utils.performAnimation(R.anim.home_people_users_list_hide, this.layoutUsersList, null, null);
        }
    }

    /**
     * Replaces the shared menu bar's listeners. Submitting a query or tapping the search button
     * opens the user search screen, and ending a search restores button mode.
     */
    private void setSearchBarListeners() {
        this.componentMenuBar.setSuggestionAdapter(null);
        this.componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {

            @Override
            public void OnTextChanged(String query) {
            }

            @Override
            public void OnPerformSearch(String query) {
                UtilsGoToActivity.goToActivitySearchAllUsers(context, query, true);
            }

            @Override
            public void OnSearchStarted() {
                UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeople", "SearchSign", "", 0);
            }

            @Override
            public void OnSearchEnded() {
                ComponentHomePeople.this.componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });

        this.componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String id) {
                if (id.equals("search")) {
                    UtilsGoToActivity.goToActivitySearchAllUsers(context, "", true);
                }
            }
        });
    }

    /**
     * Only records tracking events for a tapped user row.
     */
    private void onClickUserItem(JSONObject feedItem) {
        UtilsTracking.sendGAEvent(this.context, "ui_action_PeopleList", "ClickOnUserComponent", "", 0);
        UtilsTracking.sendDBEvent("ClickOnUserComponent", "", null);
    }

    /**
     * Shows a preview popup for a feed row, whose feed id is the row's userId. Subscription is
     * read once, from stream chat membership, when the popup opens. It picks both the button text
     * and whether the button subscribes or unsubscribes.
     */
    private void onClickFeedItem(JSONObject itemData) {
        final ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(ComponentHomePeople.this.context);
        final String feedId = itemData.optString("userId", "");
        boolean isChecked = itemData.optBoolean("isChecked", false);
        final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);
        componentPopupFeedPreview.set(feedId,
                                      isSubscribedToFeed ?
                                              getResources().getString(R.string.home_feeds_popup_preview_button_unsubscribe) :
                                              getResources().getString(R.string.home_feeds_popup_preview_button_subscribe),
                                      !isChecked);

        componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {
            @Override
            public void onClickSelectAction(JSONObject itemData) {
                if (!isSubscribedToFeed) {
                    subscribeFeed(itemData);
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "AddFeed", "PeopleTab", 0);
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed", "PeopleTab", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                } else {
                    unSubscribeFeed(itemData);
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "RemoveFeed", "PeopleTab", 0);
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_RemoveFeed", "PeopleTab", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                }
            }

            @Override
            public void onClickClose() {
                UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "Close", "PeopleTab", 0);
                UtilsTracking.sendDBEvent("FeedPreviewPopup_Close", "PeopleTab", UtilsJSON.createJSONObjectFromList("feedId", feedId));
            }
        });

        componentPopupFeedPreview.show();
        UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "ShowFeedPreview", feedId, 0);
        UtilsTracking.sendGAEvent(context, "ui_action_FeedsList", "ClickOnFeedComponent", feedId, 0);
        UtilsTracking.sendDBEvent("ClickOnFeedComponent", "", null);
    }

    /**
     * Subscribes straight from a row's button and tracks it with the list as origin.
     */
    private void onClickFeedItemSubscribe(JSONObject itemData) {
        subscribeFeed(itemData);
        String feedId = itemData.optString("userId", "");
        UtilsTracking.sendGAEvent(context, "ui_action_FeedsList", "AddFeedToStream", feedId, 0);
        UtilsTracking.sendDBEvent("AddFeedToStream", "PeopleTabPeopleList", UtilsJSON.createJSONObjectFromList("feedId", feedId));
    }

    /**
     * Unsubscribes straight from a row's button and tracks it with the list as origin.
     */
    private void onClickFeedItemUnSubscribe(JSONObject itemData) {
        unSubscribeFeed(itemData);
        String feedId = itemData.optString("userId", "");
        UtilsTracking.sendGAEvent(context, "ui_action_FeedsList", "RemoveFeedFromStream", feedId, 0);
        UtilsTracking.sendDBEvent("RemoveFeedFromStream", "PeopleTabPeopleList", UtilsJSON.createJSONObjectFromList("feedId", feedId));
    }

    /**
     * Sends a join request. When UtilsGroups runs the callback, the list is refreshed on the UI
     * thread so the row shows its new state.
     */
    private void performClickGroupJoin(JSONObject itemData) {
        UtilsGroups.sendJoinRequest(context, itemData, new Runnable() {
            @Override
            public void run() {
                ((Activity) ComponentHomePeople.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ComponentHomePeople.this.componentListViewData.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Opens a channel row: NO_BUTTON and JOINED open the chat itself, and JOIN opens preview mode.
     * The status is the one stored on the row, which updateAdapterDataStatus refreshes.
     */
    private void performClickGroupItem(JSONObject itemData) {
        UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) itemData.opt("groupsItemStatus");
        String chatId = itemData.optString("chatId", "");

        switch (groupsItemStatus) {
            case NO_BUTTON:
                UtilsGoToActivity.goToActivityChat(this.context, chatId, null, null, null, null);
                break;
            case JOIN:
                UtilsGoToActivity.goToActivityChatPreviewMode(this.context, chatId);
                break;
            case JOINED:
                UtilsGoToActivity.goToActivityChat(this.context, chatId, null, null, null, null);
                break;
        }
    }

    /**
     * Joins the channel, then tracks the follow under the channel's cached name.
     */
    private void onClickChannelJoin(JSONObject itemData) {
        performClickGroupJoin(itemData);
        String name = DataAccessLayerChats.getDataFromCache(itemData.optString("chatId", "")).optString("name");
        UtilsTracking.sendGAEvent(this.context, "ui_action_ChannelsList", "Follow", name, 0);
        UtilsTracking.sendGAEvent(this.context, "ui_action_followChannelLocations", "ChannelsListOnPeopleTab", "", 0);
        UtilsTracking.sendDBEvent("followChannelLocations", "ChannelsListOnPeopleTab", null);
    }

    /**
     * Opens the channel and tracks taps on the icon and on the row layout as separate events.
     */
    private void onClickChannelItem(JSONObject itemData, String action) {
        performClickGroupItem(itemData);
        String chatId = itemData.optString("chatId", "");
        String name = DataAccessLayerChats.getDataFromCache(chatId).optString("name");

        if (action.equals("homePeopleChannelsItemIcon")) {
            UtilsTracking.sendGAEvent(context, "ui_action_ChannelsList", "ChannelIcon", name, 0);
        }
        if (action.equals("homePeopleChannelsItemLayout")) {
            UtilsTracking.sendGAEvent(context, "ui_action_ChannelsList", "ClickOnChannelComponent", chatId, 0);
        }
        UtilsTracking.sendDBEvent("ui_action_ChannelsList", "", null);
    }

    /**
     * Adds the feed user to the stream chat locally and shows a toast with the feed name. It then
     * refreshes the list, sends the change in the background and raises the static
     * isFeedUpdateNeeded flag.
     */
    private void subscribeFeed(JSONObject itemData) {
        String chatId = DataAccessLayerChats.getChatIdStream();
        String userId = itemData.optString("userId");

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(userData);
        String text = this.context.getString(R.string.home_stream_toast_subscribe).replace("%%feedName%%", userName);

        UtilsToast.show(this.context, text);
        DataAccessLayerChats.insertUserToChat(chatId, userId, false, false);
        updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL);
        UtilsPushwoosh.isFeedUpdateNeeded = true;
    }

    /**
     * Mirror of subscribeFeed: removes the user from the stream chat locally, then sends the
     * removal.
     */
    private void unSubscribeFeed(JSONObject itemData) {
        String chatId = DataAccessLayerChats.getChatIdStream();
        String userId = itemData.optString("userId");

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(userData);
        String text = this.context.getString(R.string.home_stream_toast_unsubscribe).replace("%%feedName%%", userName);

        UtilsToast.show(this.context, text);
        DataAccessLayerChats.removeUserFromChat(chatId, userId, false);
        updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REMOVE_USER);
        UtilsPushwoosh.isFeedUpdateNeeded = true;
    }

    /**
     * Refreshes the rows first so their subscribe buttons follow the local change. It then sends
     * the chat update for one user in a background step, without waiting for its result.
     */
    private void updateSubscription(final String chatId, final String userId, final DataAccessLayerChatUpdate.ChatUpdateMethod chatUpdateMethod) {
        this.componentListViewData.notifyDataSetChanged();

        // send feed update
        new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        DataAccessLayerChatUpdate.getData(chatId, chatUpdateMethod, UtilsJSON.createJSONArrayFromList(userId));

                        return null;
                    }
                }).
                fulfill(null);
    }

    /**
     * Shakes the filter button, then opens a popup whose three checkable items are rebuilt from
     * the current filters on each open. There is no groups item, so isShowGroups changes only
     * through onTabAction.
     */
    private void onClickFilter() {
        UtilsTracking.sendGAEvent(this.context, "ui_action_People", "ClickOnFilter", "", 0);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PopupMenu popupMenu = new PopupMenu(ComponentHomePeople.this.context, ComponentHomePeople.this.layoutFilter);
                popupMenu.inflate(R.menu.popup_menu_map_filter);

                popupMenu.getMenu().findItem(R.id.popup_menu_item_show_people).setVisible(true);
                popupMenu.getMenu().findItem(R.id.popup_menu_item_show_feeds).setVisible(true);
                popupMenu.getMenu().findItem(R.id.popup_menu_item_show_channels).setVisible(true);

                popupMenu.getMenu().findItem(R.id.popup_menu_item_show_people).setChecked(filters.optBoolean("isShowPeople", false));
                popupMenu.getMenu().findItem(R.id.popup_menu_item_show_feeds).setChecked(filters.optBoolean("isShowFeeds", false));
                popupMenu.getMenu().findItem(R.id.popup_menu_item_show_channels).setChecked(filters.optBoolean("isShowChannels", false));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_menu_item_show_people:
                                onClickFilterPopupMenuShowPeople(item);

                                return true;
                            case R.id.popup_menu_item_show_feeds:
                                onClickFilterPopupMenuShowFeeds(item);

                                return true;
                            case R.id.popup_menu_item_show_channels:
                                onClickFilterPopupMenuShowChannels(item);

                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        };

        Utils.performAnimationShake(this.layoutFilter, null, runnable);
    }

    /**
     * The menu is rebuilt on each open and never toggled in place, so item.isChecked is the stored
     * state before this tap. The flag is inverted, saved and applied to the markers. Example:
     * tapping a checked item stores false and tracks UnCheck.
     */
    private void onClickFilterPopupMenuShowPeople(MenuItem item) {
        UtilsJSON.JSONObjectPut(filters, "isShowPeople", !item.isChecked());
        UtilsLocalStorage.setLocalStorageString(this.context, "map", "filters", filters.toString());
        updateMarkerTypeVisible();

        UtilsTracking.sendGAEvent(context, "ui_action_PeopleFilters", (item.isChecked()) ? "UnCheck" : "Check", "isShowPeople", 0);
    }

    /**
     * Same toggle as the people item, for feeds.
     */
    private void onClickFilterPopupMenuShowFeeds(MenuItem item) {
        UtilsJSON.JSONObjectPut(filters, "isShowFeeds", !item.isChecked());
        UtilsLocalStorage.setLocalStorageString(this.context, "map", "filters", filters.toString());
        updateMarkerTypeVisible();

        UtilsTracking.sendGAEvent(context, "ui_action_PeopleFilters", (item.isChecked()) ? "UnCheck" : "Check", "isShowFeeds", 0);
    }

    /**
     * Same toggle as the people item, for channels.
     */
    private void onClickFilterPopupMenuShowChannels(MenuItem item) {
        UtilsJSON.JSONObjectPut(filters, "isShowChannels", !item.isChecked());
        UtilsLocalStorage.setLocalStorageString(this.context, "map", "filters", filters.toString());
        updateMarkerTypeVisible();

        UtilsTracking.sendGAEvent(context, "ui_action_PeopleFilters", (item.isChecked()) ? "UnCheck" : "Check", "isShowChannels", 0);
    }

    /**
     * Shows the location rationale popup. Continue requests the permission and stores the marker
     * so onTabRequestPermissionsResult can replay the tap; Later only tracks the choice. Back
     * while the popup is open is handled in onTabBackPressed.
     */
    private void showPopupPermissionLocation(final String[] permissions, final Marker marker) {
        ComponentPopupPermissionRational popup = new ComponentPopupPermissionRational(context);
        popup.setText(context.getResources().getString(R.string.people_popup_permission_title),
                      context.getResources().getString(R.string.people_popup_permission_message));
        popup.setImageViewPermission(R.drawable.permissions_locations);
        popup.setOnActionListener(new ComponentPopupPermissionRational.OnActionListener() {
            @Override
            public void onButtonContinue() {
                UtilsPermissions.requestPermissions((Activity) ComponentHomePeople.this.context, permissions, RequestCodes.REQUEST_CODE_PERMISSIONS_LOCATION);
                clickedMarkerBeforePermission = marker;

                UtilsTracking.sendGAEvent(context, "ui_action_LocationPermissionSilaPopup", "Continue", "MapTab", 0);
                UtilsTracking.sendDBEvent("SilaLocationPermission", "Continue", null);
            }

            @Override
            public void onButtonLater() {
                UtilsTracking.sendGAEvent(context, "ui_action_LocationPermissionSilaPopup", "Later", "MapTab", 0);
                UtilsTracking.sendDBEvent("SilaLocationPermission", "LaterOrBack", null);
            }
        });
        popup.show();

        UtilsTracking.sendGAEvent(ComponentHomePeople.this.context, "ui_action_LocationPermissionSilaPopup", "PopupShown", "MapTab", 0);
    }

    /**
     * Refreshes the join state of channel rows from UtilsGroups, since a join can happen elsewhere
     * while the list is open. Rows without groupsItemStatus, such as headers and user rows, are
     * left as they are.
     */
    private void updateAdapterDataStatus() {
        for (int i = 0; i < this.listAdapterData.length(); i++) {
            JSONObject itemData = this.listAdapterData.optJSONObject(i);
            UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) itemData.opt("groupsItemStatus");

            if (groupsItemStatus != null) {
                String chatId = itemData.optString("chatId", null);
                UtilsGroups.GroupsItemStatus groupsItemStatusGlobal = UtilsGroups.getGroupsItemStatus(chatId);

                UtilsJSON.JSONObjectPut(itemData, "groupsItemStatus", groupsItemStatusGlobal);
            }
        }

        this.componentListViewData.notifyDataSetChanged();
    }
}
