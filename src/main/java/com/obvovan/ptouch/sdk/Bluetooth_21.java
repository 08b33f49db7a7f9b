package com.obvovan.ptouch.sdk;

/**
 * Commands that read and change a printer's Bluetooth settings (data types 6 and 7, MW_260
 * type A and MW_145BT). Their bytes are not known here, so every command is null: the printer is
 * not asked, and Communication.responseFromPrinter reports ERROR_INTERNAL_ERROR.
 */
public class Bluetooth_21 {

	public static class ResponseCommand {
		public byte[] resCommand;
		public int resSize;
	}

	public ResponseCommand createGetVersionCommand() {
		return new ResponseCommand();
	}

	public ResponseCommand createResponseEnabelSspCommand() {
		return new ResponseCommand();
	}

	public ResponseCommand createResponsePowerSaveModeCommand() {
		return new ResponseCommand();
	}

	public byte[] createSettingChangeCommand(BluetoothPreference newPreference, BluetoothPreference printerPreference,
			boolean isNeedAuthChange) {
		return null;
	}
}
