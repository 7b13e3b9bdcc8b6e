/*
 * Tests that build CustomReactPackage's modules fresh for each test on a mocked bridge, with a
 * Mockito emitter in place of JavaScript's event listener. They check each module's visible
 * effect: the music volume, the board request in the log, files copied and commands run in the
 * background, and serial ports opened with the right line settings that echo writes back as
 * events. openSerial wraps the USB permission handshake and spies on the port the module creates.
 */
package com.galvedex.modules;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.felhr.usbserial.UsbSerialDevice;
import com.galvedex.dios.Host;
import com.galvedex.support.SerialPort;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

/** The native modules as CustomReactPackage creates them, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * JUnit creates a new test instance per method, so each test gets its own mock, and
     * verifyNoInteractions sees only that test's calls.
     */
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    /**
     * Collects callback values in call order for the equality checks.
     */
    private final List<Object> results = new ArrayList<>();
    private Map<String, NativeModule> modules;

    @BeforeClass
    public static void prepare() {
        Host.prepare();
    }

    @Before
    public void createModules() throws Exception {
        // Fresh modules for each test, bound to this instance's emitter.
        modules = Host.modules(emitter);
    }

    @Test
    public void audioSetsAndReadsTheMusicVolume() {
        AudioModule audio = (AudioModule) modules.get("AudioAndroid");
        audio.setVolume(3);
        audio.getVolume(args -> results.add(args[0]));
        audio.getMaxVolume(args -> results.add(args[0]));
        AudioManager manager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The expected list is the volume that was set, then the device's music-stream maximum,
        // that is [3, max].
        assertEquals(Arrays.asList(3, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), results);
    }

    @Test
    public void timingSwitchReachesTheBoardAsGiven() throws Exception {
        ((ExtModule) modules.get("ExtModule")).smdtSetTimingSwitchMachine("1", "07:30-22:00", "1,2,3,4,5");
        // The stub SmdtManager logs its arguments as given, so this checks they reach the board
        // unchanged.
        assertEquals("smdtSetTimingSwitchMachine(1, 07:30-22:00, 1,2,3,4,5)", ShadowLog.getLogsForTag("SmdtManager").get(0).msg);
    }

    @Test
    public void installCopiesTheApkAndLeavesTheMarker() throws Exception {
        File apk = File.createTempFile("update", ".apk"), copy = new File("/sdcard/player.apk"), marker = new File("/sdcard/dios_upgrade.pid");
        // Any bytes will do, because the check compares the copy with the source byte for byte.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        copy.delete();
        marker.delete();
        ((InstallModule) modules.get("InstallModule")).install(apk.getPath());
        // Waits for the marker the background install leaves. If it times out, the comparison or
        // the read of the copy fails.
        Host.await(marker::exists);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void relaunchStopsThenStartsTheApp() throws Exception {
        File log = new File(System.getenv("AM_LOG"));
        // Removed first, so the wait can end only on lines this call writes.
        log.delete();
        ((InstallModule) modules.get("InstallModule")).relaunch();
        Host.await(() -> log.exists() && Files.readAllLines(log.toPath()).size() == 2);
        // The order matters: the app is stopped before it is started again.
        assertEquals(Arrays.asList("force-stop com.galvedex.dios", "start com.galvedex.dios/.MainActivity"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void readFileGivesTheTextOrThrows() throws Exception {
        File file = File.createTempFile("playlist", ".json");
        Files.write(file.toPath(), "{\"items\":[]}".getBytes());
        InstallModule install = (InstallModule) modules.get("InstallModule");
        install.readFile(file.getPath(), args -> results.add(args[0]));
        assertEquals(Arrays.asList("{\"items\":[]}"), results);
        file.delete();
        // A missing file makes readFile throw FileNotFoundException instead of calling back.
        assertThrows(FileNotFoundException.class, () -> install.readFile(file.getPath(), args -> results.add(args[0])));
    }

    /**
     * Opens a port (a path of its own, as SerialPort is one for the process) on the attached adapter
     * and answers the permission request; returns the port that the app opened, or null.
     */
    private UsbSerialDevice openSerial(String path, JavaOnlyMap options, boolean granted) throws Exception {
        UsbDevice device = Host.attachUsbDevice();
        AtomicReference<UsbSerialDevice> port = new AtomicReference<>();
        // CALLS_REAL_METHODS keeps UsbSerialDevice's other statics real. Only
        // createUsbSerialDevice is intercepted, to wrap the real result in a spy that verify can
        // check later.
        try (MockedStatic<UsbSerialDevice> driver = mockStatic(UsbSerialDevice.class, CALLS_REAL_METHODS)) {
            driver.when(() -> UsbSerialDevice.createUsbSerialDevice(any(), any()))
                    .thenAnswer(call -> { port.set(spy((UsbSerialDevice) call.callRealMethod())); return port.get(); });
            ((SerialModule) modules.get("SerialModule")).open(path, options);
            // The answer must come while the static mock is in scope, because the port is created
            // in response to it.
            Host.answerUsbPermission(device, granted);
            // atMostOnce allows zero, since a refusal or a non-matching device creates no port and
            // leaves port null.
            driver.verify(() -> UsbSerialDevice.createUsbSerialDevice(any(), any()), atMostOnce());
        }
        return port.get();
    }

    /**
     * verify defaults to times(1), so each setter must have been called exactly once with the
     * given value.
     */
    private static void verifyLine(UsbSerialDevice port, int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
        verify(port).setBaudRate(baudRate);
        verify(port).setDataBits(dataBits);
        verify(port).setStopBits(stopBits);
        verify(port).setParity(parity);
        verify(port).setFlowControl(flowControl);
    }

    @Test
    public void serialOpensWithTheOptionsAndSendsWhatItReadsToJavaScript() throws Exception {
        // Ids with and without 0x. The given line settings must reach the port unchanged.
        verifyLine(openSerial("/dev/ttyUSB0", JavaOnlyMap.of("vendorId", "0x1a86", "productId", "7523",
                "baudRate", 115200, "dataBit", 7, "stopBit", 2, "parity", 1, "flowControl", 1), true), 115200, 7, 2, 1, 1);
        ((SerialModule) modules.get("SerialModule")).write("/dev/ttyUSB0", JavaOnlyArray.of("0x01", "ff", "7F"));
        // The bytes 01 ff 7f echo back through the loopback and reach JavaScript Base64-encoded as
        // "Af9/", with the port's path as the event name.
        verify(emitter).emit("/dev/ttyUSB0", "Af9/");
    }

    @Test
    public void serialCloseUnregistersTheReceiverAndClosesThePort() throws Exception {
        UsbSerialDevice port = openSerial("/dev/ttyUSB1", JavaOnlyMap.of("vendorId", "1A86", "productId", "0x7523"), true);
        ((SerialModule) modules.get("SerialModule")).close("/dev/ttyUSB1");
        verify(port).close();
        // No receiver for the permission action is left after close.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.galvedex.USB_PERMISSION")).isEmpty());
    }

    @Test
    public void serialGrantOpensOnlyItsOwnPortAndCloseTakesAnyPath() throws Exception {
        SerialModule serial = (SerialModule) modules.get("SerialModule");
        // ttyUSB5's request goes unanswered because the attach inside openSerial drops it.
        // atMostOnce there shows the one grant creates a single port.
        Host.attachUsbDevice();
        serial.open("/dev/ttyUSB5", JavaOnlyMap.of("vendorId", "1a86", "productId", "7523"));
        openSerial("/dev/ttyUSB6", JavaOnlyMap.of("vendorId", "1a86", "productId", "7523"), true);
        serial.write("/dev/ttyUSB6", JavaOnlyArray.of("01"));
        // "AQ==" is the Base64 of the single byte 0x01, emitted under ttyUSB6 only.
        verify(emitter).emit("/dev/ttyUSB6", "AQ==");
        serial.close("/dev/ttyUSB6");
        // Closing the same path twice, or a path never opened, must not throw.
        serial.close("/dev/ttyUSB6");
        serial.close("/dev/ttyUSB7");
    }

    @Test
    public void serialMissingLineSettingsFallBackToTheDefaults() throws Exception {
        // With only the ids given, the defaults are 9600 baud, 8 data bits, 1 stop bit, no parity
        // and no flow control.
        verifyLine(openSerial("/dev/ttyUSB2", JavaOnlyMap.of("vendorId", "1a86", "productId", "7523"), true), 9600, 8, 1, 0, 0);
    }

    @Test
    public void serialOpensNothingForAnotherDeviceOrARefusal() throws Exception {
        // Vendor 0403 does not match the attached 1a86 adapter, so no port is created even though
        // permission is granted.
        assertNull(openSerial("/dev/ttyUSB3", JavaOnlyMap.of("vendorId", "0403", "productId", "6001"), true));
        // A refusal leaves no open port, so the write below emits nothing.
        assertNull(openSerial("/dev/ttyUSB4", JavaOnlyMap.of("vendorId", "1a86", "productId", "7523"), false));
        ((SerialModule) modules.get("SerialModule")).write("/dev/ttyUSB4", JavaOnlyArray.of("01"));
        verifyNoInteractions(emitter);
    }

    @Test
    public void hexTextIsDecodedWithOrWithoutItsPrefix() {
        // 0x1a86 = 1*4096 + 10*256 + 8*16 + 6 = 6790. The prefix is optional and case does not
        // matter.
        assertEquals(6790, SerialPort.decodeHEX("0x1a86"));
        assertEquals(6790, SerialPort.decodeHEX("1A86"));
        // Text that is not hex throws instead of giving a default.
        assertThrows(NumberFormatException.class, () -> SerialPort.decodeHEX("COM1"));
    }
}
