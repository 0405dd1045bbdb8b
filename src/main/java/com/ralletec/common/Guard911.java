/*
 * Keeps process-wide state for the app's activities: a weak reference to the current activity for
 * dialogs, the last location fix, the current alert and assist request, a set of seen message IDs,
 * and a foreground flag kept up to date by activity lifecycle callbacks. On start it registers
 * those callbacks, checks Google Play services, stores the Firebase messaging token and re-sends
 * it through the REST handler when a user ID is stored, and creates a high-importance notification
 * channel. Most methods read settings through getEncryptedPreferences, which builds the store
 * lazily and moves any old plain preferences into it. checkInRange compares the last fix with
 * stored site coordinates, and playAlarm and stopAlarm share one MediaPlayer.
 */
package com.ralletec.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.tasks.TermsOfUseTask;
import com.ralletec.common.utilities.RestApiHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guard911 extends Application implements Application.ActivityLifecycleCallbacks {
	private static Boolean __TESTING__ = false;
	/**
	 * The debug flag is static, so once onCreate turns it on for demo mode it stays on for the
	 * rest of the process; nothing shown sets it back to false.
	 */
	private static Boolean __DEBUG__ = __TESTING__;
	/**
	 * Request code handed to the Play services error dialog so the activity can tell that dialog's
	 * result apart.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * onPostExecute in registerInBackground treats a result equal to this text like an empty one
	 * and shows no error dialog for it.
	 */
	private static final String REGISTER_MSG = "Registering the device.";

	/**
	 * Null until the first getEncryptedPreferences call; after that it holds either the encrypted
	 * store or the plain "PREFS" fallback for the life of the process.
	 */
	SharedPreferences _securePreferences = null;
	/**
	 * Null until setActivity is first called, so callers must check both the reference and get()
	 * before using it.
	 */
	WeakReference<BaseActivity> _activity = null;

	/**
	 * Message IDs already seen; entries are only added, so an ID stays rejected by
	 * addCurrentMessage for as long as this object lives.
	 */
	Map<String, String> _currentMessages = new HashMap<String, String>();

	private Location lastLocation;

	private JSONObject assistRequest;

	private JSONObject currentAlert;

	public String AlertType = "";
	public String AlertMsg = "";
	public int dialogCount = 0;
	/**
	 * currentLocationID and sms_message are side outputs of checkInRange and are overwritten on
	 * every call.
	 */
	public int currentLocationID = 0;
	public String sms_message = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Registering here lets onActivityStarted and onActivityStopped keep the foreground count
		// that isActive reports.
		Guard911.this.registerActivityLifecycleCallbacks(this);

		// getDemoMode reads preferences, so this call is what first builds the encrypted store and
		// runs any migration.
		if(getDemoMode()){
			setDebug(true);
		}

		// At this point no activity has been set, so checkPlayServices can only return false here
		// without showing a dialog, and Firebase is then left uninitialised.
		if (checkPlayServices()) {
			FirebaseApp.initializeApp(this);
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							// A failed token fetch is only logged; any previously stored
							// device_token is left as it was.
							if (!task.isSuccessful()) {
								Log.d("Guard911", "getInstanceId failed", task.getException());
								return;
							}
							// Get new messaging token
							String token = task.getResult();
							SharedPreferences settings = Guard911.this.getEncryptedPreferences();
							// The token is stored even before a user exists, so a later
							// registerInBackground call can read it from the preferences.
							settings.edit().putString("device_token", token).apply();

							// Only update the registration if we already have a user id.
							if (Guard911.this.getEncryptedPreferences().getInt("UserID", 0) != 0) {
								Guard911.this.registerInBackground();
							}
						}
					});
		}

		// Get the notification manager from the system
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		CharSequence name = getString(R.string.app_name);
		String description = String.format(Locale.getDefault(), "%s Notifications",
				getString(R.string.app_name));
		// IMPORTANCE_HIGH lets notifications on this channel make sound and appear on screen;
		// creating the channel again on each start is allowed by the platform.
		int importance = NotificationManager.IMPORTANCE_HIGH;

		//Create a new channel
		NotificationChannel channel = new NotificationChannel(
				getString(R.string.default_notification_channel_id), name, importance);
		channel.setDescription(description);
		channel.enableLights(true);
		channel.setLightColor(Color.RED);

		//Add to notification manager so it can be used
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Builds a one-button, non-cancellable dialog on the current activity and silently does
	 * nothing when no activity is alive; the button dismisses the dialog and passes its own view
	 * to the activity's onImageClick.
	 */
	public void createErrorDialog(String title, String message, String buttonLabel){
		BaseActivity currentActivity = Guard911.this._activity.get();
		if(currentActivity == null)
			return;
		final Dialog msgDialog = new Dialog(currentActivity, R.style.FullHeightDialog);

		Window view = msgDialog.getWindow();
		// A transparent window background lets the alertdialog layout draw its own shape.
		view.setBackgroundDrawableResource(android.R.color.transparent);
		msgDialog.setContentView(R.layout.alertdialog);
		// Back and outside taps are both disabled, so the button is the one way to close the
		// dialog.
		msgDialog.setCancelable(false);
		msgDialog.setCanceledOnTouchOutside(false);

		TextView txtTitle = (TextView) msgDialog.findViewById(R.id.txtAlertDialogTitle);
		txtTitle.setText(title);

		TextView txtMessage = (TextView) msgDialog.findViewById(R.id.txtAlertDialogMessage);
		txtMessage.setText(message);

		Button btnOK = (Button) msgDialog.findViewById(R.id.btnAlertDialog1);
		btnOK.setText(buttonLabel);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msgDialog.dismiss();
				Guard911.this._activity.get().onImageClick(v);
			}
		});

		Button btnNeutral = (Button) msgDialog.findViewById(R.id.btnAlertDialog2);
		// Hiding the second button makes this layout a single-button dialog.
		btnNeutral.setVisibility(View.GONE);

		msgDialog.show();
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	/**
	 * Returns one of three localized strings (in range, out of range, unknown) and sets
	 * currentLocationID and sms_message as it goes. The checks run in order: demo mode or one of
	 * the listed location IDs, no fix, stale fix, a stored Locations array, then the single stored
	 * site.
	 */
	public String checkInRange()	{
		SharedPreferences settings = getEncryptedPreferences();

		int loc = settings.getInt("LocationID",0);
		sms_message = settings.getString("SMSMessage", "");
		currentLocationID = loc;


		// These cases report in range without needing any location fix at all.
		if(getDemoMode() || currentLocationID == 556 ||currentLocationID == 557 ||currentLocationID == 558){
			sms_message = settings.getString("SMSMessage", "");
			currentLocationID = loc;
			return getString(R.string.range_check_in_range);
		}

		if(lastLocation==null)	{
			// No location fix yet
			return getString(R.string.range_check_unknown);
		}

		// Always return unknown if the location fix is older than 10 minutes.

		if((Math.abs(lastLocation.getTime()-System.currentTimeMillis())/1000.0) > 600){
			// Math.abs means a fix stamped more than 600 s in the future also counts as stale; for
			// example, a fix 700 s old gives 700 > 600 and returns unknown.
			return getString(R.string.range_check_unknown);
		}

		// Check for multiple locations. If 'Locations' is present and not empty, then check that array, otherwise
		// check for a single location.

		String locations = settings.getString("Locations", "");

		// Locations is a JSON array of objects whose Latitude, Longitude, SiteRadius, LocationID
		// and SMSMessage fields are all stored as strings.
		if(locations.length() != 0) {
			try {
				JSONArray locs = new JSONArray(locations);
				// Starting at Double.MAX_VALUE makes the first site the closest until a nearer one
				// is found; an empty array leaves index 0, and getJSONObject(0) then throws
				// JSONException, which drops to the single-site path.
				double distance = Double.MAX_VALUE;
				JSONObject obj;
				// Holds the array index of the nearest site, not its LocationID, which is read
				// afterwards.
				int closestLocationID = 0;


				// Find the closest location

				for (int i = 0; i < locs.length(); i++)	{
					obj = locs.getJSONObject(i);

					double latitude = Double.parseDouble(obj.getString("Latitude"));
					double longitude = Double.parseDouble(obj.getString("Longitude"));

					Location newLocation = new Location("");
					newLocation.setLatitude(latitude);
					newLocation.setLongitude(longitude);
					// distanceTo gives metres between the two points.
					double newDistance = newLocation.distanceTo(lastLocation);

					// Strict less-than keeps the earlier entry when two sites are the same
					// distance away.
					if (newDistance < distance) {
						distance = newDistance;
						closestLocationID = i;
					}
				}

				// If we are here, then closestLocationID is the closest registered site.
				// Now see if we are in range of it.



				obj = locs.getJSONObject(closestLocationID);
				double latitude = Double.parseDouble(obj.getString("Latitude"));
				double longitude = Double.parseDouble(obj.getString("Longitude"));
				double radius = Double.parseDouble(obj.getString("SiteRadius"));
				int locID = Integer.parseInt(obj.getString("LocationID"));

				currentLocationID = locID;

				Location closestLocation = new Location("");
				closestLocation.setLatitude(latitude);
				closestLocation.setLongitude(longitude);
				double inRange = closestLocation.distanceTo(lastLocation);
				// The fix's accuracy widens the fence: radius 100 m plus accuracy 30 m gives 130
				// m, so a fix 120 m from the site counts as in range.
				double geofence = radius + lastLocation.getAccuracy();
				long diff =  System.currentTimeMillis()-lastLocation.getTime();

				// Repeats the age check without Math.abs, so here it can only trip on a fix more
				// than 600 000 ms in the past.
				if(diff > 600000)
				{
					sms_message = settings.getString("SMSMessage", "");
					return getString(R.string.range_check_unknown);
				}

				if (inRange <= geofence) {
					// Even inside the fence, an accuracy worse than 500 m reports unknown and
					// keeps the default SMS text rather than the site's own.
					if (lastLocation.getAccuracy() > 500) {
						sms_message = settings.getString("SMSMessage", "");
						return getString(R.string.range_check_unknown);
					}
					// An in-range result carries the matched site's own SMSMessage rather than the
					// stored default.
					sms_message = obj.getString("SMSMessage");
					return getString(R.string.range_check_in_range);
				} else {
					sms_message = "";
					return getString(R.string.range_check_out_of_range);
				}
			}
			catch (JSONException e) {
				// Any JSON error falls through to the single-site check that uses the flat
				// Latitude, Longitude and SiteRadius keys.
				e.printStackTrace();
			}
		}

		// If we made it here, then we are dealing with a single location

				double latitude = Double.parseDouble(settings.getString("Latitude", "0"));
				// Missing keys default to "0", which gives a site at latitude 0, longitude 0 with
				// radius 0, so the fence is just the fix's accuracy.
				double longitude = Double.parseDouble(settings.getString("Longitude", "0"));
				double radius = Double.parseDouble(settings.getString("SiteRadius", "0"));
				currentLocationID = settings.getInt("LocationID", 0);

				Location selectedLocation = new Location("");
				selectedLocation.setLatitude(latitude);
				selectedLocation.setLongitude(longitude);
				double inRange = selectedLocation.distanceTo(lastLocation);
				double geofence = radius + lastLocation.getAccuracy();
				long diff =  System.currentTimeMillis()-lastLocation.getTime();

				if (diff > 600000) {
					sms_message = settings.getString("SMSMessage", "");
					return getString(R.string.range_check_unknown);
				}

				// Unlike the array branch, the default SMS text is set before the accuracy test,
				// so a poor-accuracy unknown result still carries it.
				if (inRange <= geofence) {
					sms_message = settings.getString("SMSMessage", "");
					if(lastLocation.getAccuracy() > 500){
						return getString(R.string.range_check_unknown);
					}
					return getString(R.string.range_check_in_range);
				} else {
					sms_message = "";
					return getString(R.string.range_check_out_of_range);
				}			
	}


	// AsyncTask to complete background tasks for calling the rest API
	public void registerInBackground() {
		// doInBackground runs the REST call off the main thread, and onPostExecute runs back on
		// the main thread where a dialog may be shown.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					int userID = Guard911.this.getEncryptedPreferences().getInt("UserID", 0);
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					String deviceToken = Guard911.this.getEncryptedPreferences()
							.getString("device_token", "");
					// The update is sent only when both a token and a user ID are stored;
					// otherwise the task ends with an empty result.
					if (deviceToken.length() != 0 && userID != 0) {
						RestApiHandler.updateUserDeviceToken(userID, deviceToken, version);
					}
					return "";
				}
				catch (Exception ex)
				{
					// On any failure the stack trace is reported to the server with the user ID
					// and app version; the version stays empty if the package lookup also fails.
					int userID = Guard911.this.getEncryptedPreferences().getInt("UserID", 0);
					String version = "";
					try {
						version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException ignore) {}

					Log.e("HeroNetwork", "Error :" + ex.getMessage());
					RestApiHandler.updateUserRegistrationError(userID, Arrays.toString(ex.getStackTrace()), version);

					return "";
				}
			}

			// An error dialog is shown only for a non-empty result that differs from REGISTER_MSG.
			@Override
			protected void onPostExecute(String res) {
				// Show any errors and then continue
				if (res.length() != 0 && !res.equals(REGISTER_MSG)) {
					createErrorDialog(Guard911.this.getString(R.string.error), Guard911.this.getString(R.string.push_registration_error), Guard911.this.getString(R.string.dismiss));
				}
			}

		}.execute(null, null, null);
	}


	/**
	 * Returns true only when Play services reports SUCCESS. Otherwise it returns false, showing a
	 * dialog first if an activity is attached: Google's resolution dialog when the error is
	 * user-resolvable, or a plain alert if that is not possible.
	 */
	public boolean checkPlayServices() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			// Only show a dialog when there is a current activity
			if (_activity != null && _activity.get() != null) {
				BaseActivity currentActivity = _activity.get();
				if (googleApiAvailability.isUserResolvableError(status)) {
					try {
						// Any exception while building or showing Google's dialog falls back to
						// the plain alert below.
						googleApiAvailability.getErrorDialog(currentActivity, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
					}
					catch (Exception e) {
						new AlertDialog.Builder(currentActivity).setTitle(R.string.google_play_error).setMessage(R.string.google_play_not_found).setCancelable(true).setNegativeButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
					}
				} else {
					new AlertDialog.Builder(currentActivity).setTitle(R.string.google_play_error).setMessage(R.string.google_play_not_found).setCancelable(true).setNegativeButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns true and stores the message the first time an ID is seen; a duplicate ID returns
	 * false and keeps the first message.
	 */
	public boolean addCurrentMessage(String id, String msg) {
		if (_currentMessages.containsKey(id)) {
			return false;
		} else {
			_currentMessages.put(id, msg);
			return true;
		}
	}

	public void getTermsOfUse() {
		TermsOfUseTask checker = new TermsOfUseTask();
		// The task is given the same preference store this class uses before it is started.
		checker.settings = getEncryptedPreferences();
		checker.execute("");
	}

	/**
	 * Builds the store once and caches it. If the encrypted store cannot be created, it falls back
	 * to the plain "PREFS" file; when the encrypted store does work, data left in "PREFS" is moved
	 * into it.
	 */
	public SharedPreferences getEncryptedPreferences() {
		try {
			if (_securePreferences == null) {
				// Set up the spec for the master key used to encrypt the preferences

				KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
						MasterKey.DEFAULT_MASTER_KEY_ALIAS,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
						.setKeySize(256).build();

				MasterKey key = null;

				try
				{
					// The MasterKey is built from the spec above: AES-256 in GCM mode under the
					// default master key alias in the Android keystore.
					key = new MasterKey.Builder(this)
						.setKeyGenParameterSpec(spec)
						.build();
					// Preference names are encrypted with deterministic AES256-SIV so lookups by
					// name still work, and values use AES256-GCM.
					_securePreferences = EncryptedSharedPreferences.create(
						this, "SECURE_PREFS", key,
						EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
						EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
				}
				catch (Exception e) {
					e.printStackTrace();
					_securePreferences = null;
				}
				// The fallback keeps callers working with an unencrypted store; its data is
				// migrated on a later start if the encrypted store then succeeds.
				if(_securePreferences == null)
				{
					Log.e("Guard911", "The encrypted preferences file could not be created, falling back to the unencrypted format");
					// Fall back to the unencrypted preferences file
					_securePreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
				}
				else
				{
					SharedPreferences insecure_preferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
					// If the old PREFS file still exists, then we need to migrate it to the new secure one
					if(insecure_preferences.contains("UserID"))
					{
						SharedPreferences.Editor editor = _securePreferences.edit();
						SharedPreferences.Editor insecure_editor = insecure_preferences.edit();

						// Clearing first makes the copy replace the secure store's contents
						// instead of merging with them.
						editor.clear();
						Map<String, ?> allEntries = insecure_preferences.getAll();
						for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
							Object value = entry.getValue();
							String id = entry.getKey();
							// These six types are all that SharedPreferences can hold, so every
							// entry returned by getAll is copied.
							if(value instanceof String)
							{
								editor.putString(id, (String)value);
							}
							else if(value instanceof Set){
								editor.putStringSet(id, (Set<String>)value);
							}
							else if(value instanceof Integer)
							{
								editor.putInt(id, (Integer)value);
							}
							else if(value instanceof Long)
							{
								editor.putLong(id, (Long)value);
							}
							else if(value instanceof Float)
							{
								editor.putFloat(id, (Float)value);
							}
							else if(value instanceof Boolean)
							{
								editor.putBoolean(id, (Boolean)value);
							}
						}
						// apply writes to disk asynchronously, but the new values are visible in
						// memory at once, so reads right after this already see them.
						editor.apply(); // Commit the changes

						// Now that the contents have been moved to the new file, remove all of the unencrypted data
						insecure_editor.clear();
						// The plain file is emptied only after the copy has been queued, so a
						// second start finds no UserID and does not migrate again.
						insecure_editor.apply();
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return _securePreferences;
	}

	public void setActivity(BaseActivity activity) {
		// A weak reference keeps this long-lived object from holding a finished activity in
		// memory.
		_activity = new WeakReference<BaseActivity>(activity);
	}

	public BaseActivity getActivity() {
		if (_activity != null) {
			return _activity.get();
		} else {
			return null;
		}
	}

	private boolean isFirstCheck = true;

	public void setIsFirstCheck(boolean newValue) {
		this.isFirstCheck = newValue;
	}

	public boolean getIsFirstCheck() {
		return isFirstCheck;
	}

	private static void setDebug(boolean on) {
		__DEBUG__ = on;
	}

	public static boolean isDebug() {
		return __DEBUG__;
	}

	/**
	 * True exactly when the stored LocationID is 556, 557 or 558; for example, 557 makes the inner
	 * test false and the result true.
	 */
	public boolean isTesting() {
		SharedPreferences settings = getEncryptedPreferences();

		int loc = settings.getInt("LocationID",0);

		return !(loc != 556 && loc != 557 && loc != 558);

	}

	/**
	 * Case-insensitive match against three fixed activation codes; any other value, including the
	 * empty default, is not demo mode.
	 */
	public boolean getDemoMode(){
		SharedPreferences settings = getEncryptedPreferences();

		String activationCode = settings.getString("ActivationCode", "");
		if(activationCode.equalsIgnoreCase("appreview") ||
				activationCode.equalsIgnoreCase("demomode") ||
				activationCode.equalsIgnoreCase("demo mode"))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * isBackground starts false, so this reports active even before any activity has started.
	 */
	public boolean isActive() {
		return !isBackground;
	}

	public void setAssistRequest(JSONObject assistRequest) {
		try {
			this.assistRequest = assistRequest;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getCurrentAlert() {
		return currentAlert;
	}

	public void setCurrentAlert(JSONObject currentAlert) {
		try {
			this.currentAlert = currentAlert;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Assist Request Audio Alarm
	private MediaPlayer alertSound;

	/**
	 * Shared by both completion listeners and reset to 0 whenever a new "assist" or "admin" player
	 * is built on the first path.
	 */
	private int replayCount = 0;

	/**
	 * Vibration always runs on its own thread, ten times with 250 ms pauses, about 2.5 s in all.
	 * Sound plays only in normal ringer mode; silent mode is switched to vibrate so the buzz is
	 * felt, then restored when the loop ends.
	 */
	public void playAlarm(String alertType) {
		try {
			final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			boolean resetSilent = false;
			boolean playSound = false;
			switch (audioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					resetSilent = true;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					playSound = true;
					break;
				default:
					break;
			}
			final boolean resetSilent_final = resetSilent;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int x = 0; x < 10; x++) {
						vibrator.vibrate(500);
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (resetSilent_final) {
						AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
				}
			});
			thread.start();
			// When a tone is still playing, a new call leaves it alone; only the vibration
			// repeats.
			if (playSound) {
				// Only play the tone if one isn't already playing
				if (alertSound == null) {


					// The "assist" and "admin" tones replay through a completion listener, while
					// any other type plays its tone once.
					if (alertType.equalsIgnoreCase("assist")) {
						alertSound = MediaPlayer.create(this, R.raw.assistance);
						alertSound.setLooping(false); // No looping

						// Set up completion listener to replay up to 5 times
							replayCount = 0; // Reset count
							alertSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Counts 0 through 4 each trigger a replay, so the tone plays
									// once plus five replays, six times in all.
									if (replayCount < 5) {
										replayCount++;
										mp.seekTo(0); // Rewind to the beginning
										mp.start();   // Start again
									}
								}
							});
					}
					else if (alertType.equalsIgnoreCase("admin")) {
						alertSound = MediaPlayer.create(this, R.raw.principal_push);
						alertSound.setLooping(false); // No looping

						// Set up completion listener to replay up to 5 times
							replayCount = 0; // Reset count
							alertSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									if (replayCount < 5) {
										replayCount++;
										mp.seekTo(0); // Rewind to the beginning
										mp.start();   // Start again
									}
								}
							});
					}
					else {
						alertSound = MediaPlayer.create(this, R.raw.alert);
						alertSound.setLooping(false); // No looping
					}

					// Start playback
					alertSound.start();
				}
				else if (!alertSound.isPlaying()) {
						// A finished player is released and rebuilt for the new type; the players
						// built here get no completion listener, so they play once.
						alertSound.release();
						if (alertType.equalsIgnoreCase("assist")) {
							alertSound = MediaPlayer.create(this, R.raw.assistance);
							alertSound.setLooping(false);
						}
						else if (alertType.equalsIgnoreCase("admin")) {
							alertSound = MediaPlayer.create(this, R.raw.principal_push);
							alertSound.setLooping(false);
						}
						else {
							alertSound = MediaPlayer.create(this, R.raw.alert);
							alertSound.setLooping(false);
						}

					// Start playback
					alertSound.start();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Stop the Audio Alarm
	public void stopAlarm() {
		// The player is released, and dropping the reference lets the next playAlarm build a new one.
		if (alertSound != null) {
			// stop is called only while playing; release is called either way before the reference
			// is cleared.
			if (alertSound.isPlaying()) {
				alertSound.stop();
			}
			alertSound.release();
			alertSound = null;
		}
	}

	public Location getLocation() {
		return lastLocation;
	}

	public JSONObject getAssistRequest() {
		return assistRequest;
	}

	/**
	 * Number of started activities minus stopped ones; it drops to 0 only when none are visible.
	 */
	private int activityReferences = 0;
	private boolean isActivityChangingConfigurations = false;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Marks the app as foreground only on the step from 0 to 1 started activities; if the last
		// stop was a configuration change, the flag was never set to background.
		if (++activityReferences == 1 && !isActivityChangingConfigurations) {
			// App is active
			isBackground = false;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// During a rotation the stopped activity reports a configuration change, so the brief drop
		// to 0 does not mark the app as background.
		isActivityChangingConfigurations = activity.isChangingConfigurations();
		if (--activityReferences == 0 && !isActivityChangingConfigurations) {
			// App is in background
			isBackground = true;
		}
	}

	private boolean isBackground = false;

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	/**
	 * Appends a timestamped line with the last fix's coordinates to a log file at the external
	 * storage root and sends the same entry to the REST handler with the stored user ID. Without a
	 * fix both use 0.0, 0.0.
	 */
	public void appendLog(String logData) {
		SimpleDateFormat s = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
		String date = s.format(new Date());

		String filename = Environment.getExternalStorageDirectory().getPath() + "/guard911.log";
		File file = new File(filename);
		// Creation failures are only printed; the FileWriter below may still create the file or
		// throw, which the outer catch handles.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
			try {
				SharedPreferences settings = getEncryptedPreferences();
				int userId = settings.getInt("UserID", 0);
				if(lastLocation!= null ){
					buf.append(String.format(Locale.getDefault(),"%s: %s, Lat %f Lng %f", date, logData, lastLocation.getLatitude(), lastLocation.getLongitude()));
					buf.newLine();
					RestApiHandler.addAppLog(userId, lastLocation.getLatitude(), lastLocation.getLongitude(), logData);
				}
				else {
					buf.append(String.format(Locale.getDefault(),"%s: %s, Lat %f Lng %f", date, logData, 0.0, 0.0));
					buf.newLine();
					RestApiHandler.addAppLog(userId, 0.0,0.0, logData);
				}

			} catch (Exception ex) {
				// Any failure while reading settings or sending the log writes the exception
				// message as the line instead.
				buf.append(String.format("%s: %s", date, ex.getMessage()));
				buf.newLine();
			}
			buf.flush();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
