/*
 * Hosts a Google map on which the user defines a flight area, either a circle of chosen radius or
 * a drawn polygon, and shows the safety state, hourly price and warnings that a FlightPlannerMap
 * computes for that area. The map arrives asynchronously, so methods that need the planner map
 * check it for null, and work requested earlier (an existing insurance bundle, a deep-linked
 * polygon, startup location centering) is picked up in onMapReady. Broadcasts registered in
 * onStart and unregistered in onStop refresh the summary, the warning list, the loading spinner,
 * the zoom-dependent overlays and the polygon onboarding. Callers set callbacks through
 * FlightPlannerFragmentProtocol to receive the chosen area as GeoJSON and the weather text, and
 * can switch the fragment between planning and a read-only view of an existing insurance airspace.
 * A single-permit semaphore keeps the camera-centering steps from interleaving.
 */
package com.brivirex.calnemex.ui.preflight;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.calnemex.R;
import com.brivirex.calnemex.data.SafeFlightLibSingleton;
import com.brivirex.calnemex.data.manager.map.FlightPlannerMap;
import com.brivirex.calnemex.data.manager.map.SafetyMap;
import com.brivirex.calnemex.data.model.map.MarkerDrawerUtil;
import com.brivirex.calnemex.data.model.map.WeatherIcon;
import com.brivirex.calnemex.ui.preflight.hazards.WarningAdapter;
import com.brivirex.calnemex.ui.preflight.hazards.WarningIcon;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaSafety;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.Warning;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.DefaultExecutorSupplier;
import com.brivirex.skywatchutils.EmptySubject;
import com.brivirex.skywatchutils.FirebaseLogEvent;
import com.brivirex.skywatchutils.FirebaseSingleton;
import com.brivirex.skywatchutils.GeoJsonUtilsKt;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class FlightPlannerMapFragment extends Fragment implements FlightPlannerFragmentProtocol, ChooseCircleDialogFragment.ChooseCircleDialogListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, which
     * recenters the map once fine location is granted.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 0;
    public static final int GCS_REQUSET_CODE = 3;

    /**
     * Request code for the Places autocomplete activity started by searchMap and checked in
     * onActivityResult.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 2;

    /**
     * SharedPreferences flag set after the user's first successful polygon marker drag;
     * alreadyCompletedPolygonOnboarding reads it with a default of false to decide whether
     * onboarding is shown.
     */
    private static final String SharedPreferencesFinishedPolygonOnBoardingKey = "FinishedPolygonOnBoarding";
    /**
     * Key under which onSaveInstanceState nests the FlightPlannerMap's own state; onMapReady reads
     * the same key back to restore it.
     */
    private static final String MAP_STATE_KEY = "map_state";
    private static final String TAG = "FlightPlannerMapFragment";
    private static final String FlightPlannerMapSharedPreferencesKey = "FlightPlannerMapSharedPreferences";
    private ImageButton mWeatherButton;
    private MapView mMapView = null;
    private View mFragmentView;
    /**
     * Circle radius in meters; it starts at the dialog's default radius, changes in
     * onDialogCircleClick and is pushed into the planner map once that exists.
     */
    private float mFlightRadius;
    /**
     * Set in onMapReady; until then, map-type switching and the zoom-in tap on the notification do
     * nothing.
     */
    @Nullable
    private GoogleMap mMap = null;
    /**
     * Created only in onMapReady, so public entry points that arrive earlier store their input in
     * fields and return, leaving onMapReady to process it.
     */
    @Nullable
    private FlightPlannerMap mFlightPlannerMap = null;
    private Button mFly;
    private WarningAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mRecyclerLayoutManager;
    private TextView mNoAnalysisNotificationTextView;
    private PlannerNotificationManager mPlannerNotificationManager;
    private ImageView mFlightZoneImage;
    /**
     * Each receiver is created once with the fragment, registered in onStart and unregistered in
     * onStop, so broadcasts only reach it while the fragment is started.
     */
    private AirSpaceChangeReceiver mAirSpaceChangeReceiver = new AirSpaceChangeReceiver();
    private MapLoadingReceiver mMapLoadingReceiver = new MapLoadingReceiver();
    private ZoomChangedReceiver mZoomChangedReceiver = new ZoomChangedReceiver();
    private PolygonCreatedReceiver mPolygonCreatedRceiver = new PolygonCreatedReceiver();
    private PolygonUpdatedReceiver mPolygonUpdatedReceiver = new PolygonUpdatedReceiver();
    private FlightPlannedCallback mFlightPlannedCallback = null;
    private PresentWeatherRequestedCallback mPresentWeatherRequestedCallback = null;
    private Context mContext;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * One permit, held while the camera jumps to an insurance airspace or a deep-linked polygon
     * and during the startup location focus, so these centering steps run one after another
     * instead of overwriting each other.
     */
    private Semaphore mLocationFocusingLock = new Semaphore(1);
    /**
     * Price multiplier handed to FlightPlannerMap; 1 means no discount, and any value below 1.0
     * lets the discount badge appear next to a positive price.
     */
    private double mCurrentDiscount = 1;
    /**
     * Wall-clock milliseconds of the latest deep-linked polygon; updateMapWithExistingInsurance
     * compares it with the current time to keep editing open for 10 seconds after a deep link.
     */
    @Nullable private Long mLastDeepLinkedPolygonTime = null;

    private ImageButton mChooseCircleButton;
    private ImageButton mChoosePolygonButton;
    private ImageButton mEditingButton;
    private View.OnClickListener mGotoFlightActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored until the map exists and an airspace has been analysed, so the
            // flight callback is not reached before an area is defined.
            if (mFlightPlannerMap == null || mFlightPlannerMap.getCurrentAirspaceState() == FlightAreaSafety.AirspaceStates.SPACE_NOT_DEFINED) {
                return;
            }
            hideOnBoarding();
            if (mFlightPlannedCallback != null) {
                // Hands over getCurrentAirspaceAsGeoJson, which falls back to a default circle
                // when the current shape can't be serialized.
                callFlightPlannedCallback();
            } else {
                DebugLog.write(TAG, "Couldn't goto flight, no callback");
            }
        }
    };
    private View.OnClickListener mPresentWeatherRequestedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mPresentWeatherRequestedCallback != null && mFlightPlannerMap != null) {
                // Both a callback and a ready map are required, and a null description means no
                // weather has arrived yet; each failing case is only logged.
                String lastUpdatedWeather = mFlightPlannerMap.getWeatherDescription();
                if (lastUpdatedWeather != null) {
                    mPresentWeatherRequestedCallback.presentWeatherRequested(lastUpdatedWeather);
                } else {
                    DebugLog.write(TAG, "Couldn't present weather, weather info is not available");
                }
            } else {
                DebugLog.write(TAG, "Couldn't present weather, callback wasn't set yet or map isn't ready");
            }
        }
    };
    private Bundle mInitialSavedInstance;
    /**
     * Recenters on demand; passing false skips the startup-only lock and the check for an existing
     * insurance airspace.
     */
    private View.OnClickListener mCenterMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            centerOnLastLocation(false);
        }
    };

    private View.OnClickListener mMapLayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMapTypeSelectorDialog();
        }
    };

    /**
     * Last getLastLocation request; a new one starts only when none exists or the previous one has
     * completed, so repeated taps do not stack requests.
     */
    private Task<Location> mLocationFocusingTask = null;
    /**
     * Deep-linked polygon JSON waiting to be processed; set by setDeepLinkAirspacePolygon and
     * cleared by handleExistingDeepLinkPolygon as it is consumed.
     */
    @Nullable
    private String mExistingDeepLinkPolygon;
    /**
     * True while the planning widgets are active; false while only an existing insurance airspace
     * is shown, during which zoom broadcasts are ignored and adjustNotificationUI keeps the
     * notification hidden.
     */
    private boolean mInInsuranceEditingMode;
    /**
     * Bundle describing an existing insurance airspace; while set it takes priority over startup
     * location centering and over centering after a permission grant.
     */
    private Bundle mExistingInsuranceBundle;

    /**
     * Inflates the layout, starts the map load and returns the view; everything that needs the map
     * waits for onMapReady.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // The app theme is applied on top of the activity's context so the layout's styled
        // attributes resolve against it whatever the host activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.NativeAppTheme);
        LayoutInflater themedFragmentInflator = inflater.cloneInContext(contextThemeWrapper);
        mFragmentView = themedFragmentInflator.inflate(R.layout.fragment_flight_planner_map, container, false);
        mFlightRadius = ChooseCircleDialogFragment.DEFAULT_RADIUS.getMeters();

        // Planning is the starting mode; moveToNonEditingMode clears this flag when an on-demand
        // insurance airspace is shown.
        initUI(savedInstanceState);
        mInInsuranceEditingMode = true;

        // Places must be initialized before searchMap builds the autocomplete intent.
        Places.initialize(mContext, "YOUR_PLACES_API_KEY");

        return mFragmentView;
    }

    private void initUI(Bundle savedInstanceState) {
        DebugLog.write(TAG, "onCreate called");

        // Keeps the soft keyboard closed when the map screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Kept so initializeMap can hand it to MapView.onCreate.
        mInitialSavedInstance = savedInstanceState;

        initializeMap(savedInstanceState);

        mFly = mFragmentView.findViewById(R.id.start_flight_button);

        mFlightZoneImage = mFragmentView.findViewById(R.id.flight_zone_image);

        mFragmentView.findViewById(R.id.center_map_button).setOnClickListener(mCenterMapListener);

        mFragmentView.findViewById(R.id.map_layer_button).setOnClickListener(mMapLayerListener);

        mFragmentView.findViewById(R.id.start_flight_button).setOnClickListener(mGotoFlightActivityListener);

        mFragmentView.findViewById(R.id.weather_button).setOnClickListener(mPresentWeatherRequestedListener);

        mChooseCircleButton = mFragmentView.findViewById(R.id.choose_circle);
        mChoosePolygonButton = mFragmentView.findViewById(R.id.btn_create_polygon);
        mWeatherButton = mFragmentView.findViewById(R.id.weather_button);

        mChooseCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCircle();
            }
        });
        mChoosePolygonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditPolygon(v);
            }
        });

        mNoAnalysisNotificationTextView = mFragmentView.findViewById(R.id.txt_notification);
        mPlannerNotificationManager = new PlannerNotificationManager(mContext);

        // The warning row starts empty and is filled by updateWarningIcons on each airspace
        // broadcast.
        initWarningsList();

        mEditingButton = mFragmentView.findViewById(R.id.btn_start_edit);
        // The edit toggle stays hidden until an existing insurance airspace is shown.
        mEditingButton.setVisibility(View.INVISIBLE);
        mEditingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the read-only insurance view and the planning widgets; each
                // mode change also swaps the button's plus or minus icon.
                if (mInInsuranceEditingMode) {
                    moveToNonEditingMode();
                } else {
                    moveToEditingMode();
                }
            }
        });
    }

    /**
     * Opens the radius picker; the chosen size returns through onDialogCircleClick because this
     * fragment is registered as its listener.
     */
    private void chooseCircle() {
        ChooseCircleDialogFragment dialog = new ChooseCircleDialogFragment();
        dialog.show(getFragmentManager(), "circles");
        dialog.setListener(this);
        hideOnBoarding();
    }

    /**
     * Hides both onboarding steps; views already hidden are left as they are.
     */
    private void hideOnBoarding() {
        View onBoardingView = mFragmentView.findViewById(R.id.on_boarding);
        View onBoardingViewNext = mFragmentView.findViewById(R.id.on_boarding_next);

        if (onBoardingView.getVisibility() == View.VISIBLE) {
            onBoardingView.setVisibility(View.INVISIBLE);
        }

        if (onBoardingViewNext.getVisibility() == View.VISIBLE) {
            onBoardingViewNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switching to a circle: applies the chosen radius, rescales the circle overlay, returns to
     * the default airspace (which closes polygon editing), clears the too-big-polygon notification
     * since it only concerns polygons, and swaps the shape button icons.
     */
    @Override
    public void onDialogCircleClick(double circleSize) {
        mFlightRadius = (float) circleSize;
        if (mFlightPlannerMap != null) {
            mFlightPlannerMap.setFlightZoneRadius(mFlightRadius);
            setFlightAreaZoom();
        }

        // Runs even without a planner map; setDefaultArea then returns early, while the
        // notification and icon updates below still apply.
        setDefaultArea();
        mPlannerNotificationManager.setBigPolygonEnabled(false);
        adjustNotificationUI();

        mChoosePolygonButton.setImageResource(R.drawable.unselected_polygon);
        mChooseCircleButton.setImageResource(R.drawable.selected_circles);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Handles the autocomplete result; a picked place moves the map center to it, any other result
     * is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.write(TAG, "Received result from activity ");

        // Without an Intent there is no place to read, so nothing is moved.
        if (data == null) {
            return;
        }

        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Get the user's selected place from the Intent.
            Place place = Autocomplete.getPlaceFromIntent(data);
            DebugLog.write(TAG, "Place: " + place.getName());

            //Set map center
            if (mFlightPlannerMap != null) {
                // The coordinates are present because searchMap requested LAT_LNG; if the planner
                // map isn't ready yet, the pick is dropped.
                mFlightPlannerMap.setMapCenter(place.getLatLng(), true);
            }
        }
    }

    /**
     * MapView needs onCreate before getMapAsync; the lifecycle methods further down forward the
     * remaining events to it.
     */
    void initializeMap(Bundle savedInstanceState) {
        //! Initialization of the map
        mMapView = mFragmentView.findViewById(R.id.mapView);
        mMapView.onCreate(mInitialSavedInstance);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap  = googleMap;
                googleMap.setIndoorEnabled(false);
                DebugLog.write(TAG, "Google map ready");
                // Observers, the location client and the radius are set up right after the planner
                // map exists because each needs it; updateSummary then paints the initial state.
                mFlightPlannerMap = new FlightPlannerMap(googleMap, mContext, mCurrentDiscount);
                setupPolygonOnBoardingCompletedObserver();
                setupWeatherUpdatedObserver();
                MarkerDrawerUtil.getInstance().init(mContext);
                initFusedLocation();
                mFlightPlannerMap.setFlightZoneRadius(mFlightRadius);
                updateSummary();

                // After a recreation the saved planner state is restored and the early return
                // skips insurance, deep-link and location centering, so the restored camera is
                // kept.
                if (savedInstanceState != null) {
                    mFlightPlannerMap.onRestoreInstanceState(savedInstanceState.getBundle(MAP_STATE_KEY));

                    if (!mFlightPlannerMap.usingDefaultFlightZone()) {
                        // GONE on the circle overlay marks that a custom polygon, not the default
                        // circle, is in use.
                        mFragmentView.findViewById(R.id.flight_zone_image).setVisibility(View.GONE);
                    }

                    return;
                }

                // Insurance and a deep link each take over centering, so startup location
                // centering runs only when neither was queued before the map became ready.
                boolean centeredLocation = false;

                //Process existing insurance and deep linked polygon, if exist
                if (mExistingInsuranceBundle != null) {
                    centeredLocation = true;
                    updateMapWithExistingInsurance(mExistingInsuranceBundle);
                }

                if (mExistingDeepLinkPolygon != null) {
                    centeredLocation = true;
                    handleExistingDeepLinkPolygon();
                }

                //Center on start-up on last known location
                if (!centeredLocation) {
                    // True marks the startup attempt, which yields to an insurance airspace even
                    // if that arrives while the location request is still pending.
                    centerOnLastLocation(true);
                }
            }
        });
    }

    private void setupWeatherUpdatedObserver() {
        // Weather icons from the planner map are handled on the main thread; errors and completion
        // are ignored.
        mFlightPlannerMap.weatherSummaryUpdated.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WeatherIcon>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(WeatherIcon weatherIcon) {
                        if (mWeatherButton == null) {
                            return;
                        }
                        // The default value means no weather is known, so the button is hidden
                        // rather than showing an outdated icon.
                        if (weatherIcon==WeatherIcon.DefaultValue) {
                            mWeatherButton.setVisibility(View.INVISIBLE);
                            return;
                        }
                        // Looks up a drawable named after the icon with hyphens turned into
                        // underscores, as resource names cannot contain hyphens; e.g. "a-b" looks
                        // for drawable "a_b". A result of 0 means no such drawable, and the button
                        // is left unchanged.
                        int resID = mContext.getResources().getIdentifier(weatherIcon.toString().replace('-','_') , "drawable", mContext.getPackageName());
                        if (resID != 0) {
                            mWeatherButton.setImageDrawable(mContext.getDrawable(resID));
                            mWeatherButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Without a focused view there is no keyboard to close.
     */
    private void closeKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns to the default circular airspace and leaves polygon editing.
     */
    public void setDefaultArea() {
        if (mFlightPlannerMap == null){
            return;
        }

        mFlightPlannerMap.setUsingDefaultAirspace();

        // GONE means polygon mode had hidden the overlay; it comes back VISIBLE, or INVISIBLE when
        // the last zoom is too far out so updateMapAfterZoomChange can show it later.
        if (mFlightZoneImage.getVisibility() == View.GONE) {
            if (mFlightPlannerMap.isLastZoomTooSmall()) {
                mFlightZoneImage.setVisibility(View.INVISIBLE);
            } else {
                mFlightZoneImage.setVisibility(View.VISIBLE);
            }
        }

        if (mFlightPlannerMap.isEditingPolygon()) {
            mFlightPlannerMap.toggleShapeEditingButtons();
        }
    }

    /**
     * Leaves the map without a shape before polygon drawing or the insurance view; GONE rather
     * than INVISIBLE tells setFlyZoneColor and the zoom handling that the circle overlay is not in
     * use.
     */
    public void clearArea() {
        if (mFlightZoneImage != null) {
            mFlightZoneImage.setVisibility(View.GONE);
        }
        if (mFlightPlannerMap != null) {
            mFlightPlannerMap.clearPolygon();
        }
    }

    private void callFlightPlannedCallback() {
        mFlightPlannedCallback.flightPlanned(getCurrentAirspaceAsGeoJson());
    }

    /**
     * Serializes the current area as GeoJSON: the circle with its radius, or the saved polygon,
     * but only when a position is known and the zoom is close enough. Otherwise, or when
     * serializing returns null, it falls back to a circle of the default radius around the flight
     * zone center. It returns "" when the map isn't ready or the fallback itself throws.
     */
    public String getCurrentAirspaceAsGeoJson() {
        String result = "";
        try {
            if (mFlightPlannerMap == null) {
                return result;
            }

            if (mFlightPlannerMap.isLastPositionAvailable() && !mFlightPlannerMap.isLastZoomTooSmall()) {
                if (mFlightPlannerMap.usingDefaultFlightZone()) {
                    result = getJsonStringCircle();
                } else if (mFlightPlannerMap.polygonMemoryExists()) {
                    result = getJsonStringPolygon();
                }
            }

            if (result == null || result.isEmpty()) {
                result = GeoJsonUtilsKt.createCircularArea(mFlightPlannerMap.getFlightZoneCenter(), ChooseCircleDialogFragment.DEFAULT_RADIUS.getMeters()).toString();
            }
        } catch (JSONException e) {
            return "";
        }

        return result;
    }

    private String getJsonStringCircle() {
        try {
            // Center and radius are read from the planner map, so the radius last pushed into it
            // is used.
            String flightZone = GeoJsonUtilsKt.createCircularArea(mFlightPlannerMap.getFlightZoneCenter(), mFlightPlannerMap.getFlightZoneRadius()).toString();
            DebugLog.write(TAG, flightZone);
            return flightZone;
        } catch (JSONException e) {
            DebugLog.write(TAG, "Error creating JSON from circle");
            return null;
        }
    }

    private String getJsonStringPolygon() {
        try {
            // Assumes at least one saved point; the first point is appended to close the ring, as
            // GeoJSON polygons repeat the first position at the end, so A,B,C becomes A,B,C,A.
            ArrayList<LatLng> polygonPoints = mFlightPlannerMap.getSavedStatePolygonPoints();
            polygonPoints.add(polygonPoints.get(0));

            String flightZone = GeoJsonUtilsKt.createPolygonArea(polygonPoints).toString();
            DebugLog.write(TAG, flightZone);
            return flightZone;
        } catch (JSONException e) {
            DebugLog.write(TAG, "Error creating JSON from polygon");
            return null;
        }
    }

    @Override
    public void setFlightPlannedCallback(FlightPlannedCallback callback) {
        mFlightPlannedCallback = callback;
    }

    @Override
    public void setPresentWeatherRequestedCallback(PresentWeatherRequestedCallback callback) {
        mPresentWeatherRequestedCallback = callback;
    }

    /**
     * Opens the Places overlay search asking only for name and coordinates; the pick arrives in
     * onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    @Override
    public void searchMap() {
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields)
                .build(getActivity());
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
    }


    //handle case that user asks to analyze a deep-linked polygon.
    public void setDeepLinkAirspacePolygon(String airspaceJsonString) {
        DebugLog.write(TAG, "deepLinkPolygonReceived " + airspaceJsonString);
        // Recorded even when the map isn't ready, so an insurance bundle applied within the next
        // 10 seconds keeps editing open.
        mLastDeepLinkedPolygonTime = Calendar.getInstance().getTimeInMillis();
        mExistingDeepLinkPolygon = airspaceJsonString;

        if (mFlightPlannerMap == null) {
            //If flightplannermap is not defined yet the polygon will be processed @onMapReady
            return;
        }

        handleExistingDeepLinkPolygon();
    }

    private void handleExistingDeepLinkPolygon() {
        if (mFlightPlannerMap == null) {
            return;
        }

        // The pending string is consumed first, so a later call or onMapReady cannot process the
        // same polygon again, even when parsing fails below.
        final String polygonString = mExistingDeepLinkPolygon;
        mExistingDeepLinkPolygon = null;

        final ArrayList<LatLng> deepLinkPolygon;

        try {
            deepLinkPolygon = getPolygonFromDeepLink(polygonString);
        } catch (JSONException e) {
            DebugLog.write(TAG, "Couldn't parse incoming string", e);
            return;
        } catch (GeoUtils.InvalidPolygonException e) {
            DebugLog.write(TAG, "Incoming polygon is not legal", e);
            return;
        }

        try {
            // Holds the centering lock so a startup location focus cannot move the camera while it
            // jumps to the polygon.
            mLocationFocusingLock.acquireUninterruptibly();
            mFlightPlannerMap.moveMapToPolygon(deepLinkPolygon);
        } finally {
            mLocationFocusingLock.release();
        }

        // Posted to the main thread after the camera move; toggleEditPolygon clears the area and
        // opens polygon editing first, so the markers are placed into an active editing session.
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                toggleEditPolygon(null);
                mFlightPlannerMap.manuallySetPolygonMarkers(deepLinkPolygon);
            }
        });
    }

    /**
     * Parses a JSON array of [longitude, latitude] pairs in GeoJSON order, skipping entries whose
     * length isn't 2; an entry that isn't an array throws JSONException. E.g.
     * [[10,20],[11,20],[11,21]] gives LatLng(20,10), LatLng(20,11), LatLng(21,11). The returned
     * list stays open; only the copy used for validation is closed.
     */
    private ArrayList<LatLng> getPolygonFromDeepLink(String airspaceJsonString) throws JSONException, GeoUtils.InvalidPolygonException {
        JSONArray jsonArray = new JSONArray(airspaceJsonString);
        ArrayList<LatLng> latLngArrayList = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++) {
            if (jsonArray.getJSONArray(i).length()==2) {
                latLngArrayList.add(new LatLng(jsonArray.getJSONArray(i).getDouble(1), jsonArray.getJSONArray(i).getDouble(0)));
            }
        }

        //Validate legality of created polygon
        ArrayList<Location> arrayAsLocations = new ArrayList<>();
        for (LatLng currentPoint : latLngArrayList) {
            // Each point is converted to the safety library's LatLng, held in a Location list, for
            // its geometry check.
            arrayAsLocations.add(new com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng(currentPoint.latitude, currentPoint.longitude));
        }

        // Three or more points get the first repeated to close the ring before initPolygon;
        // shorter lists go to the legality check unchanged.
        if (arrayAsLocations.size()>=3) {//avoid closing a line with one or 2 points..
            arrayAsLocations.add(arrayAsLocations.get(0));
        }

        if (!GeoUtils.isPolygonLegal(GeoUtils.initPolygon(arrayAsLocations).toText())) {
            throw new GeoUtils.InvalidPolygonException();
        }

        return latLngArrayList;
    }

    /**
     * centerOnLastLocation needs this client; it is created in onMapReady, so recenter requests
     * before then do nothing.
     */
    public void initFusedLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
    }

    private void showMapTypeSelectorDialog() {
        if (mMap == null) {
            DebugLog.write(TAG, "Can't set layers, mMap is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select Map Type");

        // Row order matches GoogleMap's constants NORMAL=1, SATELLITE=2, TERRAIN=3, HYBRID=4, so
        // the current type minus one is the checked row; MAP_TYPE_NONE (0) gives -1 and no row is
        // checked.
        final CharSequence[] MAP_TYPE_ITEMS = {"Road Map", "Satellite", "Terrain", "Hybrid"};
        int checkItem = mMap.getMapType() - 1;// map type index from 1 to 4

        builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Maps the row index back to a map type; any unexpected index falls back
                        // to the normal road map.
                        switch (item) {
                            case 1:
                                // Satellite
                                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case 2:
                                // Terrain
                                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                break;
                            case 3:
                                // Hybrid
                                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                            case 0:// Normal
                            default:
                                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog mapTypeDialog = builder.create();
        // Tapping outside closes the dialog without changing the type.
        mapTypeDialog.setCanceledOnTouchOutside(true);
        mapTypeDialog.show();
    }

    /**
     * Centers the map on the device's last known location. Missing permission triggers a request
     * and stops here, and with both GPS and network providers off a Snackbar is shown instead. The
     * startup attempt takes the centering lock and gives way to an insurance bundle present when
     * the location arrives.
     */
    private void centerOnLastLocation(final boolean onStartupFocusAttempt) {
        if (hasLocationPermissionsAndRequest()) {
            LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ){
                showLocationDisabledPrompt();
            } else {
                if (mFusedLocationClient != null) {
                    // Skips starting a new request while an earlier one is still running.
                    if (mLocationFocusingTask == null || mLocationFocusingTask.isComplete()) {
                        // The listener is tied to the activity, so it is removed when the activity
                        // stops.
                        mLocationFocusingTask = mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // The last location can be null, e.g. when no fix is
                                        // cached; then nothing moves.
                                        if (location != null && mLocationFocusingLock != null) {
                                            boolean lockAcquired = false;
                                            try {
                                                if (onStartupFocusAttempt) {
                                                    mLocationFocusingLock.acquireUninterruptibly();
                                                    lockAcquired = true;
                                                    // An insurance airspace was set while the location
                                                    // was pending, so its centering wins; finally still
                                                    // releases the lock.
                                                    if (mExistingInsuranceBundle != null) {
                                                        return;
                                                    }
                                                }

                                                LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());

                                                if (mFlightPlannerMap != null) {
                                                    mFlightPlannerMap.setMapCenter(newLocation, true);
                                                    // The my-location layer is turned on together with
                                                    // the first successful centering, when permission is
                                                    // known to be granted.
                                                    mFlightPlannerMap.enableMyLocationOnMap();
                                                    closeKeyboard();
                                                }
                                            } finally {
                                                if (lockAcquired) {
                                                    mLocationFocusingLock.release();
                                                }
                                            }

                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    private void showLocationDisabledPrompt() {
        View currentView = getActivity().findViewById(android.R.id.content);
        if (currentView != null) {
            Snackbar snackbar = Snackbar.make(currentView, "Location services disabled", Snackbar.LENGTH_LONG)
                    .setAction("Enable", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    });

            snackbar.show();
        }
    }

    /**
     * Returns true only when fine location is already granted; otherwise it asks for it on API 23
     * and above and returns false, with the answer arriving in onRequestPermissionsResult.
     */
    public boolean hasLocationPermissionsAndRequest() {
        if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            //Fine location permission is not granted

            //Always use fine location
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
                requestPermissions(new String[]{fineLocation}, LOCATION_PERMISSIONS_REQUEST);
            }

            return false;
        }
        return true;
    }

    /**
     * Recenters after the location permission is granted; other request codes and denials do
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Skipped while an insurance airspace is shown; false avoids the startup-only
                    // lock.
                    if (mExistingInsuranceBundle == null) {
                        centerOnLastLocation(false);
                    }
                }
            }
        }
    }

    /**
     * First onboarding step shown, second hidden; PolygonCreatedReceiver advances to the second
     * step.
     */
    public void showPolygonOnBoarding() {
        mFragmentView.findViewById(R.id.on_boarding).setVisibility(View.VISIBLE);
        mFragmentView.findViewById(R.id.on_boarding_next).setVisibility(View.INVISIBLE);
    }

    /**
     * Enters polygon drawing: clears the current area and, if not already editing, opens the shape
     * editing buttons, swaps icons and logs a POLYGON_CHOSEN event. The view argument isn't read,
     * so handleExistingDeepLinkPolygon passes null.
     */
    public void toggleEditPolygon(View v) {
        if (shouldShowPolygonOnBoarding()) {
            showPolygonOnBoarding();
        }
        // Runs even when editing is already on, so a repeated tap clears the polygon drawn so far.
        clearArea();
        if (mFlightPlannerMap != null && !mFlightPlannerMap.isEditingPolygon()) {
            if (mFlightPlannerMap != null) {
                mFlightPlannerMap.toggleShapeEditingButtons();
            }
            mChoosePolygonButton.setImageResource(R.drawable.selected_polygon);
            mChooseCircleButton.setImageResource(R.drawable.unselected_circles);

            FirebaseSingleton.getFirebase().logEvent(FirebaseLogEvent.POLYGON_CHOSEN);
        }
    }

    private void storePolygonOnBoardingDidFinish() {
        // The flag is written on a background executor.
        DefaultExecutorSupplier.INSTANCE.forBackgroundTasks()
                .submit(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences prefs = mContext.getSharedPreferences(FlightPlannerMapSharedPreferencesKey, Context.MODE_PRIVATE);
                        prefs.edit().putBoolean(SharedPreferencesFinishedPolygonOnBoardingKey, true).apply();
                    }
                });
    }

    private boolean alreadyCompletedPolygonOnboarding() {
        return mContext.getSharedPreferences(FlightPlannerMapSharedPreferencesKey, Context.MODE_PRIVATE).getBoolean(SharedPreferencesFinishedPolygonOnBoardingKey, false);
    }

    private void setupPolygonOnBoardingCompletedObserver() {
        if (mFlightPlannerMap!=null) {
            // take(1) reacts only to the first successful marker drag, which ends onboarding and
            // persists the completed flag.
            mFlightPlannerMap.markerDraggedSuccesfully.take(1).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<EmptySubject>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(EmptySubject emptySubject) {
                            FlightPlannerMapFragment.this.hideOnBoarding();
                            FlightPlannerMapFragment.this.storePolygonOnBoardingDidFinish();
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            DebugLog.write(TAG, "Can't setupPolygonOnBoardingCompletedObserver, mFlightPlannerMap is null ");
        }
    }

    private boolean shouldShowPolygonOnBoarding() {
        // Shown unless already completed and not while zoomed out too far; before the map exists
        // only the stored flag decides.
        return (mFlightPlannerMap == null || !mFlightPlannerMap.isLastZoomTooSmall()) && !alreadyCompletedPolygonOnboarding();
    }

    /**
     * Safety levels that setFlyZoneColor maps to a circle drawable or a polygon fill color.
     */
    private enum OverallSafety {GREEN, YELLOW, ORANGE, RED, GREY};


    public class AirSpaceChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action registered in onStart refreshes the summary and warnings; anything
            // else is logged.
            if (!intent.getAction().equals("FlightAirspaceUpdated"))
                DebugLog.write(TAG, "Airspace change broadcast received with:" + intent.getAction());
            else {
                updateSummary();
                updateWarningIcons();
            }
        }
    }

    /**
     * Builds a horizontal RecyclerView of warning icons backed by a WarningAdapter that starts
     * empty.
     */
    private void initWarningsList() {
        final ArrayList<WarningIcon> warningsList = new ArrayList<>();
        mRecyclerView = mFragmentView.findViewById(R.id.warnings_recycler);
        mRecyclerLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mRecyclerLayoutManager);

        mRecyclerAdapter = new WarningAdapter(warningsList, mContext);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    public class MapLoadingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions share this receiver and turn the spinner on or off.
            if (intent.getAction().equals("MAP_IS_LOADING_INTENT")) {
                setLoading(View.VISIBLE);
            } else if (intent.getAction().equals("MAP_NOT_LOADING_INTENT")) {
                setLoading(View.INVISIBLE);
            } else {
                DebugLog.write(TAG, "Map loading broadcast received with:" + intent.getAction());
            }
        }
    }

    private void setLoading(int visibilityState) {
        ProgressBar progress = mFragmentView.findViewById(R.id.loading_spinner);
        progress.setVisibility(visibilityState);
    }

    /**
     * Colors the price label and go button from the airspace state: high risk, mid risk and
     * flyable enable the go button with red, orange or theme colors; not flyable disables it and
     * greys the shape; an undefined space keeps the defaults. An unknown state throws.
     * Notifications and the price view refresh afterwards.
     */
    private void updateSummary() {
        //Default values
        int buttonBackground = Color.parseColor("#BBD3D3D3");
        int textColor = Color.BLACK;
        boolean gotoFlightEnabled = false;

        if (mFlightPlannerMap == null) {
            return;
        }

        double price = mFlightPlannerMap.getCurrentAirspaceQuote();
        FlightAreaSafety.AirspaceStates currentAirspaceState = mFlightPlannerMap.getCurrentAirspaceState();

        // Resets the circle or polygon to the base color before the switch may turn it grey.
        setFlyZoneColor(OverallSafety.GREEN);

        switch (currentAirspaceState) {
            case SPACE_NOT_DEFINED:
                setFlyZoneColor(OverallSafety.GREEN);
                break;
            case HIGH_RISK_FLY_SPACE:
                buttonBackground = mContext.getColor(R.color.app_red);
                textColor = Color.WHITE;
                gotoFlightEnabled = true;
                break;
            case MID_RISK_FLY_SPACE:
                buttonBackground = mContext.getColor(R.color.app_orange);
                textColor = Color.WHITE;
                gotoFlightEnabled = true;
                break;
            case SPACE_FLYABLE:
                buttonBackground = mContext.getColor(R.color.mainTheme);
                textColor = Color.WHITE;
                gotoFlightEnabled = true;
                break;
            case SPACE_NOT_FLYABLE:
                gotoFlightEnabled = false;
                setFlyZoneColor(OverallSafety.GREY);
                break;
            default:
                throw new RuntimeException("Undefined airspace");
        }

        // Warning flags are updated before adjustNotificationUI reads them.
        addWarningsToPlannerNotificationManager();
        adjustNotificationUI();

        setPriceView(price, buttonBackground, textColor);

        setGoButtonEnabled(gotoFlightEnabled);
    }

    private void addWarningsToPlannerNotificationManager() {
        if (mFlightPlannerMap==null) {
            return;
        }

        // The set collapses repeated warnings of one type; only TFR and outside-availability
        // decide notifications here.
        HashSet<FlightAreaWarningType> warnings = new HashSet<>();

        for(FlightAreaWarning current: mFlightPlannerMap.getAirspaceWarnings()) {
            warnings.add(current.getHazardType());
        }

        mPlannerNotificationManager.setTfrNotificationEnabled(warnings.contains(FlightAreaWarningType.TFR));
        mPlannerNotificationManager.setNotInUSANotificationEnabled(warnings.contains(FlightAreaWarningType.NOT_IN_AREA_OF_AVAILABILITY));
    }

    private void setPriceView(double price, int buttonBackground, int textColor) {
        TextView summaryDescriptionText = mFragmentView.findViewById(R.id.summary_description);
        ImageView discountIndicator = mFragmentView.findViewById(R.id.discount_indicator);

        // A zero or negative quote hides both the price and the discount badge.
        if (price <= 0) {
            summaryDescriptionText.setVisibility(View.INVISIBLE);
            discountIndicator.setVisibility(View.INVISIBLE);
        } else {
            summaryDescriptionText.setText(getPriceString(price));
            summaryDescriptionText.setBackgroundColor(buttonBackground);
            summaryDescriptionText.setTextColor(textColor);
            summaryDescriptionText.setVisibility(View.VISIBLE);

            // Only shows the badge; hiding it for a full price is left to setDiscount.
            if (isShowWorthDiscount(mCurrentDiscount)) {
                discountIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expects the button background to be a GradientDrawable; enabled tints it with the theme
     * color, disabled with grey.
     */
    private void setGoButtonEnabled(boolean enabled) {
        mFly.setEnabled(enabled);
        if (enabled) {
            GradientDrawable drawable = (GradientDrawable)mFly.getBackground();
            drawable.setColor(getResources().getColor(R.color.mainTheme, getActivity().getTheme()));
        } else {
            ((GradientDrawable)mFly.getBackground()).setColor(Color.GRAY);
        }
    }

    /**
     * Formats e.g. 12.5 as "12.50", left-padded to six characters as " 12.50", prefixed by the
     * currency symbol plus a space when one is set, giving "$  12.50/Hr"; the last two characters,
     * "Hr", are drawn at 70% size. The number uses the default locale's format.
     */
    private SpannableString getPriceString(double price) {
        String priceString = StringUtils.leftPad(String.format("%.2f", price), 6);

        String currencySymbol = SafeFlightLibSingleton.INSTANCE.currencySymbol;
        if (currencySymbol != null) {
            currencySymbol+= " ";
        } else {
            currencySymbol = "";
        }

        String description = String.format("%s%s/Hr", currencySymbol, priceString);

        SpannableString spanDescription = new SpannableString(description);
        int descLen = spanDescription.length();
        spanDescription.setSpan(new RelativeSizeSpan(0.7f), descLen - 2, descLen, 0);

        return spanDescription;
    }

    /**
     * Scales the circle overlay to the share of the map width that the flight circle covers.
     */
    private void setFlightAreaZoom() {
        if (mFlightPlannerMap == null) {
            return;
        }

        int mapAreaWidth = mFragmentView.findViewById(R.id.map_area).getWidth();
        double currentRatio = mFlightPlannerMap.getScreenPercentCoveredByDefaultCircle();
        int newViewSize = (int) (mapAreaWidth * currentRatio);

        DebugLog.write(TAG, String.format("Map zoom changed, percent covered by circle is: %f, mapArea: %d", currentRatio, mapAreaWidth));

        // E.g. a 1000 px wide map area with a ratio of 0.3 gives 300, so scale 30 on both axes; a
        // duration of 0 applies it at once.
        float mult = newViewSize/10f;
        mFlightZoneImage.animate().scaleX(mult)
                .scaleY(mult)
                .setInterpolator(new LinearInterpolator())
                .setDuration(0)
                .start();
    }

    /**
     * The notification shows only in editing mode while the manager has something to show; the
     * text is replaced only when it changed.
     */
    private void adjustNotificationUI() {
        if (mPlannerNotificationManager.shouldBeVisible() && mInInsuranceEditingMode) {

            if (mNoAnalysisNotificationTextView.getVisibility() != View.VISIBLE) {
                mNoAnalysisNotificationTextView.setVisibility(View.VISIBLE);
            }

            String updatedNotificationText = mPlannerNotificationManager.getNotificationText();
            if (!mNoAnalysisNotificationTextView.getText().equals(updatedNotificationText)) {
                mNoAnalysisNotificationTextView.setText(updatedNotificationText);
            }
        }
        else if(mNoAnalysisNotificationTextView.getVisibility() == View.VISIBLE) {
            mNoAnalysisNotificationTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On zoom: too far out hides the circle overlay and the polygon, enables the zoom notification
     * and makes tapping it zoom in; otherwise all are restored. Notification visibility refreshes
     * last.
     */
    private void updateMapAfterZoomChange() {
        setFlightAreaZoom();
        if (mFlightPlannerMap != null && mFlightPlannerMap.isCurrentZoomTooSmall()) {
            mPlannerNotificationManager.setZoomNotificationEnabled(true);
            // GONE is left intact so polygon mode isn't mistaken for a hidden circle.
            if (mFlightZoneImage.getVisibility() != View.GONE) {
                mFlightZoneImage.setVisibility(View.INVISIBLE);
            }
            if (mFlightPlannerMap.isPolygonVisible()) {
                mFlightPlannerMap.setPolygonVisibility(false);
            }

            mNoAnalysisNotificationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMap != null) {
                        // Zooms half a level past the minimum for high-resolution safety features,
                        // putting the camera clearly above that threshold.
                        mMap.animateCamera(CameraUpdateFactory.zoomTo((float)  (SafetyMap.MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES + 0.5)));
                    }
                }
            });
        } else {
            mPlannerNotificationManager.setZoomNotificationEnabled(false);
            // Only INVISIBLE is restored; GONE stays, as it marks polygon mode.
            if (mFlightZoneImage.getVisibility() == View.INVISIBLE) {
                mFlightZoneImage.setVisibility(View.VISIBLE);
            }
            if (mFlightPlannerMap != null && !mFlightPlannerMap.isPolygonVisible()) {
                mFlightPlannerMap.setPolygonVisibility(true);
            }

            mNoAnalysisNotificationTextView.setOnClickListener(null);
        }

        adjustNotificationUI();
    }

    /**
     * One icon per warning except NOT_IN_AREA_OF_AVAILABILITY, which
     * addWarningsToPlannerNotificationManager shows as a text notification instead.
     */
    protected ArrayList<WarningIcon> getAirspaceWarningIcons() {
        ArrayList<WarningIcon> warningIcons = new ArrayList<>();

        if (mFlightPlannerMap==null) {
            return warningIcons;
        }

        HashSet<FlightAreaWarningType> warningsWithNoIcon = new HashSet<FlightAreaWarningType>(Arrays.asList(FlightAreaWarningType.NOT_IN_AREA_OF_AVAILABILITY));

        for (FlightAreaWarning current : mFlightPlannerMap.getAirspaceWarnings()) {
            if (!warningsWithNoIcon.contains(current.getHazardType())) {
                warningIcons.add(new WarningIcon(mContext, current));
            }
        }

        return warningIcons;
    }

    /**
     * Orders icons grey (unflyable) first, then red, then yellow, keeping one per type within a
     * group; a yellow is dropped when the same type is red. Order inside a group follows HashMap
     * iteration, and other severities are not shown. E.g. red TFR, yellow TFR and yellow X give
     * [TFR red, X yellow].
     */
    private void updateWarningIcons() {
        ArrayList<WarningIcon> allWarningIcons = getAirspaceWarningIcons();
        ArrayList<WarningIcon> orderedWarningIcons = new ArrayList<>();

        HashMap<FlightAreaWarningType, WarningIcon> severeWarnings = new HashMap<>();
        HashMap<FlightAreaWarningType, WarningIcon> mildWarnings = new HashMap<>();
        HashMap<FlightAreaWarningType, WarningIcon> unFlyabaleWarnings = new HashMap<>();

        for(WarningIcon currentWarningIcon : allWarningIcons) {
            if (currentWarningIcon.getSeverity().equals(Warning.WarningSeverity.GREY)) {
                unFlyabaleWarnings.put(currentWarningIcon.getType(), currentWarningIcon);
            }
        }

        for(WarningIcon currentWarningIcon : allWarningIcons) {
            if (currentWarningIcon.getSeverity().equals(Warning.WarningSeverity.RED)) {
               severeWarnings.put(currentWarningIcon.getType(), currentWarningIcon);
            }
        }

        for (WarningIcon currentWarningIcon : allWarningIcons) {
            if (currentWarningIcon.getSeverity().equals(Warning.WarningSeverity.YELLOW)) {
                if (!severeWarnings.containsKey(currentWarningIcon.getType())) {
                    mildWarnings.put(currentWarningIcon.getType(), currentWarningIcon);
                }
            }
        }

        orderedWarningIcons.addAll(unFlyabaleWarnings.values());
        orderedWarningIcons.addAll(severeWarnings.values());
        orderedWarningIcons.addAll(mildWarnings.values());

        mRecyclerAdapter.setData(orderedWarningIcons);
        // Posted so the nudge runs after the new data has been laid out.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                //Nudge the list by one pixel after the data was replaced.
                mRecyclerView.scrollBy(1,1);
            }
        });
    }

    /**
     * Colors the circle overlay while it is in use, otherwise the polygon fill.
     */
    private void setFlyZoneColor(OverallSafety safety) {
        if (mFlightPlannerMap == null) {
            return;
        }

        // Anything other than GONE means circle mode, even when INVISIBLE, so the image is ready
        // when it shows again.
        if (mFlightZoneImage != null && mFlightZoneImage.getVisibility() != View.GONE) {
            switch (safety) {
                case GREEN:
                    mFlightZoneImage.setImageResource(R.drawable.sky_ball_blue);
                    break;
                case YELLOW:
                    mFlightZoneImage.setImageResource(R.drawable.sky_ball_yellow);
                    break;
                case ORANGE:
                    mFlightZoneImage.setImageResource(R.drawable.sky_ball_orange);
                    break;
                case RED:
                    mFlightZoneImage.setImageResource(R.drawable.sky_ball_red);
                    break;
                case GREY:
                    mFlightZoneImage.setImageResource(R.drawable.sky_ball_grey);
                    break;
                default:
                    break;
            }
        } else {
            switch (safety) {
                case GREEN:
                    mFlightPlannerMap.setPolygonColor(0x4d3bb2d0);
                    break;
                case YELLOW:
                    mFlightPlannerMap.setPolygonColor(0x4df7ea00);
                    break;
                case ORANGE:
                    mFlightPlannerMap.setPolygonColor(0x4dffa500);
                    break;
                case RED:
                    mFlightPlannerMap.setPolygonColor(0x4dff0000);
                    break;
                case GREY:
                    mFlightPlannerMap.setPolygonColor(0x4d696969);
                    break;
                default:
                    break;
            }
        }
    }

    public class ZoomChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While only an insurance airspace is shown, zoom changes leave the planning overlays
            // alone.
            if (!mInInsuranceEditingMode) {
                return;
            }

            if (intent.getAction().equals("map_zoom_changed_intent")) {
                updateMapAfterZoomChange();
            }
        }
    }

    public class PolygonCreatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first polygon point advances onboarding from the first hint to the next.
            if (intent.getAction().equals("polygon_created")) {
                View onBoarding = mFragmentView.findViewById(R.id.on_boarding);
                if (onBoarding.getVisibility() == View.VISIBLE) {
                    onBoarding.setVisibility(View.INVISIBLE);
                    mFragmentView.findViewById(R.id.on_boarding_next).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class PolygonUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a map there is no polygon to measure.
            if (mFlightPlannerMap == null) {
                return;
            }

            if (intent.getAction().equals("polygon_updated")) {
                // The too-big-polygon notification follows each polygon edit.
                mPlannerNotificationManager.setBigPolygonEnabled(mFlightPlannerMap.isPolygonTooBig());
                adjustNotificationUI();
            }
        }
    }


    @Override
    public void onStart() {
        DebugLog.write(TAG, "onStart called");
        // Each filter carries the action string its receiver checks; all five receivers are
        // unregistered again in onStop.
        mContext.registerReceiver(mAirSpaceChangeReceiver, new IntentFilter("FlightAirspaceUpdated"));
        mContext.registerReceiver(mZoomChangedReceiver, new IntentFilter("map_zoom_changed_intent"));
        mContext.registerReceiver(mPolygonCreatedRceiver, new IntentFilter("polygon_created"));
        mContext.registerReceiver(mPolygonUpdatedReceiver, new IntentFilter("polygon_updated"));


        // Registers broadcast receiver for listening to map loading.
        IntentFilter mapLoadingFilter = new IntentFilter();
        mapLoadingFilter.addAction("MAP_IS_LOADING_INTENT");
        mapLoadingFilter.addAction("MAP_NOT_LOADING_INTENT");
        mContext.registerReceiver(mMapLoadingReceiver, mapLoadingFilter);

        super.onStart();

        // MapView needs every lifecycle event forwarded; these calls pair with the fragment's own.
        mMapView.onStart();

        // The spinner starts hidden until a loading broadcast arrives.
        setLoading(View.INVISIBLE);
    }

    @Override
    public void onStop(){
        DebugLog.write(TAG, "onStop() called");
        // unregisterReceiver throws for a receiver that isn't registered, so this list must match
        // the registrations in onStart.
        mContext.unregisterReceiver(mAirSpaceChangeReceiver);
        mContext.unregisterReceiver(mMapLoadingReceiver);
        mContext.unregisterReceiver(mZoomChangedReceiver);
        mContext.unregisterReceiver(mPolygonCreatedRceiver);
        mContext.unregisterReceiver(mPolygonUpdatedReceiver);

        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        setLoading(View.INVISIBLE);
    }

    /**
     * Only logs; the planner map state is restored in onMapReady from the same bundle.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        DebugLog.write(TAG, "onRestoreInstanceState called");
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            DebugLog.write(TAG, "No initial state to restore");
            return;
        }
    }

    @Override
    public void onPause() {
        DebugLog.write(TAG, "OnPause");
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * MapView writes into outState itself, while the planner map's state goes into a nested bundle
     * under MAP_STATE_KEY; an empty nested bundle is saved when the map isn't ready.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.write(TAG, "onSaveInstanceState called");

        super.onSaveInstanceState(outState);
        Bundle mapState = new Bundle();
        mMapView.onSaveInstanceState(outState);

        if (mFlightPlannerMap != null) {
            mFlightPlannerMap.onSaveInstanceState(mapState);
        }

        outState.putBundle(MAP_STATE_KEY, mapState);


    }

    /**
     * Stores the insurance bundle; if the map isn't ready, onMapReady applies it later.
     */
    public void convertToInsuranceExistsNoEditMode(Bundle airspaceBundle) {
        mExistingInsuranceBundle = airspaceBundle;
        if (mFlightPlannerMap == null) {
            return;
        }

        updateMapWithExistingInsurance(airspaceBundle);
    }

    /**
     * Only bundles flagged insurance_is_on_demand change the map; the flag is read from the stored
     * field and the airspace from the argument, which both callers set to the same bundle.
     */
    private void updateMapWithExistingInsurance(Bundle airspaceBundle) {
        // If a polygon was deep linked within the last 10 seconds, stay in editing mode
        if (mExistingInsuranceBundle.getBoolean("insurance_is_on_demand", false)) {
            addInsuranceAirspaceToMap(airspaceBundle);
            // E.g. a deep link 4000 ms ago gives 4000, not over 10000, so editing stays and the
            // toggle shows the minus icon; 12000 ms ago switches to the read-only view.
            if (mLastDeepLinkedPolygonTime == null || Calendar.getInstance().getTimeInMillis() - mLastDeepLinkedPolygonTime > 10000) {
                moveToNonEditingMode();
            } else {
                DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        mEditingButton.setVisibility(View.VISIBLE);
                        mEditingButton.setBackground(mContext.getDrawable(R.drawable.minus_icon));
                    }
                });
            }
        }
    }

    /**
     * Read-only insurance view: clears the editing flag, recenters on the insurance airspace,
     * removes planning shapes, hides the planning widgets and shows the toggle with a plus icon.
     */
    private void moveToNonEditingMode() {
        mInInsuranceEditingMode = false;
        centerMapAroundInsuranceAirspace();
        removeAnyFlightPlanningShapes();
        hideEditingWidgets();

        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mEditingButton.setBackground(mContext.getDrawable(R.drawable.plus_icon));
            }
        });
    }

    private void removeAnyFlightPlanningShapes() {
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                clearArea();
            }
        });
    }

    private void hideEditingWidgets() {

        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mFragmentView.findViewById(R.id.on_boarding_next).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.on_boarding).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.start_flight_button).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.flight_zone_image).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.choose_circle).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.btn_create_polygon).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.txt_notification).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.warnings_recycler).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.summary_description).setVisibility(View.INVISIBLE);
                mFragmentView.findViewById(R.id.discount_indicator).setVisibility(View.INVISIBLE);

                mEditingButton.setVisibility(View.VISIBLE);
            }
        });
        // Notification flags turn off right away, while the views above are hidden when the posted
        // task runs.
        turnOffNotifications();

        // Also closes open polygon editing buttons.
        if (mFlightPlannerMap != null && mFlightPlannerMap.isEditingPolygon()) {
            mFlightPlannerMap.toggleShapeEditingButtons();
        }
    }

    /**
     * Back to planning: resets to the default circle, shows the widgets, reapplies the zoom rules
     * and asks the planner map to analyse the current position again.
     */
    private void moveToEditingMode() {
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mEditingButton.setBackground(mContext.getDrawable(R.drawable.minus_icon));
            }
        });
        // Set before updateMapAfterZoomChange so adjustNotificationUI may show notifications
        // again.
        mInInsuranceEditingMode = true;

        useCircleAsAirspaceAnalysisShape();
        showEditingWidgets();
        updateMapAfterZoomChange();

        if (mFlightPlannerMap!=null) {
            mFlightPlannerMap.updateAfterPositionChange(false);
        }
    }

    private void showEditingWidgets() {
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mFragmentView.findViewById(R.id.start_flight_button).setVisibility(View.VISIBLE);
                mFragmentView.findViewById(R.id.choose_circle).setVisibility(View.VISIBLE);
                mFragmentView.findViewById(R.id.btn_create_polygon).setVisibility(View.VISIBLE);
                mFragmentView.findViewById(R.id.warnings_recycler).setVisibility(View.VISIBLE);
            }
        });
    }

    private void centerMapAroundInsuranceAirspace() {
        if (mFlightPlannerMap==null) {
            return;
        }
        try {
            // Takes the same lock as the startup focus so the camera ends on the insurance
            // airspace.
            mLocationFocusingLock.acquireUninterruptibly();
            mFlightPlannerMap.resetMapToExistingInsurance();
        } finally {
            mLocationFocusingLock.release();
        }
    }

    private void useCircleAsAirspaceAnalysisShape() {
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                // Same path as picking the default size in the radius dialog.
                onDialogCircleClick(ChooseCircleDialogFragment.DEFAULT_RADIUS.getMeters());

            }
        });
    }

    private void addInsuranceAirspaceToMap(Bundle airspaceBundle) {
        if (mFlightPlannerMap != null) {
            mFlightPlannerMap.addExistingInsuranceAirspace(airspaceBundle);
        }
    }

    /**
     * Removes the insurance airspace, hides the toggle and returns to planning; without a map it
     * does nothing and the stored bundle stays.
     */
    public void convertToNoExistingInsuranceMode() {
        if (mFlightPlannerMap==null) {return;}
        mFlightPlannerMap.removeExistingInsurance();
        mExistingInsuranceBundle = null;
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mEditingButton.setVisibility(View.INVISIBLE);
                moveToEditingMode();
            }
        });
    }

    /**
     * Stores the discount and, on the main thread, forwards it to the planner map and sets the
     * badge, visible only for a discount below 1 while the price is shown. E.g. 0.8 with a price
     * showing makes it visible; 1.0 hides it.
     */
    public void setDiscount(final double discount) {
        mCurrentDiscount = discount;

        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                if (isShowWorthDiscount(discount) && mFragmentView.findViewById(R.id.summary_description).getVisibility() == View.VISIBLE) {
                    mFragmentView.findViewById(R.id.discount_indicator).setVisibility(View.VISIBLE);
                } else {
                    mFragmentView.findViewById(R.id.discount_indicator).setVisibility(View.INVISIBLE);
                }

                if (mFlightPlannerMap != null) {
                    mFlightPlannerMap.setDiscount(discount);
                }
            }
        });
    }

    private boolean isShowWorthDiscount(double discount) {
        return discount < 1.0;
    }

    /**
     * Clears all four notification flags; the text view is not refreshed here.
     */
    private void turnOffNotifications() {
        mPlannerNotificationManager.setZoomNotificationEnabled(false);
        mPlannerNotificationManager.setTfrNotificationEnabled(false);
        mPlannerNotificationManager.setBigPolygonEnabled(false);
        mPlannerNotificationManager.setNotInUSANotificationEnabled(false);
    }
}
