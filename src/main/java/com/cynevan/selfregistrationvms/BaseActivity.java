package com.cynevan.selfregistrationvms;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for screens that need runtime permissions. hasRequiredPermissions() is true when every
 * permission in getRequiredPermissions() is granted; otherwise it asks for the missing ones and
 * returns false, so the caller stops and tries again on its next resume.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST = 100;

    protected abstract String[] getRequiredPermissions();

    // A readable list of the permissions, shown when the user refuses one.
    protected abstract String getPermissionString();

    protected boolean hasRequiredPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) return true;

        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSION_REQUEST) return;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Self Registration VMS");
                alertDialog.setMessage("This app needs these permissions to work: " + getPermissionString() + ".");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }
        }
    }
}
