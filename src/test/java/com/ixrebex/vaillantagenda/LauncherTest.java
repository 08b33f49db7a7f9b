/*
 * Checks the app's first start under Robolectric. The Launcher, run against the host's temporary
 * external storage, must write the three database version keys into system.properties, leave three
 * non-empty database files and a pdfs folder, and finish itself. It must also hand off to Agenda,
 * which starts the login screen because no account exists yet. Each Host.follow builds the next
 * screen from the intent the previous one started, so the chain of calls traces the order of
 * screens.
 */
package com.ixrebex.vaillantagenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixrebex.vaillantagenda.activity.Agenda;
import com.ixrebex.vaillantagenda.activity.Launcher;
import com.ixrebex.vaillantagenda.authenticator.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/** The start: version keys written, databases in place, pdfs folder made, Agenda opened, Launcher done. */
	@Test
	public void startPreparesStorageAndOpensAgenda() throws Exception {
		File dir = new File(Host.storage(), "vaillantagenda");
		dir.mkdirs();
		// Host.launch lets the AsyncTasks finish and runs the main-thread posts before it returns,
		// so work the start hands off is done by the time the checks below run.
		Activity launcher = Host.launch(Launcher.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(launcher.isFinishing());
		Properties p = new Properties();
		p.load(new java.io.FileReader(new File(dir, "system.properties")));
		assertEquals("TAB2", p.getProperty("db3_version"));
		assertEquals("TAB2", p.getProperty("db_master_version"));
		assertEquals("TAB2", p.getProperty("db_comuni_version"));
		assertTrue(new File(dir, "db.db3").length() > 0);
		assertTrue(new File(dir, "master.db").length() > 0);
		assertTrue(new File(dir, "comunicap.db").length() > 0);
		assertTrue(new File(dir, "pdfs").isDirectory());
		// follow returns null when the Launcher started nothing, so the instanceof check fails in
		// that case too.
		Activity agenda = Host.follow(launcher);
		assertTrue(agenda instanceof Agenda);
		// no account yet: the agenda asks for the login
		assertTrue(Host.follow(agenda) instanceof AuthenticatorActivity);
	}
}
