/*
 * Bridges one JavaScript call to the SmdtManager system API, passing the schedule type, time and
 * repeat days through unchanged.
 */
package com.galvedex.modules;

import android.app.smdt.SmdtManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;

public class ExtModule extends ReactContextBaseJavaModule {
    private SmdtManager smdtManager;

    public ExtModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void smdtSetTimingSwitchMachine(String timingSwitchType, String timingSwitchTime, String repeatDays) throws IOException {
        // A new manager is created from the application context on each call and replaces the one
        // stored in the field. The IOException the method declares propagates out of this React
        // method.
        smdtManager = SmdtManager.create(getReactApplicationContext());
        smdtManager.smdtSetTimingSwitchMachine(timingSwitchType, timingSwitchTime, repeatDays); // 设置定时开关机
    }

    @Override
    public String getName() {
        return "ExtModule";
    }
}
