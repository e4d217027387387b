/*
 * Collects an NRIC tail and a mobile number, looks up the visitor's appointment on the server and,
 * on a match, opens the visitor entry form in appointment mode. Two text watchers share the
 * validNric and validMobile flags and show the search button only while both hold; hiding the NRIC
 * field presets validNric. onSearch shows a progress dialog, builds the request JSON and runs
 * SearchAppointmentTask. Its background step posts to srLoadAppointment through ConnectorAsync,
 * and its result code drives onPostExecute. A successful reply is cached as CacheAppointmentData
 * before the entry form starts.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Appointment_Scan extends AppCompatActivity {

    EditText txtNric;
    EditText txtMobile;
    Button btnSearch;
    /**
     * Set by the NRIC watcher, or preset when the NRIC field is hidden, and read by both watchers;
     * the search button is visible only when this flag and validMobile are both true.
     */
    boolean validNric = false;
    boolean validMobile = false;
    private AlertDialog alert;
    private AlertDialog infoDialog;
    /**
     * False only when the cached NRIC_MANDATORY value is exactly "No"; it is also sent to the
     * server as NRICRequired "Yes" or "No".
     */
    boolean showNRICField = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_scan);


        txtNric = findViewById(R.id.app_scan_txt_nric);
        txtMobile = findViewById(R.id.app_scan_txt_mobile);
        btnSearch = findViewById(R.id.app_scan_search_button);

        txtNric.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The NRIC needs at least 4 characters after trimming: " S123 " counts as 4 and is
                // valid, while "S12" is not.
                validNric = s.toString().trim().length() >= 4;
                if (validNric && validMobile) {
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    btnSearch.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Shortening the text with setText fires the watcher above again, and with exactly 4
        // characters validNric comes out true.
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
                // Only the ends are trimmed, so "9123 4567" with an inner space counts as 9
                // characters and passes the 8-character rule.
                validMobile = s.toString().trim().length() >= 8;
                if (validNric && validMobile) {
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    btnSearch.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // A hidden field gets no typing, so validNric is forced true and the mobile number alone
        // decides whether the button shows.
        showNRICField = !Database.getCache(this, "NRIC_MANDATORY").equals("No");
        if (!showNRICField) {
            validNric = true;
            findViewById(R.id.app_scan_txt_nric_title).setVisibility(View.GONE);
            txtNric.setVisibility(View.GONE);
        }
        // SETUP DIALOG
        alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Self Registration VMS");
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) -> {
            dialog.dismiss();  // when the "OK" button is clicked
        });

        // The progress dialog has no buttons and is not cancelable; it stays up until
        // onPostExecute dismisses it.
        infoDialog = new AlertDialog.Builder(this).create();
        infoDialog.setTitle("Self Registration VMS");
        infoDialog.setCancelable(false);
    }

    public void onCancel(View v) {
        this.finish();
    }

    public void onSearch(View v) {
        // The dialog goes up before the task starts, so the screen is covered while the request is
        // in flight.
        infoDialog.setMessage("Searching......");
        infoDialog.show();
        JSONObject jsonToSend = getSearchData();
        // LOAD_APPOINTMENT is the only action the task handles. Any other value gives result 0
        // and the generic failure alert.
        SearchAppointmentTask submitTask = new SearchAppointmentTask(ConnectorAsync.LOAD_APPOINTMENT, jsonToSend);
        submitTask.execute();
    }

    /**
     * Builds the request body. The NRIC is cut to its last 4 characters again here because the
     * focus listener trims only when the field loses focus, and that may not happen before search
     * is tapped. A JSONException is logged, and the partly filled object is still returned.
     */
    private JSONObject getSearchData() {
        JSONObject jsonObject = new JSONObject();
        try {
            String nric = txtNric.getText().toString().trim();
            if (nric.length() > 4) {
                jsonObject.put("NRIC", Utility.getLast4CharatersOfNric(nric));
            } else {
                jsonObject.put("NRIC", nric);
            }
            jsonObject.put("Mobile", txtMobile.getText().toString().trim());
            jsonObject.put("ConfigCode", Database.getConfigCode(this));
            jsonObject.put("CompanyUID", Database.getCompanyUid(this));
            jsonObject.put("Imei", Database.getCache(this, "UUID"));
            jsonObject.put("Key", Utility.getKey());
            jsonObject.put("Version", Utility.getVersionNumber(this));
            jsonObject.put("NRICRequired", showNRICField ? "Yes" : "No");

        } catch (JSONException e) {
            Log.i("error - getSearchData", Objects.requireNonNull(e.getMessage()));
        }
        return jsonObject;
    }

    @SuppressLint("StaticFieldLeak")
    private class SearchAppointmentTask extends AsyncTask<Void, Void, Integer> {
        JSONObject jsontosend;
        int action;
        /**
         * Kept on the task so that its status and reply text can be read after connect returns.
         */
        ConnectorAsync connectorAsync;

        SearchAppointmentTask(int action, JSONObject jsontosend) {
            this.action = action;
            this.jsontosend = jsontosend;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on a background thread. The blocking connect call is made here, and it returns
         * before ConnectorStatus and ResponseText are read.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer result;
            if (this.action == ConnectorAsync.LOAD_APPOINTMENT) {
                String apiString = Utility.getApiString() + "srLoadAppointment";
                connectorAsync = new ConnectorAsync(this.action, apiString, this.jsontosend, getApplicationContext());
                connectorAsync.connect();

                result = connectorAsync.ConnectorStatus();
                String apiresult = connectorAsync.ResponseText();

                // Connector status COMPLETE is refined by a plain text match on the reply.
                // "status":"S" gives LOAD_APPOINTMENT_SUCCESS and caches the reply as
                // CacheAppointmentData, "status":"NA" gives NO_RECORD_FOUND, and anything else
                // gives ERROR_OCCUR. Other connector statuses pass through unchanged. The match is
                // on exact text, so "status": "S" with a space would count as an error.
                if (result == ConnectorAsync.COMPLETE) {
                    if (apiresult.contains("\"status\":\"S\"")) {
                        result = ConnectorAsync.LOAD_APPOINTMENT_SUCCESS; // If Success
                        // The cache is written in the background step, before onPostExecute starts
                        // the next screen, so the reply is in place when that screen opens.
                        Database.updateCache(Activity_Appointment_Scan.this, "CacheAppointmentData", apiresult);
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
            // The progress dialog is dismissed on every path. Only LOAD_APPOINTMENT_SUCCESS leaves
            // this screen; NO_RECORD_FOUND and every other code show an alert and stay.
            if (result == ConnectorAsync.LOAD_APPOINTMENT_SUCCESS) {
                infoDialog.dismiss();
                // Go to visitor entry form
                Intent intent = new Intent(Activity_Appointment_Scan.this.getBaseContext(), Activity_Visitor_Entry_Form.class);
                // isAppointment true sets this path apart from the walk-in path, which passes
                // false.
                intent.putExtra("isAppointment", true);
                startActivity(intent);
                // Finishing removes the scan screen, so back from the entry form does not return
                // here.
                Activity_Appointment_Scan.this.finish();
            } else if (result == ConnectorAsync.NO_RECORD_FOUND) {
                infoDialog.dismiss();
                alert.setMessage("Fail! No appointment record found!");
                alert.show();
            } else {
                infoDialog.dismiss();
                alert.setMessage("Fail! Please try again!");
                alert.show();
            }
        }


        @Override
        protected void onCancelled() {

        }
    }
}
