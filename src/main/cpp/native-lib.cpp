// native-lib: the geometry behind com.brivirex.geospatiallibrary, over GEOS's C API.
// Coordinates are (longitude, latitude) in degrees; distances in metres and areas in square
// metres, on a sphere of the earth's mean radius.
#include <jni.h>
#include <geos_c.h>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <string>
#include <vector>

namespace {

const double EARTH_RADIUS_METERS = 6371000;
const double DEG = M_PI / 180;
const int CIRCLE_POINTS = 60;  // vertices of the circles built for the circle predicates

// One GEOS context per thread, since the Java side calls from several threads.
struct Context {
    GEOSContextHandle_t handle = GEOS_init_r();
    ~Context() { GEOS_finish_r(handle); }
};

GEOSContextHandle_t ctx() {
    static thread_local Context context;
    return context.handle;
}

// Owns a geometry; null when WKT didn't parse or a shape couldn't be built.
struct Geom {
    GEOSGeometry *g;
    explicit Geom(GEOSGeometry *geometry = nullptr) : g(geometry) {}
    Geom(Geom &&other) noexcept : g(other.g) { other.g = nullptr; }
    ~Geom() { if (g) GEOSGeom_destroy_r(ctx(), g); }
};

Geom readWkt(JNIEnv *env, jstring wkt) {
    if (!wkt) return Geom();
    const char *text = env->GetStringUTFChars(wkt, nullptr);
    GEOSWKTReader *reader = GEOSWKTReader_create_r(ctx());
    Geom geom(GEOSWKTReader_read_r(ctx(), reader, text));
    GEOSWKTReader_destroy_r(ctx(), reader);
    env->ReleaseStringUTFChars(wkt, text);
    return geom;
}

// An empty string, which the Java side fails to parse, stands for "no geometry".
jstring toWkt(JNIEnv *env, const Geom &geom) {
    if (!geom.g) return env->NewStringUTF("");
    GEOSWKTWriter *writer = GEOSWKTWriter_create_r(ctx());
    GEOSWKTWriter_setTrim_r(ctx(), writer, 1);
    char *text = GEOSWKTWriter_write_r(ctx(), writer, geom.g);
    jstring result = env->NewStringUTF(text);
    GEOSFree_r(ctx(), text);
    GEOSWKTWriter_destroy_r(ctx(), writer);
    return result;
}

// A polygon through the points; the ring is closed if it isn't already.
Geom polygon(std::vector<double> lngs, std::vector<double> lats) {
    if (lngs.size() < 3) return Geom();
    if (lngs.front() != lngs.back() || lats.front() != lats.back()) {
        lngs.push_back(lngs.front());
        lats.push_back(lats.front());
    }
    GEOSCoordSequence *seq = GEOSCoordSeq_create_r(ctx(), lngs.size(), 2);
    for (size_t i = 0; i < lngs.size(); i++) GEOSCoordSeq_setXY_r(ctx(), seq, i, lngs[i], lats[i]);
    GEOSGeometry *ring = GEOSGeom_createLinearRing_r(ctx(), seq);
    return Geom(ring ? GEOSGeom_createPolygon_r(ctx(), ring, nullptr, 0) : nullptr);
}

// The point `meters` away from (lng, lat) along `bearing` (radians from north), on the sphere.
void destination(double lng, double lat, double meters, double bearing, double &outLng, double &outLat) {
    double d = meters / EARTH_RADIUS_METERS, phi = lat * DEG;
    double phi2 = asin(sin(phi) * cos(d) + cos(phi) * sin(d) * cos(bearing));
    outLat = phi2 / DEG;
    outLng = lng + atan2(sin(bearing) * sin(d) * cos(phi), cos(d) - sin(phi) * sin(phi2)) / DEG;
}

Geom circle(double lng, double lat, double radiusMeters, int numPoints) {
    std::vector<double> lngs(numPoints), lats(numPoints);
    for (int i = 0; i < numPoints; i++) {
        destination(lng, lat, radiusMeters, 2 * M_PI * i / numPoints, lngs[i], lats[i]);
    }
    return polygon(lngs, lats);
}

// Area of a ring on the sphere, as the sum of the triangles each edge makes with the north pole.
double ringArea(const GEOSGeometry *ring) {
    const GEOSCoordSequence *seq = GEOSGeom_getCoordSeq_r(ctx(), ring);
    unsigned int n = 0;
    GEOSCoordSeq_getSize_r(ctx(), seq, &n);
    double sum = 0, lng1, lat1, lng2, lat2;
    for (unsigned int i = 0; i + 1 < n; i++) {
        GEOSCoordSeq_getXY_r(ctx(), seq, i, &lng1, &lat1);
        GEOSCoordSeq_getXY_r(ctx(), seq, i + 1, &lng2, &lat2);
        double t = tan((90 - lat1) * DEG / 2) * tan((90 - lat2) * DEG / 2);
        double dLng = remainder(lng2 - lng1, 360) * DEG;
        sum += 2 * atan2(t * sin(dLng), 1 + t * cos(dLng));
    }
    return fabs(sum) * EARTH_RADIUS_METERS * EARTH_RADIUS_METERS;
}

// Area of a polygon or multipolygon: outer rings less their holes.
double area(const GEOSGeometry *g) {
    double total = 0;
    for (int i = 0; i < GEOSGetNumGeometries_r(ctx(), g); i++) {
        const GEOSGeometry *part = GEOSGetGeometryN_r(ctx(), g, i);
        if (GEOSGeomTypeId_r(ctx(), part) != GEOS_POLYGON || GEOSisEmpty_r(ctx(), part)) continue;
        total += ringArea(GEOSGetExteriorRing_r(ctx(), part));
        for (int h = 0; h < GEOSGetNumInteriorRings_r(ctx(), part); h++) {
            total -= ringArea(GEOSGetInteriorRingN_r(ctx(), part, h));
        }
    }
    return total;
}

bool intersects(const Geom &a, const Geom &b) { return a.g && b.g && GEOSIntersects_r(ctx(), a.g, b.g) == 1; }

bool within(const Geom &a, const Geom &b) { return a.g && b.g && GEOSWithin_r(ctx(), a.g, b.g) == 1; }

// Lines from south-west to north-east across the polygon's bounding box, whose start points
// along the box's south and west edges lie spacingMeters apart, clipped to the polygon.
Geom diagonalLines(const Geom &poly, double spacingMeters) {
    double minLng, minLat, maxLng, maxLat;
    if (!poly.g || spacingMeters <= 0 || GEOSisEmpty_r(ctx(), poly.g)) return Geom();
    GEOSGeom_getXMin_r(ctx(), poly.g, &minLng);
    GEOSGeom_getYMin_r(ctx(), poly.g, &minLat);
    GEOSGeom_getXMax_r(ctx(), poly.g, &maxLng);
    GEOSGeom_getYMax_r(ctx(), poly.g, &maxLat);
    // Metres per degree, locally, at the box's middle latitude.
    double latMeters = EARTH_RADIUS_METERS * DEG, lngMeters = latMeters * cos((minLat + maxLat) / 2 * DEG);
    double width = (maxLng - minLng) * lngMeters, height = (maxLat - minLat) * latMeters;

    std::vector<GEOSGeometry *> parts;
    // In metres from the box's south-west corner, line k is y = x + k * spacing.
    for (long k = (long) ceil(-width / spacingMeters); k * spacingMeters <= height; k++) {
        double c = k * spacingMeters, x1 = std::max(0.0, -c), x2 = std::min(width, height - c);
        GEOSCoordSequence *seq = GEOSCoordSeq_create_r(ctx(), 2, 2);
        GEOSCoordSeq_setXY_r(ctx(), seq, 0, minLng + x1 / lngMeters, minLat + (x1 + c) / latMeters);
        GEOSCoordSeq_setXY_r(ctx(), seq, 1, minLng + x2 / lngMeters, minLat + (x2 + c) / latMeters);
        Geom line(GEOSGeom_createLineString_r(ctx(), seq));
        Geom clipped(line.g ? GEOSIntersection_r(ctx(), line.g, poly.g) : nullptr);
        for (int i = 0; clipped.g && i < GEOSGetNumGeometries_r(ctx(), clipped.g); i++) {
            const GEOSGeometry *part = GEOSGetGeometryN_r(ctx(), clipped.g, i);
            if (GEOSGeomTypeId_r(ctx(), part) == GEOS_LINESTRING && !GEOSisEmpty_r(ctx(), part)) {
                parts.push_back(GEOSGeom_clone_r(ctx(), part));
            }
        }
    }
    return Geom(GEOSGeom_createCollection_r(ctx(), GEOS_MULTILINESTRING, parts.data(), parts.size()));
}

// A hazard index: the hazards' shapes in their input order, under an STR tree.
struct Hazards {
    std::vector<Geom> shapes;
    GEOSSTRtree *tree = GEOSSTRtree_create_r(ctx(), 10);

