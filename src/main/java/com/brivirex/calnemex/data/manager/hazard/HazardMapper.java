/*
 * Tracks what is drawn on a GoogleMap in three maps: point hazards to markers, line hazards to
 * roads, and polygon hash codes to airspaces. drawMappableHazards turns new point and polygon
 * hazards into map objects. The two emphasis methods compare an overlapped set against what is
 * tracked and add or remove emphasis. clearMappedHazards tears down roads and markers. Bookkeeping
 * changes happen at once on the calling thread, while visual changes are posted to the main thread
 * and run later.
 */
package com.brivirex.calnemex.data.manager.hazard;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.brivirex.calnemex.data.model.map.MapAirspace;
import com.brivirex.calnemex.data.model.map.MapHazard;
import com.brivirex.calnemex.data.model.map.MapRoad;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.LineHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PointHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PolygonHazard;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.DefaultExecutorSupplier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class HazardMapper {
    private static final String TAG = "HazardMapper";

    final HashMap<PointHazard, MapHazard> mHazards = new HashMap<>();
    final HashMap<LineHazard, MapRoad> mRoads = new HashMap<>();
    /**
     * Keyed by hashCode rather than by the hazard, so two polygons with equal hash codes count as
     * one airspace.
     */
    final HashMap<Integer, MapAirspace> mAirSpaces = new HashMap<>();

    private final Context mContext;
    private final GoogleMap mMap;

    public HazardMapper(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
    }

    /**
     * Brings mRoads in line with the overlapped set. Roads no longer overlapped are dropped and
     * de-emphasized, and line hazards new to the set get a MapRoad that is emphasized.
     */
    public void handleRoadEmphasis(HashSet<MappableHazard> overlapped) {
        Iterator<Map.Entry<LineHazard, MapRoad>> iter = mRoads.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<LineHazard, MapRoad> currRoadEntry = iter.next();
            final MapRoad currentRoad = currRoadEntry.getValue();

            if(!overlapped.contains(currRoadEntry.getKey())) {
                // Removing through the iterator lets entries drop during the walk without a
                // ConcurrentModificationException.
                iter.remove();
                DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        currentRoad.removeEmphasis();
                    }
                });
            }
        }

        //New Emphasized Roads!
        for (final MappableHazard current : overlapped) {
            // Only LINE shapes become roads, and the containsKey check keeps an already tracked
            // road from getting a second MapRoad.
            if (current.getShape() == MappableHazard.Shape.LINE && !mRoads.containsKey(current)) {
                final MapRoad newRoad = new MapRoad(mMap, (LineHazard) current);
                mRoads.put((LineHazard) current, newRoad);
                DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        newRoad.emphasize();
                    }
                });
            }
        }
    }

    /**
     * Markers are only looked up here, never added or removed. A point hazard must already be in
     * mHazards from drawMappableHazards to be emphasized. Emphasis changes only where isEmphasized
     * disagrees with membership in the overlapped set.
     */
    public void handleMarkerEmphasis(HashSet<MappableHazard> overlapped) {
        for (PointHazard current : mHazards.keySet()) {
            final MapHazard mappedHazard = mHazards.get(current);

            if (mappedHazard.isEmphasized() && !overlapped.contains(current)) {
                // De-emphasis is posted through a Handler on the context's main looper, while
                // emphasis goes through the shared main-thread executor.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mappedHazard.removeEmphasis();
                    }
                });
            }
        }

        //New Overlapped Markers
        for (MappableHazard current : overlapped) {
            if ((current.getShape() == MappableHazard.Shape.POINT)
                    && mHazards.containsKey(current)) {
                final MapHazard mappedHazard = mHazards.get(current);
                if (!mappedHazard.isEmphasized()) {
                    DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                        @Override
                        public void run() {
                            mappedHazard.emphasize();
                        }
                    });
                }
            }
        }
    }

    /**
     * Roads are de-emphasized and forgotten. Point hazards have their drawing removed but stay in
     * mHazards, so a later showExistingHazards draws them again. Airspaces are left as they are.
     */
    public void clearMappedHazards() {
        DebugLog.write(TAG, "Clearing mapped hazards");
        DebugLog.write(TAG, String.format("Clearing mapped roads: %d", mRoads.size()));
        for (final MapRoad current : mRoads.values()) {
            DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                @Override
                public void run() {
                    current.removeEmphasis();
                }
            });
        }
        mRoads.clear();
        DebugLog.write(TAG, String.format("Clearing generic hazards: %d", mHazards.size()));

        for (final MapHazard current : mHazards.values()) {
            DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                @Override
                public void run() {
                    current.removeDrawing();
                }
            });
        }
    }

    /**
     * Draws every tracked point hazard on the calling thread, including those stored with
     * addHazardsWithoutDrawing.
     */
    public void showExistingHazards() {
        for (MapHazard current : mHazards.values()) {
            current.drawHazard();
        }
    }

    /**
     * Adds polygon and point hazards not yet tracked. LINE shapes are skipped here and enter only
     * through handleRoadEmphasis. With addHazardsWithoutDrawing true, objects are created and
     * stored but not drawn.
     */
    public void drawMappableHazards(HashSet<MappableHazard> mappableHazards, boolean addHazardsWithoutDrawing) {
        DebugLog.write(TAG, "drawMappableHazards: All hashes");
        for (MappableHazard current : mappableHazards) {
            if (current.getShape() == MappableHazard.Shape.POLYGON) {
                if(!mAirSpaces.containsKey(current.hashCode())) {
                    MapAirspace newAirspace = new MapAirspace(mMap, (PolygonHazard) current);
                    if (!addHazardsWithoutDrawing) {
                        newAirspace.drawAirspace();
                    }
                    mAirSpaces.put(current.hashCode(), newAirspace);
                }
            } else if (current.getShape() == MappableHazard.Shape.POINT
                    && (!mHazards.containsKey(current))) {
                // If building the MapHazard throws IllegalArgumentException, the hazard is only
                // logged and stays out of mHazards, so a later call with the same hazard tries
                // again.
                try {
                    MapHazard newHazard = new MapHazard(mMap, (PointHazard) current);
                    if (!addHazardsWithoutDrawing) {
                        newHazard.drawHazard();
                    }
                    mHazards.put((PointHazard) current, newHazard);
                } catch (IllegalArgumentException e) {
                    DebugLog.write(TAG, "Got an exception when intializing icon: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Refreshes the diagonal lines of every tracked airspace, drawn or not, after a zoom change.
     */
    public void onZoomLevelUpdated() {
        for(MapAirspace airspace : mAirSpaces.values()) {
            airspace.updateDiagonalLines();
        }
    }
}
