package com.ixrebex.vaillantagenda;

import android.app.Activity;
import android.content.Intent;

import com.ixrebex.vaillantagenda.activity.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the REST stand-in with its seed data, points the app at it,
 * and starts activity.Launcher as the launcher would, following the screens it opens and printing
 * what each shows. On the login screen it logs in with the seeded technician, then runs the syncs
 * the app requested and shows the agenda.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.server();
		Activity launcher = Host.launch(Launcher.class, new Intent(Intent.ACTION_MAIN));
		System.out.println("Launcher finished: " + launcher.isFinishing());
		Activity agenda = Host.follow(launcher);
		System.out.println(Host.screen(agenda));
		Activity login = Host.follow(agenda);
		if (login != null) {
			System.out.println(Host.screen(login));
			Host.type(login, R.id.companycode_edit, Host.COMPANY);
			Host.type(login, R.id.username_edit, Host.USER);
			Host.type(login, R.id.password_edit, Host.PASSWORD);
			Host.click(login, R.id.ok_button);
			System.out.println(Host.screen(login));
			System.out.println("account: " + Host.account() + ", syncs run: " + Host.runSyncs());
			login.finish();
			agenda = Host.launch(agenda.getClass(), new Intent());
			System.out.println(Host.screen(agenda));
		}
	}
}
