/*
 * Runs the app once as a demonstration. It starts MainActivity, builds the native modules with an
 * emitter that prints each device event, then calls the audio, timer, install and serial methods
 * in turn and prints the results. The install steps use files under /sdcard and the AM_LOG
 * environment variable, and they wait on background work through Host.await. The serial steps
 * attach a fake adapter and grant permission before writing.
 */
package com.galvedex.dios;

import android.hardware.usb.UsbDevice;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.galvedex.modules.AudioModule;
import com.galvedex.modules.ExtModule;
import com.galvedex.modules.InstallModule;
import com.galvedex.modules.SerialModule;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * The start (`mvn -q test -Dtest=Launch`): launches the app under Robolectric as Android does, then
 * plays the JavaScript bridge's part, calling each native module once and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @BeforeClass
    public static void prepare() {
        Host.prepare();
    }

    private static void print(String line) {
        // A fixed tag marks this run's lines among the rest of the test output.
        System.out.println("[skplayer] " + line);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(RuntimeEnvironment.getApplication().getClass().getName() + " started " + activity.getClass().getName()
                + " showing " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());
        // Events meant for JavaScript arrive here and are printed with their name and data.
        Map<String, NativeModule> modules = Host.modules((name, data) -> print("event to JavaScript: " + name + " " + data));
        print("native modules: " + modules.keySet());

        AudioModule audio = (AudioModule) modules.get("AudioAndroid");
        audio.setVolume(5);
        // Callbacks receive results as varargs, and args[0] is the single value.
        audio.getVolume(args -> print("setVolume(5), getVolume: " + args[0]));
        audio.getMaxVolume(args -> print("getMaxVolume: " + args[0]));
        ((ExtModule) modules.get("ExtModule")).smdtSetTimingSwitchMachine("1", "07:30-22:00", "1,2,3,4,5");
        // SmdtManager logs each request under its own tag, so the first log line shows what the
        // board was asked.
        print("board asked: " + ShadowLog.getLogsForTag("SmdtManager").get(0).msg);

        InstallModule install = (InstallModule) modules.get("InstallModule");
        File apk = File.createTempFile("update", ".apk"), copy = new File("/sdcard/player.apk");
        // AM_LOG must be set in the environment, or new File(null) throws NullPointerException.
        File marker = new File("/sdcard/dios_upgrade.pid"), am = new File(System.getenv("AM_LOG"));
        // Writes 4096 zero bytes, so the copy's printed length should be 4096.
        Files.write(apk.toPath(), new byte[4096]);
        // The copy, marker and am log are removed first, so any of them found later comes from
        // this run.
        copy.delete();
        marker.delete();
        am.delete();
        install.install(apk.getPath());
        // install works in the background, and the marker appearing marks its end. If it never
        // appears, await gives up after five seconds and "missing" is printed.
        Host.await(marker::exists);
        print("install: " + copy + " " + copy.length() + " bytes, " + marker + (marker.exists() ? " exists" : " missing"));
        install.relaunch();
        // Two lines in the am log mean both commands ran.
        Host.await(() -> am.exists() && Files.readAllLines(am.toPath()).size() == 2);
        print("relaunch ran am " + Files.readAllLines(am.toPath()));
        // Reuses the temp file with JSON text for readFile.
        Files.write(apk.toPath(), "{\"playlist\":[\"a.mp4\"]}".getBytes());
        install.readFile(apk.getPath(), args -> print("readFile: " + args[0]));

        SerialModule serial = (SerialModule) modules.get("SerialModule");
        UsbDevice device = Host.attachUsbDevice();
        // The port opens only after the permission answer below. With the loopback adapter, each
        // write then comes back as a device event.
        serial.open("/dev/ttyUSB0", JavaOnlyMap.of("vendorId", "0x1a86", "productId", "0x7523", "baudRate", 115200));
        Host.answerUsbPermission(device, true);
        print("serial write: 0x01 0xff 0x7f");
        // Hex text with or without 0x and in either case, which becomes the bytes 0x01, 0xff and
        // 0x7f.
        serial.write("/dev/ttyUSB0", JavaOnlyArray.of("0x01", "ff", "7F"));
        serial.close("/dev/ttyUSB0");
        // After close the loopback no longer answers, so this write prints no event line.
        serial.write("/dev/ttyUSB0", JavaOnlyArray.of("0x02"));
        print("serial closed: a write after close brings no event");
    }
}
