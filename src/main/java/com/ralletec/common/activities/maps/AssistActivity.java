/*
 * Shows the assistance request stored on the application, either on a map or as plain text
 * depending on how precise its location is. onCreate reads the request's "lat", "lng" and "acc"
 * strings, picks the map layout when the accuracy is 33 or less and the text layout otherwise,
 * then loads the map asynchronously. The map-ready callback draws a 33 m circle and calls
 * updateAlert, which takes better fixes, refreshes the elapsed-time text and reposts
 * updateRunnable every 500 ms. Each tick runs on a background thread, re-fetches the request from
 * the server every tenth time, and returns to updateAlert on the UI thread. onResume starts this
 * loop, and onPause and onDestroy drop pending ticks.
 */
package com.ralletec.common.activities.maps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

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
import com.ralletec.common.utilities.RestApiHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssistActivity extends BaseActivity {

    /**
     * Null until onMapReady runs, so every use outside the callback checks it first.
     */
    private GoogleMap myMap;
    /**
     * The best fix seen so far. updateAlert replaces it only when a strictly smaller accuracy
     * value arrives.
     */
    private LatLng currentLocation;
    private double currentAccuracy;
    /**
     * Null until a circle is drawn; updateAlert then moves this circle instead of adding another.
     */
    private Circle assistCircle;
    /**
     * Ticks since the last server refresh; it is reset to zero once it reaches 10.
     */
    private int timerCount = 0;

    private Button btnAssistMapClose, btnAssistTextClose;
    private ImageButton btnMapMode;
    private TextView txtAssistMapInfo, txtLowAccuracyAssist;
    private ConstraintLayout mapLayout, textLayout;
    /**
     * The chosen mode is kept here so onMapReady can apply it even when the user toggles before
     * the map exists.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist);

        btnAssistMapClose = findViewById(R.id.btnAssistMapClose);
        btnAssistTextClose = findViewById(R.id.btnLowAccuracyAssistClose);
        btnMapMode = findViewById(R.id.btnAssistMapMode);
        txtAssistMapInfo = findViewById(R.id.txtAssistMapInfo);
        txtLowAccuracyAssist = findViewById(R.id.txtLowAccuracyAssist);

        btnAssistTextClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { backClick(); }
        });

        btnAssistMapClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { backClick(); }
        });

        btnMapMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles between normal and hybrid and swaps the button icon with each mode; any
                // other value falls back to normal.
                switch (mapType) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                        btnMapMode.setImageResource(R.drawable.street_map);
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        btnMapMode.setImageResource(R.drawable.satellite_map);
                        break;
                    default:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        btnMapMode.setImageResource(R.drawable.satellite_map);
                        break;
                }

                if(myMap != null)
                    myMap.setMapType(mapType);

            }
        });

        mapLayout = findViewById(R.id.mapview);
        textLayout = findViewById(R.id.textview);

        // Without a request there is nothing to show, so the screen redirects straight to
        // MainActivity.
        if(application.getAssistRequest() == null) {
            redirect(MainActivity.class, true);
        }
        else {
            try {
                // The JSON values are strings; a missing or non-numeric one throws, and the catch
                // below leaves the layouts as inflated with no map loaded.
                currentLocation = new LatLng(Double.valueOf(application.getAssistRequest().getString("lat")), Double.valueOf(application.getAssistRequest().getString("lng")));
                currentAccuracy = Double.valueOf(application.getAssistRequest().getString("acc"));
                // The threshold matches the 33 m circle radius: for example, acc 20 shows the map
                // and acc 50 shows the text.
                if (currentAccuracy <= 33) {
                    mapLayout.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.GONE);
                } else {
                    mapLayout.setVisibility(View.GONE);
                    textLayout.setVisibility(View.VISIBLE);
                }

                // The map is loaded in both cases, so it is ready if a later, better fix switches
                // to the map layout.
                loadMapView();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public void loadMapView() {

        try {
            // A missing fragment gives a null here; the resulting exception is caught below.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    if (googleMap != null) {
                        myMap = googleMap;
                        myMap.setMapType(mapType);
                        UiSettings myUI = myMap.getUiSettings();
                        myUI.setRotateGesturesEnabled(false);
                        myUI.setTiltGesturesEnabled(false);
                        myUI.setMyLocationButtonEnabled(true);
                        myUI.setCompassEnabled(true);

                        // setMyLocationEnabled needs a location permission, so the blue-dot layer
                        // is turned on only when fine or coarse access is granted.
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            myMap.setMyLocationEnabled(true);

                        // Clears anything drawn by an earlier call, because updateAlert can call
                        // loadMapView again.
                        myMap.clear();

                        // The translucent red circle (alpha 51 of 255) is drawn only for fixes
                        // precise enough to show the map.
                        if(currentAccuracy <= 33)
                            assistCircle = myMap.addCircle(new CircleOptions().center(currentLocation).radius(33).strokeColor(Color.argb(51,255,0,0)).fillColor(Color.argb(51,255,0,0)).strokeWidth(2));
                        myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 18));
                    }

                    // Runs even if no map was delivered, so the refresh loop still starts.
                    updateAlert();

                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void updateAlert() {

        // Dropping any pending tick first keeps a single scheduled tick when updateAlert is
        // reached from onResume, onMapReady and the loop itself.
        updateHandler.removeCallbacks(updateRunnable);

        // When the request has been cleared, AlertActivity is opened and nothing is reposted, so
        // the loop ends.
        if(application.getAssistRequest() == null) {
            startActivity(new Intent(getApplicationContext(), AlertActivity.class));
        } else {

            try {
                // Captured before the accuracy update below, which may already flip the layouts.
                boolean showingText = textLayout.getVisibility() == View.VISIBLE;

                double newAccuracy = Double.valueOf(application.getAssistRequest().getString("acc"));

                // Equal or worse fixes are ignored: with current 40 and new 25, the location
                // moves, the map layout shows and the circle is added or re-centred.
                if (newAccuracy < currentAccuracy) {

                    currentLocation = new LatLng(Double.valueOf(application.getAssistRequest().getString("lat")), Double.valueOf(application.getAssistRequest().getString("lng")));
                    currentAccuracy = newAccuracy;

                    if (currentAccuracy <= 33) {
                        mapLayout.setVisibility(View.VISIBLE);
                        textLayout.setVisibility(View.GONE);
                        // There is no circle yet if the screen opened in text mode or the map was
                        // not ready; with no map, none is added here.
                        if(assistCircle == null) {
                            if(myMap != null)
                                assistCircle = myMap.addCircle(new CircleOptions().center(currentLocation).radius(33).strokeColor(Color.argb(51,255,0,0)).fillColor(Color.argb(51,255,0,0)).strokeWidth(2));
                        }
                        else
                            assistCircle.setCenter(currentLocation);
                    }
                    else {
                        mapLayout.setVisibility(View.GONE);
                        textLayout.setVisibility(View.VISIBLE);
                    }
                }

                // Any fractional-second part after the first '.' is cut off so the remaining text
                // fits the parse pattern.
                String strDate = application.getAssistRequest().getString("date");
                int i = strDate.indexOf(".");
                if(i > -1)
                    strDate = strDate.substring(0, i);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);
                Date assistDate = dateFormat.parse(strDate);
                Date currentDate = new Date();
                // Elapsed whole seconds since the request. For example, 125 s gives minutes 2 and
                // seconds 5.
                int totalSeconds = Math.round((currentDate.getTime() - assistDate.getTime()) / 1000);
                int minutes = totalSeconds/60;
                int seconds = totalSeconds % 60;
                String timeAgo;

                // Seconds below 10 are zero-padded, so 125 s reads "2:05" rather than "2:5".
                if(seconds < 10)
                    timeAgo = String.format(Locale.US, "%d:0%d", minutes, seconds);
                else
                    timeAgo = String.format(Locale.US, "%d:%d", minutes, seconds);

                String mapText = String.format("<h3><b><font color=\"red\">Assistance Requested</font></b><br/>%s<br/>%s min:sec ago</h3>", application.getAssistRequest().getString("msg"), timeAgo);
                txtAssistMapInfo.setText(Html.fromHtml(mapText));

                String assistText = String.format("Assistance\nRequested\n%s\n%s min:sec ago", application.getAssistRequest().getString("msg"), timeAgo);
                txtLowAccuracyAssist.setText(assistText);

                // Compared with the layout shown before this update, since a better fix above
                // has already switched it.
                if(currentAccuracy <= 33 && showingText) {
                    mapLayout.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.GONE);
                    loadMapView();
                }

                // 30:59 still shows; from 31:00 the request is cleared and the screen closes
                // without reposting.
                if(minutes > 30) {
                    application.setAssistRequest(null);
                    backClick();
                }
                else
                    updateHandler.postDelayed(updateRunnable, 500);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Built on the thread that constructs the activity, so posted ticks run on the main thread.
     */
    Handler updateHandler = new Handler();
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            // The server call runs on a new thread so it never blocks the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // refresh the request from the server every tenth tick
                    timerCount++;
                    // With 500 ms between ticks, the server is asked roughly every 5 s, plus the
                    // time each round takes.
                    if (timerCount >= 10) {

                        timerCount = 0;

                        try {

                            // If the request was cleared meanwhile, this throws and is caught, but
                            // the tick still hands control back to updateAlert.
                            JSONArray activeMessageInfo = RestApiHandler.getActiveMessageStatus(Integer.valueOf(application.getAssistRequest().getString("mID")));

                            if (activeMessageInfo != null) {
                                // A null or empty answer keeps the current request; otherwise the
                                // first element replaces it.
                                if (activeMessageInfo.length() > 0) {
                                    try {
                                        JSONObject newAssistRequest = activeMessageInfo.getJSONObject(0);
                                        application.setAssistRequest(newAssistRequest);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // updateAlert touches views, so it must run on the UI thread.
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
    protected void onResume() {
        super.onResume();
        // Starts the refresh loop before the map may be ready; onMapReady calls it again.
        updateAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the next scheduled tick; a thread already running is handled by the lifecycle
        // check in the tick.
        updateHandler.removeCallbacks(updateRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(myMap != null) {
            myMap.clear();
            myMap.stopAnimation();
        }
        updateHandler.removeCallbacks(updateRunnable);
    }

}
