/*
 * Checks a visitor out either by a pass ID or by an NRIC tail plus a mobile number. Three cached
 * flags shape the form: PASS_ID_MANDATORY hides the pass field when "No",
 * ONLY_MOBILE_NUM_MANDATORY skips the NRIC watcher when "Yes", and NRIC_MANDATORY hides the NRIC
 * field when "No". Text watchers update validPass, validNric and validMobile, and the submit
 * button shows while validPass holds or while validNric and validMobile both do. onSubmit builds
 * the request and runs CheckOutTask, which posts to SrVmsCheckOut through ConnectorAsync. On
 * success a dialog confirms and its Ok closes the screen, while failures leave the form open.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Checkout_Scan extends AppCompatActivity {
    EditText txtNric;
    EditText txtMobile;
    EditText txtPassId;
    TextView txtPassIdTitle;
    TextView txtOr;
    Button btnSubmit;
    TextView txtTitle;
    boolean validNric = false;
    /**
     * It has no initializer, so it starts false like the other flags.
     */
    boolean validMobile;
    boolean validPass = false;
    boolean showPassField = true;
    /**
     * True only when the cached ONLY_MOBILE_NUM_MANDATORY value is exactly "Yes". In that case the
     * NRIC never gates the button, and onSubmit checks the NRIC length instead.
     */
    boolean onlyMobileNumMandatory = false;
    boolean showNRICField = true;

    private AlertDialog alert;
    private AlertDialog infoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_scan);
        txtTitle = findViewById(R.id.checkout_scan_title);
        btnSubmit = findViewById(R.id.checkout_scan_submit_button);
        txtNric = findViewById(R.id.checkout_scan_txt_nric);
        txtMobile = findViewById(R.id.checkout_scan_txt_mobile);
        txtOr = findViewById(R.id.checkout_or);
        txtPassIdTitle = findViewById(R.id.checkout_scan_txt_pass_title);
        txtPassId = findViewById(R.id.checkout_scan_txt_pass);

        showPassField = !Database.getCache(this, "PASS_ID_MANDATORY").equals("No");
        onlyMobileNumMandatory = Database.getCache(this, "ONLY_MOBILE_NUM_MANDATORY").equals("Yes");
        showNRICField = !Database.getCache(this, "NRIC_MANDATORY").equals("No");
        // With this flag the NRIC watcher is never attached, so validNric stays true and NRIC
        // edits don't change the button.
        if(onlyMobileNumMandatory){
            validNric = true;
        }
        else {
            txtNric.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    validNric = s.toString().trim().length() >= 4;
                    // A valid pass ID shows the button even when both other fields are empty.
                    // Without one, the NRIC needs 4 or more characters and the mobile number 8 or
                    // more.
                    if (validPass || (validNric && validMobile)) {
                        btnSubmit.setVisibility(View.VISIBLE);
                    } else {
                        btnSubmit.setVisibility(View.INVISIBLE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        // This listener is registered whatever the flags, so even without the watcher a longer
        // NRIC is cut to its last 4 characters when the field loses focus.
        txtNric.setOnFocusChangeListener((view, hasFocus) -> {
            // On losing focus, keep only the last 4 characters
            if (!hasFocus) {
                String tmp = txtNric.getText().toString().trim();
                if (tmp.length() > 4) {
                    tmp = Utility.getLast4CharatersOfNric(tmp);
                    txtNric.setText(tmp);
                    txtNric.setSelection(tmp.length());
                }
            }
        });
        txtMobile.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Uses the same 8-character rule as the appointment screen, counted after trimming
                // the ends.
                validMobile = s.toString().trim().length() >= 8;
                if (validPass || (validNric && validMobile)) {
                    btnSubmit.setVisibility(View.VISIBLE);
                } else {
                    btnSubmit.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The title is one of four strings picked by the two flags, and the pass watcher is
        // attached only on this branch.
        if (showPassField) {
            if(onlyMobileNumMandatory) {
                txtTitle.setText(R.string.checkout_scan_title_full_mn_m);
            }
            else{
                txtTitle.setText(R.string.checkout_scan_title_full);
            }

            txtPassId.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Validity comes from Database.checkPassId on the text as typed, without
                    // trimming, and is rechecked on every edit.
                    validPass = Database.checkPassId(Activity_Checkout_Scan.this, s.toString());
                    if (validPass || (validNric && validMobile)) {
                        btnSubmit.setVisibility(View.VISIBLE);
                    } else {
                        btnSubmit.setVisibility(View.INVISIBLE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        } else {
            if(onlyMobileNumMandatory) {
                txtTitle.setText(R.string.checkout_scan_title_no_pass_mn_m);
            }
            else{
                txtTitle.setText(R.string.checkout_scan_title_no_pass);
            }
            txtOr.setVisibility(View.GONE);
            txtPassIdTitle.setVisibility(View.GONE);
            txtPassId.setVisibility(View.GONE);
        }

        // A hidden NRIC field counts as valid, so a mobile number or a valid pass ID enables
        // submit.
        if(!showNRICField){
            validNric = true;
            findViewById(R.id.checkout_scan_txt_nric_title).setVisibility(View.GONE);
            txtNric.setVisibility(View.GONE);
        }
        // SETUP DIALOG
        alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Self Registration VMS");
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) ->
                dialog.dismiss()  // when the "OK" button is clicked
        );

        // The progress dialog has no buttons and is not cancelable; CheckOutTask's onPostExecute
        // dismisses it.
        infoDialog = new AlertDialog.Builder(this).create();
        infoDialog.setTitle("Self Registration VMS");
        infoDialog.setCancelable(false);
    }

    public void onCancel(View v) {
        this.finish();
    }

    public void onSubmit(View v) {
        String tmp = txtNric.getText().toString().trim();
        // Without the mobile-only flag, every tap submits. With it, the NRIC must be empty or at
        // least 4 characters long: "" and "1234" submit, while "12" shows the Invalid ID alert.
        if(!onlyMobileNumMandatory || (tmp.length() <= 0 || tmp.length() >= 4)) {
            infoDialog.setMessage("clocking out....");
            infoDialog.show();
            JSONObject jsonToSend = getCheckOutData();
            // CHECK_OUT is the only action CheckOutTask handles.
            CheckOutTask submitTask = new CheckOutTask(ConnectorAsync.CHECK_OUT, jsonToSend);
            submitTask.execute();
        }
        else{
            alert.setMessage("Invalid ID!");
            alert.show();
        }
    }

    /**
     * Builds the request body. The NRIC is cut to its last 4 characters here too, since the field
     * may still have focus when submit is tapped. A JSONException is logged, and the partly filled
     * object is still returned.
     */
    private JSONObject getCheckOutData() {
        JSONObject jsonObject = new JSONObject();
        try {

            String nric = txtNric.getText().toString().trim();
            if (nric.length() > 4) {
                jsonObject.put("NRIC", Utility.getLast4CharatersOfNric(nric));
            } else {
                jsonObject.put("NRIC", nric);
            }
            jsonObject.put("Mobile", txtMobile.getText().toString().trim());
            // With a pass field, PassID is the value Database.getPassId gives for the trimmed code
            // and PassCode is the code itself. Without one, the fixed values "0" and "" are sent.
            if (showPassField) {
                jsonObject.put("PassID", Database.getPassId(this, txtPassId.getText().toString().trim()));
                jsonObject.put("PassCode", txtPassId.getText().toString().trim());
            } else {
                jsonObject.put("PassID", "0");
                jsonObject.put("PassCode", "");
            }
            // Local device time as 14 digits, from year to second, on a 24-hour clock;
            // Locale.ENGLISH keeps the digits ASCII whatever the device language.
            jsonObject.put("PhoneSubmitDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));

            jsonObject.put("ConfigCode", Database.getConfigCode(this));
            jsonObject.put("CompanyUID", Database.getCompanyUid(this));
            jsonObject.put("Imei", Database.getCache(this, "UUID"));
            jsonObject.put("Key", Utility.getKey());
            jsonObject.put("Version", Utility.getVersionNumber(this));
            jsonObject.put("NRICRequired", showNRICField ? "Yes" : "No");

        } catch (JSONException e) {
            Log.i("error - getCheckOutData", Objects.requireNonNull(e.getMessage()));
        }
        return jsonObject;
    }

    @SuppressLint("StaticFieldLeak")
    private class CheckOutTask extends AsyncTask<Void, Void, Integer> {
        JSONObject jsontosend;
        int action;
        /**
         * Held so that the status and reply text can be read after connect returns.
         */
        ConnectorAsync connectorAsync;

        CheckOutTask(int action, JSONObject jsontosend) {
            this.action = action;
            this.jsontosend = jsontosend;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on a background thread, where the blocking connect call is made before its status
         * and reply are read.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer result;
            if (this.action == ConnectorAsync.CHECK_OUT) {
                String apiString = Utility.getApiString() + "SrVmsCheckOut";
                connectorAsync = new ConnectorAsync(this.action, apiString, this.jsontosend, getApplicationContext());
                connectorAsync.connect();

                result = connectorAsync.ConnectorStatus();
                String apiresult = connectorAsync.ResponseText();
                // Same mapping as the appointment search, but success becomes CHECK_OUT_SUCCESS.
                // "status":"NA" gives NO_RECORD_FOUND, other replies give ERROR_OCCUR, and
                // connector statuses other than COMPLETE pass through.
                if (result == ConnectorAsync.COMPLETE) {
                    if (apiresult.contains("\"status\":\"S\"")) {
                        result = ConnectorAsync.CHECK_OUT_SUCCESS; // If Success
                    } else if (apiresult.contains("\"status\":\"NA\"")) {
                        result = ConnectorAsync.NO_RECORD_FOUND; // If no record found
                    } else {
                        result = ConnectorAsync.ERROR_OCCUR; // If error
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error! Invalid action!", Toast.LENGTH_LONG).show();
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Success builds a new dialog whose Ok both dismisses it and finishes the activity, so
            // the screen closes only after the visitor acknowledges it.
            if (result == ConnectorAsync.CHECK_OUT_SUCCESS) {
                AlertDialog successDialog = new AlertDialog.Builder(Activity_Checkout_Scan.this).create();
                successDialog.setTitle("Self Registration VMS");
                successDialog.setMessage("Check out success.");

                successDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) -> {
                    dialog.dismiss();  // when the "OK" button is clicked
                    Activity_Checkout_Scan.this.finish();
                });
                successDialog.show();

            } else if (result == ConnectorAsync.NO_RECORD_FOUND) {
                // Failure messages reuse the shared alert, which leaves the form filled in for
                // another try.
                alert.setMessage("Fail! No check in record found! Please make sure the NRIC or building access card ID was entered correctly!");
                alert.show();
            } else {
                alert.setMessage("Fail! Please try again!");
                alert.show();
            }
            // The progress dialog is dismissed after whichever dialog was shown, on every result
            // path.
            infoDialog.dismiss();
        }


        @Override
        protected void onCancelled() {

        }
    }
}
