/*
 * Application subclass that adds nothing to the platform's default behaviour.
 */
package com.ixrebex.vaillantagenda;

import android.app.Application;

public class ApplicationLauncher extends Application{

}
