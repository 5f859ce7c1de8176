package dalvenex.android.startchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import cloudserver.CloudServer;

/**
 * The host's part that Robolectric leaves to its caller, as Android plays it: BluetoothService is
 * created, its binder handed to bindService, and onStartCommand run for each startService call.
 * The shadows stand in for the system's USB permission dialog and let the caller reach the
 * Bluetooth socket and USB connection that the app opens, to feed them a card reader's bytes.
 */
public class Host {
    public static final File SERVER_DATA = new File("stubs/cloudserver/cloud-data.txt");

    public static final int USB_PACKET_SIZE = 64;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothService service;
    public MainActivity activity;
    public ActivityController<MainActivity> controller;

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        UsbHost.permissionRequests.clear();
        UsbHost.lastConnection = null;
        ServiceHost.started.clear();
        service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
    }

    public static CloudServer startServer(String aRedirectDomain) throws IOException {
        CloudServer server = new CloudServer(SERVER_DATA, aRedirectDomain);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
        return server;
    }

    /** Launches the manifest's launcher activity: create, start, resume. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is posted to the main thread, and onStartCommand for each service start. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        while (!ServiceHost.started.isEmpty()) {
            service.onStartCommand(ServiceHost.started.remove(0), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void waitFor(String aWhat, BooleanSupplier aCondition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!aCondition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + aWhat);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Fills the settings form as a user does, with the server stand-in's user. */
    public void fillSettings(int aDeviceTypeId, String aDomain) {
        activity.findViewById(aDeviceTypeId).performClick();
        ((EditText) activity.findViewById(R.id.txtUserId)).setText("club01");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("start123");
        ((EditText) activity.findViewById(R.id.txtUserName)).setText("Checker");
        ((EditText) activity.findViewById(R.id.txtDomain)).setText(aDomain);
    }

    public void selectAdapter(int aPosition) {
        ((Spinner) activity.findViewById(R.id.cboAdapter)).setSelection(aPosition);
        idle();
    }

    public void clickMenu(int aId) {
        shadowOf(activity).clickMenuItem(aId);
        idle();
    }

    /** Menu Start, then waits until the main screen shows the connection. */
    public void start() {
        clickMenu(R.id.mnuCommand);
        waitForMenu("Stop");
    }

    /** Waits until the menu's command reads aTitle, as the main screen sets it from the service's state. */
    public void waitForMenu(String aTitle) {
        waitFor(aTitle, () -> shadowOf(activity).getOptionsMenu().findItem(R.id.mnuCommand).getTitle().toString().equals(aTitle));
    }

    /** Menu Start with no adapter chosen, the question answered yes; waits until connected. */
    public void startWithoutAdapter() {
        clickMenu(R.id.mnuCommand);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMenu("Stop");
    }

    /** Menu Stop, answered yes, then waits until the service is disconnected. */
    public void stop() {
        clickMenu(R.id.mnuCommand);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMenu("Start");
    }

    /** A paired Bluetooth card reader, with Bluetooth on. */
    public static BluetoothDevice pairBluetoothReader(String aName, String aAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(aAddress);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(aName);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(device));
        return device;
    }

    /** The socket that the app opens to a Bluetooth reader. */
    public static BluetoothSocket readerSocket(BluetoothDevice aDevice) throws IOException {
        return aDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Attaches a USB serial card reader with one interface of bulk in and out endpoints. */
    public UsbDevice attachUsbReader(String aDeviceName, boolean aPermitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, USB_PACKET_SIZE, 0),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, USB_PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(aDeviceName, 4292, 0x800a, 0, 0, 0, "SPORTident", "Reader", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, aPermitted);
        return device;
    }

    /** Bytes from the card reader, in whole USB packets as the device sends them. */
    public static void feedUsb(byte[] aBytes) {
        byte[] packets = new byte[(aBytes.length + USB_PACKET_SIZE - 1) / USB_PACKET_SIZE * USB_PACKET_SIZE];
        System.arraycopy(aBytes, 0, packets, 0, aBytes.length);
        shadowOf(UsbHost.lastConnection).writeIncomingData(packets);
    }

    /** Waits until the app has sent aExpected to the card reader. */
    public void expectSent(InputStream aIn, int... aExpected) throws IOException {
        waitFor("bytes to the reader", () -> {
            try {
                return aIn.available() >= aExpected.length;
            } catch (IOException e) {
                return false;
            }
        });
        byte[] sent = new byte[aExpected.length];
        new DataInputStream(aIn).readFully(sent);
        for (int i = 0; i < aExpected.length; i++) {
            assertEquals("byte " + i, aExpected[i], sent[i] & 0xff);
        }
    }

    /** The system's part of the USB permission dialog: answers the next request. @return the device's name */
    public String answerUsbPermission(boolean aGranted) throws Exception {
        Object[] request = UsbHost.permissionRequests.remove(0);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, (UsbDevice) request[0])
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, aGranted);
        ((PendingIntent) request[1]).send(app, 0, answer);
        idle();
        return ((UsbDevice) request[0]).getDeviceName();
    }

    @Implements(UsbManager.class)
    public static class UsbHost extends ShadowUsbManager {
        public static final List<Object[]> permissionRequests = new ArrayList<Object[]>();
        public static UsbDeviceConnection lastConnection;

        @Implementation
        protected void requestPermission(UsbDevice aDevice, PendingIntent aIntent) {
            permissionRequests.add(new Object[] {aDevice, aIntent});
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice aDevice) {
            lastConnection = super.openDevice(aDevice);
            return lastConnection;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class BluetoothHost extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID aUuid) throws IOException {
            return createRfcommSocketToServiceRecord(aUuid);
        }
    }

    /** Records the app's startService calls, which Robolectric leaves to the host. */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceHost extends ShadowContextImpl {
        public static final List<Intent> started = new ArrayList<Intent>();

        @Implementation
        @Override
        protected ComponentName startService(Intent aIntent) {
            started.add(aIntent);
            return super.startService(aIntent);
        }
    }
}
