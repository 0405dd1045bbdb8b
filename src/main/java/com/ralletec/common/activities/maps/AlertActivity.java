/*
 * Shows the application's current alert, either on a map with a 33-meter circle or as a text panel
 * when its location accuracy is worse than 33. Setup reads the alert once and requests the map;
 * the map callback draws it and calls updateAlert. updateAlert redraws from the shared alert and
 * schedules a 500 ms tick. Each tick runs on a worker thread, fetches fresh status from the server
 * every tenth time, and calls updateAlert again on the UI thread. The loop ends when the alert is
 * inactive or over 30 minutes old; the shared alert is then cleared and the screen closes.
 */
package com.ralletec.common.activities.maps;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.activation.ActivateActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.util.Locale;

import org.json.JSONArray;

public class AlertActivity extends BaseActivity {

    /**
     * Counts 500 ms ticks; every tenth tick triggers a server refresh, so about every five seconds
     * plus the time each tick takes.
     */
    int timerCount = 0;
    final Activity activity = this;
    /**
     * ID of the alert being shown, refreshed from the current alert on each update and used when
     * polling its status.
     */
    int activeAlertID = 0;
    private JSONArray mAlert;
    private GoogleMap myMap;
    private ConstraintLayout mapLayout, textLayout;
    private Circle alertCircle;
    private Button btnAlertTextClose;
    private LatLng sourceLocation, currentLocation;    // used to show where the alert started at and it's current location
    /**
     * Best, meaning smallest, accuracy seen so far. After onCreate it only changes in updateAlert,
     * and only to a smaller value.
     */
    private double currentAccuracy = 0;
    Button btnClear, btnClose;
    TextView txtAlertInfo;
    private TextView txtLowAccuracyAlert;
    ImageButton btnMapMode;
    /**
     * Current map type, toggled between normal and hybrid by btnMapMode.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Created on the main thread with no explicit looper, so posted ticks run there.
     */
    Handler updateHandler = new Handler();
    /**
     * One poll tick. The network call happens on a new thread, then updateAlert runs back on the
     * UI thread and schedules the next tick 500 ms later. A new tick is therefore posted only
     * after the previous one has finished its work.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    timerCount++;
                    if (timerCount >= 10) {
                        timerCount = 0;
                        mAlert = RestApiHandler.getActiveAlertStatus(activeAlertID);
                        // The shared current alert is replaced only when the fetch returns at
                        // least one row; otherwise the previous data stays and is shown again.
                        if (mAlert != null && mAlert.length() > 0) {
                            try {
                                application.setCurrentAlert(mAlert.getJSONObject(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A tick that ends after pause or destroy starts no new loop; onResume
                            // starts it again.
                            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                updateAlert();
                            }
                        }
                    });
                }
            }).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        btnClear = findViewById(R.id.btnMapClear);
        btnClose = findViewById(R.id.btnMapClose);
        btnMapMode = findViewById(R.id.btnMapMode);
        btnAlertTextClose = findViewById(R.id.btnLowAccuracyAlertClose);
        txtAlertInfo = findViewById(R.id.txtMapAlertInfo);
        txtLowAccuracyAlert = findViewById(R.id.txtLowAccuracyAlert);

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo-only reset: removes the activation values that TermsActivity's demo path
                // writes, then returns to activation.
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("DateActivated");
                editor.remove("UserID");
                editor.remove("LocationID");
                editor.remove("Admin");
                editor.remove("Latitude");
                editor.remove("Longitude");
                editor.remove("SiteRadius");
                editor.apply();
                redirect(ActivateActivity.class, true);
            }
        });

        btnAlertTextClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClick();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClick();
            }
        });

        btnMapMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between normal and hybrid, and any other value falls back to normal. The
                // map may not be ready yet, hence the null check before applying.
                switch (mapType) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                        btnMapMode.setImageResource(R.drawable.satellite_map);
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        btnMapMode.setImageResource(R.drawable.street_map);
                        break;
                    default:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        btnMapMode.setImageResource(R.drawable.street_map);
                        break;
                }
                if (myMap != null) myMap.setMapType(mapType);
            }
        });

        if (application.getDemoMode()) {
            btnClear.setVisibility(View.VISIBLE);
        } else {
            btnClear.setVisibility(View.GONE);
        }

        mapLayout = findViewById(R.id.mapview);
        textLayout = findViewById(R.id.textview);

        // With no current alert there is nothing to show, so the user goes to the main screen.
        if (application.getCurrentAlert() != null) {
            try {
                // Coordinates, accuracy and ID arrive as strings and are parsed. A missing key or
                // a bad number lands in the catch, before the map is requested.
                sourceLocation = new LatLng(Double.valueOf(application.getCurrentAlert().getString("LLat")), Double.valueOf(application.getCurrentAlert().getString("LLng")));
                currentLocation = new LatLng(Double.valueOf(application.getCurrentAlert().getString("ALat")), Double.valueOf(application.getCurrentAlert().getString("ALng")));
                currentAccuracy = Double.valueOf(application.getCurrentAlert().getString("Acc"));
                activeAlertID = Integer.valueOf(application.getCurrentAlert().getString("ID"));
                // 33 is the accuracy limit for showing the map: e.g. Acc 20 shows the map layout,
                // while Acc 50 shows only the text panel.
                if (currentAccuracy <= 33) {
                    mapLayout.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.GONE);
                } else {
                    mapLayout.setVisibility(View.GONE);
                    textLayout.setVisibility(View.VISIBLE);
                }
                loadMapView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            redirect(MainActivity.class, true);
        }
    }

    /**
     * Requests the fragment's map asynchronously. All map setup and the first updateAlert, which
     * starts polling, happen in the callback. It is called again when accuracy improves enough to
     * switch layouts.
     */
    public void loadMapView() {
        if (application.getCurrentAlert() == null) {
            backClick();
            return;
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                myMap = googleMap;
                UiSettings settings = myMap.getUiSettings();
                settings.setRotateGesturesEnabled(false);
                settings.setTiltGesturesEnabled(false);
                settings.setMyLocationButtonEnabled(true);
                settings.setCompassEnabled(true);
                // The my-location layer is only enabled with a location permission, since enabling
                // it without one throws a SecurityException.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    myMap.setMyLocationEnabled(true);
                }
                // Clearing removes anything drawn earlier; a circle is then drawn only for
                // accuracy of 33 or better.
                myMap.clear();

                if (currentAccuracy <= 33) {
                    alertCircle = myMap.addCircle(new CircleOptions()
                            .center(currentLocation)     // any LatLng
                            .radius(33)                   // 33 meters
                            .strokeColor(Color.argb((int) (255 * .2), 255, 0, 0))  // red, 20% opacity
                            .fillColor(Color.argb((int) (255 * .2), 255, 0, 0))  // red, 20% opacity
                            .strokeWidth(2));                      // 2px wide line

                }
                // The camera centers on where the alert started, at zoom 16, and falls back to the
                // current location.
                if (sourceLocation != null) {
                    myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sourceLocation, 16));
                } else {
                    myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
                }
                updateAlert();
            }
        });
    }

    /**
     * Redraws the alert from application.getCurrentAlert() and decides whether polling continues.
     * Pending ticks are removed first, so a call from onResume or the map callback does not start
     * a second loop.
     */
    public void updateAlert() {
        updateHandler.removeCallbacks(updateRunnable);

        if (application.getCurrentAlert() == null) {
            backClick();
            return;
        }

        try {
            double accuracy = Double.valueOf(application.getCurrentAlert().getString("Acc"));
            boolean activeAlert = application.getCurrentAlert().getBoolean("Active");
            // Only a better, meaning smaller, accuracy moves the location. E.g. with 40 stored, a
            // reading of 25 updates the location and accuracy and shows the circle, while a
            // reading of 50 is ignored.
            if (currentAccuracy > accuracy) {
                currentLocation = new LatLng(Double.valueOf(application.getCurrentAlert().getString("ALat")), Double.valueOf(application.getCurrentAlert().getString("ALng")));
                currentAccuracy = accuracy;
                if (currentAccuracy <= 33) {
                    // add circle where we should be.
                    if (alertCircle == null) {
                        // The first good reading creates the circle; later ones move and show the
                        // existing one.
                        alertCircle = myMap.addCircle(new CircleOptions()
                                .center(currentLocation)     // any LatLng
                                .radius(33)                   // 33 meters
                                .strokeColor(Color.argb((int) (255 * .2), 255, 0, 0))  // red, 20% opacity
                                .fillColor(Color.argb((int) (255 * .2), 255, 0, 0))  // red, 20% opacity
                                .strokeWidth(2));                      // 2px wide line
                    } else {
                        alertCircle.setCenter(currentLocation);
                        alertCircle.setRadius(33);
                        alertCircle.setVisible(true);
                    }
                }
            }
            activeAlertID = Integer.valueOf(application.getCurrentAlert().getString("ID"));
            // DTimeUTC is subtracted from the current time in whole seconds, so it is treated as a
            // Unix time in seconds.
            long dateUTC = application.getCurrentAlert().getLong("DTimeUTC");

            // Elapsed time is split into minutes and seconds. E.g. 125 s gives 2 and 5, and
            // seconds under 10 get a leading zero, so the text reads 2:05.
            int diffTime = (int) ((System.currentTimeMillis() / 1000) - dateUTC);
            int ago_min = diffTime / 60;
            int ago_sec = diffTime % 60;
            String agoText;
            if (ago_sec < 10) {
                agoText = String.format(Locale.US,"%d:0%d", ago_min, ago_sec);
            } else {
                agoText = String.format(Locale.US,"%d:%d", ago_min, ago_sec);
            }

            String alertInfo;
            // Server names are HTML-escaped before they go into the markup, so they show as text.
            // The plain copy for the low-accuracy panel is set without escaping.
            alertInfo = String.format("<h3><b><font color=\"red\">Armed Intruder</font></b><br/>%s<br/>%s min:sec ago</h3>Triggered by %s.",
                    TextUtils.htmlEncode(application.getCurrentAlert().getString("LName")),agoText,TextUtils.htmlEncode(application.getCurrentAlert().getString("TriggeredBy")));
            txtAlertInfo.setText(Html.fromHtml(alertInfo));

            alertInfo = String.format("Armed Intruder\n%s\n%s min:sec ago\nTriggered by %s.",
                    application.getCurrentAlert().getString("LName"),agoText,application.getCurrentAlert().getString("TriggeredBy"));
            txtLowAccuracyAlert.setText(alertInfo);

            // If accuracy is now a decent value, then switch the layouts so we can get the location on the map.
            if (currentAccuracy <= 33) {
                // Switches only when the text panel is showing, which means the alert began with
                // poor accuracy; the map is then loaded again so the circle is drawn.
                if (textLayout.getVisibility() == View.VISIBLE) {
                    mapLayout.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.GONE);
                    loadMapView();
                }
            }

            // Polling continues while the alert is active and at most 30 whole minutes old. E.g.
            // 30:59 keeps polling, while 31:00 clears the shared alert and closes the screen.
            if (ago_min <= 30 && activeAlert) {
                updateHandler.postDelayed(updateRunnable, 500);
            } else {
                application.setCurrentAlert(null);
                backClick();
            }
        } catch (Exception e) {
            // A missing key or parse error ends up here without rescheduling, so polling stops
            // until onResume calls updateAlert again.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restarts polling, which onPause stops.
        updateAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateHandler.removeCallbacks(updateRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myMap != null) {
            myMap.clear();
            myMap.stopAnimation();
        }
        // Removes any pending tick. A tick already running on its thread checks the lifecycle
        // before calling updateAlert, so it starts no new loop once the activity is no longer
        // resumed.
        updateHandler.removeCallbacks(updateRunnable);
    }
}
