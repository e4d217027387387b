/*
 * Checks GPSService against Robolectric's LocationManager, with Geocoder replaced by FedGeocoder
 * so that each fix resolves to a known address. Each test grants or withholds permissions, starts
 * the service through a ServiceController, and feeds fixes with simulateLocation. It then waits
 * with Kiosk.idleUntil until the service's static address and coordinate getters change. Finally
 * it checks which location listeners remain registered and whether an alarm is scheduled. The
 * FINE, COARSE and ANY selectors are compared across GPS and network fixes.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The shadows entry makes every Geocoder in these tests answer through
 * FedGeocoder.getFromLocation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.FedGeocoder.class)
public class LocationTest {

    /** The geocoding service, fed by the test: every point is in one street. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            // Longitude and maxResults are ignored, and exactly one address is returned. A
            // latitude above 1.3 picks the second house number and postcode, so 1.3100 gives "8"
            // and "048623", while 1.2840 and -33.8688 both give "1" and "048616".
            address.setFeatureName(latitude > 1.3 ? "8" : "1");
            address.setThoroughfare("Raffles Place");
            address.setPostalCode("0486" + (latitude > 1.3 ? "23" : "16"));
            return Collections.singletonList(address);
        }
    }

    private LocationManager locationManager;

    @Before
    public void setUp() {
        locationManager = Kiosk.app().getSystemService(LocationManager.class);
        // Location providers are on in every test, so only the permission grant decides whether
        // the service listens.
        shadowOf(locationManager).setLocationEnabled(true);
    }

    /**
     * The fix carries the wall-clock time of its creation, so a fix made later has a later time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsFixIsGeocodedIntoTheFineAddressAndEndsTheRound() throws Exception {
        Kiosk.grantPermissions();
        // Start id 1 mirrors the first start. With permissions granted, a GPS listener must be
        // registered before any fix arrives.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1.2840, 103.8510));
        // 1.2840 is not above 1.3, so the fed geocoder answers house number 1 and postcode 048616.
        // The wait ends once the service has geocoded the fix as its fine address.
        Kiosk.idleUntil(() -> "1 Raffles Place".equals(GPSService.getRecentAddress(GPSService.FINE)[0]));
        assertEquals("048616", GPSService.getRecentAddress(GPSService.FINE)[1]);
        assertArrayEquals(new double[]{1.2840, 103.8510}, GPSService.getRecentCoordinates(GPSService.FINE), 1e-9);
        // No listener of any provider remains after this one GPS fix, so a fine fix ends the
        // round.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        service.destroy();
    }

    @Test
    public void withoutPermissionNothingListensAndANetworkFixIsCoarseUntilALaterGpsFix() throws Exception {
        // Without granted permissions, a start registers no listener at all.
        Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        Kiosk.grantPermissions();
        // After the grant, a new service instance listens and schedules an alarm, which destroy is
        // expected to cancel at the end.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        AlarmManager alarms = Kiosk.app().getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        int listening = shadowOf(locationManager).getLocationUpdateListeners().size();
        // A second start command while the round runs must not register listeners a second time.
        service.startCommand(0, 2);
        assertEquals(listening, shadowOf(locationManager).getLocationUpdateListeners().size());

        // A network fix at 1.3100 geocodes to house number 8 and is kept as coarse. ANY returns it
        // as well while no GPS fix exists. Listeners stay registered, because a coarse fix does
        // not end the round.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1.3100, 103.8600));
        Kiosk.idleUntil(() -> "8 Raffles Place".equals(GPSService.getRecentAddress(GPSService.COARSE)[0]));
        assertEquals("048623", GPSService.getAddress(GPSService.COARSE)[1]);
        assertEquals("8 Raffles Place", GPSService.getRecentAddress(GPSService.ANY)[0]);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // A later GPS fix takes over ANY, in both address and coordinates.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1.2840, 103.8510));
        Kiosk.idleUntil(() -> "1 Raffles Place".equals(GPSService.getRecentAddress(GPSService.ANY)[0]));
        assertArrayEquals(new double[]{1.2840, 103.8510}, GPSService.getCoordinates(GPSService.ANY), 1e-9);
        service.destroy();
        // Destroying the service leaves no scheduled alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void destroyStopsListeningAndASouthernFixIsChosen() throws Exception {
        Kiosk.grantPermissions();
        // A service created and destroyed at once leaves no listener behind.
        Robolectric.buildService(GPSService.class).create().startCommand(0, 1).destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        // Latitude -33.8688 is not above 1.3, so the geocoder answers house number 1. The
        // coordinates are kept exactly as the fix gave them.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, -33.8688, 151.2093));
        Kiosk.idleUntil(() -> GPSService.getCoordinates(GPSService.ANY)[0] == -33.8688);
        assertEquals("1 Raffles Place", GPSService.getAddress(GPSService.ANY)[0]);
        service.destroy();
    }
}
