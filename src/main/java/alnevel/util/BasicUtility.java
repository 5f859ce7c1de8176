/*
 * Static helpers for loose value conversion, Japanese full-width to half-width text normalization,
 * display-width truncation, string and URL assembly, hashing, random strings and recursive file
 * listing. Conversion methods share one pattern: null passes through, an instance of the target
 * type is returned as is, a Number is widened or narrowed, and anything else goes through toString
 * and a parse whose failure yields null. getInteger, getLong and getDate pass text through
 * wideToNarrow before parsing, so full-width digits are accepted.
 */
package alnevel.util;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** 基本的なユーティリティライブラリーです。 */
public class BasicUtility
{
	/**
	 * Null-aware equality: both null gives true, exactly one null gives false, otherwise
	 * aObj1.equals decides.
	 */
	public static boolean checkEquals(Object aObj1, Object aObj2)
	{
		boolean ret = false;

		if( aObj1 == null && aObj2 == null )
		{
			ret = true;
		}
		else if( aObj1 != null && aObj2 != null )
		{
			ret = aObj1.equals(aObj2);
		}

		return ret;
	}

	/** 文字列を比較します。null は空文字として扱われます。 */
	public static boolean checkEqualsIgnoreNull(String aObj1, String aObj2)
	{
		// Mapping null to the empty string makes null and "" compare equal.
		aObj1 = (aObj1 == null ? "" : aObj1);
		aObj2 = (aObj2 == null ? "" : aObj2);

		return aObj1.equals(aObj2);
	}

	/** オブジェクトを Boolean に変換します。 */
	public static Boolean getBoolean(Object aObject)
	{
		Boolean ret = null;

		if( aObject == null )
		{
			ret = null;
		}
		else if( aObject instanceof Boolean )
		{
			ret = (Boolean) aObject;
		}
		else
		{
			// Any non-Boolean is judged by its text, so "TRUE" gives true and "yes" or "1" give
			// false; a non-null argument never yields null.
			ret = aObject.toString().equalsIgnoreCase("true");
		}

		return ret;
	}

	/** オブジェクトを Double に変換します。変換できない場合 null を返します。 */
	public static Double getDouble(Object aObject)
	{
		Double ret = null;

		if( aObject == null )
		{
			ret = null;
		}
		else if( aObject instanceof Double )
		{
			ret = (Double) aObject;
		}
		else if( aObject instanceof Number )
		{
			// Any Number is widened, e.g. Integer 3 becomes 3.0.
			ret = ((Number)aObject).doubleValue();
		}
		else
		{
			ret = null;

			try
			{
				String str = aObject.toString();
				// An unparsable string leaves ret null because the exception is swallowed.
				ret = new Double(str);
			}
			catch(NumberFormatException e)
			{}
		}

		return ret;
	}

	/** オブジェクトを Integer に変換します。以下の特殊処理が行われます。
	  文字列を変換するときに全角数字は半角に変換。 */
	public static Integer getInteger(Object aObject)
	{
		Integer ret = null;

		if( aObject == null )
		{
			ret = null;
		}
		else if( aObject instanceof Integer )
		{
			ret = (Integer) aObject;
		}
		else if( aObject instanceof Number )
		{
			// intValue drops the fraction, e.g. Double 3.9 becomes 3, and a Long outside int range
			// is narrowed by the usual primitive conversion.
			ret = ((Number)aObject).intValue();
		}
		else
		{
			ret = null;

			try
			{
				// Full-width digits are narrowed first, so "１２" parses as 12.
				String str = wideToNarrow(aObject.toString());
				ret = new Integer(str);
			}
			catch(NumberFormatException e)
			{}
		}

		return ret;
	}

	/** オブジェクトを Long に変換します。以下の特殊処理が行われます。
		  文字列を変換するときに全角数字は半角に変換。 */
	public static Long getLong(Object aObject)
	{
		Long ret = null;

		if( aObject == null )
		{
			ret = null;
		}
		else if( aObject instanceof Long )
		{
			ret = (Long) aObject;
		}
		else if( aObject instanceof Number )
		{
			// longValue drops the fraction, e.g. Double 3.9 becomes 3.
			ret = ((Number)aObject).longValue();
		}
		else
		{
			ret = null;

			try
			{
				String str = wideToNarrow(aObject.toString());
				ret = new Long(str);
			}
			catch(NumberFormatException e)
			{}
		}

		return ret;
	}

