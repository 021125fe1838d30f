/*
 * Shows a live compass azimuth from the orientation sensor next to the GPS course bearing, each as
 * a number, a needle and a compass-point label, with a banner ad below. onCreate binds the views,
 * hashes the device's ANDROID_ID into a static upper-case hex string readable through
 * getDeviceId_2, loads the ad and starts GPS updates if fine location is already granted;
 * otherwise onRequestPermissionsResult starts them after a grant. Sensor events reach
 * onSensorChanged only between onResume and onPause, and location fixes reach onLocationChanged
 * until onDestroy. Both handlers map degrees to eight 45-degree sectors in the same way.
 */
package co.mivaza.freecompass;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener {

    /**
     * display and direction show the sensor azimuth and its label; display2 and direction2 show
     * the GPS bearing and its label.
     */
    TextView display, display2, info1, info2, direction, direction2;
    ImageView needle1, needle2;
    String dir, dir2;
    LocationManager locationManager;
    /**
     * oldBearing keeps the last rounded GPS bearing so each fix turns needle2 only by the change.
     */
    int diff, azimuth = 0, oldAzimuth, bearing, oldBearing = 0;
    private SensorManager mSensorManager;
    private Sensor mCompass;

    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //TextViews

        display = (TextView) findViewById(R.id.textView);
        display2 = (TextView) findViewById(R.id.textView4);
        info1 = (TextView) findViewById(R.id.textView2);
        info2 = (TextView) findViewById(R.id.textView3);
        direction = (TextView) findViewById(R.id.textView5);
        direction2 = (TextView) findViewById(R.id.textView6);

        //ImageViews

        needle1 = (ImageView) findViewById(R.id.needle1);
        needle2 = (ImageView) findViewById(R.id.needle2);

        //Fonts

        Typeface font = Typeface.createFromAsset(getAssets(), "bebas.ttf");
        // Applies the font loaded from the app's assets to each text view bound above.
        display.setTypeface(font);
        display.setTypeface(font);
        display2.setTypeface(font);
        info1.setTypeface(font);
        info2.setTypeface(font);
        direction.setTypeface(font);
        direction2.setTypeface(font);

        //Create unique device ID

        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The 32-character MD5 hex digest of ANDROID_ID, upper-cased, is stored in the static
        // deviceId; it stays null until the first onCreate runs.
        deviceId = MD5(android_id).toUpperCase();

        //Add AdMob

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Builds an ad request that marks the emulator as a test device, then loads it into the
        // banner from the layout.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

        //Request for permission to access GPS

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The answer arrives asynchronously in onRequestPermissionsResult, so on a first run
            // the check below still fails and updates start from that callback.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        //Get the LocationManager for screen updates

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //If GPS permission granted

        int permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        // Already granted: start GPS fixes with zero minimum time and distance, so every fix the
        // provider produces reaches onLocationChanged.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            //PROVIDER, TIME BETWEEN UPDATES, DISTANCE BETWEEN UPDATES, LISTENER

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        //Get the SensorManager for compass

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Only looks the sensor up; onResume, which runs after onCreate, registers it.
        mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    @Override

    //Changes when location updates

    public void onLocationChanged(Location location) {

        //Set bearing

        display2.setText(Html.fromHtml("<font color=#FFFFFF>" + Integer.toString(Math.round(location.getBearing())) + "</font>"
                + "<font color=#7F7F7F>" + "°" + "</font>"));
        // Eight 45-degree sectors centred on each compass point, upper bound inclusive: 22.5 gives
        // N, 22.6 gives NE, 100 gives E; the N test uses OR because its sector wraps across 0.
        // getBearing returns 0 for a fix without bearing, which reads as N.
        float bearingPoint = location.getBearing();
        if ((bearingPoint > 337.5) || (bearingPoint <= 22.5)) {
            dir2 = "N";
        }
        if ((bearingPoint > 22.5) && (bearingPoint <= 67.5)) {
            dir2 = "NE";
        }
        if ((bearingPoint > 67.5) && (bearingPoint <= 112.5)) {
            dir2 = "E";
        }
        if ((bearingPoint > 112.5) && (bearingPoint <= 157.5)) {
            dir2 = "SE";
        }
        if ((bearingPoint > 157.5) && (bearingPoint <= 202.5)) {
            dir2 = "S";
        }
        if ((bearingPoint > 202.5) && (bearingPoint <= 247.5)) {
            dir2 = "SW";
        }
        if ((bearingPoint > 247.5) && (bearingPoint <= 292.5)) {
            dir2 = "W";
        }
        if ((bearingPoint > 292.5) && (bearingPoint <= 337.5)) {
            dir2 = "NW";
        }
        // needle2 is turned by the change since the last fix, animated over 500 ms; e.g. 90 then
        // 100 gives diff 10 and a turn of -10 degrees. With oldBearing starting at 0, the summed
        // turns equal minus the latest bearing.
        bearing = Math.round(location.getBearing());
        diff = bearing - oldBearing;
        needle2.animate().rotationBy(-diff).setDuration(500).start();
        oldBearing = bearing;

        //Set compass bearing text

        direction2.setText(dir2);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // values[0] of an orientation event is the azimuth in degrees from 0 to 360; the number
        // shown is rounded, but the sector test below uses the raw value.
        azimuth = Math.round(event.values[0]); // orientation
        double azimuthPoint = event.values[0];

        //Set compass bearing text

        display.setText(Html.fromHtml("<font color=#FFFFFF>" + Integer.toString(azimuth) + "</font>"
                + "<font color=#7F7F7F>" + "°" + "</font>"));
        // needle1 is set absolutely to minus the azimuth, so the dial turns opposite to the
        // device: facing 90 degrees rotates it to -90.
        needle1.setRotation(-azimuth);
        if ((azimuthPoint > 337.5) || (azimuthPoint <= 22.5)) {
            dir = "N";
        }
        if ((azimuthPoint > 22.5) && (azimuthPoint <= 67.5)) {
            dir = "NE";
        }
        if ((azimuthPoint > 67.5) && (azimuthPoint <= 112.5)) {
            dir = "E";
        }
        if ((azimuthPoint > 112.5) && (azimuthPoint <= 157.5)) {
            dir = "SE";
        }
        if ((azimuthPoint > 157.5) && (azimuthPoint <= 202.5)) {
            dir = "S";
        }
        if ((azimuthPoint > 202.5) && (azimuthPoint <= 247.5)) {
            dir = "SW";
        }
        if ((azimuthPoint > 247.5) && (azimuthPoint <= 292.5)) {
            dir = "W";
        }
        if ((azimuthPoint > 292.5) && (azimuthPoint <= 337.5)) {
            dir = "NW";
        }
        direction.setText(dir);
    }

    /**
     * Accuracy and provider status changes are ignored; only new values update the screen.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    public void onProviderEnabled(String s) {

    }

    public void onProviderDisabled(String s) {

    }

    //Request GPS permission

    int requests;

    /**
     * A grant starts GPS updates after checking the permission again. An empty result from a
     * cancelled dialog counts as a denial; the first denial shows a toast and asks once more,
     * bumping requests from 0, and later denials only show a toast.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    int permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this);

                    }

                } else {

                    //if it was their first try, explain and ask again

                    if (requests == 0) {

                        Toast.makeText(getApplicationContext(), "GPS is required for Directional Bearing", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        requests++;

                    } else {

                        Toast.makeText(getApplicationContext(), "Directional Bearing will not function without GPS", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    //Unique device ID

    private static String deviceId;

    /**
     * Static, so other classes can read the hash without the activity; returns null before
     * onCreate has set it.
     */
    public static String getDeviceId_2() {
        return deviceId;
    }

    /**
     * Hashes the string's bytes in the platform default charset and hex-encodes them. OR-ing 0x100
     * forces three hex digits and substring(1,3) keeps the last two, zero-padding each byte: 0x0A
     * becomes 10a, then 0a. If MD5 is unavailable the exception is swallowed and null is returned.
     */
    public String MD5(String md5) {
        String str = null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            str = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return str;
    }

    //Stops compass updates while paused

    protected void onPause() {
        super.onPause();
        // Stops sensor events while the activity is not in front; paired with the registration in
        // onResume.
        mSensorManager.unregisterListener(this);
    }

    //Resumes compass updates

    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME delivers events faster than the default rate, giving smoother needle
        // movement.
        mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_GAME);
    }

    //Stops GPS updates when the activity is destroyed

    protected void onDestroy() {
        super.onDestroy();
        // GPS updates are removed only here, not in onPause, so fixes keep arriving while the
        // activity is in the background.
        locationManager.removeUpdates(this);
    }
}
