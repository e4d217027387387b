/*
 * Shows the first choice screen. An appointment visitor goes to the scan screen and a walk-in
 * visitor goes to the entry form with isAppointment false; each choice closes this screen, so back
 * does not return to it. When the cached VMS_STAND value is "Yes", onCreate also starts a one-off
 * POST of the config code and caches the returned temperature under VMS_STAND_TEMP.
 */
package com.cynevan.selfregistrationvms;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Appointment_New_Sel extends AppCompatActivity {

    boolean vmsTempSync = false;

    @Override


    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_new_sel);
        // The temperature fetch runs only when the cache holds exactly "Yes"; any other value
        // skips it and leaves VMS_STAND_TEMP as it was.
        vmsTempSync = Database.getCache(this,"VMS_STAND").equals("Yes");
        if(vmsTempSync){
            CheckVMSStandTemp();
        }

    }

    public void onAppointment(View v) {
        Intent intent = new Intent(this.getBaseContext(), Activity_Appointment_Scan.class);
        startActivity(intent);
        this.finish();
    }

    public void onWalkIn(View v) {
        Intent intent = new Intent(this.getBaseContext(), Activity_Visitor_Entry_Form.class);
        intent.putExtra("isAppointment", false);
        startActivity(intent);
        this.finish();
    }

    public void onCancel(View v) {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel and closes the screen without a choice.
        onCancel(null);
    }

    private void CheckVMSStandTemp(){
        try{
            // A new request queue is made on each call and is stopped once its single request
            // ends.
            RequestQueue recheckReq = Volley.newRequestQueue(this);
            Map<String, String> myMap = new HashMap<>();
            myMap.put("configCode", Database.getConfigCode(this));
            JSONObject params = new JSONObject(myMap);
            // The base URL is read from the vms.stand system property, with a built-in default,
            // and api/VMSStandTemperature is appended to it.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, System.getProperty("vms.stand", "http://stand.example/") + "api/VMSStandTemperature", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The reply's temperature field is stored as a string; a reply without
                        // that field raises JSONException, and "0" is stored instead.
                        Database.insertToCache(Activity_Appointment_New_Sel.this, "VMS_STAND_TEMP", response.get("temperature").toString());
                    }catch (JSONException e) {
                        Log.i("CheckVMSStandTemp", Objects.requireNonNull(e.getMessage()));
                        Database.insertToCache(Activity_Appointment_New_Sel.this, "VMS_STAND_TEMP", "0");
                    }
                    recheckReq.stop();
                }
            },
                new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error only stops the queue and leaves VMS_STAND_TEMP
                    // unchanged.
                    recheckReq.stop();
                }
            });
            recheckReq.add(request);
        }catch (Exception e){
            Log.i("CheckVMSStandTemp", Objects.requireNonNull(e.getMessage()));
            Database.insertToCache(Activity_Appointment_New_Sel.this, "VMS_STAND_TEMP", "0");
        }
    }
}
