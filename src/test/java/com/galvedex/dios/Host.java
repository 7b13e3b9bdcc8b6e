/*
 * Test fixtures that play Android's and React Native's parts. prepare must run before the
 * Application is created. packages reads MainApplication's package list by reflection, and modules
 * builds CustomReactPackage's modules on a mocked bridge. attachUsbDevice and answerUsbPermission
 * share the static request field, so a test attaches first, lets the app ask for permission, then
 * answers. await polls a condition for work the app does on background threads.
 */
package com.galvedex.dios;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.soloader.SoLoader;
import com.galvedex.modules.CustomReactPackage;
import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parts that Android and React Native play for the app under Robolectric, shared by the tests
 * and the start.
 */
public final class Host {

    /** Runs before the Application is created. */
    public static void prepare() {
        // Robolectric leaves nativeLibraryDir null, which SoLoader.init can't take.
        SoLoader.setInTestMode();
        // Android always has a default handler; without one Bugly exits the JVM when React Native's
        // thread fails to load its JS engine. Bugly exits anyway when a thread of the same name
        // fails twice in one process, so a JVM creates MainActivity once.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Prints the thread's name and the exception instead of ending the run.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.err.println(thread.getName() + ": " + e));
        }
        // Sends Bugly's crash uploads to the loopback address instead of a remote server.
        CrashReport.setServerUrl("http://127.0.0.1:9/");
    }

    /** The package list that MainApplication's ReactNativeHost hands React Native. */
    @SuppressWarnings("unchecked")
    public static List<ReactPackage> packages() throws Exception {
        // getPackages is declared on ReactNativeHost and is not public, so setAccessible must come
        // before invoke. Invoking still dispatches to the override in MainApplication's host.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        return (List<ReactPackage>) getPackages.invoke(MainApplication.getApplication().getReactNativeHost());
    }

    /** CustomReactPackage's modules by name, on a bridge that hands device events to emitter. */
    public static Map<String, NativeModule> modules(RCTDeviceEventEmitter emitter) throws Exception {
        // Modules only need a queue configuration and the device event emitter from this mocked
        // bridge. Other calls return Mockito defaults such as null, 0 or false.
        CatalystInstance bridge = mock(CatalystInstance.class);
        when(bridge.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        // Device events go to the given emitter, which may be a lambda or a mock. With null,
        // getJSModule returns null.
        when(bridge.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Attaches the mock bridge, so modules that look up JS modules through the context reach
        // the stubbed emitter.
        context.initializeWithInstance(bridge);
        Map<String, NativeModule> modules = new HashMap<>();
        // Only CustomReactPackage is asked for modules. A later module with the same name would
        // replace the earlier one in the map.
        for (ReactPackage reactPackage : packages()) {
            if (reactPackage instanceof CustomReactPackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    /** The PendingIntent of the app's last USB permission request, which the system answers. */
    private static PendingIntent request;

    /**
     * Attaches a USB-serial adapter (vendor 0x1a86, product 0x7523) that has no permission yet, and
     * takes the app's permission requests as the system does.
     */
    public static UsbDevice attachUsbDevice() throws Exception {
        // Vendor 0x1a86 and product 0x7523 are the ids the tests pass to SerialModule.open. The
        // device has an empty configuration array and a mocked serial reader.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(mock(IUsbSerialReader.class));
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        IUsbManager service = mock(IUsbManager.class);
        // Captures the third argument, the PendingIntent the app passes when it requests
        // permission. The mock itself grants nothing.
        doAnswer(call -> request = call.getArgument(2)).when(service).requestDevicePermission(any(), any(), any());
        // Swaps the manager's binder service for the mock, so permission requests land in the
        // doAnswer above.
        ReflectionHelpers.setField(manager, "mService", service);
        // false registers the device without permission, so the app has to ask before it can open
        // it.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        // Drops any request captured after an earlier attach, so an answer never goes to a stale
        // PendingIntent.
        request = null;
        return device;
    }

    /** Answers the app's last USB permission request, if there is one, as the system does. */
    public static void answerUsbPermission(UsbDevice device, boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is recorded before the broadcast, so a receiver that checks it sees the
        // answer.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        if (request != null) {
            // Replies as the system does, with EXTRA_PERMISSION_GRANTED set. With no request
            // pending, only the recorded permission changes.
            request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }
        // Idles the main looper so the permission receiver runs before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for what a root shell does in the background. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 50 times, 100 ms apart, and returns quietly on timeout, so callers must
        // check the outcome themselves. A condition that first holds on its third call returns
        // after about 200 ms.
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
        }
    }
}
