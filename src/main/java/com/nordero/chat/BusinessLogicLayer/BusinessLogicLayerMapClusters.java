/*
 * Produces the cluster markers for a map at a zoom type of "continent", "country" or "city" and a
 * visible region. A single promise stage first fills two LRU caches, evicting entries older than
 * each cache's time to live. The country cache holds country-level data, including a "world" list
 * of country bounding boxes, and the city cache holds city-level data keyed by country id. The
 * stage then reads the caches. Continent zoom sums all country clusters into fixed rectangles,
 * while country and city zoom keep cached entries whose country overlaps the viewport.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.Cache.CacheLru;
import com.nordero.chat.Cache.CacheLruMapCities;
import com.nordero.chat.Cache.CacheLruMapCountries;
import com.nordero.chat.DataAccessLayer.DataAccessLayerMapClusters;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.geometry.Bounds;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerMapClusters {

    /**
     * zoomType is compared with equals, so it must not be null. visibleRegion is used only for
     * country and city zoom.
     */
    public static Promise getData(String zoomType, VisibleRegion visibleRegion){

        return new Promise().
                then((PromiseRunnableThen)args -> {

                    // DOWNLOAD DATA
                    // 1
                    if (zoomType.equals("continent") || zoomType.equals("country") || zoomType.equals("city")){
                        // Stale entries are removed before the "world" lookup, so an expired world
                        // list triggers a fresh download of all country data. The download is
                        // skipped while "world" is cached.
                        CacheLru cache = CacheLruMapCountries.getInstance();
                        JSONArray oldItems = cache.getOldItems(cache.getTimeToLive());
                        cache.delete(oldItems);
                        JSONArray resultWorld = (JSONArray)cache.get("world");
                        if (resultWorld == null){
                            // The request is made with an empty id list. Every key of the
                            // response's "data" object is stored as its own cache entry, and later
                            // steps read the one stored under "world".
                            JSONObject countriesResponse = DataAccessLayerMapClusters.getData("country",  new JSONArray());
                            JSONObject allData = countriesResponse.optJSONObject("data");
                            Iterator<String> keys = allData.keys();
                            while( keys.hasNext() ) {
                                String key = keys.next();
                                JSONArray value = allData.optJSONArray(key);
                                cache.upsert(key,value);
                            }
                        }
                    }

                    // 2
                    if (zoomType.equals("city")){
                        // The viewport is matched against the country bounding boxes from the
                        // world list, and city data is handled only when at least one country
                        // overlaps.
                        JSONArray resultWorld = (JSONArray)CacheLruMapCountries.getInstance().get("world");
                        JSONObject countriesJSON = getCountriesInRegion(resultWorld, visibleRegion);
                        if (countriesJSON.length() > 0){
                            CacheLru cache = CacheLruMapCities.getInstance();
                            JSONArray oldItems = cache.getOldItems(cache.getTimeToLive());
                            cache.delete(oldItems);

                            // One missing country is enough to refetch city data for every
                            // overlapping country. Example: the viewport overlaps countries A and
                            // B, A is cached and B is not, so the request lists both A and B and
                            // both are upserted again.
                            boolean needLoadMoreCountries = false;
                            Iterator<String> keys = countriesJSON.keys();
                            while( keys.hasNext() ) {
                                String countryId = keys.next();
                                JSONArray countryResult = (JSONArray)cache.get(countryId);
                                if (countryResult == null){
                                    needLoadMoreCountries = true;
                                    break;
                                }
                            }
                            if (needLoadMoreCountries){
                                JSONArray countries = new JSONArray();
                                keys = countriesJSON.keys();
                                while( keys.hasNext() ) {
                                    String countryId = keys.next();
                                    countries.put(countryId);
                                }
                                // The loop above looks entries up by country id, so the keys of
                                // this response's "data" are what later calls find in the cache.
                                JSONObject countriesResponse = DataAccessLayerMapClusters.getData("city",  countries);
                                JSONObject allData = countriesResponse.optJSONObject("data");
                                keys = allData.keys();
                                while( keys.hasNext() ) {
                                    String key = keys.next();
                                    JSONArray value = allData.optJSONArray(key);
                                    cache.upsert(key,value);
                                }

                            }

                        }
                    }

                    // PROCESS DATA
                    JSONArray resultClusters = new JSONArray();

                    // CONTINENT CLUSTERS
                    if (zoomType.equals("continent")){
                        CacheLru cache = CacheLruMapCountries.getInstance();
                        // Each cached country entry is an array of cluster groups, and all of them
                        // are flattened into one list before being summed per area.
                        JSONObject allData = cache.getAll();
                        Iterator<String> keys = allData.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            JSONArray value = allData.optJSONArray(key);
                            for (int i=0; i<value.length(); i++){
                                resultClusters.put(value.optJSONObject(i));
                            }
                        }
                        // Each of the 13 rectangles is a closed five-point ring of [lon, lat]
                        // pairs and becomes an area named CONTINENT_0 to CONTINENT_12 in list
                        // order. Each ring starts at its lower-left corner and has its upper-right
                        // corner third, as isLocationInRegion requires.
                        resultClusters = getClustersByAreas(resultClusters, UtilsJSON.createJSONArray("[[[-180,20], [-20,20],[-20,90],[-180,90],[-180,20]],[[-180,-90],[-20,-90],[-20,20],[-180,20],[-180,-90]],[[-20,40],[20,40],[20,90],[-20,90],[-20,40]],[[20,40],[60,40],[60,90],[20,90],[20,40]],[[-20,20],[35,20],[35,40],[-20,40],[-20,20]],[[35,20],[60,20],[60,40],[35,40],[35,20]],[[-20,0],[60,0],[60,20],[-20,20],[-20,0]],[[-20,-20],[60,-20],[60,0],[-20,0],[-20,-20]],[[-20,-90],[60,-90],[60,-20],[-20,-20],[-20,-90]],[[60,55],[180,55],[180,90],[60,90],[60,55]],[[60,0],[100,0],[100,55],[60,55],[60,0]],[[100,0],[180,0],[180,55],[100,55],[100,0]],[[60,-90],[180,-90],[180,0],[60,0],[60,-90]]]"));
                    }

                    // COUNTRIES CLUSTERS
                    if (zoomType.equals("country")){
                        CacheLru cache = CacheLruMapCountries.getInstance();
                        // The same flattening as continent zoom is applied, but the entries are
                        // then filtered to countries in view rather than summed.
                        JSONObject allData = cache.getAll();
                        Iterator<String> keys = allData.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            JSONArray value = allData.optJSONArray(key);
                            for (int i=0; i<value.length(); i++){
                                resultClusters.put(value.optJSONObject(i));
                            }
                        }

                        JSONArray resultWorld = (JSONArray)cache.get("world");
                        JSONObject countriesInRegion = getCountriesInRegion(resultWorld, visibleRegion);
                        resultClusters = getCountriesNeeded(resultClusters, countriesInRegion);
                    }

                    // CITIES CLUSTERS
                    if (zoomType.equals("city")){

                        CacheLru cache = CacheLruMapCities.getInstance();
                        // All cached city entries are read, including those of countries no longer
                        // in view, and only those whose "country" overlaps the viewport are kept.
                        // The countries cache supplies the bounding boxes.
                        JSONObject allData = cache.getAll();
                        Iterator<String> keys = allData.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            JSONArray value = allData.optJSONArray(key);
                            for (int i=0; i<value.length(); i++){
                                resultClusters.put(value.optJSONObject(i));
                            }
                        }

                        JSONArray resultWorld = (JSONArray)CacheLruMapCountries.getInstance().get("world");
                        JSONObject countriesInRegion = getCountriesInRegion(resultWorld, visibleRegion);
                        resultClusters = getCountriesNeeded(resultClusters, countriesInRegion);

                    }

                    // For an unrecognised zoom type none of the branches run, and the result is
                    // empty.
                    return resultClusters;

                });

    }

    // FILTER CLUSTERS BY CITIES OR COUNTRIES
    private static JSONArray getCountriesNeeded(JSONArray countries, JSONObject countriesInRegion){
        // Keeps, in input order, each entry whose "country" value is a key of countriesInRegion.
        // isNull is true both for an absent key and for a JSON null, so either case drops the
        // entry.
        JSONArray resultClusters = new JSONArray();
        for (int i=0; i<countries.length(); i++){
            JSONObject countryData = countries.optJSONObject(i);
            String countryId = countryData.optString("country");
            JSONObject countryJSON = countriesInRegion.isNull(countryId) ? null : countriesInRegion.optJSONObject(countryId);
            if (countryJSON != null) {
                resultClusters.put(countryData);
            }
        }
        return resultClusters;
    }

    // GET COUNTRIES BY CLUSTERS
    private static JSONObject getCountriesInRegion(JSONArray regionsData, VisibleRegion visibleRegion){
        // The result maps each overlapping country id to its entry from regionsData.
        JSONObject resultObject = new JSONObject();
        // The viewport box spans from nearLeft to farRight, in the Bounds(minX, maxX, minY, maxY)
        // order with x as longitude. A viewport crossing the 180° meridian is split into two boxes.
        boolean wraps = visibleRegion.nearLeft.longitude > visibleRegion.farRight.longitude;
        // Example: a nearLeft longitude of 170 and a farRight longitude of -170 set wraps, giving
        // nBounds from 170 to 180 and wBounds from -180 to -170. Without a wrap, wBounds is built
        // but never consulted.
        Bounds nBounds = new Bounds(visibleRegion.nearLeft.longitude,
                wraps ? 180 : visibleRegion.farRight.longitude,
                visibleRegion.nearLeft.latitude,
                visibleRegion.farRight.latitude);
        Bounds wBounds = new Bounds(-180,
                visibleRegion.farRight.longitude,
                visibleRegion.nearLeft.latitude,
                visibleRegion.farRight.latitude);
        for (int i=0; i<regionsData.length(); i++){
            JSONObject countryJSON = regionsData.optJSONObject(i);
            String countryId = countryJSON.optString("country");
            // A country's bounding box comes from the first ring of its geometry, with point 0 as
            // the minimum corner and point 2 as the maximum corner, so the ring must start at the
            // lower-left corner of a rectangle.
            JSONArray coordinatesArr = countryJSON.optJSONObject("geometry").optJSONArray("coordinates").optJSONArray(0);

            double minX = coordinatesArr.optJSONArray(0).optDouble(0);
            double minY = coordinatesArr.optJSONArray(0).optDouble(1);
            double maxX = coordinatesArr.optJSONArray(2).optDouble(0);
            double maxY = coordinatesArr.optJSONArray(2).optDouble(1);

            Bounds regionBounds = new Bounds(minX, maxX, minY, maxY);
            // Overlap is tested rather than containment, so a country only partly in view still
            // counts.
            boolean overlaps = nBounds.intersects(regionBounds) || (wraps && wBounds.intersects(regionBounds));

            if (overlaps){
                UtilsJSON.JSONObjectPut(resultObject, countryId, countryJSON);
            }

        }
        return resultObject;
    }

    // CLUSTERS CLEAR AND GROUP ACCORDING TO CONTINENTS
    private static boolean isLocationInRegion(double lon, double lat, JSONObject regionData){
        // regionData is an area's geometry object. As in getCountriesInRegion, the box is read
        // from points 0 and 2 of the first ring, which fits the rings built in getClustersByAreas
        // and getAreas.
        double minX = regionData.optJSONArray("coordinates").optJSONArray(0).optJSONArray(0).optDouble(0);
        double minY = regionData.optJSONArray("coordinates").optJSONArray(0).optJSONArray(0).optDouble(1);
        double maxX = regionData.optJSONArray("coordinates").optJSONArray(0).optJSONArray(2).optDouble(0);
        double maxY = regionData.optJSONArray("coordinates").optJSONArray(0).optJSONArray(2).optDouble(1);
        Bounds regionBounds = new Bounds(minX, maxX, minY, maxY);
        return regionBounds.contains(lon, lat);
    }

    /**
     * Splits the globe into a grid of dLon columns by dLat rows, each cell a closed five-point
     * ring starting at its lower-left corner. Example: dLon 4 and dLat 2 give 90-degree steps both
     * ways, so x takes -180, -90, 0 and 90 and y takes -90 and 0, for 8 cells in column order.
     * Both arguments must be positive.
     */
    private static JSONArray getAreas(int dLon, int dLat){
        JSONArray areas = new JSONArray();
        double min_x = -180;
        double max_x = +180;
        double min_y = -90;
        double max_y = +90;
        double dx = 360.0 / dLon; // step along x
        double dy = 180.0 / dLat; // step along y
        for (double i = min_x; i < max_x; i += dx) {
            for (double j = min_y; j < max_y; j += dy) {
                areas.put(UtilsJSON.createJSONArray("[["+(i+0.0)+","+(j+0.0)+"], ["+(i+dx)+","+(j+0.0)+"], ["+(i+dx)+","+(j+dy)+"], ["+(i+0.0)+","+(j+dy)+"], ["+(i+0.0)+","+(j+0.0)+"]]"));
            }
        }
        return areas;
    }

    /**
     * Each entry of clusters holds a "clusters" array of items with a type, a count and a Point
     * location, and each entry of areas is a ring. The result has one object per area, in area
     * order, holding that area's summed clusters.
     */
    private static JSONArray getClustersByAreas(JSONArray clusters, JSONArray areas){

        JSONArray resultContinents = new JSONArray();

        // INIT CLUSTERS AREAS
        for (int i=0; i<areas.length(); i++ ){
            JSONArray areaCoordinates = areas.optJSONArray(i);
            // Every area starts with four zero-count slots keyed users, feeds, groups and channel.
            // A cluster item matches a slot when its type equals one of those keys, while the
            // slot's own type field holds the "Many" form kept in the output.
            JSONObject resultCluster = UtilsJSON.createJSONObject(
                    "{\"continent\":\""+"CONTINENT_"+i+"\","+
                    "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":["+areaCoordinates.toString()+"]},"+
                    "\"users\":{\"type\":\"usersMany\",\"count\":0,\"text\":{\"en\":\"0\"},\"location\":{\"type\":\"Point\",\"coordinates\":[0,0]}},"+
                    "\"feeds\":{\"type\":\"feedsMany\",\"count\":0,\"text\":{\"en\":\"0\"},\"location\":{\"type\":\"Point\",\"coordinates\":[0,0]}},"+
                    "\"groups\":{\"type\":\"groupsMany\",\"count\":0,\"text\":{\"en\":\"0\"},\"location\":{\"type\":\"Point\",\"coordinates\":[0,0]}},"+
                    "\"channel\":{\"type\":\"channelMany\",\"count\":0,\"text\":{\"en\":\"0\"},\"location\":{\"type\":\"Point\",\"coordinates\":[0,0]}}}");
            resultContinents.put(resultCluster);
        }

        // INSERT MAP DATA INTO AREAS
        for (int i=0; i<clusters.length(); i++){
            JSONObject clusterData = clusters.optJSONObject(i);
            JSONArray clusterItems = clusterData.optJSONArray("clusters");
            for (int j=0; j<clusterItems.length(); j++){
                JSONObject clusterItem = clusterItems.optJSONObject(j);
                String type = clusterItem.optString("type");
                int count = clusterItem.optInt("count");
                double lon = clusterItem.optJSONObject("location").optJSONArray("coordinates").optDouble(0);
                double lat = clusterItem.optJSONObject("location").optJSONArray("coordinates").optDouble(1);
                // Each item is added to the first area in list order whose box contains its
                // location, and the break stops it from being counted twice where areas share an
                // edge. Items whose type matches no slot, or whose location lies in no area, are
                // dropped.
                for (int k=0; k<resultContinents.length(); k++){
                    JSONObject continentItem = resultContinents.optJSONObject(k);
                    JSONObject continentGeometry = continentItem.optJSONObject("geometry");
                    JSONObject continentItemType = continentItem.optJSONObject(type);
                    if (continentItemType != null){

                        if ( isLocationInRegion(lon, lat, continentGeometry) ){

                            // Example: two users items, count 3 at (10, 50) and count 5 at (12,
                            // 52), in the same area give count 8. The slot's location ends at (12,
                            // 52), because each match overwrites it with the latest item's
                            // position.
                            int newCount = continentItemType.optInt("count") + count;

                            UtilsJSON.JSONObjectPut(continentItemType, "count", newCount);
                            // text holds the raw count under "en", and under the user's language
                            // the count formatted by Utils.formatNumber and lower-cased.
                            UtilsJSON.JSONObjectPut(continentItemType, "text",
                                    UtilsJSON.createJSONObjectFromList("en", newCount, UtilsUser.getLanguage(), Utils.formatNumber(newCount).toLowerCase() ) );

                            JSONArray clusterLocation = continentItemType.optJSONObject("location").optJSONArray("coordinates");
                            UtilsJSON.JSONArrayPut(clusterLocation, 0, lon);
                            UtilsJSON.JSONArrayPut(clusterLocation, 1, lat);

                            break;

                        }

                    }
                }
            }
        }


        // CLEAR CLUSTERS
        for (int k=0; k<resultContinents.length(); k++){

            // Only slots with a positive count are kept, in the fixed order users, feeds, groups,
            // channel, under a new "clusters" key, and the slot keys are then removed. An area
            // with no matches stays in the result with an empty clusters array.
            JSONObject continentItem = resultContinents.optJSONObject(k);
            JSONObject continentGeometry = continentItem.optJSONObject("geometry");

            JSONArray resultClusters = new JSONArray();
            JSONObject continentItemTypeUsers = continentItem.optJSONObject("users");
            JSONObject continentItemTypeFeeds = continentItem.optJSONObject("feeds");
            JSONObject continentItemTypeGroups = continentItem.optJSONObject("groups");
            JSONObject continentItemTypeChannel = continentItem.optJSONObject("channel");

            if (continentItemTypeUsers.optInt("count") > 0){
                resultClusters.put( continentItemTypeUsers );
            }

            if (continentItemTypeFeeds.optInt("count") > 0){
                resultClusters.put( continentItemTypeFeeds );
            }

            if (continentItemTypeGroups.optInt("count") > 0){
                resultClusters.put( continentItemTypeGroups );
            }

            if (continentItemTypeChannel.optInt("count") > 0){
                resultClusters.put( continentItemTypeChannel );
            }

            UtilsJSON.JSONObjectPut(continentItem, "clusters", resultClusters);
            continentItem.remove("users");
            continentItem.remove("feeds");
            continentItem.remove("groups");
            continentItem.remove("channel");

        }

        return resultContinents;
    }

}
