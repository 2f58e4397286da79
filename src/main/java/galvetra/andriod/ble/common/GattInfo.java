/*
 * Holds the UUIDs that the app looks up in the switch's GATT database: one service with nine
 * characteristics, plus two more services.
 */
package galvetra.andriod.ble.common;

import java.util.UUID;

/**
 * UUIDs of the smart light switch's GATT services and characteristics.
 */
public class GattInfo {

	/**
	 * Service 0xFFF0 and its characteristics 0xFFF1 to 0xFFF9, each a 16-bit value placed in the
	 * Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
	 */
	public static final UUID SPRING_CAR_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR7 = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR8 = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR9 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");

	/**
	 * These two share a 128-bit base other than the Bluetooth base UUID, so they have no 16-bit
	 * short form.
	 */
	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
}
