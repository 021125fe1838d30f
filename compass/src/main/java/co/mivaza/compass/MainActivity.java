/*
 * Shows two headings side by side: a live compass azimuth from the orientation sensor and the GPS
 * course bearing, plus latitude, longitude, accuracy and speed from each GPS fix. onCreate binds
 * the views, asks for fine-location permission if it is missing, and starts GPS updates when it is
 * already granted; onRequestPermissionsResult starts them once the user grants it. Sensor events
 * reach onSensorChanged only between onResume and onPause, while location fixes reach
 * onLocationChanged until onDestroy removes the listener. Both handlers turn a degree value into a
 * number, a needle rotation and one of eight compass-point labels using the same 45-degree
 * sectors.
 */
package co.mivaza.compass;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener {

    /**
     * display and direction show the sensor azimuth and its label, display2 and direction2 show
     * the GPS bearing and its label, and speed is bound to the view with id alt.
     */
    TextView display, display2, info1, info2, direction, direction2, acc, lat, lng, speed;
    ImageView needle1, needle2;
    String dir, dir2;
    LocationManager locationManager;
    /**
     * oldBearing keeps the last rounded GPS bearing so each fix turns needle2 only by the change;
     * azimuth is overwritten by every sensor event.
     */
    int diff, azimuth = 0, oldAzimuth, bearing, oldBearing = 0;
    /**
     * Starts at 0 as an int field, so after a denial the permission is asked for one more time
     * before the app stops asking.
     */
    int requests;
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
        lat = (TextView) findViewById(R.id.lat);
        lng = (TextView) findViewById(R.id.lng);
        acc = (TextView) findViewById(R.id.acc);
        speed = (TextView) findViewById(R.id.alt);

        //ImageViews

        needle1 = (ImageView) findViewById(R.id.needle1);
        needle2 = (ImageView) findViewById(R.id.needle2);

        //Fonts

        Typeface font = Typeface.createFromAsset(getAssets(), "bebas.ttf");
        display.setTypeface(font);
        lat.setTypeface(font);
        lng.setTypeface(font);
        display.setTypeface(font);
        display2.setTypeface(font);
        acc.setTypeface(font);
        speed.setTypeface(font);
        info1.setTypeface(font);
        info2.setTypeface(font);
        direction.setTypeface(font);
        direction2.setTypeface(font);

        //Request for permission to access GPS

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The request is asynchronous and the answer arrives in onRequestPermissionsResult, so
            // on a first run the check below still sees no permission and updates start from that
            // callback instead.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        //Get the LocationManager for screen updates

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //If GPS permission granted

        int permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        // Already granted, for example on a later launch: start GPS fixes now with zero minimum
        // time and distance, so every fix the provider produces reaches onLocationChanged.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            //PROVIDER, TIME BETWEEN UPDATES, DISTANCE BETWEEN UPDATES, LISTENER

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        //Get the SensorManager for compass

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Only looks the sensor up; listening starts in onResume, which runs after onCreate, so
        // mCompass is set before it is registered.
        mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * Called for each GPS fix. Latitude and longitude are shown to seven decimals, and speed,
     * reported in metres per second, is multiplied by 18/5 to give km/h, e.g. 10 m/s becomes
     * 36.00.
     */
    @Override

    //Changes when location updates

    public void onLocationChanged(Location location) {

        //Change location fields

        lat.setText(Html.fromHtml("<font color=#7F7F7F>" + "Lat: " + "</font>" + "<font color=#CFCFCF>" + String.format("%.7f", location.getLatitude()) + "</font>"
                + "<font color=#7F7F7F>" + "°" + "</font>"));
        lng.setText(Html.fromHtml("<font color=#7F7F7F>" + "Long: " + "</font>" + "<font color=#CFCFCF>" + String.format("%.7f", location.getLongitude()) + "</font>"
                + "<font color=#7F7F7F>" + "°" + "</font>"));

        //Set accuracy

        acc.setText(Html.fromHtml("<font color=#7F7F7F>" + "Accuracy: " + "</font>" + "<font color=#CFCFCF>" + Float.toString(location.getAccuracy()) + "</font>"
                + "<font color=#7F7F7F>" + "m" + "</font>"));

        //SPEED

       speed.setText(Html.fromHtml("<font color=#7F7F7F>" + "Speed: " + "</font>" + "<font color=#CFCFCF>" + String.format("%.2f", (location.getSpeed()*18/5)) + "</font>"
                + "<font color=#7F7F7F>" + "km/h" + "</font>"));
        // Direction of travel rounded to whole degrees; getBearing returns 0 when the fix carries
        // no bearing, which then reads as N.
        display2.setText(Html.fromHtml("<font color=#FFFFFF>" + Integer.toString(Math.round(location.getBearing())) + "</font>"
                + "<font color=#7F7F7F>" + "°" + "</font>"));
        float bearingPoint = location.getBearing();
        // Eight 45-degree sectors centred on each compass point, upper bound inclusive: 22.5 gives
        // N, 22.6 gives NE, 100 gives E. Only the N test uses OR, because its sector wraps across
        // 0.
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
        // needle2 is turned by the change since the last fix rather than set absolutely, animated
        // over 500 ms; e.g. 90 then 100 gives diff 10 and a turn of -10 degrees. Because
        // oldBearing starts at 0, the summed turns equal minus the latest bearing.
        bearing = Math.round(location.getBearing());
        diff = bearing - oldBearing;
        needle2.animate().rotationBy(-diff).setDuration(500).start();
        // Saved only after diff is taken, so the next fix measures its change from this bearing.
        oldBearing = bearing;

        //Set compass bearing text

        direction2.setText(dir2);
    }

    /**
     * Runs for each orientation sensor event while registered; values[0] is the azimuth in degrees
     * from 0 to 360.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

       azimuth = Math.round(event.values[0]); // orientation
        double azimuthPoint = event.values[0];

        //Set compass bearing text

        display.setText(Html.fromHtml("<font color=#FFFFFF>" + Integer.toString(azimuth) + "</font>"
                        + "<font color=#7F7F7F>" + "°" + "</font>"));
        // Unlike needle2, needle1 is set absolutely to minus the azimuth, so the dial turns
        // opposite to the device: facing 90 degrees rotates it to -90.
        needle1.setRotation(-azimuth);
        // Same sector rule as onLocationChanged, applied to the unrounded azimuth, so 22.6 reads
        // NE even though the number shown is 23.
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
     * Sensor accuracy and provider status changes are ignored; only new values update the screen.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    public void onProviderEnabled(String s) {

    }

    public void onProviderDisabled(String s) {

    }

    /**
     * Handles the answer to either permission request. A grant starts GPS updates as onCreate
     * would, checking the permission again right before requestLocationUpdates. An empty result,
     * as when the dialog is cancelled, counts as a denial. A first denial shows a toast and asks
     * once more, bumping requests; a later denial only shows a toast.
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
        // SENSOR_DELAY_GAME delivers events faster than the default rate, so the needle moves more
        // smoothly.
        mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_GAME);
    }

    //Stops GPS updates when the activity is destroyed

    protected void onDestroy() {
        super.onDestroy();
        // GPS updates are not removed in onPause, only here, so fixes keep arriving while the
        // activity is in the background.
        locationManager.removeUpdates(this);
    }


}
