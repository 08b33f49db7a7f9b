/*
 * Progress dialog that cannot be cancelled, with a fixed Italian "please wait / operation in
 * progress" title and message.
 */
package com.ixrebex.vaillantagenda.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class DefaultProgressDialog extends ProgressDialog {

	public DefaultProgressDialog(Context context) {
		super(context);
		this.setTitle("Attendi");
		this.setMessage("Operazione in corso...");
		this.setCancelable(false);
	}
}
