/*
 * Stand-in for the USB serial driver library com.hoho.android.usbserial, which no registry
 * reachable here serves. Written from this app's calls alone.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A USB device that offers serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
