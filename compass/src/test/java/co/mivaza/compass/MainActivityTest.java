/*
 * Robolectric tests that drive MainActivity with fake orientation events, simulated GPS fixes and
 * permission results, then read back the text views, needle rotations, toasts and registered
 * listeners. setUp pins the locale and installs an orientation sensor before any activity is
 * built, because onCreate looks that sensor up only once. The start, turn, fix and answer helpers
 * feed input in the order the activity expects: permission is settled before creation, and sensor
 * and location events arrive only after setup has resumed the activity.
 */
package co.mivaza.compass;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private Sensor orientation;

    @Before
    public void setUp() {
        // String.format uses the default locale, so US keeps a dot as decimal separator and the
        // expected "51.5000000" holds.
        Locale.setDefault(Locale.US);
        app = RuntimeEnvironment.getApplication();
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Added before the activity is built so that getDefaultSensor in onCreate finds it and
        // onResume registers against it.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(orientation);
    }

    /**
     * Permission must be granted before building, since onCreate checks it once. With false,
     * onCreate issues the first permission request instead of starting GPS.
     */
    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * onSensorChanged reads only values[0], so the other two values are filler. The event reaches
     * the activity only while it is registered, between onResume and onPause.
     */
    private void turn(float azimuth) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {azimuth, 0, 0}).build());
    }

    /**
     * Speed 10 m/s with the activity's 18/5 factor gives 36 km/h, and accuracy 4.5 prints as "4.5"
     * through Float.toString.
     */
    private void fix(float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1234567);
        location.setAccuracy(4.5f);
        location.setSpeed(10);
        location.setBearing(bearing);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper lets the posted delivery run, and one second outlasts the 500 ms
        // needle animation so the final rotation can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Hands the result back the way the system does, through Activity's own dispatch. */
    private void answer(Activity activity, int result) {
        // Same extras the system puts in the result Intent, names and results in matching order.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Called by reflection because the dispatch method is hidden. Request code 0 equals the
        // activity's request constant, so its switch acts.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void startShowsTheScreen() {
        MainActivity activity = start(true);
        for (int id : new int[] {R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4,
                R.id.textView5, R.id.textView6, R.id.lat, R.id.lng, R.id.acc, R.id.alt}) {
            Typeface font = ((TextView) activity.findViewById(id)).getTypeface();
            // Each text view's typeface is traced back to the asset file loaded in onCreate.
            assertEquals("bebas.ttf", shadowOf(font).getFontDescription().getFamilyName());
        }
        assertNotNull(activity.needle1.getDrawable());
        assertNotNull(activity.needle2.getDrawable());
        // AppCompat returns an action bar only when the activity's theme provides one.
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void headingShowsAzimuthNeedleAndSector() {
        MainActivity activity = start(true);
        // 90.4 rounds to 90 for the text and the needle, while the unrounded 90.4 falls in (67.5,
        // 112.5] and picks E.
        turn(90.4f);
        assertEquals("90°", text(activity, R.id.textView));
        // The needle turns opposite the azimuth, so 90 becomes -90 exactly.
        assertEquals(-90f, activity.needle1.getRotation(), 0);
        assertEquals("E", text(activity, R.id.textView5));
    }

    @Test
    public void sectorEdges() {
        MainActivity activity = start(true);
        // 22.5 stays N because upper bounds are inclusive, 22.6 is NE, 337.5 is NW's upper edge,
        // 337.6 reaches N through the OR branch and 200 is S.
        float[] azimuths = {22.5f, 22.6f, 337.5f, 337.6f, 200f};
        String[] sectors = {"N", "NE", "NW", "N", "S"};
        // One activity serves every case, and each event overwrites the sector text.
        for (int i = 0; i < azimuths.length; i++) {
            turn(azimuths[i]);
            assertEquals(sectors[i], text(activity, R.id.textView5));
        }
    }

    @Test
    public void courseShowsBearingSectorAndTurnsNeedleByTheChange() {
        MainActivity activity = start(true);
        // From the starting oldBearing of 0, this fix turns needle2 by -90.
        fix(90);
        assertEquals("90°", text(activity, R.id.textView4));
        assertEquals("E", text(activity, R.id.textView6));
        fix(120);
        assertEquals("SE", text(activity, R.id.textView6));
        // The second fix adds -30 (120 minus 90), so the relative rotations sum to -120.
        assertEquals(-120f, activity.needle2.getRotation(), 0.01);
    }

    @Test
    public void fixShowsPositionAccuracyAndSpeed() {
        MainActivity activity = start(true);
        // Bearing 0 is irrelevant here. Html.fromHtml drops the font tags, so the text compares as
        // plain words.
        fix(0);
        assertEquals("Lat: 51.5000000°", text(activity, R.id.lat));
        assertEquals("Long: -0.1234567°", text(activity, R.id.lng));
        assertEquals("Accuracy: 4.5m", text(activity, R.id.acc));
        // The speed view is looked up by the id alt.
        assertEquals("Speed: 36.00km/h", text(activity, R.id.alt));
    }

    @Test
    public void permissionGrantedLaterStartsGpsUntilDestroy() {
        // No grant, so onCreate requests permission and registers no GPS listener, which the next
        // check confirms.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LocationManager locations = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Granted first because onRequestPermissionsResult checks the permission again before
        // requestLocationUpdates.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // The activity itself is the registered GPS listener.
        assertSame(activity, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0));
        // onDestroy removes the updates, and pause and stop come first as the lifecycle requires.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void firstDenialAsksAgainAndSecondGivesUp() {
        MainActivity activity = start(false);
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, first.requestedPermissions[0]);
        // First denial: requests is 0, so the activity shows a toast and asks again.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("GPS is required for Directional Bearing", ShadowToast.getTextOfLatestToast());
        PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        // A new request object proves a second request was issued.
        assertNotSame(first, second);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Directional Bearing will not function without GPS", ShadowToast.getTextOfLatestToast());
        // After the second denial requests is 1, so only a toast appears and no third request is
        // made.
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void sensorIsListenedToFromResumeToPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // setup ran onResume, which registered the activity for the orientation sensor.
        assertTrue(shadowOf(sensors).hasListener(controller.get(), orientation));
        controller.pause();
        // onPause unregisters the activity from every sensor, leaving no listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
