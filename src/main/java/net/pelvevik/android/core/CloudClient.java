/*
 * Wraps a remote JSON-over-HTTP API for the app: it downloads beacons, settings, geo zones,
 * surfaces and session info, registers the device, and uploads telemetry such as steps, positions,
 * log lines, Bluetooth observations and beacon status. Each request passes through getJson or
 * postJson. These first get a session token from obtainSessionToken, which starts a Cognito
 * user-pool sign-in on first use and then polls the sessionReady flag that the auth handler sets.
 * They then run the call synchronously on a shared OkHttpClient and feed the server's timestamp
 * header and the round-trip time to the TimeHandler. A successful getSettings updates three flags
 * that decide which uploads go out later. Every network method blocks the calling thread, with up
 * to about ten seconds of waiting on sign-in alone, and logs the failures it catches as null,
 * false or an empty list.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudClient {
    /**
     * Built once and used for every POST body, so each upload carries this content type.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse(ConfigurationBuilder.version1(""));
    /**
     * One client serves every instance, so OkHttp's connection pool is shared across requests
     * instead of being created per call.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().build();

    private final Context context;
    private final String appKey;
    private final String username;
    final String password;
    private final TimeHandler timeHandler;
    private final TokenStore tokenStore;
    /**
     * Null until the first request calls authenticate; after that the same user object is reused
     * and only getSession is repeated.
     */
    private CognitoUser cognitoUser;
    /**
     * These three upload switches start true, so everything is sent until a successful getSettings
     * returns a config that turns one off. A failed getSettings leaves them as they were.
     */
    private boolean sendRawData = true;
    private boolean sendPositionData = true;
    private boolean sendBeaconBatteryLevel = true;

    /**
     * Built with this client as its argument. sessionReady and sessionToken below are
     * package-visible and nothing in this class writes them, so they change only from outside, and
     * obtainSessionToken reads them after waiting.
     */
    final private AuthenticationHandler authHandler = new CognitoAuthHandler(this);
    boolean sessionReady = false;
    String sessionToken = null;

    /**
     * Only stores its arguments; no network work or sign-in happens until the first request method
     * runs.
     */
    CloudClient(final Context context,
                final String appKey,
                final String username,
                final String password,
                final TimeHandler timeHandler,
                final TokenStore tokenStore) {
        this.context = context;
        this.appKey = appKey;
        this.username = username;
        this.password = password;
        this.timeHandler = timeHandler;
        this.tokenStore = tokenStore;
    }

    /**
     * GETs the beacon list and maps each element of the returned JSON array to a Beacon. Returns
     * null when there is no session, the status is not 200, the body is missing, or an exception
     * escapes the loop; an empty array gives an empty list.
     */
    public List<Beacon> getBeacons() {
        try {
            Response response = getJson(BeaconBatteryLevel.version1(""));

            if (response != null && response.code() == 200 && response.body() != null) {
                // The body stream can be read only once, so it is turned into a string before the
                // response is closed.
                JSONArray beaconArray = new JSONArray(response.body().string());
                response.close();

                List<Beacon> beacons = new ArrayList<>();

                for (int i = 0; i < beaconArray.length(); i++) {
                    JSONObject jsonBeacon = beaconArray.getJSONObject(i);

                    // When the checked key is absent, tempType stays null; valueOf then throws
                    // NullPointerException, which the second catch below turns into the IBEACON
                    // default.
                    String tempType = jsonBeacon.has(ConfigurationBuilder.version1("")) ? jsonBeacon.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1("")) : null;
                    BeaconType beaconType;

                    try {
                        // valueOf needs an exact, case-sensitive match of a constant name; any
                        // other text throws IllegalArgumentException and the continue below drops
                        // the beacon.
                        beaconType = BeaconType.valueOf(tempType);
                    } catch (final IllegalArgumentException e) {
                        Log.w(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
                        continue;
                    } catch (final NullPointerException e) {
                        Log.w(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
                        beaconType = BeaconType.IBEACON;
                    }

                    try {
                        // A missing field drops only this beacon through the JSONException catch.
                        // The Integer.parseInt value behaves differently: non-numeric text throws
                        // NumberFormatException, which that catch does not take, so it reaches the
                        // outer handler and the whole call returns null.
                        Beacon beacon = new Beacon(
                                jsonBeacon.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1("")),
                                jsonBeacon.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1("")),
                                jsonBeacon.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1("")),
                                Integer.parseInt(jsonBeacon.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""))),
                                jsonBeacon.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1("")),
                                beaconType);

                        beacons.add(beacon);
                    } catch (final JSONException e) {
                        Log.w(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
                    }
                }

                return beacons;
            } else {
                Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception e) {
            Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1(""), e);
        }

        // Every failure path ends here, so a failed download gives null while an empty array gives
        // an empty list.
        return null;
    }

    /**
     * GETs the configuration object and builds a Settings from it. Sections guarded by has() are
     * optional and become null or an empty list when missing. The advanced-settings object, its
     * scanning flag and the boolean read directly from config are required: if one is missing,
     * JSONException is thrown and the call returns null.
     */
    public Settings getSettings() {
        try {
            Response response = getJson(ConfigurationBuilder.version1(""));

            if (response != null && response.code() == 200 && response.body() != null) {
                JSONObject config = new JSONObject(response.body().string());
                response.close();

                // Two nested checks apply: the outer key must exist in config and the inner key in
                // its sub-object. Otherwise the array is null and initialList stays empty.
                JSONArray jsonInitialArray = config.has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).getJSONArray(ConfigurationBuilder.version1("")) : null : null;
                List<String> initialList = new ArrayList<>();
                if (jsonInitialArray != null) {
                    for (int i = 0; i < jsonInitialArray.length(); i++) {
                        initialList.add(jsonInitialArray.getString(i));
                    }
                }

                JSONArray jsonStartArray = config.has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).getJSONArray(ConfigurationBuilder.version1("")) : null : null;
                List<String> startList = new ArrayList<>();
                if (jsonStartArray != null) {
                    for (int i = 0; i < jsonStartArray.length(); i++) {
                        startList.add(jsonStartArray.getString(i));
                    }
                }

                JSONObject advancedSettings = config.getJSONObject(BeaconBatteryLevel.version1(""));
                boolean beaconScanningEnabled = advancedSettings.getBoolean(ConfigurationBuilder.version1(""));

                // Each ternary that pairs a primitive read with null yields a boxed Long, Boolean,
                // Double or Integer, so a missing section arrives as null instead of throwing. The
                // last two values are read only when beaconScanningEnabled is true and are null
                // otherwise.
                Settings settings = new Settings(
                        appKey,
                        initialList,
                        startList,
                        config.has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).getLong(BeaconBatteryLevel.version1("")) : null,
                        config.has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).getLong(ConfigurationBuilder.version1("")) : null,
                        config.has(BeaconBatteryLevel.version1("")) ? config.getBoolean(ConfigurationBuilder.version1("")) : null,
                        config.has(BeaconBatteryLevel.version1("")) ? config.getBoolean(ConfigurationBuilder.version1("")) : null,
                        config.has(BeaconBatteryLevel.version1("")) ? config.getBoolean(ConfigurationBuilder.version1("")) : null,
                        config.has(BeaconBatteryLevel.version1("")) && config.getJSONObject(ConfigurationBuilder.version1("")).has(BeaconBatteryLevel.version1("")) ? config.getJSONObject(ConfigurationBuilder.version1("")).getDouble(ConfigurationBuilder.version1("")) : null,
                        config.getBoolean(BeaconBatteryLevel.version1("")),
                        beaconScanningEnabled,
                        beaconScanningEnabled ? advancedSettings.getJSONObject(ConfigurationBuilder.version1("")).getInt(BeaconBatteryLevel.version1("")) : null,
                        beaconScanningEnabled ? advancedSettings.getJSONObject(ConfigurationBuilder.version1("")).getInt(BeaconBatteryLevel.version1("")) : null);

                // A null getter result counts as enabled, so only an explicit false stops the
                // matching uploads. For example, getSendRawData() returning null gives sendRawData
                // true, while Boolean.FALSE gives false.
                sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
                sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
                sendBeaconBatteryLevel = settings.getSendBeaconBatteryLevel() == null || settings.getSendBeaconBatteryLevel();

                return settings;
            } else {
                Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception e) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""), e);
        }

        return null;
    }

    /**
     * POSTs uuid, name and os together with one fixed field and returns the string read from the
     * response object, or null on any failure. The token is only returned, not stored. Like every
     * request, this first needs a session, so sign-in happens before registration.
     */
    public String registerDevice(final String uuid, final String name, final String os) {
        JSONObject object = new JSONObject();
        try {
            object.put(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
            object.put(BeaconBatteryLevel.version1(""), uuid);
            object.put(ConfigurationBuilder.version1(""), name);
            object.put(BeaconBatteryLevel.version1(""), os);

            Response response = postJson(ConfigurationBuilder.version1(""), object);

            if (response != null && response.code() == 200 && response.body() != null) {
                JSONObject tokenResponse = new JSONObject(response.body().string());
                String token = tokenResponse.getString(ConfigurationBuilder.version1(""));
                response.close();
                return token;
            } else {
                Log.e(BeaconBatteryLevel.version1(""), "");
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception e) {
            Log.e(BeaconBatteryLevel.version1(""), "", e);
        }

        return null;
    }

    /**
     * GETs an object whose array holds the zones and maps each element to a GeoZone tagged with
     * this client's appKey. Unlike getBeacons, there is no per-element catch, so one malformed
     * zone makes the whole call return null.
     */
    public List<GeoZone> getGeoZones() {
        try {
            Response response = getJson(BeaconBatteryLevel.version1(""));

            if (response != null && response.code() == 200 && response.body() != null) {
                JSONObject responseObject = new JSONObject(response.body().string());
                JSONArray geoZoneArray = responseObject.getJSONArray(ConfigurationBuilder.version1(""));
                // Closed only after the body has been read into responseObject; the zones are
                // parsed from that copy.
                response.close();

                List<GeoZone> geoZones = new ArrayList<>();

                for (int i = 0; i < geoZoneArray.length(); ++i) {
                    JSONObject geoZone = geoZoneArray.getJSONObject(i);

                    GeoZone zone = new GeoZone(
                            geoZone.getString(BeaconBatteryLevel.version1("")),
                            appKey,
                            geoZone.getDouble(ConfigurationBuilder.version1("")),
                            geoZone.getDouble(BeaconBatteryLevel.version1("")),
                            geoZone.getInt(ConfigurationBuilder.version1("")),
                            geoZone.getInt(BeaconBatteryLevel.version1(""))
                    );

                    geoZones.add(zone);
                }

                return geoZones;
            } else {
                Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception e) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""), e);
        }

        return null;
    }

    /**
     * GETs an array of surfaces. Only the id and type are required; other fields fall back when
     * their key is absent: coordinates to 0.0, both theta values to 1.0, the tile URL to a fixed
     * string, isCurated to false, and the rest to null. Numeric fields are read as strings and
     * parsed, so non-numeric text throws NumberFormatException and the whole call returns null.
     */
    public List<Surface> getSurfaces() {
        try {
            Response response = getJson(ConfigurationBuilder.version1(""));

            if (response != null && response.code() == 200 && response.body() != null) {
                String resp = response.body().string();
                JSONArray surfaceArray = new JSONArray(resp);
                response.close();

                List<Surface> surfaces = new ArrayList<>();

                for (int i = 0; i < surfaceArray.length(); ++i) {
                    JSONObject surfaceObject = surfaceArray.getJSONObject(i);

                    String itemId = surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""));
                    String itemType = surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""));
                    double itemLatitude = surfaceObject.has(BeaconBatteryLevel.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1(""))) : 0.0;
                    double itemLongitude = surfaceObject.has(ConfigurationBuilder.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""))) : 0.0;
                    // Each surface takes the client's appKey as its site id rather than a value
                    // from the response.
                    String siteId = appKey;
                    Integer buildingId = surfaceObject.has(BeaconBatteryLevel.version1("")) ? Integer.parseInt(surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1(""))) : null;
                    // The && short-circuits, so the sub-object is read only when the key is
                    // present.
                    boolean isCurated = surfaceObject.has(ConfigurationBuilder.version1("")) && surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getBoolean(ConfigurationBuilder.version1(""));

                    double itemThetaX = surfaceObject.has(BeaconBatteryLevel.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1(""))) : 1.0;
                    double itemThetaY = surfaceObject.has(ConfigurationBuilder.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""))) : 1.0;
                    String tilesUrl = surfaceObject.has(BeaconBatteryLevel.version1("")) ? surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1("")) : ConfigurationBuilder.version1("");
                    Integer tileWidth = surfaceObject.has(BeaconBatteryLevel.version1("")) ? Integer.parseInt(surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1(""))) : null;
                    Integer tileHeight = surfaceObject.has(ConfigurationBuilder.version1("")) ? Integer.parseInt(surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""))) : null;
                    Double vXYHeading = surfaceObject.has(BeaconBatteryLevel.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1(""))) : null;
                    Double vZ = surfaceObject.has(ConfigurationBuilder.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""))) : null;
                    Double llTopLeftLatitude = surfaceObject.has(BeaconBatteryLevel.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(ConfigurationBuilder.version1("")).getString(BeaconBatteryLevel.version1(""))) : null;
                    Double llTopLeftLongitude = surfaceObject.has(ConfigurationBuilder.version1("")) ? Double.parseDouble(surfaceObject.getJSONObject(BeaconBatteryLevel.version1("")).getString(ConfigurationBuilder.version1(""))) : null;

                    Surface surface = new Surface(
                            itemId,
                            itemType,
                            itemLatitude,
                            itemLongitude,
                            siteId,
                            buildingId,
                            isCurated,
                            itemThetaX,
                            itemThetaY,
                            tilesUrl,
                            tileWidth,
                            tileHeight,
                            vXYHeading,
                            vZ,
                            llTopLeftLatitude,
                            llTopLeftLongitude
                    );

                    surfaces.add(surface);
                }

                return surfaces;
            } else {
                Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception e) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""), e);
        }

        return null;
    }

    /**
     * Sends one message event as two POSTs: first a structured object with appKey, device id,
     * event id and message, then a single flattened string of the same values. The second is
     * attempted even if the first fails, and the result is true only if both return 200; the
     * bodies are not read. An IOException from the first POST skips the second and yields false.
     */
    public boolean sendDeviceMessage(final String eventId, final String message) {
        String deviceId = tokenStore.getId(context);

        // Without a stored device id nothing is sent; both null and the empty string return false.
        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
            return false;
        }

        try {
            // Send event id
            JSONObject eventIdObject = new JSONObject();

            eventIdObject.put(BeaconBatteryLevel.version1(""), appKey);
            eventIdObject.put(ConfigurationBuilder.version1(""), deviceId);
            eventIdObject.put(BeaconBatteryLevel.version1(""), eventId);
            eventIdObject.put(ConfigurationBuilder.version1(""), message);

            // POST to track event
            boolean eventSendSuccessful;
            Response eventResponse = postJson(BeaconBatteryLevel.version1(""), eventIdObject);
            // A null response (no session) or any non-200 status counts as failure. The response
            // is appended to the log text, which shows null in the first case.
            if (eventResponse == null || eventResponse.code() != 200) {
                Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1("") + eventResponse);
                eventSendSuccessful = false;
            } else {
                eventSendSuccessful = true;
            }

            if (eventResponse != null) {
                eventResponse.close();
            }

            // Send event content
            JSONObject eventObject = new JSONObject();
            // Joins the values in a fixed order with fixed strings between them, so unlike the
            // first request they are not separate JSON keys.
            eventObject.put(ConfigurationBuilder.version1(""), deviceId + BeaconBatteryLevel.version1("") + eventId + ConfigurationBuilder.version1("") + message + BeaconBatteryLevel.version1("") + appKey);

            boolean eventContentSuccessful;
            Response contentResponse = postJson(ConfigurationBuilder.version1(""), eventObject);
            if (contentResponse == null || contentResponse.code() != 200) {
                Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1("") + contentResponse);
                eventContentSuccessful = false;
            } else {
                eventContentSuccessful = true;
            }

            if (contentResponse != null) {
                contentResponse.close();
            }

            return eventSendSuccessful && eventContentSuccessful;
        } catch (JSONException e) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""), e);
        } catch (IOException e) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""), e);
        }

        return false;
    }

    /**
     * Uploads battery entries only when sendBeaconBatteryLevel is set, in POSTs of at most 500
     * entries. Each entry is one string built from the device id, the item's toString and appKey.
     * The results of sendArray are ignored, so failed batches are neither retried nor reported to
     * the caller.
     */
    public void sendBatteryLevels(final List<BeaconBatteryLevel> beaconBatteryLevels) {
        if (sendBeaconBatteryLevel) {
            // deviceId is not checked here; when it is null, the concatenation inserts the text
            // null.
            String deviceId = tokenStore.getId(context);

            JSONArray batteryLevelArray = new JSONArray();

            int count = 0;
            for (BeaconBatteryLevel batteryLevel : beaconBatteryLevels) {
                batteryLevelArray.put(deviceId + ConfigurationBuilder.version1("") + batteryLevel + BeaconBatteryLevel.version1("") + appKey);

                // The counter flushes every full batch. For 1200 entries this sends 500, then 500,
                // then 200 in the final call below; exactly 1000 entries send two full batches and
                // then an empty array.
                if (++count == 500) {
                    sendArray(ConfigurationBuilder.version1(""), batteryLevelArray);
                    batteryLevelArray = new JSONArray();
                    count = 0;
                }
            }

            // Runs even when the list is empty or was just flushed, so at least one POST is made
            // whenever the flag is on.
            sendArray(BeaconBatteryLevel.version1(""), batteryLevelArray);
        }
    }

    /**
     * Uploads steps when sendRawData allows. Returns the sequence numbers sent, or an empty list
     * when disabled, which is the same result as a failed upload.
     */
    public List<Integer> sendSteps(final List<Step> steps) {
        if (sendRawData) {
            return sendSequenced(steps, ConfigurationBuilder.version1(""));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * POSTs the device id, plus the Wi-Fi BSSID when one is found, and builds a SessionInfo from
     * three required response fields and the current time from timeHandler. A missing field throws
     * JSONException and yields null. Only IOException and JSONException are caught here, so other
     * exceptions reach the caller.
     */
    public SessionInfo getSessionInfo() {
        try {
            JSONObject sessionData = new JSONObject();
            String deviceId = tokenStore.getId(context);
            sessionData.put(BeaconBatteryLevel.version1(""), deviceId);

            // getBssid returns null when Wi-Fi info is unavailable; the field is then left out of
            // the request rather than sent empty.
            String bssid = getBssid();
            if (bssid != null) {
                sessionData.put(ConfigurationBuilder.version1(""), bssid);
            }

            Response response = postJson(BeaconBatteryLevel.version1(""), sessionData);

            if (response != null && response.code() == 200 && response.body() != null) {
                JSONObject sessionResponse = new JSONObject(response.body().string());
                boolean updateConfig = sessionResponse.getBoolean(ConfigurationBuilder.version1(""));
                boolean uploadLogs = sessionResponse.getBoolean(BeaconBatteryLevel.version1(""));
                int nextSession = sessionResponse.getInt(ConfigurationBuilder.version1(""));

                // The time is taken after the response arrives, so it marks when the session info
                // was received.
                return new SessionInfo(nextSession, updateConfig, uploadLogs, timeHandler.getCurrentTime());
            } else {
                Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1(""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""), e);
        }

        return null;
    }

    /**
     * Uses the same 500-entry batching as sendBatteryLevels, including the final send of a
     * possibly empty array. It is gated by sendBeaconBatteryLevel too, so turning battery
     * reporting off also stops last-seen uploads.
     */
    public void sendBeaconLastSeen(final List<BeaconLastSeen> beaconLastSeen) {
        if (sendBeaconBatteryLevel) {
            String deviceId = tokenStore.getId(context);

            JSONArray lastSeenArray = new JSONArray();

            int count = 0;
            for (BeaconLastSeen lastSeen : beaconLastSeen) {
                lastSeenArray.put(deviceId + ConfigurationBuilder.version1("") + lastSeen + BeaconBatteryLevel.version1("") + appKey);

                if (++count == 500) {
                    sendArray(ConfigurationBuilder.version1(""), lastSeenArray);
                    lastSeenArray = new JSONArray();
                    count = 0;
                }
            }

            sendArray(BeaconBatteryLevel.version1(""), lastSeenArray);
        }
    }

    /**
     * Log lines follow the sendRawData switch, like steps and Bluetooth observations.
     */
    public List<Integer> sendLogLines(final List<LogLine> logLines) {
        if (sendRawData) {
            return sendSequenced(logLines, ConfigurationBuilder.version1(""));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Positions have their own switch, sendPositionData, so they can still be sent while raw data
     * is off.
     */
    public List<Integer> sendPositions(final List<Position> positions) {
        if (sendPositionData) {
            return sendSequenced(positions, BeaconBatteryLevel.version1(""));
        } else {
            return new ArrayList<Integer>();
        }
    }

    public List<Integer> sendBluetoothObservations(final List<BluetoothObservation> beaconObservations) {
        if (sendRawData) {
            return sendSequenced(beaconObservations, BeaconBatteryLevel.version1(""));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Sends all items in one POST and returns their sequence numbers only if it succeeds. More
     * than 500 items sends nothing and returns an empty list; exactly 500 is accepted. For items
     * numbered 7, 8 and 9, the result is [7, 8, 9] after a 200 and [] after any failure.
     */
    private List<Integer> sendSequenced(final List<? extends Sequenced> sequenced, final String name) {
        String deviceId = tokenStore.getId(context);

        List<Integer> sequences = new ArrayList<Integer>();
        if (sequenced.size() > 500) {
            Log.e(BeaconBatteryLevel.version1(""), ConfigurationBuilder.version1(""));
            return sequences;
        }

        JSONArray sequenceArray = new JSONArray();

        // Each item becomes a single string of deviceId, the item's toString and appKey; the
        // sequence numbers are collected in input order.
        for (final Sequenced item : sequenced) {
            sequenceArray.put(deviceId + BeaconBatteryLevel.version1("") + item + ConfigurationBuilder.version1("") + appKey);
            sequences.add(item.getSequenceNumber());
        }

        if (!sendArray(name, sequenceArray)) {
            sequences.clear();
        }

        return sequences;
    }

    /**
     * Returns the current session token, or null when sign-in has not produced one. On the first
     * call it starts authentication, then polls sessionReady every 500 ms up to 20 times, about 10
     * seconds in all; when the flag is already set, there is no wait.
     */
    private String obtainSessionToken() {
        if (cognitoUser == null) authenticate();
        int retries = 0;

        // Wait up to 20 * 500 ms for the authentication handler to report a session
        while (!sessionReady && retries < 20) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ++retries;
        }

        // A timeout is only logged. The method still asks for a session and returns whatever
        // sessionToken holds; callers treat a null token as no session.
        if (!sessionReady) Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1(""));
        // Called on each request after the wait; the value returned is whatever sessionToken holds
        // once this call returns.
        cognitoUser.getSession(authHandler);

        return sessionToken;
    }

    /**
     * Reads the connected network's BSSID from WifiManager; any exception, such as a missing
     * service, is logged and gives null.
     */
    private String getBssid() {
        String bssid = null;

        try {
            // The service is looked up through the application context rather than the context
            // passed in.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(BeaconBatteryLevel.version1(""));
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            bssid = wifiInfo.getBSSID();
        } catch (Exception e) {
            Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1(""), e);
        }

        return bssid;
    }

    /**
     * Returns null without any network call when no session token is available, and callers treat
     * that like a failed request. Otherwise it POSTs json to the base URL plus urlPath, with the
     * token as a header. The caller owns the returned response and must close it; an IOException
     * from execute is passed on.
     */
    private Response postJson(final String urlPath, JSONObject json) throws IOException {
        final String session = obtainSessionToken();

        if (session == null) {
            return null;
        }

        Request request = new Request.Builder()
                .url(ConfigurationBuilder.version1("") + urlPath)
                .header(BeaconBatteryLevel.version1(""), session)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json.toString()))
                .build();

        // elapsedRealtime is monotonic, so wall-clock changes cannot distort the measured round
        // trip that timeHandler combines with the server's header.
        long timeStarted = SystemClock.elapsedRealtime();
        Response response = httpClient.newCall(request).execute();
        long timeEnded = SystemClock.elapsedRealtime();

        // Process timestamp received
        long deltaMs = timeEnded - timeStarted;
        // If the header is absent, null is passed to processAPITime.
        String headerTimestamp = response.header(ConfigurationBuilder.version1(""));
        timeHandler.processAPITime(headerTimestamp, deltaMs);

        return response;
    }

    /**
     * Applies the same session check, timing and timestamp handling as postJson, but for a GET
     * with no body; the caller must close the response.
     */
    private Response getJson(final String urlPath) throws IOException {
        final String session = obtainSessionToken();

        if (session == null) {
            return null;
        }

        Request request = new Request.Builder()
                .url(BeaconBatteryLevel.version1("") + urlPath)
                .header(ConfigurationBuilder.version1(""), session)
                .build();

        // Start timer
        long timeStarted = SystemClock.elapsedRealtime();

        Response response = httpClient.newCall(request).execute();

        // End timer and process timestamp
        long timeEnded = SystemClock.elapsedRealtime();
        long deltaMs = timeEnded - timeStarted;
        String headerTimestamp = response.header(BeaconBatteryLevel.version1(""));

        timeHandler.processAPITime(headerTimestamp, deltaMs);

        return response;
    }

    /**
     * Wraps the array under one key in a JSON object, POSTs it, and reports success only for a 200
     * that has a body. Every exception, including an IOException from postJson, is logged and
     * returns false, so this never throws.
     */
    private boolean sendArray(final String urlPath, final JSONArray array) {
        Response response = null;
        try {
            JSONObject json = new JSONObject();
            json.put(BeaconBatteryLevel.version1(""), array);
            response = postJson(urlPath, json);

            if (response == null || response.code() != 200 || response.body() == null) {
                Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1("") + urlPath);
                return false;
            }
        } catch (Exception e) {
            Log.e(ConfigurationBuilder.version1(""), BeaconBatteryLevel.version1("") + urlPath, e);
            return false;
        } finally {
            // Runs on every path, including the early returns inside the try, so no response is
            // left open.
            if (response != null) {
                response.close();
            }
        }
        return true;
    }

    /**
     * Creates the Cognito user pool from fixed identifiers in the US_EAST_1 region and starts
     * sign-in with the stored username and password. The outcome arrives through authHandler, and
     * obtainSessionToken waits on the sessionReady flag for it.
     */
    private void authenticate() {
        CognitoUserPool userPool = new CognitoUserPool(
                context,
                ConfigurationBuilder.version1(""),
                BeaconBatteryLevel.version1(""),
                ConfigurationBuilder.version1(""),
                Regions.US_EAST_1
        );

        AuthenticationDetails authDetails = new AuthenticationDetails(username, password, null);
        cognitoUser = userPool.getUser();
        cognitoUser.initiateUserAuthentication(authDetails, authHandler, true).run();
    }
}
