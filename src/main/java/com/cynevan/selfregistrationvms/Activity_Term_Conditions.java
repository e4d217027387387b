/*
 * Shows the terms and conditions HTML from the database and continues to appointment selection
 * only after the agree switch is on, storing agreed=true in the default shared preferences; Cancel
 * just closes the screen.
 */
package com.cynevan.selfregistrationvms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

public class Activity_Term_Conditions extends AppCompatActivity {

    WebView webView;
    SwitchCompat sAgree;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_conditions);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        webView = findViewById(R.id.tc_webView);
        sAgree = findViewById(R.id.sAgree);

        // The charset is given in the MIME type, and a null encoding means the HTML string is not
        // base64.
        webView.loadData(Database.getTermsConditions(Activity_Term_Conditions.this),
                "text/html; charset=UTF-8", null);
    }

    public void onCancel(View v){
        finish();
    }

    public void onNext(View v){

        if(sAgree.isChecked()) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("agreed", true);
            editor.apply();

            Intent intent = new Intent(getBaseContext(), Activity_Appointment_New_Sel.class);
            startActivity(intent);
            // Closing this screen means Back from appointment selection skips the terms page.
            finish();

        }else{
            // With the switch off, the screen stays open and only a toast is shown.
            Toast.makeText(this, "Please agree the Terms and Conditions to continue.", Toast.LENGTH_SHORT).show();
        }

    }
}
