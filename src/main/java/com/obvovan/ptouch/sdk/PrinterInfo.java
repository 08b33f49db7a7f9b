package com.obvovan.ptouch.sdk;

/**
 * Settings of a print job, as Printer.getPrinterInfo hands them out and setPrinterInfo takes
 * them back, and the value types the SDK shares.
 */
public class PrinterInfo {

	public Model printerModel = Model.PJ_662;
	public Port port = Port.BLUETOOTH;
	public PaperSize paperSize = PaperSize.A4;
	public Orientation orientation = Orientation.PORTRAIT;
	public int numberOfCopies = 1;
	public PrintMode printMode = PrintMode.FIT_TO_PAGE;
	/** Address of a network printer; with an empty ipAddress ComNet looks the MAC up. */
	public String ipAddress = "";
	/** An empty MAC lets ComBluetooth try the bonded devices in turn. */
	public String macAddress = "";

	public enum ErrorCode {
		ERROR_NONE, ERROR_COMMUNICATION_ERROR, ERROR_CANCEL, ERROR_NO_CASSETTE, ERROR_PAPER_EMPTY,
		ERROR_NOT_SAME_MODEL, ERROR_WRONG_LABEL, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_WRONG_CASSETTE_DIRECT,
		ERROR_COVER_OPEN, ERROR_FEED_OR_CASSETTE_EMPTY, ERROR_SYSTEM_ERROR, ERROR_FILE_NOT_FOUND,
		ERROR_FILE_NOT_SUPPORTED, ERROR_TEMPLATE_NOT_EXIST, ERROR_BUSY, ERROR_CONNECT_SOCKET_FAILED,
		ERROR_INTERNAL_ERROR, ERROR_OUT_OF_MEMORY, ERROR_OVERHEAT, ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL,
		ERROR_TEMPLATE_NOT_CONTROL_MODEL, ERROR_BATTERY_EMPTY, ERROR_CLOSE_SOCKET_FAILED,
		ERROR_GET_INPUT_STREAM_FAILED, ERROR_GET_OUTPUT_STREAM_FAILED, ERROR_HIGH_VOLTAGE_ADAPTER,
		ERROR_INVALID_PARAMETER, ERROR_PAPER_JAM, ERROR_PRINTER_SETTING_NOT_SUPPORTED,
		ERROR_TEMPLATE_NOT_TRANS_MODEL, ERROR_CHANGE_CASSETTE, ERROR_CREATE_SOCKET_FAILED,
		ERROR_NOT_MATCH_ADDRESS, ERROR_NO_ADDRESS, ERROR_NO_SD_CARD, ERROR_SET_OVER_MARGIN,
		ERROR_WRONG_CUSTOM_INFO
	}

	public enum Model {
		PJ_520, PJ_522, PJ_523, PJ_560, PJ_562, PJ_563, PJ_622, PJ_623, PJ_662, PJ_663,
		MW_140BT, MW_145BT, MW_260, RJ_4030, RJ_4040, RJ_3050, RJ_3150,
		QL_580N, QL_710W, QL_720NW, PT_E550W, PT_P750W,
		TD_2020, TD_2120N, TD_2130N, TD_4000, TD_4100N
	}

	/** Communication.sendMessage posts the constant's name. */
	public enum Msg {
		MESSAGE_START_COMMUNICATION, MESSAGE_START_CONNECT, MESSAGE_END_CONNECTED,
		MESSAGE_START_SEND_STATUS_REQUEST, MESSAGE_END_SEND_STATUS_REQUEST,
		MESSAGE_START_READ_PRINTER_STATUS, MESSAGE_END_READ_PRINTER_STATUS,
		MESSAGE_START_CREATE_DATA, MESSAGE_END_CREATE_DATA, MESSAGE_START_SEND_DATA, MESSAGE_END_SEND_DATA,
		MESSAGE_START_SOCKET_CLOSE, MESSAGE_END_SOCKET_CLOSE, MESSAGE_PRINT_COMPLETE, MESSAGE_PRINT_ERROR,
		MESSAGE_PAPER_EMPTY, MESSAGE_START_COOLING, MESSAGE_END_COOLING, MESSAGE_WAIT_PEEL,
		MESSAGE_START_SEND_TEMPLATE, MESSAGE_END_SEND_TEMPLATE,
		MESSAGE_START_GET_TEMPLATE_LIST, MESSAGE_END_GET_TEMPLATE_LIST,
		MESSAGE_START_REMOVE_TEMPLATE_LIST, MESSAGE_END_REMOVE_TEMPLATE_LIST,
		MESSAGE_START_UPDATE_BLUETOOTH_SETTING, MESSAGE_END_UPDATE_BLUETOOTH_SETTING,
		MESSAGE_START_GET_BLUETOOTH_SETTING, MESSAGE_END_GET_BLUETOOTH_SETTING
	}

	/** Printer picks ComBluetooth, ComNet or ComUsb by this. */
	public enum Port {
		BLUETOOTH, NET, USB
	}

	/** Sizes in millimetres; Paper turns them into printer pixels. */
	public enum PaperSize {
		A4(210, 297);

		final int width;
		final int height;

		PaperSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public enum Orientation {
		PORTRAIT, LANDSCAPE
	}

	public enum PrintMode {
		FIT_TO_PAGE
	}

	/** THRESHOLD is the plain black/white cut that Communication.getDitheringModeInt maps to 0. */
	public enum Halftone {
		THRESHOLD, PATTERNDITHER, ERRORDIFFUSION
	}

	public enum Align {
		LEFT, CENTER, RIGHT
	}

	public enum VAlign {
		TOP, MIDDLE, BOTTOM
	}

	/** Margins in printer pixels. */
	public static class Margin {
		public int top;
		public int left;
	}
}
