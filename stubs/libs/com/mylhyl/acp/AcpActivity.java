// Stand-in for Acp's permission activity (not served by any registry). No layout: declare it in the manifest
// with a translucent theme, e.g. @android:style/Theme.Translucent.NoTitleBar.
package com.mylhyl.acp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AcpActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int REQUEST_CODE = 1;

    private int mRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestId = getIntent().getIntExtra(Acp.EXTRA_REQUEST_ID, 0);
        if (savedInstanceState == null) {
            String[] permissions = getIntent().getStringArrayExtra(Acp.EXTRA_PERMISSIONS);
            // The missing permissions are requested at once. The Acp library's activity may first
            // show a rationale dialog, which this stub never does.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        List<String> denied = new ArrayList<>();
        if (permissions.length == 0) {
            // interrupted request: nothing was granted
            Collections.addAll(denied, getIntent().getStringArrayExtra(Acp.EXTRA_PERMISSIONS));
        }
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        finish();
        Acp.getInstance(this).onResult(mRequestId, denied);
    }
}
