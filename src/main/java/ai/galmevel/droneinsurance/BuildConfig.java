package ai.galmevel.droneinsurance;

/**
 * The build's settings, a source file here because no Gradle generates it. The servers are the
 * replacements in stubs/ on this machine, and the keys are placeholders.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String API_SERVER_URL = "http://127.0.0.1:18730/";
  public static final String FLIGHT_ANALYZER_SERVER_URL = "http://127.0.0.1:18730/";
  public static final String HAZARD_SERVER_URL = "http://127.0.0.1:18731";
  public static final String AREA_OF_AVAILABILITY_MULTI_POLYGON = "http://127.0.0.1:18732/am_multipolygon/area_of_availability.wkt";
  public static final String DEEP_LINK_PREFIX = "galmevel://";
  public static final String STRIPE_KEY = "pk_test_placeholder";
  public static final String OPEN_WEATHER_API_KEY = "weather-api-key-placeholder";
}
