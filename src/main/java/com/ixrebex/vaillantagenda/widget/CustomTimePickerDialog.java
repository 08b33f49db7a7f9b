package com.ixrebex.vaillantagenda.widget;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker dialog used by the planning panel.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

	public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}
}
