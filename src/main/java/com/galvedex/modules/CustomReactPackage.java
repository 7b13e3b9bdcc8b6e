/*
 * Supplies React Native with four native modules, each built new on the given
 * ReactApplicationContext whenever the bridge asks. It adds no view managers, so none of the app's
 * screens come from this package.
 */
package com.galvedex.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 注册本地模块：声音、定时开关机、升级、串口
 */
public class CustomReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new AudioModule(reactContext),
                new ExtModule(reactContext),
                new InstallModule(reactContext),
                new SerialModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
