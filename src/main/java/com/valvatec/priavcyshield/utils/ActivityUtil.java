/*
 * Process-wide list of live activities, fed by BaseActivity, so that exitSystem can finish every
 * registered screen at once.
 */
package com.valvatec.priavcyshield.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtil {
    private static final ActivityUtil instance = new ActivityUtil();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityUtil getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 退出应用：关闭所有页面
     */
    public void exitSystem() {
        // Iterating over a copy keeps the loop valid even if removeActivity changes the list
        // during it.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
