package galvetra.andriod.util;

public class Conversion {

	/**
	 * Joins two bytes into a 16-bit value, hi as the high byte.
	 */
	public static short buildUint16(byte hi, byte lo) {
		// lo is masked so its sign bit cannot spill into the high byte. For example, hi 0x01 and
		// lo 0x80 give 0x0180. The short is negative above 0x7fff, so callers mask it.
		return (short) ((hi << 8) | (lo & 0xff));
	}
}
