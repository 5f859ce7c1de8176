/*
 * Tests that feed card reader bytes into the Bluetooth socket or the USB connection of a started
 * service. They check what reaches today's CardData file, the last-card label, toasts,
 * notification and clipboard, and the bytes the app sends back. emitFrame, siFrame and siCard
 * build the input frames; reads counts DATA lines in the file. The wait helpers wrap Host.waitFor
 * and treat a missing file as not yet. Each test starts through startBluetooth or a USB launch and
 * stops the service at the end, except the one whose reader error already disconnects it.
 */
package dalvenex.android.startchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cloudserver.CloudServer;

/** Card readers' bytes, through the app, to the server and back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * The first bytes the app must send to an SI station on either transport.
     */
    private static final int[] SET_MS_MODE = {0xff, 0x02, 0x02, 0xf0, 0x01, 0x4d, 0x6d, 0x0a, 0x03};

    private CloudServer server;
    private Host host;
    /**
     * Paired in setUp, before Host exists, so every launch lists this reader at adapter index 1.
     */
    private BluetoothDevice reader;
    /**
     * Assigned only after start, by startBluetooth or the USB test.
     */
    private TextView lblLastCard;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer(null);
        reader = Host.pairBluetoothReader("Reader", "00:11:22:33:44:55");
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts with the Bluetooth reader and returns its socket. */
    private ShadowBluetoothSocket startBluetooth(int aDeviceTypeId, boolean aIgnoreChecksum) throws Exception {
        host.launch();
        host.fillSettings(aDeviceTypeId, server.getDomain());
        if (aIgnoreChecksum) {
            // Clicked after fillSettings so the device type is already chosen; one click toggles
            // the checkbox once per launch.
            host.activity.findViewById(R.id.chkIgnoreCheckSum).performClick();
        }
        host.selectAdapter(1);
        host.start();
        lblLastCard = host.activity.findViewById(R.id.lblLastCard);
        return shadowOf(Host.readerSocket(reader));
    }

    /** A card as an EMIT reader sends it: 217 bytes, each XORed with 0xDF. */
    static byte[] emitFrame(int aCardNumber, boolean aHeaderChecksumRight, boolean aChecksumRight) {
        // Fields left unset stay 0 and count in the checksums as such.
        int[] f = new int[217];
        f[0] = 0xff;
        f[1] = 0xff;
        f[2] = aCardNumber & 0xff;
        f[3] = (aCardNumber >> 8) & 0xff;
        f[4] = (aCardNumber >> 16) & 0xff;
        f[6] = 20;
        f[7] = 24;
        // Makes the header sum, f[2..7] plus f[9], 0 mod 256. For card 123456: 64+226+1+20+24 =
        // 335, 335 % 256 = 79, so f[9] = 177. The wrong flag adds 1 and gives 178.
        f[9] = (256 - (f[2] + f[3] + f[4] + f[6] + f[7]) % 256 + (aHeaderChecksumRight ? 0 : 1)) % 256;
        f[10] = 250;
        f[11] = 100;
        int sum = 0;
        for (int b : f) {
            sum += b;
        }
        // f[216] is still 0 when summed, and f[9] is included, so the whole card, this byte too,
        // sums to 0 mod 256 unless the wrong flag adds 1.
        f[216] = (256 - sum % 256 + (aChecksumRight ? 0 : 1)) % 256;
        byte[] bytes = new byte[f.length];
        for (int i = 0; i < f.length; i++) {
            // Every byte, the checksums too, is XORed only after both sums, so the sums hold for
            // the plain bytes.
            bytes[i] = (byte) (f[i] ^ 0xdf);
        }
        return bytes;
    }

    /** A SPORTident station's frame: STX, command, length, data, CRC, ETX. */
    static byte[] siFrame(int aCommand, int... aData) {
        // Casting to byte keeps the low 8 bits, so callers can pass 0x80 to 0xff as ints.
        byte[] data = new byte[aData.length];
        for (int i = 0; i < aData.length; i++) {
            data[i] = (byte) aData[i];
        }
        return SportIdentUtility.getSIExtendedCommand((byte) aCommand, data, false);
    }

    /** Station code 1 and the card number in four bytes, as in the E6 and E8 frames. */
    static byte[] siCard(int aCommand, int aCardNumber, int... aMore) {
        // data[0] stays 0, and the card number goes big-endian into data[2..5]: 1234567 gives
        // 0x00, 0x12, 0xD6, 0x87.
        int[] data = new int[6 + aMore.length];
        data[1] = 1;
        for (int i = 0; i < 4; i++) {
            data[2 + i] = (aCardNumber >> (24 - 8 * i)) & 0xff;
        }
        System.arraycopy(aMore, 0, data, 6, aMore.length);
        return siFrame(aCommand, data);
    }

    private String cardData() throws Exception {
        String name = "CardData_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt";
        // Throws if today's file does not exist yet; the wait conditions catch that and return
        // false.
        return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    private int reads(int aCardNumber) throws Exception {
        // Limit -1 keeps trailing empty pieces, so a match at the file end still counts: two
        // matches give three pieces, so 2.
        return cardData().split("\tDATA\t\\d+\t" + aCardNumber + "\n", -1).length - 1;
    }

    private void waitForReads(int aCardNumber, int aCount) {
        host.waitFor(aCount + " reads of " + aCardNumber, () -> {
            try {
                return reads(aCardNumber) >= aCount;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void waitForLastCard(String aText) {
        host.waitFor(aText, () -> lblLastCard.getText().toString().equals(aText));
    }

    private boolean shownRed() {
        // Only the first five characters, the "10:30" style time, are checked for a colour span.
        return ((Spanned) lblLastCard.getText()).getSpans(0, 5, ForegroundColorSpan.class).length > 0;
    }

    @Test
    public void emitCardReadOverBluetoothGoesToFileAndServer() throws Exception {
        ShadowBluetoothSocket socket = startBluetooth(R.id.rdoDeviceEMIT, false);
        // The whole frame arrives in one write, as a single chunk.
        socket.getInputStreamFeeder().write(emitFrame(123456, true, true));
        waitForLastCard("10:30 - (101) M21E Taro Yamada");
        assertEquals(1, reads(123456));
        host.stop();
    }

    @Test
    public void siCardReadOverUsbSetsUpStationAndIsChecked() throws Exception {
        host.attachUsbReader("/dev/bus/usb/001/002", false);
        host.launch();
        host.answerUsbPermission(true);
        host.fillSettings(R.id.rdoDeviceSI, server.getDomain());
        host.start();
        lblLastCard = host.activity.findViewById(R.id.lblLastCard);
        InputStream sent = shadowOf(Host.UsbHost.lastConnection).getOutgoingDataStream();
        // The test answers each command before expecting the next; the card-detected frame last
        // must be answered with a single 0x06.
        host.expectSent(sent, SET_MS_MODE);
        Host.feedUsb(siFrame(0xf0, 0, 1, 0x4d));
        host.expectSent(sent, 0xff, 0x02, 0x02, 0x83, 0x02, 0x74, 0x01, 0x04, 0x14, 0x03);
        Host.feedUsb(siFrame(0x83, 0, 1, 0x74, 0x05));
        host.expectSent(sent, 0xff, 0x02, 0x02, 0xf9, 0x01, 0x01, 0x17, 0x0a, 0x03);
        Host.feedUsb(siFrame(0xe5, 0, 1, 0, 2, 0xd4, 0x31));
        host.expectSent(sent, 0x06);
        waitForLastCard("10:30 - (102) W21E Hanako Sato");
        host.stop();
    }

    @Test
    public void checkResultsShowOnScreenToastNotificationAndFile() throws Exception {
        OutputStream station = startBluetooth(R.id.rdoDeviceSI, false).getInputStreamFeeder();
        station.write(siCard(0xe6, 123456));
        waitForLastCard("10:30 - (101) M21E Taro Yamada");
        // The first card's time is shown red; the next card has the same start time and shows bold
        // without red.
        assertTrue(shownRed());
        assertTrue(ShadowToast.showedToast("(101) M21E  Taro Yamada"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("(101) M21E  Taro Yamada",
                shadowOf(notifications).getNotification(1).extras.getString("android.text"));
        // Each answer is also written as a tab-separated RESULT line to today's card data file.
        assertTrue(cardData().contains("\tRESULT\t123456\t101\tM21E\tTaro Yamada\t\t37800000\n"));

        // the same start time as the previous card: bold, not red
        station.write(siCard(0xe6, 254321));
        waitForLastCard("10:30 - (102) W21E Hanako Sato");
        assertFalse(shownRed());
        StyleSpan[] bold = ((Spanned) lblLastCard.getText()).getSpans(0, 5, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());

        station.write(siCard(0xe6, 1234567));
        waitForLastCard("10:31:30 - (103) M35 Jiro Suzuki");
        assertTrue(shownRed());
        station.write(siCard(0xe6, 7654));
        waitForLastCard("--:-- - (106) Open Mika Kato");

        // an error answer: its card number goes to the clipboard
        station.write(siCard(0xe6, 999999));
        // An error answer shows the card number in angle brackets and copies it to the clipboard.
        waitForLastCard("--:-- - <999999> Card 999999 is not in the start list.");
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("999999", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        station.write(siCard(0xe6, 345678));
        host.waitFor("PENDING recorded", () -> {
            try {
                // A card the server holds as pending gets a RESULT line with empty class and name
                // fields.
                return cardData().contains("\tRESULT\t345678\t\t\t\tPENDING\t\n");
            } catch (Exception e) {
                return false;
            }
        });

        // the session is lost on the server: the app logs in again and resends the card
        String cookie = host.service.getSessionCookie();
        HttpURLConnection logout = (HttpURLConnection) new URL("https://" + server.getDomain() + "/cloud/index.jsp").openConnection();
        logout.setDoOutput(true);
        logout.setRequestProperty("Cookie", cookie);
        // Ends the app's session on the server with the app's own cookie; the next card must cause
        // a new login and a resend.
        logout.getOutputStream().write("{\"json\":\"logout\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, logout.getResponseCode());
        station.write(siCard(0xe6, 2101234));
        waitForLastCard("10:32 - (104) W35 Yoko Tanaka");
        // The new login replaced the session cookie.
        assertNotEquals(cookie, host.service.getSessionCookie());
        host.stop();
    }

    private void expectEmitReads(boolean aIgnoreChecksum) throws Exception {
        OutputStream emit = startBluetooth(R.id.rdoDeviceEMIT, aIgnoreChecksum).getInputStreamFeeder();
        emit.write(emitFrame(345678, true, true));
        // The first card is waited for alone so the later chunks all arrive with the connection
        // already reading.
        waitForReads(345678, 1);
        // a card a time, as a reader sends them: the app reads one card from each chunk it receives
        for (byte[] frame : new byte[][] {emitFrame(254321, false, true), emitFrame(7654, true, false),
                emitFrame(7654, true, false), emitFrame(123456, true, true), emitFrame(123456, true, true),
                emitFrame(999999, true, true)}) {
            emit.write(frame);
            emit.flush();
            // The pause keeps each frame a separate chunk.
            Thread.sleep(300);
        }
        // The frames go in order, so the last card read means all earlier chunks were handled.
        waitForReads(999999, 1);
        // A frame with a bad header checksum is never read.
        assertEquals(0, reads(254321));
        // a wrong checksum over the whole card is read by its layout only when checksums are ignored
        assertEquals(aIgnoreChecksum ? 1 : 2, reads(7654));
        // The repeat of 123456 within seconds is read once.
        assertEquals(1, reads(123456));
        host.stop();
    }

    @Test
    public void emitFramesWithChecksumSkipBadHeadersAndRepeats() throws Exception {
        expectEmitReads(false);
    }

    @Test
    public void emitFramesIgnoringChecksumAreReadByLayout() throws Exception {
        expectEmitReads(true);
    }

    @Test
    public void emitRepeatAfterFiveSecondsIsReadAgain() throws Exception {
        OutputStream emit = startBluetooth(R.id.rdoDeviceEMIT, false).getInputStreamFeeder();
        emit.write(emitFrame(123456, true, true));
        waitForReads(123456, 1);
        // 5100 ms passes the five seconds in the test name, so the same card counts as a new read.
        Thread.sleep(5100);
        emit.write(emitFrame(123456, true, true));
        waitForReads(123456, 2);
        host.stop();
    }

    @Test
    public void siFramesOfEachKindAreReadAndAcknowledged() throws Exception {
        ShadowBluetoothSocket socket = startBluetooth(R.id.rdoDeviceSI, false);
        host.expectSent(socket.getOutputStreamSink(), SET_MS_MODE);
        OutputStream station = socket.getInputStreamFeeder();
        byte[] badCrc = siCard(0xe6, 345678);
        // Raising the byte before ETX, the CRC's last byte, makes this frame fail its CRC; the
        // card must not be read.
        badCrc[badCrc.length - 2]++;
        station.write(badCrc);
        station.write(siFrame(0xe5, 0, 1, 0, 2, 0xd4, 0x31));
        station.write(siCard(0xe6, 1234567));
        // The same card twice in a row counts as a single read.
        station.write(siCard(0xe6, 1234567));
        station.write(siCard(0xe8, 2101234));
        station.write(siCard(0xd3, 8001234, 0, 0, 0, 0, 0, 0, 0));
        waitForReads(8001234, 1);
        assertEquals(0, reads(345678));
        assertEquals(1, reads(254321));
        assertEquals(1, reads(1234567));
        assertEquals(1, reads(2101234));
        // Four acknowledgements are expected in all across these frames.
        host.expectSent(socket.getOutputStreamSink(), 0x06, 0x06, 0x06, 0x06);
        host.stop();
    }

    @Test
    public void siacRadioRecordsAreReadWhenCompleteAndTimeOut() throws Exception {
        OutputStream station = startBluetooth(R.id.rdoDeviceSI, false).getInputStreamFeeder();
        // radio records (station code with 0x80): record index and count in the last two bytes
        station.write(siFrame(0xd3, 0x80, 1, 0, 0x7a, 0x16, 0xd2, 0, 0, 0, 0, 0, 0, 2));
        // The first two records carry index 0 and 1 of a count of 2, so together they complete one
        // card, read as 8001234.
        station.write(siFrame(0xd3, 0x80, 1, 0, 0x7a, 0x16, 0xd2, 0, 0, 0, 0, 0, 1, 2));
        // Index 0 of 3 never completes: it must time out with a toast and leave no read of
        // 2101234.
        station.write(siFrame(0xd3, 0x80, 1, 0, 0x20, 0x0f, 0xf2, 0, 0, 0, 0, 0, 0, 3));
        waitForReads(8001234, 1);
        host.waitFor("SIAC timeout", () -> ShadowToast.showedToast("SIAC radio data incomplete : 2101234"));
        assertEquals(0, reads(2101234));
        host.stop();
    }

    @Test
    public void stationWithoutExtendedProtocolRaisesCommError() throws Exception {
        ShadowBluetoothSocket socket = startBluetooth(R.id.rdoDeviceSI, false);
        host.expectSent(socket.getOutputStreamSink(), SET_MS_MODE);
        socket.getInputStreamFeeder().write(siFrame(0xf0, 0, 1, 0x4d));
        host.expectSent(socket.getOutputStreamSink(), 0xff, 0x02, 0x02, 0x83, 0x02, 0x74, 0x01, 0x04, 0x14, 0x03);
        // This answer's last byte differs from the one the USB test sends; the app raises the comm
        // error and disconnects, so no stop follows.
        socket.getInputStreamFeeder().write(siFrame(0x83, 0, 1, 0x74, 0x04));
        host.waitFor("comm error", () -> ShadowToast.showedToast("Set extended protocol 'ON'."));
        host.waitFor("disconnected", () -> host.service.getConnectionStatus() == BluetoothService.EConnectionStatus.DISCONNECTED);
    }
}
