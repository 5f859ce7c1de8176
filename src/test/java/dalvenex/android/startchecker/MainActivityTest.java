/*
 * Robolectric tests that drive the main activity through Host against a local CloudServer, which
 * each test gets fresh in setUp and stops in tearDown. A typical test launches the activity, then
 * fills the settings, picks an adapter and starts the service. It then checks the screen, the log
 * and settings files, the notification, the WebView and cookie, and the server's own start-check
 * page. Tests that end connected call host.stop() so no reader or session outlives them.
 * Permission answers and adapter listing are asynchronous, so those tests wait through
 * Host.waitFor before asserting.
 */
package dalvenex.android.startchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cloudserver.CloudServer;

/** The main screen: launch, settings, start and stop, and what the app does around them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CloudServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Null here, while the redirect test passes another server's domain; there the app ends up
        // on that other domain.
        server = Host.startServer(null);
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a new one.
        server.stop();
    }

    /**
     * The view type is inferred from the assignment target, so a wrong target type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T view(int aId) {
        return host.activity.findViewById(aId);
    }

    /**
     * Start and stop share this one menu command, and the tests read its enabled state to see
     * whether the activity accepts a new start.
     */
    private MenuItem menuCommand() {
        return shadowOf(host.activity).getOptionsMenu().findItem(R.id.mnuCommand);
    }

    /**
     * The reader is paired before launch so it is in the adapter list. Index 1 selects it because
     * index 0 is the "---" placeholder.
     */
    private BluetoothDevice startWithBluetoothReader(int aDeviceTypeId) {
        BluetoothDevice reader = Host.pairBluetoothReader("Reader", "00:11:22:33:44:55");
        host.launch();
        host.fillSettings(aDeviceTypeId, server.getDomain());
        host.selectAdapter(1);
        host.start();
        return reader;
    }

    private String startCheckPage(String aCookie) throws Exception {
        // Reads the server's start-check page directly with the given cookie rather than through
        // the WebView. Callers look for the event heading when logged in and for "Not logged in."
        // after logout.
        URLConnection connection = new URL("https://" + server.getDomain() + BluetoothService.PAGE_START_CHECK).openConnection();
        connection.setRequestProperty("Cookie", aCookie);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void launchOpensLogLoadsSettingsAndListsAdapters() throws Exception {
        // An older dated log is created empty; launch must delete it (asserted below) and open a
        // log named for today.
        File oldLog = host.app.getFileStreamPath("Mulka2StartCheck_Main_20200101.txt");
        Files.write(oldLog.toPath(), new byte[0]);
        try (PrintWriter settings = new PrintWriter(host.app.openFileOutput("Mulka2StartChecker.ini", 0))) {
            // The spaces around '=' on the user ID line must still load as "club01", and the baud
            // rate loads while the device type is SI.
            settings.print("DEVICE_TYPE=SI\nUSB_BAUDRATE=4800\nCLOUD_USER_ID = club01\nHTTP_SERVER_DOMAIN=example.org:8080\n");
        }
        Host.pairBluetoothReader("Reader", "00:11:22:33:44:55");
        host.attachUsbReader("/dev/bus/usb/001/002", false);
        host.attachUsbReader("/dev/bus/usb/001/003", false);
        host.launch();

        assertFalse(oldLog.exists());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        assertTrue(host.app.getFileStreamPath("Mulka2StartCheck_Main_" + today + ".txt").exists());
        TextView title = host.activity.getActionBar().getCustomView().findViewById(R.id.lblActivityTitle);
        assertEquals("Start Check", title.getText().toString());
        assertEquals(R.id.rdoDeviceSI, ((RadioGroup) view(R.id.rdoDevice)).getCheckedRadioButtonId());
        assertEquals(R.id.rdoBaudrate4800, ((RadioGroup) view(R.id.rdoBaudrate)).getCheckedRadioButtonId());
        assertEquals("club01", ((EditText) view(R.id.txtUserId)).getText().toString());
        assertEquals("example.org:8080", ((EditText) view(R.id.txtDomain)).getText().toString());

        // one device is asked at a time
        assertEquals(1, Host.UsbHost.permissionRequests.size());
        // Grants the first pending request and returns that device's path; only then does the
        // request for the second device appear.
        String permitted = host.answerUsbPermission(true);
        assertEquals(1, Host.UsbHost.permissionRequests.size());
        // The second device is refused, so it must not appear in the adapter list.
        host.answerUsbPermission(false);
        assertTrue(Host.UsbHost.permissionRequests.isEmpty());
        Spinner adapters = view(R.id.cboAdapter);
        assertEquals(3, adapters.getCount());
        assertEquals("---", adapters.getItemAtPosition(0));
        assertEquals("Reader [00:11:22:33:44:55]", adapters.getItemAtPosition(1));
        // With permitted "/dev/bus/usb/001/002", the expected label is "USB device 002(CdcAcm)
        // [/dev/bus/usb/001/002]".
        assertEquals("USB device " + permitted.substring(permitted.lastIndexOf('/') + 1) + "(CdcAcm) [" + permitted + "]",
                adapters.getItemAtPosition(2));
    }

    @Test
    public void resumeWithoutPermissionAnswerListsAdaptersAfterThreeSeconds() throws Exception {
        host.attachUsbReader("/dev/bus/usb/001/002", false);
        host.attachUsbReader("/dev/bus/usb/001/003", false);
        host.launch();
        String permitted = host.answerUsbPermission(true);

        // the dialog for the next device pauses the activity; that device goes before its answer
        host.controller.pause();
        // The first pending request holds the device still waiting for an answer; removing it
        // leaves no request to answer on resume.
        UsbDevice detached = (UsbDevice) Host.UsbHost.permissionRequests.get(0)[0];
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(detached);
        host.controller.resume();
        Spinner adapters = view(R.id.cboAdapter);
        // The list settles at two entries: the placeholder and the granted device.
        host.waitFor("adapters listed", () -> adapters.getCount() == 2);
        host.idle();
        // After listing, the granted USB device is the selected adapter.
        assertTrue(adapters.getSelectedItem().toString().endsWith("[" + permitted + "]"));
    }

    @Test
    public void settingsAreSavedOnStartAndLoadedAtNextLaunch() throws Exception {
        host.launch();
        view(R.id.rdoDeviceSI).performClick();
        // SI shows the baud rate choice and hides the checksum option; EMIT, checked next, does
        // the reverse.
        assertEquals(View.VISIBLE, view(R.id.lblBaudrate).getVisibility());
        assertEquals(View.GONE, view(R.id.chkIgnoreCheckSum).getVisibility());
        view(R.id.rdoBaudrate4800).performClick();
        view(R.id.rdoDeviceEMIT).performClick();
        assertEquals(View.GONE, view(R.id.rdoBaudrate).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.chkIgnoreCheckSum).getVisibility());
        host.fillSettings(R.id.rdoDeviceEMIT, server.getDomain());
        // Filling the form alone writes nothing; the file appears only once the service starts.
        assertFalse(host.app.getFileStreamPath("Mulka2StartChecker.ini").exists());
        host.startWithoutAdapter();
        host.stop();

        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("Mulka2StartChecker.ini").toPath()), StandardCharsets.UTF_8);
        // The baud rate picked under SI is saved even though EMIT is the final device type. Key
        // order is fixed, so this compares the whole file text.
        assertEquals("DEVICE_TYPE=EMIT\nHTTP_SERVER_DOMAIN=" + server.getDomain() + "\nCLOUD_USER_ID=club01\n"
                + "CLOUD_PASSWORD=start123\nCLOUD_USER_NAME=Checker\nUSB_BAUDRATE=4800\n", saved);
        host.launch();
        assertEquals(R.id.rdoDeviceEMIT, ((RadioGroup) view(R.id.rdoDevice)).getCheckedRadioButtonId());
        assertEquals(R.id.rdoBaudrate4800, ((RadioGroup) view(R.id.rdoBaudrate)).getCheckedRadioButtonId());
        assertEquals("start123", ((EditText) view(R.id.txtPassword)).getText().toString());
        assertEquals("Checker", ((EditText) view(R.id.txtUserName)).getText().toString());
        assertEquals(server.getDomain(), ((EditText) view(R.id.txtDomain)).getText().toString());
    }

    @Test
    public void startLogsInOpensAdapterAndShowsStartCheckPage() throws Exception {
        BluetoothDevice reader = startWithBluetoothReader(R.id.rdoDeviceSI);

        // Start has opened the Bluetooth socket and shows the event name in both a toast and the
        // foreground notification.
        assertTrue(Host.readerSocket(reader).isConnected());
        assertTrue(ShadowToast.showedToast("Connected : Spring Middle Distance"));
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Start Checker : Spring Middle Distance", notification.extras.getString(Notification.EXTRA_TITLE));
        WebView page = view(R.id.pnlWebView);
        assertEquals("https://" + server.getDomain() + "/cloud/tool/start-check.jsp", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.pnlScroll).getVisibility());
        // The login cookie was set in CookieManager, and the server accepts it: the page carries
        // the event heading.
        String cookie = CookieManager.getInstance().getCookie(server.getDomain());
        assertTrue(startCheckPage(cookie).contains("<h1>Spring Middle Distance</h1>"));
        // While connected, the settings controls are disabled.
        assertFalse(view(R.id.txtDomain).isEnabled());
        assertFalse(view(R.id.rdoDeviceEMIT).isEnabled());
        host.stop();
    }

    @Test
    public void loginFollowsRedirectAndRefusedLoginDisconnects() throws Exception {
        // A second server whose login redirects to the first; the service must follow it and keep
        // the target domain.
        CloudServer redirecting = Host.startServer(server.getDomain());
        try {
            host.launch();
            host.fillSettings(R.id.rdoDeviceSI, redirecting.getDomain());
            host.startWithoutAdapter();
            assertEquals(server.getDomain(), host.service.getServerDomain());
            host.stop();

            ((EditText) view(R.id.txtPassword)).setText("wrong");
            // No adapter is chosen, so the command opens the start-anyway dialog and the positive
            // button confirms it.
            host.clickMenu(R.id.mnuCommand);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitFor("refusal", () -> ShadowToast.showedToast("Wrong user ID or password."));
            host.idle();
            // A refused login leaves the service disconnected with the command and settings
            // enabled again.
            assertEquals(BluetoothService.EConnectionStatus.DISCONNECTED, host.service.getConnectionStatus());
            assertTrue(menuCommand().isEnabled());
            assertTrue(view(R.id.txtDomain).isEnabled());
        } finally {
            redirecting.stop();
        }
    }

    @Test
    public void startChecksFieldsInOrderAndAsksWhenNoAdapterIsChosen() {
        host.launch();
        ((EditText) view(R.id.txtDomain)).setText("");
        String[] missing = {"Device type is not selected.", "User ID is empty.", "Password is empty.",
            "User name is empty.", "HTTP Server Domain is empty."};
        int[] fields = {R.id.rdoDeviceSI, R.id.txtUserId, R.id.txtPassword, R.id.txtUserName, R.id.txtDomain};
        // Each click reports only the first missing field; filling that field lets the next click
        // reach the next one. The padded " x " passes the emptiness check.
        for (int i = 0; i < missing.length; i++) {
            host.clickMenu(R.id.mnuCommand);
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                view(fields[i]).performClick();
            } else {
                ((EditText) view(fields[i])).setText(" x ");
            }
        }
        host.clickMenu(R.id.mnuCommand);
        ShadowAlertDialog question = (ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No card reader adapter is selected. Start anyway?", question.getTitle().toString());
        // The negative answer must neither start the service nor save settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(Host.ServiceHost.started.isEmpty());
        assertFalse(host.app.getFileStreamPath("Mulka2StartChecker.ini").exists());
    }

    @Test
    public void stopClosesAdaptersLogsOutAndEnablesSettings() throws Exception {
        BluetoothDevice reader = startWithBluetoothReader(R.id.rdoDeviceEMIT);
        // The cookie is taken before stopping so the server can be asked afterwards whether that
        // session ended.
        String cookie = host.service.getSessionCookie();
        host.stop();

        assertFalse(Host.readerSocket(reader).isConnected());
        // Logout reaches the server asynchronously, so the page is polled; a failed request counts
        // as not yet.
        host.waitFor("logout", () -> {
            try {
                return startCheckPage(cookie).contains("Not logged in.");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(ShadowToast.showedToast("Disconnected"));
        assertTrue(view(R.id.txtDomain).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.pnlScroll).getVisibility());
    }

    @Test
    public void titleReloadsPageBackGoesBackAndCloseFinishes() {
        host.launch();
        host.fillSettings(R.id.rdoDeviceSI, server.getDomain());
        host.startWithoutAdapter();
        WebView page = view(R.id.pnlWebView);
        page.loadUrl("about:blank");
        // Tapping the custom title reloads the start-check page after the WebView was moved to
        // another URL.
        host.activity.getActionBar().getCustomView().findViewById(R.id.lblActivityTitle).performClick();
        assertEquals("https://" + server.getDomain() + "/cloud/tool/start-check.jsp", shadowOf(page).getLastLoadedUrl());
        // the page has a history once the user has followed a link in it
        shadowOf(page).setCanGoBack(true);
        // With history, Back is consumed by one goBack call and the activity stays open.
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
        host.stop();
        // After stopping, the close command finishes the activity.
        host.clickMenu(R.id.mnuClose);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void usbDeviceAttachedWhileConnectedReconnectsWithIt() throws Exception {
        host.launch();
        host.fillSettings(R.id.rdoDeviceSI, server.getDomain());
        host.startWithoutAdapter();
        host.attachUsbReader("/dev/bus/usb/001/004", true);
        // A reader attached while connected is picked up from the attach broadcast without a new
        // start.
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        host.waitFor("USB device opened", () -> Host.UsbHost.lastConnection != null);
        // The opened USB connection gets the same opening bytes as an SI reader over Bluetooth,
        // and the connection status stays CONNECTED.
        host.expectSent(shadowOf(Host.UsbHost.lastConnection).getOutgoingDataStream(),
                0xff, 0x02, 0x02, 0xf0, 0x01, 0x4d, 0x6d, 0x0a, 0x03);
        assertEquals(BluetoothService.EConnectionStatus.CONNECTED, host.service.getConnectionStatus());
        host.stop();
    }
}
