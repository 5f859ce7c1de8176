/*
 * Converts between millisecond durations and text. Parsers turn clock strings, packed digit
 * strings, day counts and elapsed times with fractions into milliseconds, and static formatters
 * render milliseconds as clock, minute, lap, whole-minute or command-line text. Durations are
 * measured against ZERO_BASE, the default-zone instant of clock time 00:00:00. Parsing subtracts
 * it, and toStandardString, toFormalStandardString and toCommandString add it back, so the local
 * zone cancels out. An instance must be constructed, which initializes ZERO_BASE, before parse and
 * the instance parsers are used; the static formatters that read ZERO_BASE initialize it
 * themselves.
 */
package alnevel.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

	/**
	 * Set before the parse is attempted, so the parse runs at most once per class load, and
	 * ZERO_BASE keeps 0 if that parse throws.
	 */
	private static boolean ZERO_BASE_IS_INITIALIZED = false;

	/**
	 * Epoch milliseconds of 00:00:00 on 1 January 1970 in the default time zone, which is the
	 * negated zone offset; e.g. -32400000 in a UTC+9 zone.
	 */
	private static long ZERO_BASE;

	/**
	 * Format codes for toString(int, long); any code outside these six makes it return null.
	 */
	public static final int FORMAT_STANDARD = 0;

	public static final int FORMAT_MINUTE = 1;

	public static final int FORMAT_FORMAL_STANDARD = 2;

	public static final int FORMAT_FORMAL_MINUTE = 3;

	public static final int FORMAT_LAP = 4;

	public static final int FORMAT_WINNING = 5;

	private static final long SECOND_IN_MILLISECOND = 1000L;

	private static final long HOUR_IN_MILLISECOND = 3600 * SECOND_IN_MILLISECOND;

	private static final long DAY_IN_MILLISECOND = 24 * HOUR_IN_MILLISECOND;

	/**
	 * Created in the constructor and shared by parseCsvHourString and parseCommand; it is held per
	 * instance because SimpleDateFormat keeps mutable parse state.
	 */
	private SimpleDateFormat secondFormat;

	/**
	 * Created lazily on the first HH:mm fallback in parseCsvHourString and reused afterwards.
	 */
	private SimpleDateFormat minuteFormat;

	public static void checkZeroInitialized() {

		if (!ZERO_BASE_IS_INITIALIZED) {

			ZERO_BASE_IS_INITIALIZED = true;

			try {

				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);

				ZERO_BASE = format.parse("00:00:00").getTime();

			} catch (ParseException e) {

				e.printStackTrace();

			}
		}
	}

	/**
	 * 指定日数に対応した時間値を返す
	 */
	public static long getDayLengthTime(int aValue) {

		// The multiplication is done in long because DAY_IN_MILLISECOND is long, so 30 days
		// (2592000000) fits; negative counts give negative durations.
		return DAY_IN_MILLISECOND * aValue;

	}

	/**
	 * 指定時間数に対応した時間値を返す
	 */
	public static long getHourLengthTime(int aValue) {

		return HOUR_IN_MILLISECOND * aValue;

	}

	/**
	 * 指定分数に対応した時間値を返す
	 */
	public static long getMinuteLengthTime(int aValue) {

		return 60 * SECOND_IN_MILLISECOND * aValue;

	}

	public TimeFormat() {

		checkZeroInitialized();

		secondFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	}

	/**
	 * Turns a Date from an "HH:mm..." parse into a duration; e.g. "01:30:00" parsed in any zone,
	 * minus ZERO_BASE, gives 5400000.
	 */
	public long parse(Date aDate) {

		return aDate.getTime() - ZERO_BASE;

	}

	/**
	 * CSV属性用の時刻汎用フォーマット処理<br>
	 * 2桁以上、最大3桁の時刻フォーマット（hh:mm:ss、hh:mm）に対応
	 */
	public long parseCsvHourString(String aValue, long aDefault) {

		if (aValue == null || aValue.equals("")) {

			return aDefault;

		}

		String hourStr = BasicUtility.wideToNarrow(aValue);

		try {

			// The default formatter is lenient, so out-of-range fields roll over: "25:00:00" gives
			// 90000000 instead of failing.
			Date date = secondFormat.parse(hourStr);

			aDefault = parse(date);

		} catch (ParseException e) {

			// This branch is reached for input without seconds; "9:05" fails the HH:mm:ss pattern
			// and is read here as 32700000.
			try {

				// 最大3桁、もしくは2桁のフォーマットの場合は分まで指定

				if (minuteFormat == null) {

					minuteFormat = new SimpleDateFormat("HH:mm", Locale.US);

				}

				Date date = minuteFormat.parse(hourStr);

				aDefault = parse(date);

			} catch (ParseException ex) {

			}
		}

		// If both parses fail, aDefault is returned untouched, so callers can pass a sentinel to
		// detect failure, as parseHourString does with Long.MIN_VALUE.
		return aDefault;
	}

	/**
	 * コマンドライン引数用の時刻汎用フォーマット処理<br>
	 * 日数、またはhh:mm:ss形式に対応
	 */
	public long parseCommand(String aValue) {

		// Empty, null or unparsable input yields 0.
		long value = 0L;

		if (aValue == null || aValue.equals("") || aValue.length() == 0) {

			return value;

		}

		String top = aValue;

		boolean minus = false;

		// The sign is stripped first so that both the day-count branch and the clock branch see an
		// unsigned string; the sign is reapplied to the result.
		if (top.charAt(0) == '-') {

			top = top.substring(1);

			minus = true;

		} else if (top.charAt(0) == '+') {

			top = top.substring(1);

		}

		try {

			// A bare integer means whole days: "-2" gives -172800000.
			int i = Integer.parseInt(top);

			if (minus) {

				value = TimeFormat.getDayLengthTime(-i);

			} else {

				value = TimeFormat.getDayLengthTime(i);

			}

		} catch (NumberFormatException e) {

			try {

				// Otherwise the text must be HH:mm:ss; "+01:00:00" gives 3600000.
				Date date = secondFormat.parse(top);

				if (minus) {

					value = -parse(date);

				} else {

					value = parse(date);

				}

			} catch (ParseException ex) {

			}
		}

		return value;
	}

	/**
	 * 時刻汎用フォーマット処理<br>
	 * 現在は2桁以上、最大3桁の時刻フォーマット（hh:mm:ss、hh:mm）に対応
	 */
	public Long parseHourString(String aValue, Long aDefault) {

		if (aValue == null || aValue.equals("")) {

			return aDefault;

		}

		String hourStr = BasicUtility.wideToNarrow(aValue);

		// 区切り文字をチェック

		int colon = hourStr.indexOf(":");

		// Colon input is delegated with Long.MIN_VALUE as a failure sentinel, which is mapped back
		// to the caller's aDefault.
		if (colon >= 0) {

			long value = parseCsvHourString(hourStr, Long.MIN_VALUE);

			return value == Long.MIN_VALUE ? aDefault : Long.valueOf(value);

		}

		// Without a colon, the digit count picks the pattern. Three or five digits get a leading
		// zero so the hour can be one digit: "930" becomes "0930" and gives 34200000, and "13000"
		// becomes "013000" and gives 5400000. Any other length returns aDefault.
		if (hourStr.length() == 4 || hourStr.length() == 3) {

			// hhmm / hmm フォーマット

			SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.US);

			try {

				Date date = null;

				if (hourStr.length() == 4) {

					date = sdf.parse(hourStr);

				} else {

					date = sdf.parse("0" + hourStr);

				}

				aDefault = parse(date);

			} catch (ParseException e) {

			}

		} else if (hourStr.length() == 5 || hourStr.length() == 6) {

			// hhmmss / hmmss フォーマット

			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.US);

			try {

				Date date = null;

				if (hourStr.length() == 6) {

					date = sdf.parse(hourStr);

				} else {

					date = sdf.parse("0" + hourStr);

				}

				aDefault = parse(date);

			} catch (ParseException e) {

			}
		}

		return aDefault;
	}

	/**
	 * 経過時間の汎用フォーマット処理<br>
	 * 0.000 / 00.000 / 00:00.000 / 00:00:00.000 / 0:00:00.000 / xyyyyyy
	 * に対応<br>
	 * ：は全角半角どっちでも可
	 */
	public long parseElapsedTimeString(String aValue, long aDefault) {

		if (aValue == null || aValue.equals("") == true) {
			// 空欄の場合はスキップ
			return aDefault;
		}

		boolean minus = false;

		try {

			String target = BasicUtility.wideToNarrow(aValue).trim();

			// +/-の符号処理
			if (target.startsWith("-")) {

				minus = true;

				target = target.substring(1).trim();

			} else if (target.startsWith("+")) {

				target = target.substring(1).trim();

			}

			if (target.equals("") == false) {

				// Splits at the first dot; the fraction is converted first and the clock part is
				// then added to it.
				int split = target.indexOf('.');
				String strInt = split == -1 ? target : target.substring(0,
						split);
				String strDec = split == -1 ? null : target
						.substring(split + 1);

				long ret = 0;

				if (strDec != null && strDec.equals("") == false) {

					// The fraction is scaled to milliseconds by its digit count: "5" gives 500,
					// "25" gives 250 and "125" gives 125. Four or more digits reject the whole
					// input.
					switch (strDec.length()) {

					case 3:
						// 1/1000秒単位
						ret = Integer.parseInt(strDec);
						break;
					case 2:
						ret = Integer.parseInt(strDec) * 10;
						break;
					case 1:
						ret = Integer.parseInt(strDec) * 100;
						break;
					default:
						return aDefault;

					}
				}

				// aDefault is replaced only inside this block, so input with an empty integer
				// part, such as ".5", returns aDefault.
				if (strInt != null && strInt.equals("") == false) {

					try {
						// 数値テスト
						int ms = Integer.parseInt(strInt);

						if (ms < 0 || ms >= 1000000) {

							return aDefault;

						}

						// 下二桁
						int sec = ms % 100;
						ms = (ms - sec) / 100;
						// 上と下の中間
						int min = ms % 100;
						// 上二桁
						int hrs = (ms - min) / 100;

						if (sec >= 60 || min >= 60) {

							// 各単位の上限をオーバーしてる場合は処理終了
							return aDefault;

						}

						ret += (hrs * 3600 + min * 60 + sec) * 1000;

					} catch (NumberFormatException nfe) {
						// :区切りの数で分類
						String[] split2 = strInt.split(":");
						switch (strInt.length()) {
						// 0:00
						case 4:
						case 5:
						case 6:
							if (split2.length != 2 || split2[1].length() != 2) {
								return aDefault;
							}
							// In this form minutes are not capped at 59, so "75:00" gives 4500000.
							int min = Integer.parseInt(split2[0]);
							int sec = Integer.parseInt(split2[1]);
							if (sec >= 60) {
								return aDefault;
							}
							ret += (min * 60 + sec) * 1000;
							break;
						// 0:00:00
						case 7:
						case 8:
						case 9:
							if (split2.length != 3 || split2[1].length() != 2
									|| split2[2].length() != 2) {
								return aDefault;
							}
							// For example, "1:02:03.5" arrives here as "1:02:03" and, with the 500
							// from the fraction, gives 3723500.
							int hrs = Integer.parseInt(split2[0]);
							min = Integer.parseInt(split2[1]);
							sec = Integer.parseInt(split2[2]);
							if (sec >= 60 || min >= 60) {
								return aDefault;
							}
							ret += (hrs * 3600L + min * 60 + sec) * 1000;
							break;
						default:
							return aDefault;
						}
					}

					// The sign applies to the whole sum, so "-1.5" gives -1500.
					aDefault = minus ? -ret : ret;

				}
			}
		} catch (Exception e) {
			// パラメータ例外は無視する（元の値をそのまま返す）
		}

		return aDefault;
	}

	public static String toString(long aTimeValue) {
		return TimeFormat.toStandardString(aTimeValue);
	}

	/**
	 * 時刻フォーマット処理
	 */
	public static String toString(int aFormatType, long aTimeValue) {

		String ret = null;

		switch (aFormatType) {

		case FORMAT_STANDARD:

			ret = TimeFormat.toStandardString(aTimeValue);

			break;

		case FORMAT_MINUTE:

			ret = TimeFormat.toMinuteString(aTimeValue);

			break;

		case FORMAT_FORMAL_STANDARD:

			ret = TimeFormat.toFormalStandardString(aTimeValue);

			break;

		case FORMAT_FORMAL_MINUTE:

			ret = TimeFormat.toFormalMinuteString(aTimeValue);

			break;

		case FORMAT_LAP:

			ret = TimeFormat.toLapString(aTimeValue);

			break;

		case FORMAT_WINNING:

			ret = TimeFormat.toWinningString(aTimeValue);

			break;

		}

		return ret;

	}

	/**
	 * SS as Seconds
	 */
	public static String toStandardString(long aTimeValue) {

		String time = null;

		checkZeroInitialized();

		if (aTimeValue >= DAY_IN_MILLISECOND) {

			long hour = aTimeValue / HOUR_IN_MILLISECOND;

			SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.US);

			time = Long.toString(hour) + ":"
					+ format.format(new Date(ZERO_BASE + aTimeValue));

		} else {

			// Adding ZERO_BASE makes the default-zone formatter show the duration as clock time:
			// 3723000 gives "1:02:03".
			SimpleDateFormat format = new SimpleDateFormat("H:mm:ss", Locale.US);

			time = format.format(new Date(ZERO_BASE + aTimeValue));
		}

		return time;
	}

	/**
	 * 標準形式に1/100秒単位を付加する
	 */
	public static String toDetailString(long aTimeValue) {

		String ret = toStandardString(aTimeValue);

		// Appends hundredths of a second, truncated: 1234 gives "0:00:01.23".
		ret += "." + String.format("%02d", (int) Math.floor((aTimeValue % SECOND_IN_MILLISECOND) / 10));

		return ret;

	}

	/**
	 * Same as toStandardString, except that below one day the hour is padded to two digits:
	 * 3723000 gives "01:02:03".
	 */
	public static String toFormalStandardString(long aTimeValue) {

		String time = null;

		checkZeroInitialized();

		if (aTimeValue >= DAY_IN_MILLISECOND) {

			long hour = aTimeValue / HOUR_IN_MILLISECOND;

			SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.US);

			time = Long.toString(hour) + ":"
					+ format.format(new Date(ZERO_BASE + aTimeValue));

		} else {

			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);

			time = format.format(new Date(ZERO_BASE + aTimeValue));
		}

		return time;

	}

	/**
	 * MM as Minutes
	 */
	public static String toMinuteString(long aTimeValue) {

		String time = null;

		if (aTimeValue >= DAY_IN_MILLISECOND) {

			long hour = aTimeValue / HOUR_IN_MILLISECOND;

			SimpleDateFormat format = new SimpleDateFormat("mm", Locale.US);

			Calendar calendar = Calendar.getInstance();

			// Subtracting the default zone's raw offset, which excludes daylight saving, lets the
			// zone-aware formatter print the duration as clock time. Seconds are dropped, so
			// 5430000 gives "1:30".
			calendar.setTimeInMillis(aTimeValue - calendar.get(Calendar.ZONE_OFFSET));

			time = Long.toString(hour) + ":" + format.format(calendar.getTime());

		} else {

			SimpleDateFormat format = new SimpleDateFormat("H:mm", Locale.US);

			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(aTimeValue - calendar.get(Calendar.ZONE_OFFSET));

			time = format.format(calendar.getTime());
		}

		return time;
	}

	/**
	 * Like toMinuteString, but below one day the hour is padded to two digits, e.g. "01:30".
	 */
	public static String toFormalMinuteString(long aTimeValue) {

		String time = null;

		if (aTimeValue >= DAY_IN_MILLISECOND) {

			long hour = aTimeValue / HOUR_IN_MILLISECOND;

			SimpleDateFormat format = new SimpleDateFormat("mm", Locale.US);

			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(aTimeValue - calendar.get(Calendar.ZONE_OFFSET));

			time = Long.toString(hour) + ":" + format.format(calendar.getTime());

		} else {

			SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);

			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(aTimeValue - calendar.get(Calendar.ZONE_OFFSET));

			time = format.format(calendar.getTime());

		}

		return time;
	}

	/**
	 * The sign is removed before formatting and prefixed afterwards. Under an hour only minutes
	 * and seconds are shown, so -75000 gives "-1:15"; the H field wraps after 24 hours.
	 */
	public static String toLapString(long aTimeValue) {

		String time = null;

		Calendar calendar = Calendar.getInstance();

		boolean minus = false;

		if (aTimeValue < 0) {

			aTimeValue = -aTimeValue;

			minus = true;

		}

		calendar.setTimeInMillis(aTimeValue - calendar.get(Calendar.ZONE_OFFSET));

		if (aTimeValue < HOUR_IN_MILLISECOND) {

			SimpleDateFormat format = new SimpleDateFormat("m:ss", Locale.US);

			time = format.format(calendar.getTime());

		} else {

			SimpleDateFormat format = new SimpleDateFormat("H:mm:ss", Locale.US);

			time = format.format(calendar.getTime());

		}

		if (minus) {

			time = "-" + time;

		}

		return time;
	}

	public static String toWinningString(long aTimeValue) {

		// Gives whole minutes, with long division truncating toward zero: 150000 gives "2" and
		// -90000 gives "-1".
		return Integer.toString((int) Math.floor(aTimeValue / 60 / SECOND_IN_MILLISECOND));

	}

	/**
	 * Returns a display time paired with the leftover milliseconds, choosing the shape by
	 * magnitude; the sign is put only on the first element.
	 */
	public static String[] toCommandString(long aTimeValue) {

		String[] result = new String[2];

		boolean minus = false;

		if (aTimeValue < 0) {

			aTimeValue = -aTimeValue;

			minus = true;

		}

		if (aTimeValue == 0) {

			result[0] = "0";

			result[1] = "0";

		} else if (0 < aTimeValue && aTimeValue < DAY_IN_MILLISECOND) {

			long millisecond = aTimeValue % SECOND_IN_MILLISECOND;

			aTimeValue -= millisecond;

			// xxh

			result[0] = toStandardString(aTimeValue);

			// Under a day, 3723456 gives {"1:02:03", "456"}.
			result[1] = Long.toString(millisecond);

		} else if (aTimeValue == DAY_IN_MILLISECOND || aTimeValue == 2 * DAY_IN_MILLISECOND
				|| aTimeValue == 3 * DAY_IN_MILLISECOND || aTimeValue == 4 * DAY_IN_MILLISECOND) {

			// xxd

			result[0] = Long.toString(aTimeValue / DAY_IN_MILLISECOND);

			// Exact multiples of one to four days become a bare day count with 0 milliseconds, the
			// form that parseCommand reads back as days.
			result[1] = "0";

		} else if (aTimeValue > DAY_IN_MILLISECOND && aTimeValue < 4 * DAY_IN_MILLISECOND) {

			long millisecond = aTimeValue % SECOND_IN_MILLISECOND;

			aTimeValue -= millisecond;

			// dayMilliSecond holds the remainder within the hour, and hours are counted separately
			// so they can exceed 24: 90061500 gives {"25:01:01", "500"}.
			long dayMilliSecond = aTimeValue % HOUR_IN_MILLISECOND;

			long hour = (aTimeValue - dayMilliSecond) / HOUR_IN_MILLISECOND;

			SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.US);

			checkZeroInitialized();

			result[0] = Long.toString(hour) + ":" + format.format(new Date(ZERO_BASE + dayMilliSecond));

			result[1] = Long.toString(millisecond);

		} else {

			// xx.yd

			DecimalFormat format = new DecimalFormat("#.##");

			// Values above four days that are not exact multiples become days with up to two
			// decimals: 396000000 gives "4.58".
			result[0] = format.format((double) aTimeValue / DAY_IN_MILLISECOND);

			result[1] = "0";

		}

		if (minus) {

			result[0] = "-" + result[0];

		}

		return result;
	}
}
