/*
 * Shows short toast messages, either from a literal string or from a string resource; if a
 * resource ID cannot be resolved, the toast names that ID instead of throwing.
 */
package com.ixrebex.vaillantagenda;

import android.content.Context;
import android.widget.Toast;

public class Alert {

    public static void show(Context ctx, String message) {
       toast(ctx, message);
    }

    public static void show(Context ctx, int stringResource) {
        try {
            String message = ctx.getResources().getString(stringResource);
            toast(ctx, message);
        } catch (Exception e) {
            toast(ctx, "Message with resource ID : "+stringResource + " not found");
        }
    }

    private static void toast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }
}
