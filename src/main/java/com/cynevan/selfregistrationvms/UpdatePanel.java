/*
 * Displays the panel's ID, app version and location code, and lets an operator flip feature
 * toggles. Each toggle writes a "Yes"/"No" string into the Database cache under a fixed key the
 * moment it changes. onCreate attaches each toggle's listener before reading the cached value
 * back, so restoring a checked state fires the listener and rewrites that value. The main and
 * settings scroll views share one screen and are swapped by visibility. The update button opens
 * the app's store page, while the nested downloadAPK task fetches an APK into the file directory
 * and launches the package installer.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UpdatePanel extends AppCompatActivity {
    /**
     * Each toggle is bound to one cache key in onCreate; several use inverted polarity, where
     * checked stores "No".
     */
    ToggleButton btnBle, btnVmsStand, btnTcBefore, btnTcAfter, btnNRICMandatory,
                btnSetOnlyMobileNumMandatory, btnTemperature, btnFrom, btnPurpose,
                btnDestination, btnDetailedDestination, btnPassId;
    double version;
    private ProgressDialog progress;
    /**
     * main_layout and settings_layout fill the same screen; onSettings and onSettingsReturn keep
     * exactly one of them visible.
     */
    ScrollView main_layout;
    ScrollView settings_layout;

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_panel);

        main_layout = findViewById(R.id.update_panel_main_layout);
        settings_layout = findViewById(R.id.update_panel_settings_layout);

        TextView txtID = findViewById(R.id.update_panel_id_text);
        // Html.fromHtml renders the <b> tags so the value appears bold; the inserted value is not
        // escaped, so any markup in it is rendered too.
        txtID.setText(Html.fromHtml("Panel ID: <b>" + Utility.GetImei(getApplicationContext()) + "</b>"));

        TextView txtVersion = findViewById(R.id.update_panel_version_text);
        txtVersion.setText(Html.fromHtml("Version: <b>" + Utility.getVersionNumber(UpdatePanel.this) + "</b>"));

        TextView txtConfCode = findViewById(R.id.update_panel_location_code_text);
        txtConfCode.setText(Html.fromHtml("Location Code: <b>" + Database.getConfigCode(UpdatePanel.this) + "</b>"));

        btnBle = findViewById(R.id.bleBtn);
        // The listener is registered before the state is restored, so setChecked(true) below, on a
        // button that starts unchecked, fires it and writes "Yes" back to the cache.
        btnBle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "BLE_TMM", "Yes");
            }else{
                Database.insertToCache(UpdatePanel.this, "BLE_TMM", "No");
            }
        });
        String bleValue = Database.getCache(UpdatePanel.this, "BLE_TMM");
        // Any cached value other than exactly "No" shows the toggle checked.
        if(!bleValue.equals("No")){
            btnBle.setChecked(true);
        }else {
            btnBle.setChecked(false);
        }

        btnPassId = findViewById(R.id.btnPassId);
        btnPassId.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "PASS_ID_MANDATORY", "Yes");
            }else{
                Database.insertToCache(UpdatePanel.this, "PASS_ID_MANDATORY", "No");
            }
        });
        String passIdValue = Database.getCache(UpdatePanel.this, "PASS_ID_MANDATORY");
        if(!passIdValue.equals("No")){
            btnPassId.setChecked(true);
        }else {
            btnPassId.setChecked(false);
        }

        btnVmsStand = findViewById(R.id.vmsStandBtn);
        // Inverted mapping: checked stores "No" and unchecked stores "Yes".
        btnVmsStand.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                Database.insertToCache(UpdatePanel.this, "VMS_STAND", "No");
            }else{
                Database.insertToCache(UpdatePanel.this, "VMS_STAND", "Yes");
            }
        });
        String vmsStand = Database.getCache (UpdatePanel.this, "VMS_STAND");
        // Checked unless the cached value is exactly "Yes", matching the inverted listener above.
        if(!vmsStand.equals("Yes")){
            btnVmsStand.setChecked(true);
        }else {
            btnVmsStand.setChecked(false);
        }

        btnNRICMandatory = findViewById(R.id.btnNRICMandatory);
        btnNRICMandatory.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "NRIC_MANDATORY", "No");
            }else{
                Database.insertToCache(UpdatePanel.this, "NRIC_MANDATORY", "Yes");
            }
        });
        String nricMandatory = Database.getCache(UpdatePanel.this, "NRIC_MANDATORY");
        // Only an exact "No" checks this toggle; any other value leaves it unchecked.
        if (nricMandatory.equals("No")) {
            btnNRICMandatory.setChecked(true);
        } else {
            btnNRICMandatory.setChecked(false);
        }

        this.btnSetOnlyMobileNumMandatory = findViewById(R.id.btnOnlyMobileNumberMandatory);
        this.btnSetOnlyMobileNumMandatory.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Database.insertToCache(UpdatePanel.this, "ONLY_MOBILE_NUM_MANDATORY", "Yes");
            } else {
                Database.insertToCache(UpdatePanel.this, "ONLY_MOBILE_NUM_MANDATORY", "No");
            }
        });
        String onlyMobileNumVal = Database.getCache(UpdatePanel.this, "ONLY_MOBILE_NUM_MANDATORY");
        // Only an exact "Yes" checks this toggle, unlike the BLE and pass ID toggles, which treat
        // anything but "No" as on.
        if (onlyMobileNumVal.equals("Yes")) {
            this.btnSetOnlyMobileNumMandatory.setChecked(true);
        } else {
            this.btnSetOnlyMobileNumMandatory.setChecked(false);
        }

        btnFrom = findViewById(R.id.btnToggleFrom);
        btnFrom.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "FROM_FIELD", "No");
            }else{
                Database.insertToCache(UpdatePanel.this, "FROM_FIELD", "Yes");
            }
        });
        String fromVal = Database.getCache(UpdatePanel.this, "FROM_FIELD");
        // Unchecked unless the value is exactly "No"; the same inverted mapping is used for the
        // temperature, purpose and destination toggles below.
        if (!fromVal.equals("No")) {
            btnFrom.setChecked(false);
        } else {
            btnFrom.setChecked(true);
        }

        btnTemperature = findViewById(R.id.btnToggleTemperature);
        btnTemperature.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "TEMPERATURE_FIELD", "No");
            }else{
                Database.insertToCache(UpdatePanel.this, "TEMPERATURE_FIELD", "Yes");
            }
        });
        String temperatureVal = Database.getCache(UpdatePanel.this, "TEMPERATURE_FIELD");
        if (!temperatureVal.equals("No")) {
            btnTemperature.setChecked(false);
        } else {
            btnTemperature.setChecked(true);
        }

        btnPurpose = findViewById(R.id.btnPurpose);
        btnPurpose.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "PURPOSE_FIELD_LIST", "No");
            }else{
                Database.insertToCache(UpdatePanel.this, "PURPOSE_FIELD_LIST", "Yes");
            }
        });
        String purposeVal = Database.getCache(UpdatePanel.this, "PURPOSE_FIELD_LIST");
        if (!purposeVal.equals("No")) {
            btnPurpose.setChecked(false);
        } else {
            btnPurpose.setChecked(true);
        }

        btnDestination = findViewById(R.id.btnDestination);
        btnDestination.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "DESTINATION_FIELD_LIST", "No");
            }else{
                Database.insertToCache(UpdatePanel.this, "DESTINATION_FIELD_LIST", "Yes");
            }
        });
        String destinationVal = Database.getCache(UpdatePanel.this, "DESTINATION_FIELD_LIST");
        if (!destinationVal.equals("No")) {
            btnDestination.setChecked(false);
        } else {
            btnDestination.setChecked(true);
        }

        btnTcBefore = findViewById(R.id.btnTcBeforeCheckIn);
        btnTcAfter = findViewById(R.id.btnTcAfterCheckIn);

        // The before and after T&C toggles are mutually exclusive: checking one stores "No" for
        // the other key and unchecks the other button.
        btnTcBefore.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "T&C", "Yes");
                Database.insertToCache(UpdatePanel.this, "T&C After", "No");
                btnTcAfter.setChecked(false);
            }else{
                Database.insertToCache(UpdatePanel.this, "T&C", "No");
            }
        });
        // This restore runs before btnTcAfter has a listener, so a checked "before" state writes
        // "T&C After" = "No". For example, with T&C="Yes" and T&C After="Yes" cached, onCreate
        // ends with only "before" checked and "T&C After" rewritten to "No".
        String tcBefore = Database.getCache(UpdatePanel.this, "T&C");
        if(!tcBefore.equals("No")){
            btnTcBefore.setChecked(true);
        }else {
            btnTcBefore.setChecked(false);
        }

        btnTcAfter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Database.insertToCache(UpdatePanel.this, "T&C After", "Yes");
                Database.insertToCache(UpdatePanel.this, "T&C", "No");
                btnTcBefore.setChecked(false);
            }else{
                Database.insertToCache(UpdatePanel.this, "T&C After", "No");
            }
        });
        String tcAfter = Database.getCache(UpdatePanel.this, "T&C After");
        // Only an exact "Yes" checks the "after" toggle.
        if(tcAfter.equals("Yes")){
            btnTcAfter.setChecked(true);
        }else {
            btnTcAfter.setChecked(false);
        }

        this.btnDetailedDestination = findViewById(R.id.btnDetailedDestination);
        this.btnDetailedDestination.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Database.insertToCache(UpdatePanel.this, "DETAILED_DESTINATION", "Yes");
            } else {
                Database.insertToCache(UpdatePanel.this, "DETAILED_DESTINATION", "No");
            }
        });
        String detailedDestinationVal = Database.getCache(UpdatePanel.this, "DETAILED_DESTINATION");
        // Unchecked unless the value is exactly "Yes".
        if (!detailedDestinationVal.equals("Yes")) {
            this.btnDetailedDestination.setChecked(false);
        } else {
            this.btnDetailedDestination.setChecked(true);
        }

        // Created last in onCreate; both onDestroy and downloadAPK.onPostExecute call isShowing on
        // it, so it must exist before either runs.
        progress = new ProgressDialog(this);
    }

    public void onReturn(View v){
        finish();
    }

    public void onVisitorRecords(View v){
        // Finishing after the launch means pressing back in the visitor records screen does not
        // return to this panel.
        Intent i = new Intent(getBaseContext(), Activity_Visitor.class);
        startActivity(i);
        finish();
    }

    public void onUpdate(View v){
        OpenAppInGooglePlay(this);
    }

    public void OpenAppInGooglePlay(Context local) {
        //Get the app package name
        final String app_package = local.getPackageName();
        try {
            //Open the app's store page:
            local.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + app_package)));
        } catch (ActivityNotFoundException anfe) {
            //if play store is not installed open a WebBrowser
            local.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + app_package)));
        }
    }

    public void onSettings(View v){
        main_layout.setVisibility(View.GONE);
        settings_layout.setVisibility(View.VISIBLE);
    }

    public void onSettingsReturn(View v){
        main_layout.setVisibility(View.VISIBLE);
        settings_layout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy(){
        // Dismissing a still-showing dialog before super.onDestroy avoids Android's leaked-window
        // error when the activity goes away.
        if(progress.isShowing()){
            progress.dismiss();
        }

        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class downloadAPK extends AsyncTask<Void, Void, Void> {
        boolean isUpdate = false;
        private Context context;
        downloadAPK(Context context){
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection connection = null;

            try {
                String newFileName = "SelfRegistrationVMS.apk";

                File filelocation = new File(Utility.getFileDir());

                // URLEncoder uses form encoding, which turns spaces into '+'; replacing them with
                // "%20" gives path encoding, for example "My App.apk" becomes "My+App.apk" and
                // then "My%20App.apk". The current name has no spaces, so it is unchanged.
                URL url = new URL(Utility.getServerString() + "apk/" + URLEncoder.encode(newFileName, "UTF-8").replace("+", "%20"));

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.i("output", "file download - Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    // Returning here still runs the finally block, and onPostExecute is still
                    // called afterwards.
                    return null;
                }

                // download the file
                if(!filelocation.exists()){
                    // The result of mkdirs is ignored; if the directory cannot be created, the
                    // FileOutputStream below throws and the catch only logs it.
                    filelocation.mkdirs();
                }
                // The name is appended directly to getFileDir, so that path must end with a
                // separator; onPostExecute rebuilds the same path.
                File storageloc = new File(Utility.getFileDir() + newFileName);
                is = connection.getInputStream();

                os = new FileOutputStream(storageloc);

                byte[] data = new byte[4096];
                int count;

                // read returns -1 at end of stream, and only count bytes are written because the
                // last chunk may be partial; a 10000-byte file is copied as 4096 + 4096 + 1808.
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                }

            }catch (Exception e){
                // Any failure, such as a bad URL, an I/O error or a missing directory, is only
                // logged, and the task still reaches onPostExecute.
                Log.i("output", "Updating error: "+e.getMessage());
            }
            finally {
                try {
                    // Each stream is null-checked because the failure may happen before it was
                    // opened.
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (IOException ignored) {
                }

                // The disconnect sits outside the inner try, so it runs even when closing a stream
                // throws.
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread whether or not the download succeeded; whether to install
            // depends only on a file existing at the target path.
            Log.i("output", "on post execute apk");
            isUpdate = true;

            File toInstall = new File(Utility.getFileDir()+"SelfRegistrationVMS.apk");
            if(toInstall.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    Uri apkUri = FileProvider.getUriForFile(context,
                            "com.cynevan.selfregistrationvms.provider",
                            toInstall);
                    install.setDataAndType(apkUri,
                            "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                } else {
                    // Before N, a plain file URI is accepted; FLAG_ACTIVITY_NEW_TASK replaces the
                    // flags rather than adding the read grant.
                    Uri apkUri = Uri.fromFile(toInstall);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                }
            }

            // Clears the shared dialog after the install intent is launched or skipped.
            if(progress.isShowing()){
                progress.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
