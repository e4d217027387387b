/*
 * Collects device location in short listening rounds and keeps the latest coarse and fine fixes,
 * with street address and postal code, in static fields that other code reads through the static
 * getters. Each start command, if no round is active and both location permissions are granted,
 * registers for updates from every provider and starts a low-priority thread that ends the round
 * after one minute, or sooner when a GPS fix interrupts it. Every fix is handed to an
 * AddressFinder thread, which geocodes it and writes the matching coarse or fine fields with a
 * fresh timestamp. A repeating alarm restarts the service every five minutes, and the recent
 * getters return only values stamped within that same window.
 */
package com.cynevan.selfregistrationvms;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GPSService extends Service implements LocationListener, Runnable {

    /**
     * Type selectors for the getters and AddressFinder; ANY, like any value other than COARSE or
     * FINE, takes the default branch, which chooses between the fine and coarse fix.
     */
    protected static final int ANY = 1;
    protected static final int COARSE = 2;
    protected static final int FINE = 3;
    /**
     * Serves both as the recency window of the getRecent methods and as the alarm interval: 300 s
     * is five minutes.
     */
    private static final int recentSeconds = 300;

    /**
     * Written by AddressFinder threads, which replace the whole group on each geocoded fix; the
     * timestamp is always set together with the coordinates and address, so it marks when they
     * were last written.
     */
    protected static Calendar coarseLastUpdated;
    protected static double coarseLatitude;
    protected static double coarseLongitude;
    protected static String coarseAddress ;
    protected static String coarsePostalCode ;

    protected static Calendar fineLastUpdated;
    protected static double fineLatitude;
    protected static double fineLongitude;
    protected static String fineAddress ;
    protected static String finePostalCode ;

    private LocationManager locationManager;
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    // "Running" flag
    private volatile boolean running = false;
    /**
     * The listening thread of the current round; onLocationChanged interrupts it to end the round
     * early once GPS has answered.
     */
    private volatile Thread thread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("output", "GPS Service created");
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        /* Ask the Alarm Manager to call this service so that it is running again in the future */
        Intent i = new Intent(this, GPSService.class);
        alarmPendingIntent = PendingIntent.getService(this, 0, i, 0);
        // Repeats every recentSeconds * 1000 = 300000 ms; each firing calls onStartCommand again,
        // which starts a new round only if the last one has ended. onDestroy cancels it.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                450000L,
                recentSeconds * 1000,
                alarmPendingIntent);

        // Both timestamps start at a fixed moment years in the past, so the getRecent methods
        // return zeros or empty strings until a real fix is written.
        coarseLastUpdated = Calendar.getInstance();
        coarseLastUpdated.set(2013, 1, 1);
        fineLastUpdated = Calendar.getInstance();
        fineLastUpdated.set(2013, 1, 1);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("output", "GPS Service starting");
        // Prevent the service from running more than once
        if (!running) {
            //check for permission
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i("output", "No GPS permission allowed");
            }
            else {
                Log.i("output", "GPS Service running");
                // Set before registering, so a start command that arrives during this round is
                // only logged; run() clears it when the round ends.
                running = true;
                List<String> providers = locationManager.getAllProviders();
                for (int i = 0; i < providers.size(); i++) {
                    // Minimum time and distance of zero ask each provider for every update it has;
                    // the callbacks arrive on the thread that called this, the service's main
                    // thread.
                    locationManager.requestLocationUpdates(providers.get(i), 0, 0, this);
                }
                thread = new Thread(this);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        } else
            Log.i("output", "GPS Service already running");


        // Restart the service if it is killed
        return Service.START_STICKY;
    }

    public void run() {
        try {
            // Listens for one minute; an interrupt from onLocationChanged after a GPS fix cuts the
            // wait short and falls through to the cleanup.
            Thread.sleep(1 * 1000 * 60);
        } catch (InterruptedException ignored) {
        }
        // Null once the service is destroyed; onDestroy has removed the updates then.
        LocationManager manager = locationManager;
        if (manager != null)
            manager.removeUpdates(this);
        // Cleared before running, so a round started right after keeps its own thread.
        thread = null;
        running = false;
    }

    @Override
    public void onDestroy() {
        Log.i("output", "GPS Service destroying");
        // The fixes stop with the service.
        locationManager.removeUpdates(this);
        locationManager = null;
        // Cancelling the alarm stops the five-minute restarts once the service is gone.
        alarmManager.cancel(alarmPendingIntent);
        alarmManager = null;
        super.onDestroy();
    }

    /**
     * Returns {latitude, longitude}, or {0, 0} when the chosen fix is older than recentSeconds.
     * For the default type the newer of the two fixes is used, and only if it is recent; equal
     * timestamps match neither branch. Example: fine written 400 s ago and coarse 100 s ago gives
     * the coarse pair; with fine newer but 400 s old, zeros come back.
     */
    public static double[] getRecentCoordinates(int type) {
        double[] ans = {0.0 , 0.0};
        // get time of 5 min earlier... we get last "recent" coordinates according to type as specified...
        Calendar earliest = Calendar.getInstance();
        earliest.add( Calendar.SECOND, -1 * recentSeconds);

        switch (type) {
            case COARSE:
                if( coarseLastUpdated.after(earliest) ){
                    ans[0] = coarseLatitude;
                    ans[1] = coarseLongitude;
                }
                break;
            case FINE:
                if( fineLastUpdated.after(earliest) ){
                    ans[0] = fineLatitude;
                    ans[1] = fineLongitude;
                }
                break;
            default:
                if( fineLastUpdated.after(coarseLastUpdated) && coarseLastUpdated.before(fineLastUpdated) ){
                    if( fineLastUpdated.after(earliest) ){
                        ans[0] = fineLatitude;
                        ans[1] = fineLongitude;
                    }
                }
                else if( coarseLastUpdated.after(fineLastUpdated) && fineLastUpdated.before(coarseLastUpdated) ){
                    if( coarseLastUpdated.after(earliest) ){
                        ans[0] = coarseLatitude;
                        ans[1] = coarseLongitude;
                    }
                }
        }

        return ans;
    }

    /**
     * Ignores age. For the default type, a latitude of exactly zero counts as no fix, since
     * AddressFinder skips such coordinates; negative latitudes are valid fixes.
     */
    public static double[] getCoordinates(int type) {
        // COARSE and FINE return the stored pair as it is, which is zeros before any fix has been
        // written.
        switch (type) {
            case COARSE:
                return new double[]{coarseLatitude, coarseLongitude};
            case FINE:
                return new double[]{fineLatitude, fineLongitude};
            default:
                if( fineLatitude != 0 )
                    return new double[]{fineLatitude, fineLongitude};
                else if( coarseLatitude != 0 )
                    return new double[]{coarseLatitude, coarseLongitude};
                else
                    return new double[]{0.0 , 0.0};
        }
    }

    /**
     * Same choice as getRecentCoordinates but returns {address, postal code}; a stale fix gives
     * two empty strings, and a recent one may also carry empty strings when geocoding gave up
     * after its retries.
     */
    public static String[] getRecentAddress(int type) {
        String[] ans = {"" , ""};
        // get time of 5 min earlier... we get last "recent" coordinates according to type as specified...
        Calendar earliest = Calendar.getInstance();
        earliest.add( Calendar.SECOND, -1 * recentSeconds);

        switch (type) {
            case COARSE:
                if( coarseLastUpdated.after(earliest) ){
                    ans[0] = coarseAddress;
                    ans[1] = coarsePostalCode;
                }
                break;
            case FINE:
                if( fineLastUpdated.after(earliest) ){
                    ans[0] = fineAddress;
                    ans[1] = finePostalCode;
                }
                break;
            default:
                if( fineLastUpdated.after(coarseLastUpdated) && coarseLastUpdated.before(fineLastUpdated) ){
                    if( fineLastUpdated.after(earliest) ){
                        ans[0] = fineAddress;
                        ans[1] = finePostalCode;
                    }
                }
                else if( coarseLastUpdated.after(fineLastUpdated) && fineLastUpdated.before(coarseLastUpdated) ){
                    if( coarseLastUpdated.after(earliest) ){
                        ans[0] = coarseAddress;
                        ans[1] = coarsePostalCode;
                    }
                }
        }
        return ans;
    }

    /**
     * Chooses by latitude, not by timestamp, so it returns the pair that belongs to the fix
     * getCoordinates would return. COARSE and FINE return the stored fields directly, which are
     * null until AddressFinder first writes them.
     */
    public static String[] getAddress(int type) {
        switch (type) {
            case COARSE:
                return new String[]{coarseAddress, coarsePostalCode};
            case FINE:
                return new String[]{fineAddress, finePostalCode};
            default:
                if( fineLatitude != 0 )
                    return new String[]{fineAddress, finePostalCode};
                else if( coarseLatitude != 0 )
                    return new String[]{coarseAddress, coarsePostalCode};
                else
                    return new String[]{"" , ""};
        }
    }

    /**
     * Returns the stored Calendar itself; a caller that modifies it changes the timestamp the
     * getters compare against.
     */
    public static Calendar getFineLastUpdated() { return fineLastUpdated; }

    public static Calendar getCoarseLastUpdated() { return coarseLastUpdated; }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("output",  "Type: " + location.getProvider() + ", Location time: " +
                new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(location.getTime())) + "\n");
        // Any provider other than GPS, such as network, counts as a coarse fix. A GPS fix ends the
        // round: all updates are removed and the listening thread is woken so it clears the
        // running flag at once.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // we got fine GPS coordinates...
            locationManager.removeUpdates(this);
            // Read once, because run() clears the field on its own thread.
            Thread listening = thread;
            if (listening != null) {
                listening.interrupt();
            }
            // Geocoding can block, so it runs on its own thread rather than on this callback's
            // thread.
            new AddressFinder(location.getLatitude(), location.getLongitude(), this, FINE);
        } else {
            // we got approximate address...
            new AddressFinder(location.getLatitude(), location.getLongitude(), this, COARSE);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Geocodes one fix on a background thread started by its constructor and publishes the result
     * into the outer class's static coarse or fine fields; its own thread field shadows the outer
     * one and is never seen by onLocationChanged.
     */
    private class AddressFinder implements Runnable {
        private GPSService gpsService ;
        private Thread thread ;
        private double latitude ;
        private double longitude ;
        private int type ;

        AddressFinder(double latitude, double longitude, GPSService gpsService, int type) {
            this.latitude = latitude ;
            this.longitude = longitude ;
            this.gpsService = gpsService ;
            this.type = type ;
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        public void run() {
            // A coordinate of exactly zero on either axis is treated as no fix, and nothing is
            // written, so the stored values and timestamp stay as they were.
            if(latitude != 0.0 && longitude != 0.0) {
                List<Address> addresses = null;
                // Up to 15 lookups with a one-second sleep after each failure: after the 15th
                // failure retry reaches 0, the fix is stored with empty address strings and the
                // loop ends, so at most 14 sleeps occur.
                int retry = 15;
                do {
                    try {
                        Geocoder geocoder = new Geocoder(gpsService, Locale.ENGLISH);
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    }
                    catch(Exception e1){
                        Log.i("output", "Address finder error: " + e1.getMessage());
                    }
                    // A lookup that threw on the first attempt leaves addresses null, and a lookup
                    // with no match gives an empty list; both count as a failed attempt.
                    if(addresses != null && addresses.size() > 0){
                        Log.i("output", "Address acquired, ending...");
                        Address address = addresses.get(0);
                        // Any type other than FINE writes the coarse group. The stored address
                        // joins feature name and thoroughfare with a space, and a null part
                        // becomes the text null.
                        if( type != FINE ){
                            coarseLastUpdated = Calendar.getInstance();
                            coarseLatitude = latitude;
                            coarseLongitude = longitude ;
                            coarseAddress = address.getFeatureName() + " " + address.getThoroughfare();
                            coarsePostalCode = address.getPostalCode();
                        }
                        else{
                            fineLastUpdated = Calendar.getInstance();
                            fineLatitude = latitude;
                            fineLongitude = longitude;
                            fineAddress = address.getFeatureName() + " " + address.getThoroughfare();
                            finePostalCode = address.getPostalCode();
                        }
                        Log.i("output", "Street address: " + address.getFeatureName() + " " + address.getThoroughfare());
                        Log.i("output", "Postal code: " + address.getPostalCode());
                        break;
                    }
                    else {
                        if (--retry == 0) {
                            Log.i("output", "Timeout, ending Address finder...");
                            if( type != FINE ){
                                coarseLastUpdated = Calendar.getInstance();
                                coarseLatitude = latitude;
                                coarseLongitude = longitude ;
                                coarseAddress = "";
                                coarsePostalCode = "";
                            }
                            else{
                                fineLastUpdated = Calendar.getInstance();
                                fineLatitude = latitude;
                                fineLongitude = longitude;
                                fineAddress = "";
                                finePostalCode = "";
                            }
                        }
                        else {
                            Log.i("output", "Retrying Address finder, 1 sec sleep");
                            try {
                                // An interrupt only shortens this wait; the retry count alone
                                // decides when the loop stops.
                                Thread.sleep(1000);
                            } catch (InterruptedException e2) {
                                Log.i("output", "GPS InterruptedException:" + e2.getMessage());
                            }
                        }
                    }
                } while (retry > 0);
            }
        }
    }
}
