// Stand-in for OpenInstall (com.fm.openinstall, not served by any registry). The install-attribution service is
// not rebuilt: every install looks like an organic one (no channel, no data) and there is never a wake-up.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {
    private OpenInstall() {
    }

    public static void init(Context context) {
    }

    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
    }

    public static void getInstall(AppInstallAdapter adapter) {
        // Answered inline here; the SDK answers asynchronously.
        adapter.onInstall(new AppData(null, null));
    }

    public static void reportRegister() {
    }
}
