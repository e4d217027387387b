/*
 * Home screen of a visitor self-registration kiosk, which runs a fixed startup sequence in
 * onResume: permissions, device UUID and folders, location services, location code, data sync,
 * then an account check. The switch over state has no breaks between steps, so each finished step
 * advances state and drops into the next one. A step that must wait for the user returns early,
 * and the next onResume restarts at that step. Sync registers the handler with Updater and starts
 * NSyncService, whose messages later update the progress dialog, unregister the handler and set
 * state. Buttons lead to check-in or check-out, and holding the app logo for more than three
 * seconds opens UpdatePanel.
 */
package com.cynevan.selfregistrationvms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class Activity_In_Out extends BaseActivity {

    /**
     * Startup steps in the order onResume walks them; the cases fall through, so these values must
     * stay in this order.
     */
    private static final int INIT = 0;
    private static final int CHECK_GPS = 1;
    private static final int CONFIG_CODE = 2;
    private static final int SYNC = 3;
    private static final int CHECK_VALID = 4;
    private static final int DONE = 5;

    /**
     * Static, so it is reachable through the class; created in onCreate and set to null in
     * onDestroy.
     */
    protected static SleepController sleepController;

    ImageView imgIrep;
    /**
     * Time in milliseconds of the last ACTION_DOWN on the app logo, compared on ACTION_UP against
     * longClickDuration.
     */
    private long then;
    private final int longClickDuration = 3000;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    private ProgressDialog progressDialog;
    private AlertDialog alert;
    private AlertDialog infoDialog;

    /**
     * Plain instance field that is not saved in a Bundle, so a recreated activity starts again
     * from INIT.
     */
    private int state = INIT;

    // Receives sync progress and results posted by NSyncService through Updater
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            // The no-argument Handler is bound to the thread that builds this activity, the UI
            // thread, so dialogs can be touched here directly.
            switch(msg.what){
                case Updater.GENERIC_ERROR:

                    // A final result unregisters the handler so no later message from the service
                    // reaches it.
                    Updater.unregisterClient(handler);
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    infoDialog.dismiss();
                    // CHECK_VALID makes the next onResume re-check the stored key and status
                    // instead of starting another sync.
                    state = CHECK_VALID;

                    alert.setMessage("System error, do contact Acme Helpdesk.");
                    alert.show();

                    break;

                case Updater.NO_NETWORK:

                    Updater.unregisterClient(handler);
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    infoDialog.dismiss();
                    state = CHECK_VALID;

                    alert.setMessage("No connection available, try somewhere with better signal.");
                    alert.show();

                    break;

                case Updater.SYNC_PROGRESS_UPDATE:

                    // The service sends its progress text in the message's data bundle under the
                    // key "progress".
                    String progress = msg.getData().getString("progress");
                    progressDialog.setMessage(progress);

                    break;

                case Updater.CONNECTION_TIMEOUT:

                    Updater.unregisterClient(handler);
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // State is left unchanged here, so the next onResume resumes from whatever
                    // step it held.
                    alert.setMessage("Unable to connect server, check reception and try again.");
                    alert.show();

                    break;

                case Updater.SYNC_SUCCESS:

                    // The try guards the dismiss call, so a dismiss that throws cannot stop the
                    // rest of the success handling.
                    try {
                        progressDialog.dismiss();
                    }catch(Exception ignored){}

                    Updater.unregisterClient(handler);
                    Utility.playNotification(getApplicationContext());

                    state = CHECK_VALID;

                    // An empty string means no logo is stored. Spaces are encoded because the file
                    // name becomes part of a URL path, so "My Logo.png" loads from
                    // ".../Img/My%20Logo.png".
                    String companyLogo = Database.getCompanyLogo(Activity_In_Out.this);

                    if (!companyLogo.equals("")){
                        ImageView imgCompanyLogo = findViewById(R.id.in_out_client_logo);
                        Picasso.get()
                                .load(Utility.getServerString() + "Img/" + companyLogo.replace(" ", "%20"))
                                .into(imgCompanyLogo, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(Exception e) {

                                    }
                                });
                    }

                    break;

                case Updater.INVALID_CONFIG_CODE:

                    Updater.unregisterClient(handler);

                    try {
                        progressDialog.dismiss();

                        // Sends the flow back to the code step and reopens the dialog, whose
                        // submit button saves the new code and syncs again.
                        state = CONFIG_CODE;

                        Toast.makeText(getApplicationContext(),
                                "Invalid location code!",
                                Toast.LENGTH_LONG).show();

                        ShowConfigCodeDialog();
                    }catch(Exception ignored){}

                    Utility.playNotification(getApplicationContext());

                    break;
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_out);

        initToolbar();

        // Private "Preferences" file; onResume writes the screen size into it during INIT.
        settings = getSharedPreferences("Preferences", MODE_PRIVATE);

        // One shared dialog is reused for every sync error; each case only changes the message
        // before calling show.
        alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Self Registration VMS");
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) -> {
            dialog.dismiss();

            // Ok closes the whole screen when the stored config code status is "false", so an
            // unconfigured kiosk does not stay on this page.
            if (Database.getConfigCodeStatus(this).equals("false")){
                Activity_In_Out.this.finish();
            }
        });

        infoDialog = new AlertDialog.Builder(this).create();
        infoDialog.setTitle("Self Registration VMS");
        infoDialog.setCancelable(false);

        //Call for update panel
        imgIrep = findViewById(R.id.in_out_app_logo);
        // Returning true for ACTION_DOWN keeps the gesture coming to this listener, so the
        // matching ACTION_UP arrives and the hold time can be measured.
        imgIrep.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                then = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // For example, down at 10000 ms and up at 13500 ms gives 3500 > 3000, which opens
                // UpdatePanel; a hold of exactly 3000 ms counts as a short click.
                if (System.currentTimeMillis()-then > longClickDuration){
                    Intent intent = new Intent(getBaseContext(), UpdatePanel.class);
                    startActivity(intent);
                    return false;
                }
                else{
                    System.out.println("Short Click has happened...");
                    return false;
                }
            }

            return true;
        });

        //Initialize sleep controller constructor.
        sleepController = new SleepController(getApplicationContext());
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume(){

        super.onResume();

        // There are no breaks between the steps. A step that returns early leaves state pointing
        // at itself, so returning from location settings, for example, repeats only the location
        // check.
        switch (state){

            case INIT:

                // Without permissions state stays INIT, so the whole sequence repeats on the next
                // resume.
                if (!hasRequiredPermissions()) return;

                state = CHECK_GPS;

                // An empty cache value means no UUID exists yet, so it is generated once and
                // reused afterwards.
                if (Database.getCache(this, "UUID").equals("")){
                    Database.insertToCache(this, "UUID", UUID.randomUUID().toString());
                    Log.i("New UUID", Database.getCache(this, "UUID"));
                }
                else{
                    Log.i("Exist UUID", Database.getCache(this, "UUID"));
                }

                // mkdirs also creates missing parent folders; its boolean result is not checked.
                File cache_dir = new File(Utility.getCacheDir());
                if (!cache_dir.exists()) {
                    cache_dir.mkdirs();
                }

                File temp_dir = new File(Utility.getTempDir());
                if (!temp_dir.exists()) {
                    temp_dir.mkdirs();
                }

                File file_dir = new File(Utility.getFileDir());
                if (!file_dir.exists()) {
                    file_dir.mkdirs();
                }

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

                editor = settings.edit();

                if (wm != null) {
                    // Screen size in pixels, kept under displayWidth and displayHeight in the
                    // "Preferences" file.
                    editor.putInt("displayWidth", wm.getDefaultDisplay().getWidth());
                    editor.putInt("displayHeight", wm.getDefaultDisplay().getHeight());
                    editor.apply();
                }

                // If the package lookup fails, version stays empty and the label ends in "v".
                String version = "";
                try {
                    version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e){
                    Log.i("error", e.toString());
                }

                TextView txt_version = findViewById(R.id.in_out_txt_version);
                txt_version.setText("Powered by: Acme Solutions v" + version);

            case CHECK_GPS:

                // Returning here leaves state at CHECK_GPS, so location is checked again after the
                // user comes back from the settings screen.
                if (!Utility.isLocationEnabled(Activity_In_Out.this)) {

                    AlertDialog alertDialog = new AlertDialog.Builder(Activity_In_Out.this).create();
                    alertDialog.setTitle("Self Registration VMS");
                    alertDialog.setMessage("Please enable GPS to continue");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                            (dialog, which) -> {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            });
                    alertDialog.show();

                    return;
                }

                // State moves on before GPSService starts, so later resumes begin at CONFIG_CODE
                // and do not start the service again.
                state = CONFIG_CODE;

                startService(new Intent(this, GPSService.class));

            case CONFIG_CODE:

                // With no stored code the dialog opens and this pass stops; the dialog's submit
                // button calls Sync itself rather than going back through state.
                if (Database.getConfigCode(this).equals("")){
                    ShowConfigCodeDialog();
                    return;
                }

                state = SYNC;

            case SYNC:

                // Sync only starts the service and returns at once, so the code falls into
                // CHECK_VALID straight away, using the key and status already stored. When
                // offline, the sync step is skipped.
                if (Utility.isConnected(this))
                    Sync();
                else
                    state = CHECK_VALID;

            case CHECK_VALID:

                String api_key = Database.getApiKey(this);
                String app_status = Database.getAppStatus(this);

                // The account counts as disabled when the API key is empty or the status is
                // anything other than "true". The break leaves state unchanged, and Ok closes the
                // screen.
                if (api_key.equals("") || !app_status.equals("true")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(Activity_In_Out.this).create();
                    alertDialog.setTitle("Self Registration VMS");
                    alertDialog.setMessage("Sorry, your account has been disabled! Please contact Acme helpdesk for more information.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                            (dialog, which) -> {
                                dialog.dismiss();
                                Activity_In_Out.this.finish();
                            });
                    alertDialog.show();
                    break;
                }

                state = DONE;

            case DONE: break;
        }
    }

    @Override
    public void onDestroy(){
        sleepController = null;
        // A sync still running must not post its result to this destroyed screen.
        Updater.unregisterClient(handler);
        super.onDestroy();
    }

    public void onCheckIn(View v) {

        // Terms are shown unless the cached "T&C" value is exactly "No", so an empty or missing
        // value also shows them.
        if (!Database.getCache(this, "T&C").equals("No")) {
            Intent intent = new Intent(getBaseContext(), Activity_Term_Conditions.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getBaseContext(), Activity_Appointment_New_Sel.class);
            startActivity(intent);
        }
    }

    public void onCheckOut(View v) {
        Intent intent = new Intent(getBaseContext(), Activity_Checkout_Scan.class);
        startActivity(intent);
    }

    public void onExit(View v){
        finish();
    }

    /**
     * Back does the same as the Exit button and closes the screen.
     */
    @Override
    public void onBackPressed() {
        this.onExit(null);
    }

    Button btnLocationCancel, btnLocationSubmit;
    EditText txtlocationCode;

    /**
     * Non-cancelable, untitled dialog that asks for the location code; its Cancel button closes
     * the whole activity.
     */
    private void ShowConfigCodeDialog(){

        final Dialog cd = new Dialog(this);
        cd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cd.setContentView(R.layout.location_layout);
        cd.setCancelable(false);

        WindowManager.LayoutParams WMLP = new WindowManager.LayoutParams();

        if (cd.getWindow() != null)
            WMLP.copyFrom(cd.getWindow().getAttributes());

        // Wrap-content size is applied to the window after show() below, once the dialog's window
        // is set up.
        WMLP.width = WindowManager.LayoutParams.WRAP_CONTENT;
        WMLP.height = WindowManager.LayoutParams.WRAP_CONTENT;

        txtlocationCode = cd.findViewById(R.id.location_code_text);
        btnLocationCancel= cd.findViewById(R.id.location_cancel_button);
        btnLocationSubmit = cd.findViewById(R.id.location_next_button);

        btnLocationCancel.setOnClickListener(v -> {
            cd.cancel();
            finish();
        });

        btnLocationSubmit.setOnClickListener(v -> {

            // Input is trimmed, so a code of only spaces is treated as blank and the dialog stays
            // open.
            String LocationCode = txtlocationCode.getText().toString().trim();

            if (LocationCode.equals("")) {
                Toast.makeText(getApplicationContext(),
                        "Please enter location code!",
                        Toast.LENGTH_LONG).show();
                return;
            }

            cd.cancel();

            // The trimmed code is saved before Sync, because the sync service runs with the stored
            // code.
            Database.UpdateConfigCode(this, txtlocationCode.getText().toString().trim());

            Sync();

        });

        cd.show();
        Objects.requireNonNull(cd.getWindow()).setAttributes(WMLP);
    }

    private void Sync(){

        // While NSyncService.running is true, nothing happens: no second service start, no
        // progress dialog and no handler registration.
        if(!NSyncService.running){

            Updater.registerClient(handler);
            // Indeterminate and non-cancelable; only the handler's result messages dismiss it.
            progressDialog = ProgressDialog.show(this, "Syncing...", "Connecting...", true);
            progressDialog.setCancelable(false);

            startService(new Intent(this, NSyncService.class));
        }
    }

    @Override
    protected String[] getRequiredPermissions() {

        return new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET,
                Manifest.permission.NFC,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.VIBRATE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        };
    }

    @Override
    protected String getPermissionString() {
        // Short, readable summary of the permission groups listed above.
        return "Camera, Storage, Phone State, GPS Location & Recording";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.in_out_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Manual sync from the menu. Offline, it shows the shared alert, whose Ok closes the
        // screen when the config code status is "false".
        if (item.getItemId() == R.id.sync_option){

            if (Utility.isConnected(this))
                Sync();
            else {
                alert.setMessage("Failed! It's no internet connection! please try later.");
                alert.show();
            }
            return true;
        }

        return false;
    }

    private void initToolbar() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The toolbar from the layout becomes the action bar, so onCreateOptionsMenu inflates its
        // items into it.
        this.setSupportActionBar(myToolbar);
        Utility.setSystemBarColor(this);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.app_name);
        }
    }
}
