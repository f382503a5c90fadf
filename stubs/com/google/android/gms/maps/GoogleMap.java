// Stand-in for Google Maps' GoogleMap: the map inside a MapView (the real one renders tiles through
// the Play services app, which isn't on this machine). Here the map keeps its markers, polygons,
// style and camera, moves the camera with the same listener calls as the real one, and answers taps
// on its MapView; nothing is drawn.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera animations run on the main looper: onCameraMoveStarted when one starts, onCameraMove on
 * every frame, then the animation's onFinish and onCameraIdle at the end. Starting a new animation
 * cancels the running one (onCameraMoveCanceled and its onCancel). Zoom stays between the min and
 * max zoom preferences, which default to 2 and 21.
 */
public class GoogleMap {

    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final long FRAME_MS = 16;
    /**
     * A tap this close to a marker without an icon counts as a tap on it.
     */
    private static final float DEFAULT_MARKER_SIZE_DP = 48.0f;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    private final List<Polygon> polygons = Collections.synchronizedList(new ArrayList<Polygon>());

    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private volatile float minZoomPreference = MIN_ZOOM;
    private volatile float maxZoomPreference = MAX_ZOOM;
    private volatile MapStyleOptions mapStyle = null;
    private CameraAnimation animation = null;
    private boolean isLoaded = false;

    private OnMapClickListener onMapClickListener = null;
    private OnMarkerClickListener onMarkerClickListener = null;
    private OnMapLoadedCallback onMapLoadedCallback = null;
    private OnCameraIdleListener onCameraIdleListener = null;
    private OnCameraMoveStartedListener onCameraMoveStartedListener = null;
    private OnCameraMoveListener onCameraMoveListener = null;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener = null;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Keeps the style when it is a JSON array of style rules, as map styles are; returns false and
     * keeps the previous style otherwise. Null clears the style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.mapStyle = style;
        return true;
    }

    /**
     * Stand-in plumbing: the style last set, or null.
     */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = Math.max(MIN_ZOOM, minZoomPreference);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.min(MAX_ZOOM, maxZoomPreference);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /**
     * Called once the map is ready to be shown; see MapView.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        this.onMapLoadedCallback = callback;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        this.onCameraMoveCanceledListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, polygons);
    }

    /**
     * Stand-in plumbing: the markers on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    /**
     * Stand-in plumbing: the polygons on the map, oldest first.
     */
    public List<Polygon> getPolygons() {
        synchronized (polygons) {
            return new ArrayList<>(polygons);
        }
    }

    /**
     * Removes every marker and polygon.
     */
    public void clear() {
        markers.clear();
        polygons.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(),
                mapView.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the camera to the update's position (zoom kept within the preferences) over
     * durationMs, calling back on the main looper as described above. callback may be null.
     */
    public void animateCamera(CameraUpdate update, final int durationMs, final CancelableCallback callback) {
        CameraPosition target = update.getPosition();
        final CameraPosition to = new CameraPosition(target.target,
                Math.max(minZoomPreference, Math.min(maxZoomPreference, target.zoom)));

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (animation != null) {
                    CameraAnimation canceled = animation;
                    animation = null;
                    mainHandler.removeCallbacks(canceled);
                    if (onCameraMoveCanceledListener != null) {
                        onCameraMoveCanceledListener.onCameraMoveCanceled();
                    }
                    if (canceled.callback != null) {
                        canceled.callback.onCancel();
                    }
                }

                animation = new CameraAnimation(cameraPosition, to, durationMs, callback);
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
                }
                animation.run();
            }
        });
    }

    /**
     * Called by MapView once the map has been handed to its callbacks.
     */
    void onLoaded() {
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        if (onMapLoadedCallback != null) {
            onMapLoadedCallback.onMapLoaded();
        }
    }

    /**
     * A tap at view pixel (x, y): the topmost visible marker under it gets the marker click; when
     * that listener returns false (or there is none) the camera centres on the marker, as the real
     * map does by default. A tap beside every marker is a map click at that point.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker tapped = null;
        float density = mapView.getResources().getDisplayMetrics().density;
        for (Marker marker : getMarkers()) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            if (isOnMarker(projection, marker, x, y, density)
                    && (tapped == null || marker.getZIndex() >= tapped.getZIndex())) {
                tapped = marker;
            }
        }

        if (tapped != null) {
            boolean isConsumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(tapped);
            if (!isConsumed) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(tapped.getPosition(), cameraPosition.zoom), 250, null);
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    /**
     * The marker's image stands centred above its position, its bottom edge on the point.
     */
    private static boolean isOnMarker(Projection projection, Marker marker, float x, float y, float density) {
        PointF anchor = projection.toScreenLocation(marker.getPosition());
        float width = DEFAULT_MARKER_SIZE_DP * density;
        float height = DEFAULT_MARKER_SIZE_DP * density;
        if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
            Bitmap bitmap = marker.getIcon().getBitmap();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        return anchor.x - width / 2 <= x && x <= anchor.x + width / 2 && anchor.y - height <= y && y <= anchor.y;
    }

    /**
     * Moves the camera frame by frame from one position to another, linearly in latitude,
     * longitude and zoom.
     */
    private final class CameraAnimation implements Runnable {

        private final CameraPosition from;
        private final CameraPosition to;
        private final long durationMs;
        final CancelableCallback callback;
        private long startTime = -1;

        CameraAnimation(CameraPosition from, CameraPosition to, long durationMs, CancelableCallback callback) {
            this.from = from;
            this.to = to;
            this.durationMs = durationMs;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (animation != this) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) {
                startTime = now;
            }
            float fraction = durationMs <= 0 ? 1.0f : Math.min(1.0f, (now - startTime) / (float) durationMs);

            cameraPosition = fraction >= 1.0f ? to : new CameraPosition(
                    new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * fraction,
                               from.target.longitude + (to.target.longitude - from.target.longitude) * fraction),
                    from.zoom + (to.zoom - from.zoom) * fraction);
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }

            if (fraction < 1.0f) {
                mainHandler.postDelayed(this, FRAME_MS);
                return;
            }

            animation = null;
            if (callback != null) {
                callback.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {

        /**
         * True when the tap was handled, which skips the default centring on the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {

        void onCameraMoveCanceled();
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }
}