	/** オブジェクトを Date に変換します。 */
	public static Date getDate(Object aObject)
	{
		Date ret = null;

		if( aObject == null )
		{
			ret = null;
		}
		else if( aObject instanceof Date )
		{
			ret = (Date) aObject;
		}
		else
		{
			String str = wideToNarrow(aObject.toString());
			try
			{
				// The slash pattern is tried first and the compact eight-digit pattern only if it
				// fails; SimpleDateFormat is lenient by default and parse ignores trailing text,
				// so out-of-range fields roll over instead of failing.
				ret = new SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(str);
			}
			catch(ParseException e)
			{
				try
				{
					ret = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(str);
				}
				catch(ParseException e2)
				{
					ret = null;
				}
			}
		}

		return ret;
	}

	/** オブジェクトを Enum に変換します。変換できない場合 null を返します。
	  aObject が Enum の場合はそのまま、文字列の場合は「Enum名」と「Constant名」
	  が一致したものにそれぞれ変換します。 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T getEnum(Object aObject, Class<T> aClass)
	{
		T ret = null;

		try
		{
			if( aObject != null )
			{
				if( aObject instanceof Enum )
				{
					ret = (T) aObject;
				}
				else
				{
					String str = aObject.toString();
					// Empty text gives null without calling valueOf; an unknown constant name or a
					// null aClass throws inside the try, is printed and also yields null.
					if( !str.equals("") )
					{
						ret = Enum.valueOf(aClass, str);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/** 指定したディレクトリーパスの末尾に実行環境のディレクトリーセパレーター
		を付加します。末尾がディレクトリーセパレーターの場合、二重になりません。 */
	public static String addDirSep(String aOriginal)
	{
		// With "/" as separator, "tmp" becomes "tmp/" while "tmp/" is returned unchanged.
		return aOriginal.endsWith(File.separator) ? aOriginal :
			   aOriginal + File.separator;
	}

	/** ファイル名またはフォルダ名として使用できない文字を削除します。
	  ファイルの正当性を保証するものではありません。 */
	public static String removeIllegalFileChar(String aOriginal)
	{
		// Each replaceAll removes every occurrence of one character: backslash, slash, colon, both
		// angle brackets, pipe, question mark, asterisk, double quote and percent.
		return aOriginal.replaceAll("\\\\","").replaceAll("\\/","").
				 replaceAll("\\:","").replaceAll("\\<","").replaceAll("\\>","").
				 replaceAll("\\|","").replaceAll("\\?","").replaceAll("\\*","").
				 replaceAll("\\\"","").replaceAll("%","");
	}

	/** 全角文字の文字数を 2 として ANSI 換算し、指定した長さを超える部分を
		切り捨てます。 */
	public static String getLengthLimitedString(String aOriginal, int aLength)
	{
		// Running width of the prefix kept so far.
		int ansiLength = 0;

		for(int i = 0; i < aOriginal.length(); i++)
		{
			int thisCharAnsiLength = 0;
			char c = aOriginal.charAt(i);

			// Width 1 goes to every char up to '~' (ASCII including control chars), the yen sign,
			// the overline and half-width katakana FF61 to FF9F; everything else counts 2.
			if( c <= '~' || c == '\u00A5' || c == '\u203E' || (c >= '\uFF61' && c <= '\uFF9F') )
			{
				thisCharAnsiLength = 1;
			}
			else
			{
				thisCharAnsiLength = 2;
			}

			// The string is cut before the first char that would exceed the limit, e.g. "aあb" with
			// limit 2: 'a' makes 1, 'あ' would make 3, so "a" is returned.
			if( ansiLength + thisCharAnsiLength > aLength )
			{
				aOriginal = aOriginal.substring(0, i);
				break;
			}

			ansiLength += thisCharAnsiLength;
		}

		return aOriginal;
	}

