/*
 * Base for the app's screens: it registers each activity with ActivityUtil on create, unregisters
 * it on destroy, and sets the layout from initLayout. Subclasses can therefore call findViewById
 * right after super.onCreate.
 */
package com.valvatec.priavcyshield.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valvatec.priavcyshield.utils.ActivityUtil;

public abstract class BaseActivity extends AppCompatActivity {

    public abstract int initLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.getInstance().addActivity(this);
        setContentView(initLayout());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.getInstance().removeActivity(this);
    }
}
