/*
 * Drives the card list, the log list and the service's reading of card data files, using files
 * written straight into the app's private storage. writeCardData creates one file per day, and
 * rows reads a list's rows back as the text its adapter shows. The card list test runs the whole
 * path: the main screen launches the list for a result, a tap resends a card while connected, and
 * the result handed back makes the main screen show the card. Robolectric does not start
 * activities or return their results by itself, so each step is done by hand through the Host
 * helper and shadows.
 */
package dalvenex.android.startchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cloudserver.CloudServer;

/** The card list and the log list, and the card data files behind them. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * One day in milliseconds; the long literal keeps the product from overflowing int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Date today = new Date();
    /**
     * Three days before today, so the two files have different dates and sort apart.
     */
    private final Date earlier = new Date(today.getTime() - 3 * DAY);

    private static String day(Date aDate) {
        // Locale.US keeps the digits ASCII, to match the file names and the DAY values whatever
        // the default locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(aDate);
    }

    /** Writes a day's card data file; each line is led by the time it was written. */
    private static void writeCardData(Date aDate, String... aLines) throws Exception {
        // Mode 0 is private mode, which replaces any file already there.
        try (PrintWriter out = new PrintWriter(
                RuntimeEnvironment.getApplication().openFileOutput("CardData_" + day(aDate) + ".txt", 0))) {
            for (String line : aLines) {
                // A blank line is written bare so that the reader has to skip it. Every other line
                // gets a fixed write-time stamp and a tab, and DAY becomes the file's yyyyMMdd, so
                // "DAY100000" is 10:00:00 that day.
                out.print(line.isEmpty() ? "\n" : "2026/01/01 00:00:00\t" + line.replace("DAY", day(aDate)) + "\n");
            }
        }
    }

    private static List<String> rows(ListView aList) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = aList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row each time.
            android.view.View row = adapter.getView(i, null, aList);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void cardListShowsDaysAndCardsNewestFirstAndResendsWhileConnected() throws Exception {
        // Three reads today: one with a full result, one with an error in place of a runner, and
        // 7654 with no RESULT line.
        writeCardData(today, "DATA\tDAY100000\t123456", "RESULT\t123456\t101\tM21E\tTaro Yamada\t\t37800000",
                "DATA\tDAY100100\t999999", "RESULT\t999999\t\t\t\tCard 999999 is not in the start list.\t",
                "DATA\tDAY100200\t7654");
        writeCardData(earlier, "DATA\tDAY103000\t254321", "RESULT\t254321\t102\tW21E\tHanako Sato\t\t37815000");
        CloudServer server = Host.startServer(null);
        try {
            Host host = new Host();
            host.launch();
            host.fillSettings(R.id.rdoDeviceSI, server.getDomain());
            host.clickMenu(R.id.mnuCardList);
            // The main screen only asks for the activity; the test builds it from the recorded
            // intent.
            Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            CardListActivity cardList = Robolectric.buildActivity(CardListActivity.class, request).setup().get();
            host.idle();

            Spinner days = cardList.findViewById(R.id.cboFileDate);
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(host.app);
            // Each day that has a file appears once, newest first.
            assertEquals(2, days.getCount());
            assertEquals(dateFormat.format(today), days.getItemAtPosition(0));
            assertEquals(dateFormat.format(earlier), days.getItemAtPosition(1));
            ListView cards = cardList.findViewById(R.id.lstCardList);
            // Rows are newest first. A card with no RESULT shows "not sent", an error takes the
            // runner's place, and 37800000 ms appears as the start time 10:30.
            assertEquals(Arrays.asList("<7654> not sent|10:02:00",
                    "Card 999999 is not in the start list.|10:01:00   <999999>",
                    "10:30 (101) Taro Yamada  |10:00:00   <123456>"), rows(cards));
            days.setSelection(1);
            host.idle();
            // 37815000 ms is 10:30:15; it is shown with its seconds, unlike the 10:30 above.
            assertEquals(Arrays.asList("10:30:15 (102) Hanako Sato  |10:30:00   <254321>"), rows(cards));
            days.setSelection(0);
            host.idle();

            // while disconnected a tap offers nothing
            shadowOf(cards).performItemClick(0);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // Connects so that the same tap now offers the resend question.
            host.startWithoutAdapter();
            // Row 0 is card 7654, the one not sent; answering yes finishes the list.
            shadowOf(cards).performItemClick(0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            assertTrue(cardList.isFinishing());
            // The list's result is handed back to the main screen by hand, as the system would
            // deliver it.
            shadowOf(host.activity).receiveResult(request, shadowOf(cardList).getResultCode(), shadowOf(cardList).getResultIntent());
            TextView lblLastCard = host.activity.findViewById(R.id.lblLastCard);
            host.waitFor("resent card", () -> lblLastCard.getText().toString().equals("--:-- - (106) Open Mika Kato"));
            host.stop();
        } finally {
            server.stop();
        }
    }

    @Test
    public void cardDataFileIsReadBackFromDataAndResultLines() throws Exception {
        // Three good DATA lines, followed by a RESULT with no DATA, an unparseable time, a blank
        // line and a DATA line with a date but no time.
        writeCardData(earlier, "DATA\tDAY090000\t123456", "RESULT\t123456\t101\tM21E\tTaro Yamada\t\t37800000",
                "DATA\tDAY090100\t999999", "RESULT\t999999\t\t\t\tCard 999999 is not in the start list.",
                "DATA\tDAY090200\t7654", "RESULT\t7654\t106\tOpen\tMika Kato",
                "RESULT\t345678\t\t\t\tPENDING\t", "DATA\tnot a date\t1111", "", "DATA\tDAY");
        // Reads through the service alone; no activity is launched.
        List<CardData> cards = new Host().service.getCardDataList(earlier);

        // Only the three DATA lines with a full time become cards. The orphan RESULT and the
        // malformed lines add none.
        assertEquals(3, cards.size());
        CardData runner = cards.get(0);
        assertEquals(123456, runner.cardNumber);
        // The time 090000 gives 9 × 3600 seconds into the day.
        assertEquals(9 * 3600, runner.getSeconds());
        // A card counts as sent when a RESULT line for it follows.
        assertTrue(runner.sent);
        assertEquals(Arrays.asList("101", "M21E", "Taro Yamada", ""),
                Arrays.asList(runner.startNumber, runner.className, runner.runnerName, runner.errorMessage));
        assertEquals(Long.valueOf(37800000L), runner.startTime);
        assertEquals("Card 999999 is not in the start list.", cards.get(1).errorMessage);
        // An error result has no start time, so the field stays null.
        assertNull(cards.get(1).startTime);
        // A RESULT line that ends after the name still fills the name, with an empty error and no
        // start time.
        assertEquals("", cards.get(2).errorMessage);
        assertNull(cards.get(2).startTime);
        assertEquals("Mika Kato", cards.get(2).runnerName);
    }

    @Test
    public void logListSharesAFileThroughTheFileProvider() throws Exception {
        Host host = new Host();
        writeCardData(earlier, "DATA\tDAY090000\t123456");
        host.app.openFileOutput("Mulka2StartCheck_BT_" + day(earlier) + ".txt", 0).close();
        // notes.txt matches neither name pattern and must not be listed.
        host.app.openFileOutput("notes.txt", 0).close();
        // Launching writes today's Main and BT logs, which the list then shows first.
        host.launch();
        host.clickMenu(R.id.mnuShowLog);
        LogActivity logList = Robolectric.buildActivity(LogActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();

        ListView files = logList.findViewById(R.id.lstLogList);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < files.getCount(); i++) {
            names.add((String) files.getItemAtPosition(i));
        }
        // notes.txt is absent. Within a day, the Main log comes before the BT log, and the card
        // data file comes last.
        assertEquals(Arrays.asList("Mulka2StartCheck_Main_" + day(today) + ".txt", "Mulka2StartCheck_BT_" + day(today) + ".txt",
                "Mulka2StartCheck_BT_" + day(earlier) + ".txt", "CardData_" + day(earlier) + ".txt"), names);
        // Position 3 is the card data file.
        shadowOf(files).performItemClick(3);
        Intent share = shadowOf(logList).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared by content URI through the app's FileProvider, not by a file path.
        assertEquals("content://dalvenex.android.startchecker.fileprovider/files/CardData_" + day(earlier) + ".txt", uri.toString());
        // Without the read grant, the receiving app could not open the URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