	/** 指定された数値の順序詞を英単語として取得します。 */
	public static String getOrdinal(int aNumber)
	{
		String numberText = Integer.toString(aNumber);

		// The 11, 12 and 13 checks force "th" for the teens, e.g. 1→1st, 11→11th, 21→21st,
		// 112→112th, 23→23rd.
		return aNumber % 10 == 1 && aNumber % 100 != 11 ? numberText + "st" :
			   aNumber % 10 == 2 && aNumber % 100 != 12 ? numberText + "nd" :
			   aNumber % 10 == 3 && aNumber % 100 != 13 ? numberText + "rd" :
			   numberText + "th";
	}

	/** 文字列バッファにレコードを表す要素文字列を追加します。2行目以降の
		場合は指定されたデリミタ文字連結してから追加します。 */
	public static void appendElement(StringBuilder aBuilder, String aNewElement,
		String aDelimiter)
	{
		// An empty builder counts as the first element, so no delimiter goes before it; if the
		// first element is itself empty, the next call also omits the delimiter.
		if( aBuilder.length() == 0 )
		{
			aBuilder.append(aNewElement);
		}
		else
		{
			aBuilder.append(aDelimiter + aNewElement);
		}
	}

	/** 英数字、記号の全角文字列を半角に変換します。全角スペースは半角に、
		「￥」は「\」に変換されます。カタカナは変換されません。 */
	public static String wideToNarrow(String aValue)
	{
		// Katakana is left full-width here.
		return getNarrowString(aValue, false);
	}

