// Stand-in for Acp (com.mylhyl.acp, not served by any registry): runtime permission requests.
// Already granted -> onGranted() at once; otherwise AcpActivity asks for the missing ones.
package com.mylhyl.acp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    static final String EXTRA_REQUEST_ID = "acp_request_id";
    static final String EXTRA_PERMISSIONS = "acp_permissions";

    private static Acp sInstance;

    private Context mContext;
    private final SparseArray<AcpListener> mPending = new SparseArray<>();
    private int mNextId;

    public static synchronized Acp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Acp();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        int id = ++mNextId;
        mPending.put(id, listener);
        Intent intent = new Intent(mContext, AcpActivity.class)
                .putExtra(EXTRA_REQUEST_ID, id)
                .putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the Acp library, no rationale dialog or go-to-settings dialog is shown, so a
        // refused permission goes straight to onDenied.
        mContext.startActivity(intent);
    }

    /** Called by AcpActivity with the outcome of request {@code id}. */
    void onResult(int id, List<String> denied) {
        AcpListener listener = mPending.get(id);
        mPending.remove(id);
        if (listener == null) return;
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied(denied);
        }
    }
}
