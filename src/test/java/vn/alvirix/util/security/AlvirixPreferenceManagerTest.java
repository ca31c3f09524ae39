/*
 * Checks that AlvirixPreferenceManager round-trips string, int and boolean values with DES and
 * with Blowfish. A second instance opened on the same package and name reads what the first one
 * wrote. The raw preference entry must not hold the plain text, and a forged checksum in the
 * properties file on external storage must be refused.
 */
package vn.alvirix.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.alvirix.util.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AlvirixPreferenceManagerTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = StandIn.setUp();
	}

	/**
	 * Each call builds a new instance on package "vn.alvirix" and name "test". Tests use this to
	 * check that values survive from one instance to the next.
	 */
	private AlvirixPreferenceManager open() {
		return new AlvirixPreferenceManager(app, "vn.alvirix", "test", AlvirixPreferenceManager.SEC_ALGOR_DES);
	}

	@Test
	public void valuesRoundTripAcrossInstancesEncrypted() throws Exception {
		AlvirixPreferenceManager prefs = open();
		prefs.saveValue("name", "Alvirix");
		prefs.saveValue("count", 42);
		prefs.saveValue("on", true);

		AlvirixPreferenceManager again = open();
		assertEquals("Alvirix", again.getStringValue("name", null));
		assertEquals(42, again.getIntValue("count", 0));
		assertTrue(again.getBooleanValue("on", false));
		// A key that was never saved returns the given default, 7.
		assertEquals(7, again.getIntValue("absent", 7));
		String stored = app.getSharedPreferences("test", Context.MODE_PRIVATE).getString("name", null);
		// The raw entry must exist yet not contain "Alvirix", so the value is stored in a
		// transformed form.
		assertTrue(stored != null && !stored.contains("Alvirix"));
	}

	@Test
	public void blowfishValuesRoundTrip() throws Exception {
		new AlvirixPreferenceManager(app, "vn.alvirix", "fish", AlvirixPreferenceManager.SEC_ALGOR_BLOWFISH)
				.saveValue("name", "Alvirix");
		assertEquals("Alvirix", new AlvirixPreferenceManager(app, "vn.alvirix", "fish",
				AlvirixPreferenceManager.SEC_ALGOR_BLOWFISH).getStringValue("name", null));
	}

	@Test(expected = InvalidChecksumException.class)
	public void tamperedChecksumIsRefused() throws Exception {
		open().saveValue("name", "Alvirix");
		// The path is external storage, then data/, the package argument, and the name with
		// .properties. The saveValue call above must have written this file.
		File file = new File(Environment.getExternalStorageDirectory(), "data/vn.alvirix/test.properties");
		Properties properties = new Properties();
		properties.load(new FileInputStream(file));
		// Replacing the name's checksum entry with a value that cannot match must make the next
		// read throw InvalidChecksumException.
		properties.setProperty("name::sum", "forged");
		properties.store(new FileOutputStream(file), null);

		// A fresh instance does the read, so the forged file is what it loads.
		open().getStringValue("name", null);
	}
}
