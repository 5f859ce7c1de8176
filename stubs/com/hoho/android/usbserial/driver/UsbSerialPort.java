/*
 * Stand-in for the USB serial driver library com.hoho.android.usbserial, which no registry
 * reachable here serves. Written from this app's calls alone.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int STOPBITS_2 = 2;
    int PARITY_NONE = 0;

    /** Claims the port's interface on the opened connection. */
    void open(UsbDeviceConnection aConnection) throws IOException;

    void setParameters(int aBaudRate, int aDataBits, int aStopBits, int aParity) throws IOException;

    /** Reads what the device sends next into aDest. @return the number of bytes read */
    int read(byte[] aDest, int aTimeoutMillis) throws IOException;

    /** @return the number of bytes written */
    int write(byte[] aSrc, int aTimeoutMillis) throws IOException;

    void close() throws IOException;
}
