/*
 * Static helpers used across the app: version and storage paths, network and location checks,
 * device-ID lookup, a hashed key, stream copying, root detection, NRIC trimming, status-bar
 * styling and server addresses. Most methods stand alone. isRooted tries a file check and then a
 * package listing run through execRuntime. GetImei falls back to getSerial when the telephony ID
 * is missing. getApiString and getServerString read JVM system properties on every call. Failures
 * are mostly swallowed and come back as empty strings, null or false rather than as exceptions.
 */
package com.cynevan.selfregistrationvms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
    /**
     * Raw input to hash in getKey; callers only ever receive its SHA-1 hex digest, never this
     * string.
     */
    private static final String key = "YOUR_SECURITY_HANDLER_KEY";
    private static final String dbName = "self_registration_vmsDB";
    private static final String appName = "self_registration_vms";

    /**
     * Defaults returned by getApiString and getServerString when the matching system property is
     * unset.
     */
    private static final String IREPSECURITY_API_SERVERSTRING = "https://www.vms-server.example/rest/api/";
    private static final String IREPSECURITY_SERVERSTRING = "https://www.vms-server.example/";

    static String getVersionNumber(Context context) {
        String version = "";
        try {
            // Flag 0 requests no extra package details, since only versionName is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the method returns the initial empty string.
            Log.i("error", e.toString());
        }
        return version;
    }

    static String getCacheDir() {
        // The three directories share one folder on external storage, and each path ends in a
        // slash so callers can append a file name directly; nothing is created here.
        return Environment.getExternalStorageDirectory().getPath() + "/iREP_SR_VMS/cache/";
    }

    static String getTempDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/iREP_SR_VMS/temp/";
    }

    static String getFileDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/iREP_SR_VMS/files/";
    }

    static boolean isConnected(Context context) {
        ConnectivityManager connectivitymanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // first and yields false.
        return networkinfo != null && networkinfo.isConnected();
    }

    /***************************************
     * Hashing and String Manipulation Methods
     **************************************/
    protected static String getKey() {
        // Hashes again on each call; the result is 40 uppercase hex characters (20 SHA-1 bytes,
        // two characters each), or null if SHA-1 is unavailable.
        return hash(key);
    }

    private static String hash(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getBytes uses the platform default charset, so any non-ASCII characters hash
            // according to that encoding.
            byte[] bytes = value.getBytes();
            md.update(bytes, 0, bytes.length);
            value = bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            value = null;
        }
        return value;
    }

    private static String bytesToHex(byte[] b) {
        char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        char[] buf = new char[b.length * 2];
        for (int j = 0; j < b.length; j++) {
            // Masking with 0xff turns a signed byte into 0..255; byte -1 becomes 255, whose high
            // and low nibbles both map to 'F'.
            int v = b[j] & 0xff;
            buf[j * 2] = hexDigit[v >>> 4];
            buf[j * 2 + 1] = hexDigit[v & 0xf];
        }
        return new String(buf).toUpperCase();
    }

    /***************************************
     * Android Utility Methods
     **************************************/
    @SuppressLint("HardwareIds")
    static String GetImei(Context context) {
        String deviceid = "";
        try {
            // Without READ_PHONE_STATE every lookup is skipped and "" is returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // From Android O, MEID is read for CDMA phones and IMEI for GSM phones; any other
                // phone type leaves the ID as "".
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (TelephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        deviceid = TelephonyMgr.getMeid();
                    } else if (TelephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                        deviceid = TelephonyMgr.getImei();
                    }
                } else {
                    deviceid = TelephonyMgr.getDeviceId();
                }

                // A null ID or this fixed value is replaced by getSerial's result; an empty ID
                // from an unmatched phone type is kept as "".
                if (deviceid == null || deviceid.equals("012345678912345")) {
                    deviceid = getSerial();
                }
            }
        } catch (Exception ignore) {
        }
        // Any exception during lookup is ignored and the ID gathered so far is returned, which
        // starts as "".
        return deviceid;
    }

    @SuppressLint({"HardwareIds", "PrivateApi"})
    private static String getSerial() {
        String serial = "";
        try {
            // android.os.SystemProperties is not in the public SDK, so it is reached by
            // reflection; get(key, default) yields "unknown" when the property is absent, which
            // triggers the Build.SERIAL fallback.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) get.invoke(c, "ril.serialnumber", "unknown");
            if (serial.equals("unknown")) {
                serial = Build.SERIAL;
            }
        } catch (Exception e) {
            // On any reflection error the serial stays "", which GetImei then returns.
            System.out.println("Some error occured : " + e.getMessage());
        }
        return serial;
    }

    static void playNotification(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.notification);
        // The player releases itself when playback completes, so the caller does not need to keep
        // a reference.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    static boolean isLocationEnabled(Context context) {
        // LOCATION_MODE is read only from KitKat on; older releases instead treat a non-empty
        // allowed-providers list as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode;
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing setting counts as location off.
                return false;
            }

            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    static void CopyStream(InputStream is, OutputStream os) {
        final int bufferSize = 1024;
        try {
            byte[] bytes = new byte[bufferSize];
            // Reads up to 1024 bytes at a time until read returns -1; neither stream is closed, so
            // the caller owns both, and any exception stops copying silently with partial output
            // left written.
            for (; ; ) {
                int count = is.read(bytes, 0, bufferSize);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    /*************************************
     *
     * ROOT CHECKING
     *
     */
    protected static boolean isRooted() {
        //CheckRoot Method 1
        boolean found = checkRootMethod1();

        //CheckRoot Method 2
        if (!found) {
            // The package listing runs only when the Superuser APK is absent, since a hit from
            // either check means rooted.
            found = checkRootMethod2();
        }

        return found;
    }

    private static boolean checkRootMethod1() {
        try {
            File file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception ignore) {
        }
        return false;
    }

    private static boolean checkRootMethod2() {
        String[] test = {};
        // No stdin lines are sent besides "exit". Any stdout text counts as rooted, and so does an
        // error string from execRuntime such as "ERROR: IOException"; only an empty result gives
        // false.
        String result = execRuntime("pm list packages superuser", test);
        if (result.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs command and writes each of the inputs, then "exit", to its stdin. It then waits for the
     * process to end and returns stdout, or "ERROR: " followed by stderr when stderr has any text.
     */
    private static String execRuntime(String command, String[] inputs) {
        Process process = null;
        OutputStream out = null;
        InputStream in = null;
        InputStream err = null;
        StringBuilder response = new StringBuilder();
        StringBuilder error = new StringBuilder();

        try {
            process = Runtime.getRuntime().exec(command);

            // get output stream and write input
            out = new DataOutputStream(process.getOutputStream());
            // The cast exposes writeBytes, which writes the low byte of each char followed by the
            // newline.
            DataOutputStream os = (DataOutputStream) out;
            for (String tmpCmd : inputs) {
                os.writeBytes(tmpCmd + "\n");
            }
            // "exit" follows the inputs so that a shell reading stdin stops and waitFor can
            // return.
            os.writeBytes("exit\n");
            os.flush();
        } catch (IOException e) {
            return "ERROR: IOException";
        }

        try {
            // Blocks until the process ends; an interruption returns "ERROR".
            process.waitFor();
        } catch (InterruptedException e) {
            return "ERROR";
        }

        if (process.getInputStream() != null) {
            in = process.getInputStream();
            err = process.getErrorStream();
            out = process.getOutputStream();
            int c;
            try {
                // stdout is read to its end before stderr, one byte at a time, with each byte cast
                // to a char.
                while ((c = in.read()) != -1) {
                    response.append((char) c);
                }

                while ((c = err.read()) != -1) {
                    error.append((char) c);
                }

                in.close();
                err.close();
                out.close();
            } catch (IOException ex) {
                // A read failure returns "", which checkRootMethod2 treats as not rooted.
                return "";
            }
            process.destroy();
        }

        // Any stderr text takes precedence over stdout and is returned with the "ERROR: " prefix.
        if (error.length() > 0) {
            return "ERROR: " + error.toString();
        } else {
            return response.toString();
        }
    }

    static String getLast4CharatersOfNric(String nric) {
        // Lengths 5 to 9 keep the last four characters, so "S1234567A" gives "567A". Length 10 or
        // more takes indices 5 to 8, so "ABCDE12345" gives "1234". Length 4 or less is returned
        // unchanged, and a null nric throws.
        int len = nric.length();
        if (len > 4 && len < 10) {
            nric = nric.substring(len - 4, len);
        } else {
            if (len >= 10) {
                nric = nric.substring(5, 9);
            }
        }
        return nric;
    }

    static void setSystemBarColor(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            // System bar backgrounds must be enabled and translucent status cleared for
            // setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(act.getResources().getColor(R.color.action_bar));
        }
    }

    // The system properties vms.api and vms.server point the app at another server.
    static String getApiString() {
        return System.getProperty("vms.api", IREPSECURITY_API_SERVERSTRING);
    }

    static String getAppName() {
        return appName;
    }

    static String getDBName() {
        return dbName;
    }

    static String getServerString() {
        return System.getProperty("vms.server", IREPSECURITY_SERVERSTRING);
    }
}
