package com.obvovan.ptouch.sdk;

/**
 * Bluetooth settings of a printer. NOCHANGE leaves a setting as the printer has it.
 */
public class BluetoothPreference {

	public SSP enableSsp = SSP.NOCHANGE;
	public PowerSaveMode powerMode = PowerSaveMode.NOCHANGE;

	public enum SSP {
		NOCHANGE, DISABLE, ENABLE;

		/** The printer answers 0 for off and 1 for on. */
		public static SSP getSsp(byte value) {
			return value == 0 ? DISABLE : ENABLE;
		}
	}

	public enum PowerSaveMode {
		NOCHANGE, DISABLE, ENABLE;

		public static PowerSaveMode getPowerSaveMode(byte value) {
			return value == 0 ? DISABLE : ENABLE;
		}
	}
}
