/*
 * Robolectric tests for the ad-supported variant: sensor and GPS events, permission results, the
 * ad request and the hashed device id, each checked through the views, listeners and static state
 * the activity leaves behind. A shadow replaces AdView.loadAd so creation can proceed without
 * network access while the request is recorded. setUp installs the orientation sensor, sets
 * ANDROID_ID to "abc" and clears the recorded request before any activity is built, since onCreate
 * reads all three once. Helpers settle permission before creation and feed events only after setup
 * has resumed the activity.
 */
package co.mivaza.freecompass;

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
import android.provider.Settings;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import java.time.Duration;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Config line makes Robolectric use ShadowAdView for every AdView in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowAdView.class)
public class MainActivityTest {

    /** Records the request that the activity hands to the ad banner. */
    @Implements(AdView.class)
    public static class ShadowAdView extends ShadowView {
        /**
         * Static because the test has no handle on the shadow instance Robolectric creates for the
         * banner, so setUp must reset it.
         */
        static AdRequest loaded;

        @Implementation
        protected void loadAd(AdRequest adRequest) {
            // Only records the request and loads nothing.
            loaded = adRequest;
        }
    }

    private Application app;
    private Sensor orientation;

    @Before
    public void setUp() {
        // No locale is pinned, because this variant prints only rounded whole numbers.
        app = RuntimeEnvironment.getApplication();
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(orientation);
        // onCreate hashes this value into the static device id, so it must be in place before any
        // activity is built.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The static would otherwise carry a request over from an earlier test.
        ShadowAdView.loaded = null;
    }

    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void turn(float azimuth) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {azimuth, 0, 0}).build());
    }

    private void fix(float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Only the bearing is set, the sole field this activity reads from a fix.
        location.setBearing(bearing);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // One second covers the 500 ms needle animation so its final rotation can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Hands the result back the way the system does, through Activity's own dispatch. */
    private void answer(Activity activity, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Request code 0 matches the activity's constant, so its switch handles the result.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void startShowsTheScreen() {
        MainActivity activity = start(true);
        for (int id : new int[] {R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4,
                R.id.textView5, R.id.textView6}) {
            Typeface font = ((TextView) activity.findViewById(id)).getTypeface();
            assertEquals("bebas.ttf", shadowOf(font).getFontDescription().getFamilyName());
        }
        assertNotNull(activity.needle1.getDrawable());
        assertNotNull(activity.needle2.getDrawable());
        // The banner view must exist, since onCreate casts it and loads an ad into it.
        assertNotNull(activity.findViewById(R.id.adView));
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void headingShowsAzimuthNeedleAndSector() {
        MainActivity activity = start(true);
        turn(90.4f);
        assertEquals("90°", text(activity, R.id.textView));
        assertEquals(-90f, activity.needle1.getRotation(), 0);
        assertEquals("E", text(activity, R.id.textView5));
    }

    @Test
    public void courseShowsBearingSectorAndTurnsNeedleByTheChange() {
        MainActivity activity = start(true);
        fix(90);
        assertEquals("90°", text(activity, R.id.textView4));
        assertEquals("E", text(activity, R.id.textView6));
        fix(120);
        assertEquals("SE", text(activity, R.id.textView6));
        assertEquals(-120f, activity.needle2.getRotation(), 0.01);
    }

    @Test
    public void startLoadsAnAdForTheEmulatorAsTestDevice() {
        start(true);
        // The request's test devices are read by reflection, and only the emulator id should be
        // present.
        assertEquals(Collections.singleton(AdRequest.DEVICE_ID_EMULATOR),
                ReflectionHelpers.getField(ShadowAdView.loaded, "testDevices"));
    }

    @Test
    public void deviceIdIsUpperCaseMd5OfAndroidId() {
        MainActivity activity = start(true);
        // The expected id is the digest of "abc" from setUp, upper-cased by onCreate.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MainActivity.getDeviceId_2());
        // MD5 returns lowercase, and the leading "00" shows that the 0x100 step keeps zeros for
        // bytes below 0x10.
        assertEquals("00e883ab809346226dff6887080fb68b", activity.MD5("id34"));
    }

    @Test
    public void permissionGrantedLaterStartsGpsUntilDestroy() {
        // No grant before building, so onCreate asks for permission and starts no GPS updates.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LocationManager locations = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // onRequestPermissionsResult checks again before registering, so the grant must come
        // before the answer.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertSame(activity, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0));
        // onDestroy removes the activity as GPS listener.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void firstDenialAsksAgainAndSecondGivesUp() {
        MainActivity activity = start(false);
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, first.requestedPermissions[0]);
        // The first denial finds requests at 0, so it shows a toast and asks again.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("GPS is required for Directional Bearing", ShadowToast.getTextOfLatestToast());
        PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Directional Bearing will not function without GPS", ShadowToast.getTextOfLatestToast());
        // The second denial shows a toast only, so the last request is still the second one.
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void sensorIsListenedToFromResumeToPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // setup ran onResume, which registered the activity for the orientation sensor.
        assertTrue(shadowOf(sensors).hasListener(controller.get(), orientation));
        controller.pause();
        // onPause unregisters the activity, leaving no sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
