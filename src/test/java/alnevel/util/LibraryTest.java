/*
 * Checks the utility calls at their edges by pinning exact outputs for chosen inputs: TimeFormat
 * output and parsing, BasicUtility conversions and string handling, and SportIdentUtility framing.
 * Each assertion fixes one rule, such as rounding, accepted input forms or the value returned on
 * bad input. Times are given in milliseconds, built from the HOUR and DAY constants where that
 * makes the numbers readable. The file-listing test uses a temporary folder, so it needs no fixed
 * path.
 */
package alnevel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dalvenex.android.startchecker.BluetoothService;
import dalvenex.android.startchecker.SportIdentUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/** The library calls at their edges, and the SPORTident framing. */
public class LibraryTest {
    /**
     * One hour in milliseconds, 3600 s × 1000.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void timeFormatFormatsClockTimesAndDurations() {
        // 3723000 ms is 1 h 2 min 3 s. Hours are not padded, but minutes and seconds are.
        assertEquals("1:02:03", TimeFormat.toStandardString(3723000));
        // 90000000 ms is 25 h. Hours run past 24 instead of wrapping to the next day.
        assertEquals("25:00:00", TimeFormat.toString(90000000));
        assertEquals("10:30:00", TimeFormat.toString(TimeFormat.FORMAT_FORMAL_STANDARD, 37800000));
        // DAY + 2 h also prints as 26:00:00, so the formal form does not wrap at midnight either.
        assertEquals("26:00:00", TimeFormat.toFormalStandardString(DAY + 2 * HOUR));
        assertEquals("1:30", TimeFormat.toString(TimeFormat.FORMAT_MINUTE, 5400000));
        // 9 h 5 min 59 s prints as 09:05, so seconds are cut off, not rounded up to 09:06.
        assertEquals("09:05", TimeFormat.toFormalMinuteString(9 * HOUR + 5 * 60000 + 59000));
        assertEquals("24:30", TimeFormat.toFormalMinuteString(DAY + 30 * 60000));
        // 1234 ms prints as 01.23 s, with the last millisecond digit cut off.
        assertEquals("0:00:01.23", TimeFormat.toDetailString(1234));
        // -65000 ms is minus 1 min 5 s; the sign goes in front of the whole value.
        assertEquals("-1:05", TimeFormat.toString(TimeFormat.FORMAT_LAP, -65000));
        assertEquals("1:02:03", TimeFormat.toLapString(3723000));
        // 125000 ms is 2 min 5 s, and the winning format keeps only the whole minutes.
        assertEquals("2", TimeFormat.toString(TimeFormat.FORMAT_WINNING, 125000));
        // 99 is not a known format, so the result is null rather than an exception.
        assertNull(TimeFormat.toString(99, 0));
        assertArrayEquals(new String[] {"0", "0"}, TimeFormat.toCommandString(0));
        // -1005 ms splits into the signed whole-second text "-0:00:01" and a leftover of 5 ms,
        // given as the second element.
        assertArrayEquals(new String[] {"-0:00:01", "5"}, TimeFormat.toCommandString(-1005));
        // A whole number of days is written as a bare day count.
        assertArrayEquals(new String[] {"2", "0"}, TimeFormat.toCommandString(2 * DAY));
        // 90061500 ms is 25 h 1 min 1 s plus 500 ms. It is not a whole or half day, so it is
        // written as a clock time.
        assertArrayEquals(new String[] {"25:01:01", "500"}, TimeFormat.toCommandString(90061500));
        // 5.5 days is written as a decimal day count.
        assertArrayEquals(new String[] {"5.5", "0"}, TimeFormat.toCommandString(5 * DAY + 12 * HOUR));
        assertEquals(3 * DAY, TimeFormat.getDayLengthTime(3));
        assertEquals(2 * HOUR + 60000, TimeFormat.getHourLengthTime(2) + TimeFormat.getMinuteLengthTime(1));
    }

    @Test
    public void timeFormatParsesItsInputForms() {
        TimeFormat format = new TimeFormat();
        // A bare signed number counts days, so "+2" gives 2 × DAY and "-1" gives minus one day.
        assertEquals(2 * DAY, format.parseCommand("+2"));
        assertEquals(-DAY, format.parseCommand("-1"));
        assertEquals(-5400000, format.parseCommand("-01:30:00"));
        // Input that cannot be parsed, and empty input, give 0.
        assertEquals(0, format.parseCommand("x"));
        assertEquals(0, format.parseCommand(""));
        // "930" reads as 9:30, and 9.5 × 3600000 = 34200000.
        assertEquals(Long.valueOf(34200000), format.parseHourString("930", null));
        assertEquals(Long.valueOf(34215000), format.parseHourString("093015", null));
        // Full-width digits and colon are accepted like ASCII ones.
        assertEquals(Long.valueOf(34200000), format.parseHourString("０９：３０", 0L));
        // Two digits are not enough for an hour and minute, so the default 7 comes back; the same
        // happens for empty input.
        assertEquals(Long.valueOf(7), format.parseHourString("12", 7L));
        assertEquals(Long.valueOf(7), format.parseHourString("", 7L));
        assertEquals(Long.valueOf(34200000), format.parseHourString("09:30", null));
        // A clock string with letters gives the default, which is null here.
        assertEquals(null, format.parseHourString("9:xx", null));
        assertEquals(34215000, format.parseCsvHourString("09:30:15", 0));
        assertEquals(-1, format.parseCsvHourString("9h", -1));
        // Digits alone are read as h mm ss from the right: 12345 is 1:23:45, which is 3600000 +
        // 1380000 + 45000 = 5025000.
        assertEquals(5025000, format.parseElapsedTimeString("12345", -1));
        assertEquals(83000, format.parseElapsedTimeString("1:23", -1));
        assertEquals(3723500, format.parseElapsedTimeString("1:02:03.5", -1));
        // A space is allowed after the minus sign, and .05 s is 50 ms.
        assertEquals(-50, format.parseElapsedTimeString("- 0.05", -1));
        // A fraction with no whole part, seconds of 60 (as in "1:60" and "1060") and four fraction
        // digits are each rejected and give the default -1.
        assertEquals(-1, format.parseElapsedTimeString(".5", -1));
        assertEquals(-1, format.parseElapsedTimeString("1:60", -1));
        assertEquals(-1, format.parseElapsedTimeString("1.2345", -1));
        assertEquals(-1, format.parseElapsedTimeString("1060", -1));
        // Seven digits are more than h mm ss can hold, so the input is rejected.
        assertEquals(-1, format.parseElapsedTimeString("1000000", -1));
    }

    @Test
    public void basicUtilityConvertsObjects() {
        // Full-width digits are accepted, and a double is truncated toward zero, so 3.9 gives 3.
        assertEquals(Integer.valueOf(12), BasicUtility.getInteger("１２"));
        assertEquals(Integer.valueOf(3), BasicUtility.getInteger(3.9));
        // A leading space makes the text unparseable, so the result is null.
        assertNull(BasicUtility.getInteger(" 1"));
        assertNull(BasicUtility.getInteger(null));
        assertEquals(Long.valueOf(123), BasicUtility.getLong("１２３"));
        assertNull(BasicUtility.getLong("x"));
        assertEquals(Double.valueOf(2.5), BasicUtility.getDouble("2.5"));
        assertEquals(Double.valueOf(4), BasicUtility.getDouble(4));
        assertNull(BasicUtility.getDouble("x"));
        assertEquals(Boolean.TRUE, BasicUtility.getBoolean("TRUE"));
        // Any text other than "true" gives FALSE, not null; only null input gives null.
        assertEquals(Boolean.FALSE, BasicUtility.getBoolean("yes"));
        assertNull(BasicUtility.getBoolean(null));
        // A date with or without slashes, and with full-width digits, reads as the same day.
        assertEquals(BasicUtility.getDate("2024/01/02"), BasicUtility.getDate("20240102"));
        assertEquals(BasicUtility.getDate("2024/01/02"), BasicUtility.getDate("２０２４/０１/０２"));
        assertNull(BasicUtility.getDate("x"));
        assertEquals(BluetoothService.EDeviceType.SI, BasicUtility.getEnum("SI", BluetoothService.EDeviceType.class));
        // An empty or unknown name gives null instead of throwing.
        assertNull(BasicUtility.getEnum("", BluetoothService.EDeviceType.class));
        assertNull(BasicUtility.getEnum("X", BluetoothService.EDeviceType.class));
        assertTrue(BasicUtility.checkEquals(null, null));
        assertFalse(BasicUtility.checkEquals(null, "a"));
        // Null counts as equal to the empty string in this variant.
        assertTrue(BasicUtility.checkEqualsIgnoreNull(null, ""));
        Calendar first = Calendar.getInstance();
        first.setTime(BasicUtility.getDayFirstDate(new Date()));
        // The three fields are never negative, so their sum is zero only when each one is zero.
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY) + first.get(Calendar.MINUTE) + first.get(Calendar.MILLISECOND));
    }

    @Test
    public void basicUtilityNarrowsAndCutsStrings() {
        // Full-width letters, digits, "!", the ideographic space and the yen sign become ASCII,
        // and the yen sign becomes a backslash.
        assertEquals("AB1! \\", BasicUtility.wideToNarrow("ＡＢ１！　￥"));
        // The full-width backslash and katakana are left unchanged by wideToNarrow.
        assertEquals("＼カ", BasicUtility.wideToNarrow("＼カ"));
        // Voiced katakana become a half-width letter followed by a half-width voicing mark, so
        // three characters become five.
        assertEquals("ｶﾞﾊﾟｰ", BasicUtility.getNarrowString("ガパー", true));
        assertNull(BasicUtility.getNarrowString(null, true));
        // The limit counts wide characters as 2: a (1) plus あ (2) makes 3, so b would exceed the
        // limit.
        assertEquals("aあ", BasicUtility.getLengthLimitedString("aあb", 3));
        // Half-width katakana count as 1 each.
        assertEquals("ｱｲ", BasicUtility.getLengthLimitedString("ｱｲ", 2));
        assertEquals("", BasicUtility.getLengthLimitedString("abc", -1));
        // 11, 12 and 13 take "th", but 21 takes "st", and 111 takes "th".
        assertEquals("1st 2nd 3rd 4th 11th 12th 13th 21st 111th", String.join(" ",
                BasicUtility.getOrdinal(1), BasicUtility.getOrdinal(2), BasicUtility.getOrdinal(3), BasicUtility.getOrdinal(4),
                BasicUtility.getOrdinal(11), BasicUtility.getOrdinal(12), BasicUtility.getOrdinal(13), BasicUtility.getOrdinal(21),
                BasicUtility.getOrdinal(111)));
        StringBuilder record = new StringBuilder();
        // The separator goes only between elements, never in front of the first one.
        BasicUtility.appendElement(record, "a", ",");
        BasicUtility.appendElement(record, "b", ",");
        assertEquals("a,b", record.toString());
        // The characters \ / : * ? " < > | and % are all removed.
        assertEquals("ab", BasicUtility.removeIllegalFileChar("a\\/:*?\"<>|%b"));
        // A separator is not added twice.
        assertEquals("a" + File.separator, BasicUtility.addDirSep(BasicUtility.addDirSep("a")));
        // The wave dash, em dash, minus sign, no-break space and a variant kanji are each replaced
        // by a form that Shift_JIS can encode.
        assertEquals("～－－ 高", BasicUtility.repairForSjis("\u301C\u2014\u2212\u00A0\u9AD9"));
        String plain = "abc";
        // Text that needs no change comes back as the same instance.
        assertSame(plain, BasicUtility.repairForSjis(plain));
        // Ideographic spaces, tabs and no-break spaces are trimmed as well as ASCII spaces.
        assertEquals("a b", BasicUtility.trim("\u3000\t a b\u00A0 "));
        assertSame(plain, BasicUtility.trim(plain));
        assertEquals("", BasicUtility.trim(" \u3000"));
    }

    @Test
    public void basicUtilityDigestsEscapesAndJoins() throws Exception {
        // Lowercase hex of the SHA-1 digest of "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", BasicUtility.getDigestString("abc"));
        // Each character's code plus 2, each followed by ";": a is 97, giving 99, and b is 98,
        // giving 100.
        assertEquals("99;100;", BasicUtility.encipherString("ab"));
        assertEquals("ab", BasicUtility.decipherString("99;100;"));
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", BasicUtility.escapeHtmlIlligalChar("<a href=\"x\">&'"));
        // "?" joins the first parameter and "&" joins later ones. An empty parameter leaves the
        // URL unchanged.
        assertEquals("u?a=1", BasicUtility.concatUrlAndParam("u", "a=1"));
        assertEquals("u?x=1&a=1", BasicUtility.concatUrlAndParam("u?x=1", "a=1"));
        assertEquals("u", BasicUtility.concatUrlAndParam("u", ""));
        assertTrue(BasicUtility.getRandomString(40).matches("[a-zA-Z0-9]{40}"));
        // The output is random, so the check is repeated: always three digits, never with a
        // leading zero.
        for (int i = 0; i < 50; i++) {
            assertTrue(BasicUtility.getRandomNumber(3).matches("[1-9][0-9]{2}"));
        }
        File sub = folder.newFolder("sub");
        folder.newFile("a.txt");
        new File(sub, "b.txt").createNewFile();
        // Files are counted in subfolders too (a.txt and sub/b.txt), but folders themselves are
        // not counted.
        assertEquals(2, BasicUtility.getAllFileList(folder.getRoot()).size());
        // A folder that does not exist gives an empty list, not null.
        assertTrue(BasicUtility.getAllFileList(new File(folder.getRoot(), "none")).isEmpty());
    }

    @Test
    public void sportIdentCommandsCarryTheProtocolCrc() {
        // SetMsMode as the protocol's description gives it
        byte[] setMsMode = SportIdentUtility.getSIExtendedCommand((byte) 0xf0, new byte[] {0x4d}, true);
        // The frame is wakeup, STX, STX, command, length 1, argument, CRC 6d 0a, ETX.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x02, 0x02, (byte) 0xf0, 0x01, 0x4d, 0x6d, 0x0a, 0x03}, setMsMode);
        // Without the complete sequence, the frame starts with its own STX and is two bytes
        // shorter.
        assertArrayEquals(new byte[] {0x02, (byte) 0xf9, 0x01, 0x01, 0x17, 0x0a, 0x03},
                SportIdentUtility.getSIExtendedCommand((byte) 0xf9, new byte[] {0x01}, false));
        // With only the command and length bytes there is no word to shift in, so the CRC equals
        // those two bytes.
        assertArrayEquals(new int[] {0x83, 0x02}, SportIdentUtility.getSICommandCrc(new int[] {0x83, 0x02}));
        // Fewer than two bytes leave the CRC at 0.
        assertArrayEquals(new int[] {0, 0}, SportIdentUtility.getSICommandCrc(new int[] {0x83}));
    }
}
