package dalvenex.android.startchecker;

/** Framing of SPORTident station commands in the extended protocol. */
public class SportIdentUtility {

	private static final int WAKEUP = 0xff;
	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int CRC_POLYNOM = 0x8005;

	/**
	 * CRC of the SPORTident protocol over command, length and data bytes.
	 * @return {high byte, low byte}
	 */
	public static int[] getSICommandCrc(int[] aData) {
		int crc = 0;
		if (aData.length >= 2) {
			crc = ((aData[0] & 0xff) << 8) | (aData[1] & 0xff);
			int pos = 2;
			// the data is taken 16 bits at a time; an odd last byte is padded with 0, and a
			// zero word closes an even sequence
			for (int words = (aData.length > 2 ? aData.length >> 1 : 0); words > 0; words--) {
				int value;
				if (words > 1) {
					value = ((aData[pos] & 0xff) << 8) | (aData[pos + 1] & 0xff);
					pos += 2;
				}
				else {
					value = (aData.length & 1) == 1 ? (aData[pos] & 0xff) << 8 : 0;
				}
				for (int bit = 0; bit < 16; bit++) {
					boolean carry = (crc & 0x8000) != 0;
					crc = ((crc << 1) & 0xffff) | ((value & 0x8000) != 0 ? 1 : 0);
					if (carry) {
						crc ^= CRC_POLYNOM;
					}
					value = (value << 1) & 0xffff;
				}
			}
		}
		return new int[] {(crc >> 8) & 0xff, crc & 0xff};
	}

	/**
	 * Bytes to send: STX, command, length, arguments, CRC high, CRC low, ETX, led by WAKEUP and
	 * STX when aUseCompleteSequence is true.
	 */
	public static byte[] getSIExtendedCommand(byte aCommand, byte[] aArgs, boolean aUseCompleteSequence) {
		int head = aUseCompleteSequence ? 2 : 0;
		byte[] ret = new byte[head + aArgs.length + 6];
		int[] crcData = new int[aArgs.length + 2];
		crcData[0] = aCommand & 0xff;
		crcData[1] = aArgs.length;
		for (int i=0; i<aArgs.length; i++) {
			crcData[i + 2] = aArgs[i] & 0xff;
		}
		int[] crc = getSICommandCrc(crcData);
		if (aUseCompleteSequence) {
			ret[0] = (byte)WAKEUP;
			ret[1] = (byte)STX;
		}
		ret[head] = (byte)STX;
		for (int i=0; i<crcData.length; i++) {
			ret[head + 1 + i] = (byte)crcData[i];
		}
		ret[ret.length - 3] = (byte)crc[0];
		ret[ret.length - 2] = (byte)crc[1];
		ret[ret.length - 1] = (byte)ETX;
		return ret;
	}
}
