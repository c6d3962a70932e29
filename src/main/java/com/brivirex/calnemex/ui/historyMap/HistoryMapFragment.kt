/*
 * Shows one recorded flight on a Google map: an airspace circle or polygon plus the flown path as
 * a black line, and reports the airspace quote to a caller callback. Two BehaviorSubjects hold the
 * GoogleMap and the HistoryMap wrapper once getMapAsync delivers them. setAirspace waits for both
 * through runWhenMapReady, then pushes bundles and paths into PublishSubjects. Main-thread
 * observers on those subjects draw, center, reload the safety cache and start area analysis. The
 * quote arrives through a "FlightAirspaceUpdated" broadcast listened for between onStart and
 * onStop, and each lifecycle call is forwarded to the hosted MapView.
 */
package com.brivirex.calnemex.ui.historyMap

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.calnemex.R
import com.brivirex.calnemex.data.manager.map.HistoryMap
import com.brivirex.calnemex.data.model.map.MarkerDrawerUtil
import com.brivirex.calnemex.utils.RxOptional
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.getLocation
import com.brivirex.skywatchutils.DebugLog
import com.brivirex.skywatchutils.DefaultExecutorSupplier

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

private val TAG = HistoryMapFragment::class.java.simpleName
/**
 * ARGB fill shared by the circle and polygon airspace shapes.
 */
private const val airspaceColor = 0x4D6FAA7C

class HistoryMapFragment : Fragment() {

    private var mMapView: MapView? = null
    /**
     * Starts as an empty RxOptional so combineLatest and value reads have something before the map
     * loads; the getMapAsync callback replaces it with the ready HistoryMap.
     */
    internal val mSafetyMap: BehaviorSubject<RxOptional<HistoryMap>> =
        BehaviorSubject.createDefault(RxOptional(null))

