// Stand-in for the USB-serial driver library (not served by any registry here): an adapter with a
// loopback plug, so what is written to the open port comes back to its read callback.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class UsbSerialDevice {

    public interface ReadCallback {
        void onData(byte[] data);
    }

    private boolean open;
    private ReadCallback callback;

    /**
     * Ignores both arguments and always returns a device, while the felhr library returns null for
     * an adapter it has no driver for.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice();
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
    }

    public void read(ReadCallback callback) {
        this.callback = callback;
    }

    public void write(byte[] data) {
        if (open && callback != null) {
            callback.onData(data.clone());
        }
    }

    // A loopback plug echoes bytes whatever the line settings are.
    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }
}
