// Stand-in for Google Play services Maps' GoogleMap (com.google.android.gms.maps), which needs
// Google's map servers. It keeps the markers, polygons, polylines and circles added to it, where a
// caller can read them; moves its camera on moveCamera (at once) and animateCamera (after the
// animation's duration), calling the camera listeners in Google Maps' order: move-started when a
// move begins, move, and idle when it ends or is cancelled; and its projection follows the camera
// and its MapView's size. clickMap, clickMarker and dragMarker drive the map as a user's touches
// would.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener { void onMarkerDragStart(Marker marker); void onMarkerDrag(Marker marker); void onMarkerDragEnd(Marker marker); }

    private final View mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private final List<Polygon> mPolygons = new CopyOnWriteArrayList<>();
    private final List<Polyline> mPolylines = new CopyOnWriteArrayList<>();
    private final List<Circle> mCircles = new CopyOnWriteArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;
    private OnCameraIdleListener mCameraIdleListener;
    private OnCameraMoveListener mCameraMoveListener;
    private OnCameraMoveStartedListener mCameraMoveStartedListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMarkerDragListener mMarkerDragListener;

    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() { return mCamera; }
    public Projection getProjection() { return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density()); }
    public UiSettings getUiSettings() { return mUiSettings; }
    public int getMapType() { return mMapType; }
    public void setMapType(int type) { mMapType = type; }
    public boolean isMyLocationEnabled() { return mMyLocationEnabled; }
    /**
     * The flag is only stored in this stub, with no check for location permission, unlike Google
     * Maps, which throws SecurityException when the app lacks it.
     */
    public void setMyLocationEnabled(boolean enabled) { mMyLocationEnabled = enabled; }
    /**
     * The flag is ignored in this stub, unlike Google Maps, where it turns indoor maps on or off.
     */
    public void setIndoorEnabled(boolean enabled) { }

    public Marker addMarker(MarkerOptions options) { Marker m = new Marker(options, mMarkers); mMarkers.add(m); return m; }
    public Polygon addPolygon(PolygonOptions options) { Polygon p = new Polygon(options, mPolygons); mPolygons.add(p); return p; }
    public Polyline addPolyline(PolylineOptions options) { Polyline p = new Polyline(options, mPolylines); mPolylines.add(p); return p; }
    public Circle addCircle(CircleOptions options) { Circle c = new Circle(options, mCircles); mCircles.add(c); return c; }
    /**
     * These live lists belong to this stub alone; the public GoogleMap offers no way to read back
     * what was added to it.
     */
    public List<Marker> getMarkers() { return mMarkers; }
    public List<Polygon> getPolygons() { return mPolygons; }
    public List<Polyline> getPolylines() { return mPolylines; }
    public List<Circle> getCircles() { return mCircles; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { mCameraIdleListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { mCameraMoveListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { mCameraMoveStartedListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mMapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { mMarkerClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { mMarkerDragListener = listener; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition target = resolve(update);
        cancelAnimation();
        mCamera = target;
        mMainHandler.post(this::cameraMoved);
    }

    public void animateCamera(CameraUpdate update) { animateCamera(update, DEFAULT_ANIMATION_MS, null); }
    public void animateCamera(CameraUpdate update, CancelableCallback callback) { animateCamera(update, DEFAULT_ANIMATION_MS, callback); }

    /**
     * A duration of zero or less is not refused here, unlike Google Maps, which throws
     * IllegalArgumentException. The camera also jumps to the target at the end with a single move
     * call, where the real map moves it step by step and calls the move listener repeatedly.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition target = resolve(update);
        cancelAnimation();
        mAnimationCallback = callback;
        if (mCameraMoveStartedListener != null) mCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        mAnimation = () -> {
            mAnimation = null;
            mAnimationCallback = null;
            mCamera = target;
            if (mCameraMoveListener != null) mCameraMoveListener.onCameraMove();
            if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
            if (callback != null) callback.onFinish();
        };
        mMainHandler.postDelayed(mAnimation, durationMs);
    }

    /** A tap on the map at this point. */
    public void clickMap(LatLng point) {
        if (mMapClickListener != null) mMapClickListener.onMapClick(point);
    }

    /** A tap on this marker. */
    public void clickMarker(Marker marker) {
        // The listener's answer is ignored here. When the listener returns false, Google Maps also
        // centres the camera on the marker and opens its info window, if it has one; this stub
        // does neither.
        if (mMarkerClickListener != null) mMarkerClickListener.onMarkerClick(marker);
    }

    /** A long press on a draggable marker, dragged to this point and released. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) return;
        // Each drag listener is called once here, while Google Maps calls onMarkerDrag repeatedly
        // as the finger moves.
        if (mMarkerDragListener != null) mMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (mMarkerDragListener != null) mMarkerDragListener.onMarkerDrag(marker);
        if (mMarkerDragListener != null) mMarkerDragListener.onMarkerDragEnd(marker);
    }

    private void cancelAnimation() {
        if (mAnimation == null) return;
        mMainHandler.removeCallbacks(mAnimation);
        mAnimation = null;
        CancelableCallback callback = mAnimationCallback;
        mAnimationCallback = null;
        if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
        if (callback != null) callback.onCancel();
    }

    private void cameraMoved() {
        if (mCameraMoveStartedListener != null) mCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        if (mCameraMoveListener != null) mCameraMoveListener.onCameraMove();
        if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.mPosition != null) return update.mPosition;
        if (update.mZoom != null) return new CameraPosition(mCamera.target, update.mZoom);
        int width = mView.getWidth() - 2 * update.mPadding, height = mView.getHeight() - 2 * update.mPadding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied, or the view has not been laid out yet");
        }
        LatLngBounds b = update.mBounds;
        double left = Projection.x(b.southwest.longitude), right = Projection.x(b.northeast.longitude);
        double top = Projection.y(b.northeast.latitude), bottom = Projection.y(b.southwest.latitude);
        double scale = Math.min(width / (right - left), height / (bottom - top));
        float zoom = (float) Math.min(21, Math.log(scale / Projection.worldPixels(0, density())) / Math.log(2));
        double worldPixels = Projection.worldPixels(zoom, density());
        LatLng center = Projection.at((left + right) / 2 * worldPixels, (top + bottom) / 2 * worldPixels, worldPixels);
        return new CameraPosition(center, zoom);
    }
}
