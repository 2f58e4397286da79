/*
 * Single-instance enum whose volatile fields share calibration values between threads.
 */
package galvetra.andriod.ble.chunfengauto;

import java.util.List;

public enum BarometerCalibrationCoefficients {
	INSTANCE;

	public volatile List<Integer> barometerCalibrationCoefficients;
	public volatile double heightCalibration;

}