    explicit Hazards(std::vector<Geom> &&geoms) : shapes(std::move(geoms)) {
        const GEOSGeometry *inserted = nullptr;
        for (size_t i = 0; i < shapes.size(); i++) {
            if (!shapes[i].g) continue;
            GEOSSTRtree_insert_r(ctx(), tree, shapes[i].g, (void *) (intptr_t) i);
            inserted = shapes[i].g;
        }
        // The tree builds itself on its first query; do that here, so that the queries, which may
        // come from several threads, only read it.
        if (inserted) GEOSSTRtree_query_r(ctx(), tree, inserted, [](void *, void *) {}, nullptr);
    }

    ~Hazards() { GEOSSTRtree_destroy_r(ctx(), tree); }

    // The positions of the hazards that meet the area, in ascending order.
    jintArray intersected(JNIEnv *env, const Geom &region) {
        std::vector<jint> found;
        if (region.g) {
            struct Query { const GEOSPreparedGeometry *prepared; Hazards *self; std::vector<jint> *found; };
            Query q{GEOSPrepare_r(ctx(), region.g), this, &found};
            GEOSSTRtree_query_r(ctx(), tree, region.g, [](void *item, void *data) {
                auto *query = static_cast<Query *>(data);
                int i = (int) (intptr_t) item;
                if (GEOSPreparedIntersects_r(ctx(), query->prepared, query->self->shapes[i].g) == 1) query->found->push_back(i);
            }, &q);
            GEOSPreparedGeom_destroy_r(ctx(), q.prepared);
            std::sort(found.begin(), found.end());
        }
        jintArray result = env->NewIntArray((jsize) found.size());
        env->SetIntArrayRegion(result, 0, (jsize) found.size(), found.data());
        return result;
    }
};

std::vector<double> doubles(JNIEnv *env, jdoubleArray array, jint length) {
    std::vector<double> values(length);
    env->GetDoubleArrayRegion(array, 0, length, values.data());
    return values;
}

Hazards *hazards(jlong ptr) { return reinterpret_cast<Hazards *>(ptr); }

jlong destroyHazards(jlong ptr) {
    delete hazards(ptr);
    return 0;
}

jintArray circleQuery(JNIEnv *env, jlong ptr, jdouble lat, jdouble lng, jdouble radiusMeters) {
    return hazards(ptr)->intersected(env, circle(lng, lat, radiusMeters, CIRCLE_POINTS));
}

jintArray polygonQuery(JNIEnv *env, jlong ptr, jdoubleArray lng, jdoubleArray lat, jint length) {
    return hazards(ptr)->intersected(env, polygon(doubles(env, lng, length), doubles(env, lat, length)));
}

}  // namespace

