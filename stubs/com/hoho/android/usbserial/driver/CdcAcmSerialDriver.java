/*
 * Stand-in for the USB serial driver library com.hoho.android.usbserial, which no registry
 * reachable here serves. Written from this app's calls alone.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A serial port for each interface with bulk in and out endpoints. The line is set with the USB
 * CDC class request SET_LINE_CODING.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

    public CdcAcmSerialDriver(UsbDevice aDevice) {
        device = aDevice;
        for (int i = 0; i < aDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = aDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                ports.add(new Port(usbInterface, in, out));
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private static class Port implements UsbSerialPort {
        private final UsbInterface usbInterface;
        private final UsbEndpoint readEndpoint;
        private final UsbEndpoint writeEndpoint;
        private UsbDeviceConnection connection;
        private UsbRequest readRequest;

        Port(UsbInterface aInterface, UsbEndpoint aReadEndpoint, UsbEndpoint aWriteEndpoint) {
            usbInterface = aInterface;
            readEndpoint = aReadEndpoint;
            writeEndpoint = aWriteEndpoint;
        }

        @Override
        public void open(UsbDeviceConnection aConnection) throws IOException {
            // Opening a port that is already open just replaces the stored connection here, while
            // the library's open throws an IOException when the port is already open.
            if (!aConnection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface " + usbInterface.getId());
            }
            connection = aConnection;
        }

        @Override
        public void setParameters(int aBaudRate, int aDataBits, int aStopBits, int aParity) throws IOException {
            // No range checks are made on the arguments, while the library's CDC driver throws
            // IllegalArgumentException for a baud rate of zero or less, or data bits outside 5 to
            // 8.
            byte[] lineCoding = {
                (byte) aBaudRate, (byte) (aBaudRate >> 8), (byte) (aBaudRate >> 16), (byte) (aBaudRate >> 24),
                (byte) (aStopBits == STOPBITS_2 ? 2 : 0), (byte) aParity, (byte) aDataBits
            };
            if (getConnection().controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    usbInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        /** One bulk in transfer of at most a packet, waited for until it completes. */
        @Override
        public int read(byte[] aDest, int aTimeoutMillis) throws IOException {
            UsbDeviceConnection usbConnection = getConnection();
            if (readRequest == null) {
                readRequest = new UsbRequest();
                readRequest.initialize(usbConnection, readEndpoint);
            }
            int length = Math.min(aDest.length, readEndpoint.getMaxPacketSize());
            ByteBuffer buffer = ByteBuffer.wrap(aDest, 0, length);
            // The timeout is ignored, so this waits until the transfer completes, while the
            // library uses a timed bulk transfer whenever the timeout is not zero.
            if (!readRequest.queue(buffer, length) || usbConnection.requestWait() != readRequest) {
                throw new IOException("Bulk read failed");
            }
            return buffer.position();
        }

        @Override
        public int write(byte[] aSrc, int aTimeoutMillis) throws IOException {
            int written = getConnection().bulkTransfer(writeEndpoint, aSrc, aSrc.length, aTimeoutMillis);
            if (written < 0) {
                throw new IOException("Bulk write failed");
            }
            return written;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection usbConnection = getConnection();
            if (readRequest != null) {
                readRequest.close();
                readRequest = null;
            }
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            connection = null;
        }

        private UsbDeviceConnection getConnection() throws IOException {
            if (connection == null) {
                throw new IOException("Port is not open");
            }
            return connection;
        }
    }
}
