/*
 * Turns raw GATT data into display text: bytes as ASCII, and permission or property bit masks as
 * space-separated names.
 */
package galvetra.andriod.ble.chunfengauto;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;

public class Utils {

	/**
	 * Each bit is paired by index with the name at the same index in PERMISSION_NAMES, and
	 * PROPERTY_BITS likewise with PROPERTY_NAMES, so both pairs must keep the same length and
	 * order.
	 */
	private static final int[] PERMISSION_BITS = { BluetoothGattCharacteristic.PERMISSION_READ,
			BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
			BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
			BluetoothGattCharacteristic.PERMISSION_WRITE,
			BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
			BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
			BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
			BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM };
	private static final String[] PERMISSION_NAMES = { "READ", "READ_ENCRYPTED",
			"READ_ENCRYPTED_MITM", "WRITE", "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM",
			"WRITE_SIGNED", "WRITE_SIGNED_MITM" };

	private static final int[] PROPERTY_BITS = { BluetoothGattCharacteristic.PROPERTY_BROADCAST,
			BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
			BluetoothGattCharacteristic.PROPERTY_WRITE,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PROPERTY_INDICATE,
			BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
			BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS };
	private static final String[] PROPERTY_NAMES = { "BROADCAST", "READ", "WRITE_NO_RESPONSE",
			"WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS" };

	/** The ASCII text of the bytes. */
	public static String bytesToString(byte[] bytes) {
		// Bytes above 0x7F are not ASCII and decode to the Unicode replacement character.
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	public static String getCharPermission(int permission) {
		return bitNames(permission, PERMISSION_BITS, PERMISSION_NAMES);
	}

	public static String getCharPropertie(int property) {
		return bitNames(property, PROPERTY_BITS, PROPERTY_NAMES);
	}

	/**
	 * Names each bit of value that appears in bits, in table order, separated by single spaces.
	 * Bits not in the table are ignored, and a value with none of them gives an empty string.
	 * Example: PROPERTY_READ | PROPERTY_NOTIFY, 0x12, gives "READ NOTIFY".
	 */
	private static String bitNames(int value, int[] bits, String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++) {
			if ((value & bits[i]) != 0) {
				sb.append(names[i]).append(' ');
			}
		}
		return sb.toString().trim();
	}
}
