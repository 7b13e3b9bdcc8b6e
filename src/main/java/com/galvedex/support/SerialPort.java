/*
 * Opens USB serial ports on request and forwards their incoming bytes to one listener, each port
 * keyed by a caller-chosen path string. A call to open registers a permission receiver for that
 * path, looks up the device by vendor and product ID and asks the system for access. The grant
 * broadcast then reaches that receiver, which opens the port with the line settings from the
 * config and starts reading. The single shared instance keeps three maps by path (devices found,
 * receivers registered, ports opened), plus a static UsbManager that open sets.
 */
package com.galvedex.support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.ReadableMap;
import com.felhr.usbserial.UsbSerialDevice;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {

    private static final String ACTION_USB_PERMISSION = "com.galvedex.USB_PERMISSION";

    private static SerialPort instance;

    /**
     * Creates the shared instance on first call, checking again under the class lock so two racing
     * threads build one object.
     */
    public static SerialPort getInstance() {
        if (instance == null) {
            synchronized (SerialPort.class) {
                if (instance == null) {
                    instance = new SerialPort();
                }
            }
        }
        return instance;
    }

    /**
     * Set on each open before permission is asked, and read by the receivers when a grant arrives.
     */
    private static UsbManager manager;

    private Map<String, UsbSerialDevice> ports;
    private Map<String, UsbDevice> devices;
    private Map<String, UsbReceiver> receivers;

    private SerialPort() {
        ports = new HashMap<>();
        devices = new HashMap<>();
        receivers = new HashMap<>();
    }

    public interface DataListener {
        void onData(String name, byte[] data);
    }

    private DataListener listener;


    public void open(Context context, String deviceGuid, ReadableMap config) {
        String vendorId = config.hasKey("vendorId") ? config.getString("vendorId") : "0";
        String productId = config.hasKey("productId") ? config.getString("productId") : "0";

        // Registering before asking for permission gives the grant broadcast a receiver to land
        // on; it stays registered even when no matching device is found.
        register(context, deviceGuid, config);

        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Missing IDs default to "0", which decodes to 0, so only a device whose IDs are both zero
        // would match.
        UsbDevice device = device(manager, decodeHEX(vendorId), decodeHEX(productId));

        if (device != null) {
            devices.put(deviceGuid, device);

            Intent intent = new Intent(ACTION_USB_PERMISSION);
            intent.setPackage(context.getPackageName());
            // The path rides in the extra so the receiver can find this device in the devices map.
            intent.putExtra("device", deviceGuid);

            // A request code of its own per path, so a pending request for another path does not
            // hand back its PendingIntent, extras and all.
            PendingIntent permission = PendingIntent.getBroadcast(context,
                    deviceGuid.hashCode(), intent, 0);

            manager.requestPermission(device, permission);
        }
    }

    public void write(String deviceGuid, byte[] data) {
        UsbSerialDevice port = ports.get(deviceGuid);

        // Before a grant has opened the port, or after close, the data is dropped silently.
        if (port != null) {
            port.write(data);
        }
    }

    public void close(Context context, String deviceGuid) {
        // Unregistering first means a grant still in flight for this path no longer opens a port.
        unregister(context, deviceGuid);

        UsbSerialDevice port = ports.remove(deviceGuid);

        if (port != null) {
            port.close();
        }
    }

    public static int decodeHEX(String hex) {
        // Strips any 0x prefix in either case, then parses base 16: "0x10" becomes "10" and then
        // 16. Values beyond int range keep only their low 32 bits through intValue.
        hex = hex.toUpperCase().replaceAll("0X", "");
        return new BigInteger(hex, 16).intValue();
    }

    /**
     * Returns the first attached device whose vendor and product IDs both match, or null if none
     * does or there is no manager.
     */
    private UsbDevice device(UsbManager manager, int vendorId, int productId) {
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device != null && device.getProductId() == productId &&
                        device.getVendorId() == vendorId) {
                    return device;
                }
            }
        }

        return null;
    }

    private void register(Context context, String deviceGuid, ReadableMap config) {
        // Drops any earlier receiver for this path, so the map holds at most one per path and none
        // is left registered out of reach.
        unregister(context, deviceGuid);
        UsbReceiver usbReceiver = new UsbReceiver(config);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);
        receivers.put(deviceGuid, usbReceiver);
    }

    private void unregister(Context context, String deviceGuid) {
        UsbReceiver receiver = receivers.remove(deviceGuid);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    class UsbReceiver extends BroadcastReceiver {

        private int baudRate;
        private int dataBit;
        private int stopBit;
        private int parity;
        private int flowControl;

        /**
         * Missing keys fall back to 9600 baud, 8 data bits, 1 stop bit and zero for parity and
         * flow control; the values go unchanged to the port setters.
         */
        public UsbReceiver(ReadableMap config) {
            baudRate = config.hasKey("baudRate") ? config.getInt("baudRate") : 9600;
            dataBit = config.hasKey("dataBit") ? config.getInt("dataBit") : 8;
            stopBit = config.hasKey("stopBit") ? config.getInt("stopBit") : 1;
            parity = config.hasKey("parity") ? config.getInt("parity") : 0;
            flowControl = config.hasKey("flowControl") ? config.getInt("flowControl") : 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                    String deviceGuid = intent.getStringExtra("device");
                    UsbDevice device = devices.get(deviceGuid);

                    // Every receiver gets each grant; only the one registered for its path opens
                    // it. Permission is checked again, because the extra alone does not prove the
                    // device can be opened.
                    if (device != null && receivers.get(deviceGuid) == this && manager != null
                            && manager.hasPermission(device)) {
                        UsbSerialDevice port = UsbSerialDevice.createUsbSerialDevice(
                                device, manager.openDevice(device));

                        ports.put(deviceGuid, port);

                        port.open();
                        port.setBaudRate(baudRate);
                        port.setDataBits(dataBit);
                        port.setStopBits(stopBit);
                        port.setParity(parity);
                        port.setFlowControl(flowControl);

                        // The listener is read on each chunk, so one set later through setListener
                        // still gets data, tagged with this path.
                        port.read(data -> {
                            if (listener != null) {
                                listener.onData(deviceGuid, data);
                            }
                        });
                    }
                }
            }
        }
    }
}
