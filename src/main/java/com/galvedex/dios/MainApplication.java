/*
 * Configures this app's React Native host and its process-wide start-up. The host turns developer
 * support off, lists the native packages whose modules JavaScript can call, and names the JS entry
 * module. onCreate loads native libraries, starts crash reporting and keeps a static reference
 * that getApplication hands out.
 */
package com.galvedex.dios;

import android.app.Application;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.janeasystems.rn_nodejs_mobile.RNNodeJsMobilePackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnfs.RNFSPackage;
import com.galvedex.modules.CustomReactPackage;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.List;

import org.wonday.pdf.RCTPdfView;

/**
 * Application
 */
public class MainApplication extends Application implements ReactApplication {
    private static ReactApplication context;
    /**
     * Created once per Application instance, and getReactNativeHost returns this same object every
     * time, so every caller shares one host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, React Native loads the JavaScript bundle packaged in the
            // app rather than one from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Every native module JavaScript can reach comes from these packages, and a module not
            // registered through one of them is not visible from JS.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RCTPdfView(),
                    new RNFetchBlobPackage(),
                    new NetInfoPackage(),
                    new RNFSPackage(),
                    new RNDeviceInfo(),
                    new CustomReactPackage(),
                    new ReactVideoPackage(),
                    new RNNodeJsMobilePackage(),
                    new RNCWebViewPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };
    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        //bugly
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);
        // Until this assignment runs, getApplication returns null.
        context = this;
    }

    public static ReactApplication getApplication() {
        return context;
    }
}