// ---- GeoUtilsWrapper ----

extern "C" JNIEXPORT jdouble JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_getPolygonArea(JNIEnv *env, jobject, jstring polygonWkt) {
    Geom poly = readWkt(env, polygonWkt);
    return poly.g ? area(poly.g) : 0;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_getCircleAsWKTAroundCenter(
        JNIEnv *env, jobject, jdouble lng, jdouble lat, jdouble radiusMeters, jint numPoints) {
    return toWkt(env, circle(lng, lat, radiusMeters, numPoints));
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_getDiagonalLinesInPolygon(
        JNIEnv *env, jobject, jstring polygonWkt, jdouble spacingMeters) {
    return toWkt(env, diagonalLines(readWkt(env, polygonWkt), spacingMeters));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_isPolygonLegal(JNIEnv *env, jobject, jstring polygonWkt) {
    Geom poly = readWkt(env, polygonWkt);
    return poly.g && GEOSGeomTypeId_r(ctx(), poly.g) == GEOS_POLYGON && GEOSisValid_r(ctx(), poly.g) == 1;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_pointIntersectsPolygon(
        JNIEnv *env, jobject, jdouble lng, jdouble lat, jstring polygonWkt) {
    return intersects(Geom(GEOSGeom_createPointFromXY_r(ctx(), lng, lat)), readWkt(env, polygonWkt));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_circleIntersectsPolygon(
        JNIEnv *env, jobject, jdouble lng, jdouble lat, jdouble radiusMeters, jstring polygonWkt) {
    return intersects(circle(lng, lat, radiusMeters, CIRCLE_POINTS), readWkt(env, polygonWkt));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_polygonWithinMultiPolygon(
        JNIEnv *env, jobject, jstring polygonWkt, jstring multiPolygonWkt) {
    return within(readWkt(env, polygonWkt), readWkt(env, multiPolygonWkt));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_circleWithinMultiPolygon(
        JNIEnv *env, jobject, jdouble lng, jdouble lat, jdouble radiusMeters, jstring multiPolygonWkt) {
    return within(circle(lng, lat, radiusMeters, CIRCLE_POINTS), readWkt(env, multiPolygonWkt));
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_brivirex_geospatiallibrary_GeoUtilsWrapper_polygonIntersectsPolygon(
        JNIEnv *env, jobject, jstring polygonWkt, jstring polygon2Wkt) {
    return intersects(readWkt(env, polygonWkt), readWkt(env, polygon2Wkt));
}

// ---- AirspaceHazardsWrapper: one shape per WKT string ----

extern "C" JNIEXPORT jlong JNICALL
Java_com_brivirex_geospatiallibrary_AirspaceHazardsWrapper_initAirspaceHazards(
        JNIEnv *env, jobject, jobjectArray airspaces) {
    std::vector<Geom> shapes;
    for (jsize i = 0; i < env->GetArrayLength(airspaces); i++) {
        jstring wkt = (jstring) env->GetObjectArrayElement(airspaces, i);
        shapes.push_back(readWkt(env, wkt));
        env->DeleteLocalRef(wkt);
    }
    return reinterpret_cast<jlong>(new Hazards(std::move(shapes)));
}

extern "C" JNIEXPORT jlong JNICALL
Java_com_brivirex_geospatiallibrary_AirspaceHazardsWrapper_destroyAirspaceHazards(JNIEnv *, jobject, jlong ptr) {
    return destroyHazards(ptr);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_brivirex_geospatiallibrary_AirspaceHazardsWrapper_getIndexesIntersectedWithCircle(
        JNIEnv *env, jobject, jlong ptr, jdouble centerLat, jdouble centerLng, jdouble radiusMeters) {
    return circleQuery(env, ptr, centerLat, centerLng, radiusMeters);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_brivirex_geospatiallibrary_AirspaceHazardsWrapper_getIndexesIntersectedWithPolygon(
        JNIEnv *env, jobject, jlong ptr, jdoubleArray lng, jdoubleArray lat, jint length) {
    return polygonQuery(env, ptr, lng, lat, length);
}

// ---- PointHazardsWrapper: point i is (lng[i], lat[i]) ----

extern "C" JNIEXPORT jlong JNICALL
Java_com_brivirex_geospatiallibrary_PointHazardsWrapper_initPointHazards(
        JNIEnv *env, jobject, jdoubleArray lng, jdoubleArray lat, jint length) {
    std::vector<double> lngs = doubles(env, lng, length), lats = doubles(env, lat, length);
    std::vector<Geom> shapes;
    for (jint i = 0; i < length; i++) shapes.emplace_back(GEOSGeom_createPointFromXY_r(ctx(), lngs[i], lats[i]));
    return reinterpret_cast<jlong>(new Hazards(std::move(shapes)));
}

extern "C" JNIEXPORT jlong JNICALL
Java_com_brivirex_geospatiallibrary_PointHazardsWrapper_destroyPointHazards(JNIEnv *, jobject, jlong ptr) {
    return destroyHazards(ptr);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_brivirex_geospatiallibrary_PointHazardsWrapper_getIndexesIntersectedWithCircle(
        JNIEnv *env, jobject, jlong ptr, jdouble centerLat, jdouble centerLng, jdouble radiusMeters) {
    return circleQuery(env, ptr, centerLat, centerLng, radiusMeters);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_brivirex_geospatiallibrary_PointHazardsWrapper_getIndexesIntersectedWithPolygon(
        JNIEnv *env, jobject, jlong ptr, jdoubleArray lng, jdoubleArray lat, jint length) {
    return polygonQuery(env, ptr, lng, lat, length);
}

// ---- RoadHazardsWrapper: segment i runs from (blng[i], blat[i]) to (elng[i], elat[i]) ----

extern "C" JNIEXPORT jlong JNICALL
Java_com_brivirex_geospatiallibrary_RoadHazardsWrapper_initRoadHazards(JNIEnv *env, jobject, jdoubleArray blng,
        jdoubleArray blat, jdoubleArray elng, jdoubleArray elat, jint length) {
    std::vector<double> bx = doubles(env, blng, length), by = doubles(env, blat, length);
    std::vector<double> ex = doubles(env, elng, length), ey = doubles(env, elat, length);
    std::vector<Geom> shapes;
    for (jint i = 0; i < length; i++) {
        GEOSCoordSequence *seq = GEOSCoordSeq_create_r(ctx(), 2, 2);
        GEOSCoordSeq_setXY_r(ctx(), seq, 0, bx[i], by[i]);
        GEOSCoordSeq_setXY_r(ctx(), seq, 1, ex[i], ey[i]);
        shapes.emplace_back(GEOSGeom_createLineString_r(ctx(), seq));
    }
    return reinterpret_cast<jlong>(new Hazards(std::move(shapes)));
}

extern "C" JNIEXPORT jlong JNICALL
Java_com_brivirex_geospatiallibrary_RoadHazardsWrapper_destroyRoadHazards(JNIEnv *, jobject, jlong ptr) {
    return destroyHazards(ptr);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_brivirex_geospatiallibrary_RoadHazardsWrapper_getIndexesIntersectedWithCircle(
        JNIEnv *env, jobject, jlong ptr, jdouble centerLat, jdouble centerLng, jdouble radiusMeters) {
    return circleQuery(env, ptr, centerLat, centerLng, radiusMeters);
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_brivirex_geospatiallibrary_RoadHazardsWrapper_getIndexesIntersectedWithPolygon(
        JNIEnv *env, jobject, jlong ptr, jdoubleArray lng, jdoubleArray lat, jint length) {
    return polygonQuery(env, ptr, lng, lat, length);
}
