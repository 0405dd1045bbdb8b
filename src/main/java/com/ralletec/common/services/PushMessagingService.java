package com.ralletec.common.services;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralletec.common.Guard911;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.util.Map;

import org.json.JSONArray;

/**
 * Receives the server's pushes. The data carries Type (Alert, Assist or Admin), MessageID, Message
 * and, for an alert or an assist request, the ID to fetch it by. Each message is stored once under
 * AlertMsg, AssistMsg or AdminMsg; MainActivity shows it at once when it is in front, else at its
 * next resume.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Guard911 application = (Guard911) getApplication();
        SharedPreferences settings = application.getEncryptedPreferences();
        settings.edit().putString("device_token", token).apply();
        if (settings.getInt("UserID", 0) != 0) {
            application.registerInBackground();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Guard911 application = (Guard911) getApplication();
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("Type");
        String message = data.get("Message");
        if (type == null || message == null || !application.addCurrentMessage(data.get("MessageID"), message)) {
            return;
        }
        try {
            if (type.equals("Alert")) {
                JSONArray alert = RestApiHandler.getActiveAlertStatus(Integer.parseInt(data.get("ID")));
                if (alert.length() > 0) {
                    application.setCurrentAlert(alert.getJSONObject(0));
                }
            } else if (type.equals("Assist")) {
                JSONArray assist = RestApiHandler.getActiveMessageStatus(Integer.parseInt(data.get("ID")));
                if (assist.length() > 0) {
                    application.setAssistRequest(assist.getJSONObject(0));
                }
            }
        } catch (Exception e) {
            Log.e("PushMessagingService", "Fetching the " + type + " failed: " + e);
        }
        application.getEncryptedPreferences().edit().putString(type + "Msg", message).apply();

        BaseActivity activity = application.getActivity();
        if (application.isActive() && activity instanceof MainActivity) {
            ((MainActivity) activity).checkMessages(true);
        }
    }
}
