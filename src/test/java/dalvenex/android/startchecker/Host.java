package dalvenex.android.startchecker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;

/**
 * The host's part that Robolectric leaves to its caller, as Android plays it: BluetoothService is
 * created, its binder handed to bindService, and onStartCommand run for each startService call.
 * The shadows stand in for the system's USB permission dialog and let the caller reach the
 * Bluetooth socket and USB connection that the app opens, to feed them a card reader's bytes.
 */
public class Host {
    public static final File SERVER_DATA = new File("stubs/cloudserver/cloud-data.txt");

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothService service;
    public MainActivity activity;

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
        return new CloudServer(SERVER_DATA, aRedirectDomain);
    }

    /** Launches the manifest's launcher activity: create, start, resume. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

    /** The system's part of the USB permission dialog: answers the next request. */
    public void answerUsbPermission(boolean aGranted) throws Exception {
        Object[] request = UsbHost.permissionRequests.remove(0);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, (UsbDevice) request[0])
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, aGranted);
        ((PendingIntent) request[1]).send(app, 0, answer);
        idle();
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
