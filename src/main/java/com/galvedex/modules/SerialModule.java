/*
 * Connects JavaScript to the shared SerialPort instance. open registers this module as the data
 * listener before opening a port, write turns an array of hex strings into bytes, and incoming
 * bytes go back to JavaScript as Base64 events named after the port path.
 */
package com.galvedex.modules;

import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galvedex.support.SerialPort;

import org.jetbrains.annotations.NotNull;

public class SerialModule extends ReactContextBaseJavaModule {

    /**
     * Package-private, so it can only be created from com.galvedex.modules.
     */
    SerialModule(ReactApplicationContext context) {
        super(context);
    }

    @NotNull
    @Override
    public String getName() {
        return "SerialModule";
    }

    @ReactMethod
    public void open(String loc, ReadableMap option) {
        SerialPort.getInstance().setListener(this::onData);
        SerialPort.getInstance().open(getReactApplicationContext(), loc, option);
    }

    @ReactMethod
    public void close(String loc) {
        SerialPort.getInstance().close(getReactApplicationContext(), loc);
    }

    @ReactMethod
    public void write(String loc, ReadableArray data) {
        int size = data.size();
        byte[] buf =new byte[size];
        for(int i=0; i<size; i++) {
            String s = data.getString(i);
            // The cast keeps only the low eight bits, so a decoded 255 is stored as -1, the same
            // 0xFF byte sent on the line.
            buf[i] = (byte) SerialPort.decodeHEX(s);
        }
        SerialPort.getInstance().write(loc, buf);
    }

    private void onData(String loc, byte[] data) {
        // NO_WRAP keeps the result on one line, so bytes 0x01 0x02 become AQI=. The event name is
        // the port path, so JavaScript listens under the same loc it opened.
        String s = Base64.encodeToString(data, Base64.NO_WRAP);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(loc, s);
    }
}
