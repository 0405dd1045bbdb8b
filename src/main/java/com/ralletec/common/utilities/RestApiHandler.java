/*
 * Turns every server call into a form-encoded HTTP POST to the server address plus "/api/" plus
 * the method name. post does the transport, and toObject and toArray turn the reply text into
 * JSON. The public methods differ only in the method name and the field pairs they pass, and each
 * returns or drops what post yields. Every call blocks its thread for up to the connect and read
 * timeouts, except addAppLog, which starts its own thread.
 */
package com.ralletec.common.utilities;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's server. Each call posts form fields to one method of the server's API and
 * reads its JSON reply. Where the server can't be reached, object replies are null and array
 * replies are empty.
 */
public class RestApiHandler {

    /**
     * The server's address: the production server, unless the "ralletec.server" system property
     * names another one.
     */
    public static String getServerAddress() {
        // Read on every call, so a property set at runtime takes effect on the next request;
        // AppTest points the client at its own server this way.
        return System.getProperty("ralletec.server", "https://api.safety-alerts.example");
    }

    public static JSONObject activateUserLogin(String username, String activationCode, Context context) {
        return toObject(post("activate", "Username", username, "ActivationCode", activationCode));
    }

    public static JSONObject getTermsOfUse() {
        return toObject(post("terms"));
    }

    public static JSONObject getResponsePlan(int locationID, int versionNumber) {
        return toObject(post("responseplan", "LocationID", String.valueOf(locationID),
                "VersionNumber", String.valueOf(versionNumber)));
    }

    public static JSONObject getUserSettings(int userID) {
        return toObject(post("settings", "UserID", String.valueOf(userID)));
    }

    /**
     * Returns the raw reply text, or null when post fails.
     */
    public static String sendPushNotification(String messageType, int userID, double latitude, double longitude,
                                              double accuracy, String message, int locationID) {
        return post("push", "MessageType", messageType, "UserID", String.valueOf(userID),
                "Latitude", String.valueOf(latitude), "Longitude", String.valueOf(longitude),
                "Accuracy", String.valueOf(accuracy), "Message", message, "LocationID", String.valueOf(locationID));
    }

    public static JSONArray getActiveAlertStatus(int alertID) {
        return toArray(post("alert", "AlertID", String.valueOf(alertID)));
    }

    public static JSONArray getActiveMessageStatus(int messageID) {
        return toArray(post("message", "MessageID", String.valueOf(messageID)));
    }

    /**
     * The reply is discarded, so a failure here shows only in the log.
     */
    public static void updateUserDeviceToken(int userID, String deviceToken, String version) {
        post("token", "UserID", String.valueOf(userID), "DeviceToken", deviceToken, "Version", version);
    }

    public static void updateUserRegistrationError(int userID, String error, String version) {
        post("registrationerror", "UserID", String.valueOf(userID), "Error", error, "Version", version);
    }

    /**
     * Sent from a thread of its own, since the log is written from the UI thread too.
     */
    public static void addAppLog(int userID, double latitude, double longitude, String log) {
        new Thread(() -> post("applog", "UserID", String.valueOf(userID), "Latitude", String.valueOf(latitude),
                "Longitude", String.valueOf(longitude), "Log", log)).start();
    }

    /**
     * Posts the name/value pairs to the method and returns the reply's text, or null when the
     * server can't be reached.
     */
    static String post(String method, String... fields) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Fields are read as name/value pairs, and the i + 1 bound drops a trailing unpaired
            // name. Only values are URL-encoded, and a null value becomes the text "null". For
            // example, ("UserID","5","Log","a b") gives "UserID=5&Log=a+b".
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(getServerAddress() + "/api/" + method).openConnection();
            // Connecting and reading each get 15 s. A timeout surfaces as an IOException and
            // yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and above the error stream is read instead, so an error reply's body
            // is still returned as text. getErrorStream can be null, and the loop's null check
            // turns that into an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Log.e("RestApiHandler", method + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including after a failure, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }

    static JSONObject toObject(String reply) {
        try {
            // Null input and text that doesn't parse as an object both give null.
            return reply == null ? null : new JSONObject(reply);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONArray toArray(String reply) {
        try {
            // Never returns null. An unreachable server or an unparsable reply gives an empty
            // array, which is why callers test length().
            return reply == null ? new JSONArray() : new JSONArray(reply);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