	/** 英数字、記号の全角文字列を半角に変換します。全角スペースは半角に
		変換されますが、他の全角文字（漢字、ひらがななど）は変換されません。
		aConvertKatakana が true の場合はカタカナも半角に変換します。濁点、
		半濁点付きのカタカナは濁点、半濁点を分離して２文字に変換され、
		１文字目は「ｶ」「ﾎ」など、２文字目は「ﾞ」「ﾟ」となります。この変換は戻りません。 */
	public static String getNarrowString(String aValue, boolean aConvertKatakana)
	{
		String ret = null;

		if( aValue != null )
		{
			char[] codeList = aValue.toCharArray();
			StringBuilder builder = new StringBuilder(codeList.length);

			for(int i = 0; i < codeList.length; i++)
			{
				int code = codeList[i];

				// Covers FF01 to FF3B and FF3D to FF5E; FF3C, the full-width reverse solidus, is
				// excluded and falls through unchanged.
				if( (code >= (int)'！' && code <= (int)'［') ||
					(code >= (int)'］' && code <= (int)'～') )
				{
					// 65280 is 0xFF00, so the mapping is code − 0xFF00 + 0x20, e.g. '！' (FF01)
					// becomes '!' (0x21) and 'Ａ' (FF21) becomes 'A' (0x41).
					builder.append((char)(code - 65280 + 32));
				}
				else if(code == (int)'￥')
				{
					// The full-width yen sign becomes a backslash, not a half-width yen.
					builder.append('\\');
				}
				else if(code == (int)'　')
				{
					builder.append(' ');
				}
				else if(code >= (int)'ァ' && code <= (int)'ー')
				{
					if( aConvertKatakana )
					{
						switch(code)
						{
						case (int)'ァ': builder.append('ｧ'); break;
						case (int)'ア': builder.append('ｱ'); break;
						case (int)'ィ': builder.append('ｨ'); break;
						case (int)'イ': builder.append('ｲ'); break;
						case (int)'ゥ': builder.append('ｩ'); break;
						case (int)'ウ': builder.append('ｳ'); break;
						case (int)'ェ': builder.append('ｪ'); break;
						case (int)'エ': builder.append('ｴ'); break;
						case (int)'ォ': builder.append('ｫ'); break;
						case (int)'オ': builder.append('ｵ'); break;
						case (int)'カ': builder.append('ｶ'); break;
						// Voiced and semi-voiced kana emit two chars, so the result may be longer
						// than the input; the builder capacity is only an initial size.
						case (int)'ガ': builder.append('ｶ');builder.append('ﾞ'); break;
						case (int)'キ': builder.append('ｷ'); break;
						case (int)'ギ': builder.append('ｷ');builder.append('ﾞ'); break;
						case (int)'ク': builder.append('ｸ'); break;
						case (int)'グ': builder.append('ｸ');builder.append('ﾞ'); break;
						case (int)'ケ': builder.append('ｹ'); break;
						case (int)'ゲ': builder.append('ｹ');builder.append('ﾞ'); break;
						case (int)'コ': builder.append('ｺ'); break;
						case (int)'ゴ': builder.append('ｺ');builder.append('ﾞ'); break;
						case (int)'サ': builder.append('ｻ'); break;
						case (int)'ザ': builder.append('ｻ');builder.append('ﾞ'); break;
						case (int)'シ': builder.append('ｼ'); break;
						case (int)'ジ': builder.append('ｼ');builder.append('ﾞ'); break;
						case (int)'ス': builder.append('ｽ'); break;
						case (int)'ズ': builder.append('ｽ');builder.append('ﾞ'); break;
						case (int)'セ': builder.append('ｾ'); break;
						case (int)'ゼ': builder.append('ｾ');builder.append('ﾞ'); break;
						case (int)'ソ': builder.append('ｿ'); break;
						case (int)'ゾ': builder.append('ｿ');builder.append('ﾞ'); break;
						case (int)'タ': builder.append('ﾀ'); break;
						case (int)'ダ': builder.append('ﾀ');builder.append('ﾞ'); break;
						case (int)'チ': builder.append('ﾁ'); break;
						case (int)'ヂ': builder.append('ﾁ');builder.append('ﾞ'); break;
						case (int)'ッ': builder.append('ｯ'); break;
						case (int)'ツ': builder.append('ﾂ'); break;
						case (int)'ヅ': builder.append('ﾂ');builder.append('ﾞ'); break;
						case (int)'テ': builder.append('ﾃ'); break;
						case (int)'デ': builder.append('ﾃ');builder.append('ﾞ'); break;
						case (int)'ト': builder.append('ﾄ'); break;
						case (int)'ド': builder.append('ﾄ');builder.append('ﾞ'); break;
						case (int)'ナ': builder.append('ﾅ'); break;
						case (int)'ニ': builder.append('ﾆ'); break;
						case (int)'ヌ': builder.append('ﾇ'); break;
						case (int)'ネ': builder.append('ﾈ'); break;
						case (int)'ノ': builder.append('ﾉ'); break;
						case (int)'ハ': builder.append('ﾊ'); break;
						case (int)'バ': builder.append('ﾊ');builder.append('ﾞ'); break;
						case (int)'パ': builder.append('ﾊ');builder.append('ﾟ'); break;
						case (int)'ヒ': builder.append('ﾋ'); break;
						case (int)'ビ': builder.append('ﾋ');builder.append('ﾞ'); break;
						case (int)'ピ': builder.append('ﾋ');builder.append('ﾟ'); break;
						case (int)'フ': builder.append('ﾌ'); break;
						case (int)'ブ': builder.append('ﾌ');builder.append('ﾞ'); break;
						case (int)'プ': builder.append('ﾌ');builder.append('ﾟ'); break;
						case (int)'ヘ': builder.append('ﾍ'); break;
						case (int)'ベ': builder.append('ﾍ');builder.append('ﾞ'); break;
						case (int)'ペ': builder.append('ﾍ');builder.append('ﾟ'); break;
						case (int)'ホ': builder.append('ﾎ'); break;
						case (int)'ボ': builder.append('ﾎ');builder.append('ﾞ'); break;
						case (int)'ポ': builder.append('ﾎ');builder.append('ﾟ'); break;
						case (int)'マ': builder.append('ﾏ'); break;
						case (int)'ミ': builder.append('ﾐ'); break;
						case (int)'ム': builder.append('ﾑ'); break;
						case (int)'メ': builder.append('ﾒ'); break;
						case (int)'モ': builder.append('ﾓ'); break;
						case (int)'ャ': builder.append('ｬ'); break;
						case (int)'ヤ': builder.append('ﾔ'); break;
						case (int)'ュ': builder.append('ｭ'); break;
						case (int)'ユ': builder.append('ﾕ'); break;
						case (int)'ョ': builder.append('ｮ'); break;
						case (int)'ヨ': builder.append('ﾖ'); break;
						case (int)'ラ': builder.append('ﾗ'); break;
						case (int)'リ': builder.append('ﾘ'); break;
						case (int)'ル': builder.append('ﾙ'); break;
						case (int)'レ': builder.append('ﾚ'); break;
						case (int)'ロ': builder.append('ﾛ'); break;
						case (int)'ワ': builder.append('ﾜ'); break;
						case (int)'ヲ': builder.append('ｦ'); break;
						case (int)'ン': builder.append('ﾝ'); break;
						case (int)'・': builder.append('･'); break;
						case (int)'ー': builder.append('ｰ'); break;
						// Unmapped characters in the katakana range stay full-width.
						default: builder.append(codeList[i]); break;
						}
					}
					else
					{
						builder.append(codeList[i]);
					}
				}
				else
				{
					builder.append(codeList[i]);
				}
			}

			ret = builder.toString();
		}

		return ret;
	}