    private val mMap: BehaviorSubject<RxOptional<GoogleMap>> = BehaviorSubject.createDefault(RxOptional(null))
    /**
     * Set by setAreaAnalyzedCallback; while null, quote broadcasts are ignored.
     */
    private var areaQuoteCallback: ((Double) -> Unit)? = null
    /**
     * PublishSubjects keep no past value, so an emission is only drawn if the observers set up in
     * onCreateView are already subscribed.
     */
    internal val mDrawAirspace: PublishSubject<Bundle> = PublishSubject.create<Bundle>()
    internal val mDrawFlightPath: PublishSubject<List<LatLng>> = PublishSubject.create<List<LatLng>>()
    /**
     * Forwards the current airspace quote only when the action matches and both the callback and
     * the HistoryMap exist; otherwise the broadcast is dropped.
     */
    private val mAirSpaceChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val callback = areaQuoteCallback
            val historyMap = mSafetyMap.value?.value
            if (intent.action == "FlightAirspaceUpdated" && callback != null &&  historyMap != null) {
                callback(historyMap.currentAirspaceQuote)
            }
        }
    }
    private var mView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.history_map_fragment, container, false)
        // Observers are subscribed before the map is requested, so by the time runWhenMapReady
        // lets anything emit, a subscriber is listening.
        setupDrawAirspaceObserver()
        setupDrawFlightPathObserver()
        initializeMap(mView, savedInstanceState)
        DebugLog.write(TAG, "View created")
        return mView
    }

    fun setAreaAnalyzedCallback(areaQuoteCallback: (Double) -> Unit) {
        this.areaQuoteCallback = areaQuoteCallback
    }

    private fun initializeMap(mainView: View?, savedInstanceState: Bundle?) {
        DebugLog.write(TAG, "Initializing map")
        if (mainView != null) {
            DebugLog.write(TAG, "Extracting map")
            val mapView = mainView.findViewById<MapView>(R.id.mapView)
            mMapView = mapView
            // Without a MapView in the layout no map is ever emitted, and work queued by
            // runWhenMapReady never runs.
            if (mapView == null) return
            mapView.onCreate(savedInstanceState)

            DebugLog.write(TAG, "Getting map async")
            mapView.getMapAsync { googleMap ->

                mMap.onNext(RxOptional(googleMap))
                // Runs before the HistoryMap is emitted, because that emission is what completes
                // readiness for runWhenMapReady.
                MarkerDrawerUtil.getInstance().init(activity.applicationContext)
                mSafetyMap.onNext(
                    RxOptional(
                        HistoryMap(
                            googleMap, activity.applicationContext,
                            1.0
                        )
                    )
                )
            }
        }
    }

    /**
     * When both subjects already hold values, the task runs synchronously on the calling thread.
     * Otherwise combineLatest waits for the first pair where both are non-null, take(1) runs the
     * task once on the main thread, and errors are swallowed.
     */
    private fun runWhenMapReady(runnable: Runnable) {
        //if map is ready and drawer too
        if (mSafetyMap.value?.value != null && mMap.value?.value != null) {
            runnable.run()
        } else {
            //Emit when map is ready (when all is not null)
            Observable.combineLatest(
                mSafetyMap,
                mMap,
                object : BiFunction<RxOptional<HistoryMap>, RxOptional<GoogleMap>, Boolean> {
                    @kotlin.Throws(Exception::class)
                    override fun apply(historyMap: RxOptional<HistoryMap>, googleMap: RxOptional<GoogleMap>): Boolean {
                        return historyMap.value != null && googleMap.value != null
                    }
                })
                .filter { mapReady -> mapReady == true }
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> {runnable.run()}, Consumer<Throwable> { /*Do nothing*/ }, Action {})

        }
    }

    /**
     * Either argument may be null. Example: with a circle bundle and a path, the circle is drawn
     * and centered on, and the path is drawn without recentering. With only a non-empty path, the
     * map centers on the path and reloads the safety cache.
     */
    fun setAirspace(airspaceBundle: Bundle?, path: List<Location>?) {
        DebugLog.write(TAG, "Setting airspace")
        // Cleared when an airspace bundle is emitted, since drawing the airspace does its own
        // centering.
        var mapWillCenter = true
        runWhenMapReady(Runnable {
            if (airspaceBundle != null) {
                mapWillCenter = false
                mDrawAirspace.onNext(airspaceBundle)
            }
            if(path != null) {
                val flightPath: List<LatLng> = path.map { LatLng(it.latitude, it.longitude) }
                mDrawFlightPath.onNext(flightPath)
                if (mapWillCenter && path.isNotEmpty()) {
                    // Posted to the main thread because the immediate branch of runWhenMapReady
                    // runs on whatever thread called setAirspace.
                    DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute {
                        mSafetyMap.value!!.value!!.centerMapOn(flightPath)
                        mSafetyMap.value!!.value!!.reloadSafetyCache()
                    }
                }
            }
        })
    }

    private fun setupDrawAirspaceObserver() {
        // These hold the shape from the previous emission so each new airspace replaces it,
        // leaving at most one airspace shape on the map.
        var circleDrawing: Circle? = null
        var polygonDrawing:Polygon? = null
        mDrawAirspace
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Bundle>{ value ->
                circleDrawing?.remove()
                polygonDrawing?.remove()
                circleDrawing = null
                polygonDrawing = null
                // A bundle without the flag reads as false and takes the polygon branch; if that
                // branch returns null, no shape is drawn.
                if (value.getBoolean("is_circle"))
                   circleDrawing = setCircularAirspace(value)
                else
                    polygonDrawing = setPolygonalAirspace(value)
            }, Consumer<Throwable> { /*Do nothing*/ }, Action {})
    }

    private fun setupDrawFlightPathObserver() {
        // Each new path removes the previous polyline before the replacement is drawn.
        var markedLine: Polyline? = null
        mDrawFlightPath
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<List<LatLng>>{ value ->
                markedLine?.remove()
                markedLine = mMap.value!!.value!!.addPolyline(PolylineOptions()
                                    .addAll(value)
                                    .width(10f)
                                    .color(Color.BLACK))
            }, Consumer<Throwable> { /*Do nothing*/ }, Action {})
    }

    /**
     * Reads the keys written by createBundleFromCircularAirspace; a missing center makes the !!
     * throw. The radius goes to CircleOptions, which treats it as meters.
     */
    private fun setCircularAirspace(drawBundle: Bundle): Circle {
        //Get from bundle the center and the radius
        val center: LatLng = drawBundle.getParcelable<LatLng>("flight_zone_center")!!
        val radius: Double = drawBundle.getDouble("flight_zone_radius")

        //Add Circle to map (semi-transparent fill)
        val circle = mMap.value!!.value!!.addCircle(
            CircleOptions()
                .center(center)
                .radius(radius)
                .fillColor(airspaceColor)
                .strokeWidth(3f)
                .strokeColor(Color.BLACK))

        // Centering, cache reload and area analysis all use the drawn circle's center and radius.
        mSafetyMap.value!!.value!!.centerMapOn(circle)
        mSafetyMap.value!!.value!!.reloadSafetyCache()
        mSafetyMap.value!!.value!!.analyzeCustomArea(GeoCircle(getLocation(center.latitude, center.longitude), radius))
        return circle
    }

    /**
     * Draws a polygon of the current airspace with de Map
     * @param drawBundle bundle containing the list of vertices
     */
    private fun setPolygonalAirspace(drawBundle: Bundle): Polygon? {
        //Extract the serializable from the bundle
        val serializedVertices = drawBundle.getSerializable("flight_zone_vertices")
        //Check that it is a list
        if(serializedVertices is ArrayList<*>) {
            //Cast to a list of latlng values
            val vertices: List<LatLng>  = serializedVertices.filterIsInstance<LatLng>()
            //Add polygon to map (semi-transparent fill)
            val polygon = mMap.value!!.value!!.addPolygon(
                    PolygonOptions()
                        .addAll(vertices)
                        .fillColor(airspaceColor)
                        .strokeWidth(3f)
                        .strokeColor(Color.BLACK))

            mSafetyMap.value!!.value!!.centerMapOn(polygon)
            mSafetyMap.value!!.value!!.reloadSafetyCache()
            // Vertices become Location objects for the list overload of analyzeCustomArea;
            // non-LatLng items were already dropped by filterIsInstance.
            mSafetyMap.value!!.value!!.analyzeCustomArea(ArrayList<Location>(vertices.map { getLocation(it.latitude, it.longitude) })
            )

            return polygon
        }
        // Reached when the bundle holds no vertex list, so nothing is drawn and no analysis
        // starts.
        return null
    }

    override fun onStart(){
        super.onStart()
        mMapView?.onStart()
        // Registered here and unregistered in onStop, so quotes only reach the callback while the
        // fragment is started.
        activity.registerReceiver(mAirSpaceChangeReceiver, IntentFilter("FlightAirspaceUpdated"))
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle){
        super.onSaveInstanceState(outState)
        mMapView?.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        activity.unregisterReceiver(mAirSpaceChangeReceiver)
        mMapView?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    override fun onDestroy() {
        mMapView?.onDestroy()
        super.onDestroy()
    }
}