	/** 指定した日付の同日の 0 時 0 分 0 秒 0 ミリ秒をもつ Date オブジェクトを取得します。 */
	public static Date getDayFirstDate(Date d) {
		// Uses the default time zone, so "start of day" is local midnight of that zone.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** 文字列を逆順にし、各文字コードに位置に応じた値を加えた数値を ";" 区切りで連結します。 */
	public static String encipherString(String aValue) {
		char[] code = aValue.toCharArray();
		String retValue = "";
		for(int i=0;i<code.length;i++) {
			// The i-th output number comes from the char at position length−1−i plus 2·i·i+1, e.g.
			// "ab": i=0 takes 'b' 98 → 99, i=1 takes 'a' 97 → 100, giving "99;100;".
			long j = code[(code.length-i)-1];
			retValue = retValue + Long.toString(j+(i*i)*2+1)+";";
		}
		return retValue;
	}

	/** encipherString で変換された文字列を元に戻します。 */
	public static String decipherString(String aValue) {
		// split drops the trailing empty token left by the final ";", so "99;100;" yields two
		// tokens.
		String[] code = aValue.split(";");
		String retValue = "";
		for(int i=0;i<code.length;i++) {
			// Walking tokens backwards with k as the token index undoes both the offset and the
			// reversal: for "99;100;", k=1 gives 100−3=97 'a', then k=0 gives 99−1=98 'b', so
			// "ab". A non-numeric token throws NumberFormatException.
			int k = (code.length-i)-1;
			long j = Long.parseLong(code[k]);
			char[] c = { (char)(j-(k*k)*2-1) };
			retValue = retValue + new String(c);
		}
		return retValue;
	}

	/** SHA-1 ダイジェストを16進文字列で取得します。 */
	public static String getDigestString(String aData) throws Exception {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// it.
		byte[] byteData = aData.getBytes();
		messageDigest.update(byteData);
		StringBuffer retValue = new StringBuffer();
		byte[] byteDigest = messageDigest.digest();
		for(int i=0; i < byteDigest.length; i++) {
			// Signed bytes are shifted into 0 to 255 and values below 16 get a leading zero, so
			// each byte yields exactly two hex digits and the SHA-1 result is 40 chars.
			int d = byteDigest[i];
			if(d < 0) {
				d += 256;
			}
			if(d < 16) {
				retValue.append("0");
			}
			retValue.append(Integer.toString(d, 16));
		}
		return retValue.toString();
	}

	/**
	 * Fills a 62-char alphabet (26 lower, 10 digits, 26 upper) and draws each position uniformly
	 * with SecureRandom; length 0 gives "" and a negative length throws
	 * NegativeArraySizeException.
	 */
	public static String getRandomString(int aLength) {
		char[] characters = new char[62];
		int i = 0;
		for(char c='a'; c<='z' ;c++) { characters[i] = c; i++; }
		for(char c='0'; c<='9' ;c++) { characters[i] = c; i++; }
		for(char c='A'; c<='Z' ;c++) { characters[i] = c; i++; }
		char[] ret = new char[aLength];
		SecureRandom random = new SecureRandom();
		for(i=0;i<aLength;i++) {
			ret[i] = characters[random.nextInt(characters.length)];
		}
		return new String(ret);
	}

	/** 先頭が 0 でない指定桁数の乱数文字列を取得します。 */
	public static String getRandomNumber(int aLength) {
		// For aLength 3, numUnit is 100 and nextInt(900)+100 gives 100 to 999; for aLength 1 it
		// gives 1 to 9.
		int numUnit = (int)Math.pow(10, (aLength - 1));
		Random random = new SecureRandom();
		return Integer.toString(random.nextInt(numUnit*9)+numUnit);
	}

	public static String escapeHtmlIlligalChar(String aText) {

		// "&" is replaced first so the ampersands of the entities added afterwards are not escaped
		// a second time.
		return aText.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").
			   replaceAll("\"", "&quot;").replaceAll("'", "&#39;");
	}

	public static String concatUrlAndParam(String aBaseUrl, String aParam) {

		String ret;
		// A null or empty parameter returns the base unchanged; an existing "?" means a query is
		// present, so "&" is used instead.
		if( aParam != null && !aParam.equals("") ) {
			if( aBaseUrl.indexOf('?') >= 0 ) {
				ret = aBaseUrl+"&"+aParam;
			} else {
				ret = aBaseUrl+"?"+aParam;
			}
		} else {
			ret = aBaseUrl;
		}
		return ret;
	}

	/** Shift_JIS で表現できない文字を対応する文字に置き換えます。 */
	public static String repairForSjis(String aValue) {

		// Null and empty input are returned unchanged.
		if(aValue == null || aValue.length() == 0) return aValue;
		int length = aValue.length();
		char[] ret = new char[length];
		boolean modified = false;
		for(int i=0;i<length;i++) {
			char c = aValue.charAt(i);
			switch(c) {
			// Wave dash becomes full-width tilde; em dash, horizontal bar and minus sign become
			// full-width hyphen-minus; two ideographs are mapped to other code points; no-break
			// space becomes a plain space.
			case '\u301C' : ret[i] = '\uFF5E'; modified = true; break;
			case '\u2014' : case '―': case '−': ret[i] = '\uFF0D'; modified = true; break;

			case '\uFA11': ret[i] = '\u5D0E'; modified = true; break;
			case '\u9AD9': ret[i] = '\u9AD8'; modified = true; break;
			case '\u00A0': ret[i] = '\u0020'; modified = true; break;
			default: ret[i] = c; break;
			}
		}
		// The original instance is returned when nothing was replaced.
		return modified ? new String(ret) : aValue;
	}

	/** 前後の空白文字（ノーブレークスペース、全角スペースを含む）を取り除きます。 */
	public static String trim(String aValue) {
		if(aValue == null || aValue.length() == 0) return aValue;
		int start = 0;
		int length = aValue.length();
		char[] values = aValue.toCharArray();
		// Leading chars up to U+0020 (controls and space), no-break space and ideographic space
		// are skipped.
		for (; start < length &&
				(values[start] <= '\u0020' || values[start] == '\u00A0' || values[start] == '\u3000');
				start++)
		{
			;
		}
		// The start < length guard stops the trailing scan at the already trimmed start, so an
		// all-blank string becomes "".
		for (; start < length &&
				(values[length-1] <= '\u0020' || values[length-1] == '\u00A0' ||  values[length-1] == '\u3000');
				length--)
		{
			;
		}
		// substring is used only when something was actually trimmed.
		return ((start > 0) || length < aValue.length()) ? aValue.substring(start, length) : aValue;
	}

	public static List<File> getAllFileList(File aFolder) {
		List<File> retList = new ArrayList<File>();
		try {
			// listFiles returns null for a non-directory or on an I/O error; the loop then throws,
			// the catch swallows it and an empty list results. Each recursive call has its own
			// catch, so a failing subfolder adds nothing, and directories themselves are never
			// added.
			File[] folderFileList = aFolder.listFiles();
			for(File file : folderFileList) {
				if(file.isDirectory()) {
					retList.addAll(getAllFileList(file));
				} else {
					retList.add(file);
				}
			}
		} catch(Exception e) {}
		return retList;
	}
}
