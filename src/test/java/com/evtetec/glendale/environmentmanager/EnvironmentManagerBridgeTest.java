/*
 * Checks that EnvironmentManagerBridge takes the app's identity from the context given to
 * setContext, returning empty strings while it is null. Device facts come from Locale, Build and
 * StatFs, and each test arranges the matching Robolectric shadows first.
 */
package com.evtetec.glendale.environmentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentManagerBridgeTest {

	@Test
	public void appIdentityComesFromTheContextOnceSet() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.4.1";

		// The bridge keeps its context statically, so it is reset to null before checking the
		// empty results.
		EnvironmentManagerBridge.setContext(null);
		assertEquals("", EnvironmentManagerBridge.getBundleIdentifier());
		assertEquals("", EnvironmentManagerBridge.getBundleVersion());

		EnvironmentManagerBridge.setContext(context);
		assertEquals(context.getPackageName(), EnvironmentManagerBridge.getBundleIdentifier());
		assertEquals("2.4.1", EnvironmentManagerBridge.getBundleVersion());
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		Locale.setDefault(Locale.UK);
		// The locale comes back as language_COUNTRY with an underscore.
		assertEquals("en_GB", EnvironmentManagerBridge.getLocale());
		assertEquals(Build.VERSION.SDK_INT, EnvironmentManagerBridge.getAPILevel());

		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		// True only when both the manufacturer and the model match; a non-matching model, or a
		// matching model under another manufacturer, gives false.
		assertTrue(EnvironmentManagerBridge.getIsKindleFire());
		ShadowBuild.setModel("Fire Phone");
		assertFalse(EnvironmentManagerBridge.getIsKindleFire());
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setModel("Kindle Fire");
		assertFalse(EnvironmentManagerBridge.getIsKindleFire());
	}

	@Test
	public void freeDiskSpaceIsInMegabytesWithoutOverflow() {
		// the read-only system partition is nearly full; user data has 1,048,576 free blocks of 4,096
		// bytes: 4 GiB, past what an int holds in bytes
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 2000000, 0, 0);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1048576, 1048576);
		// 1,048,576 × 4,096 = 2^32 bytes, which an int product would wrap to 0; dividing the long
		// value by 1,048,576 gives 4096.
		assertEquals(4096, EnvironmentManagerBridge.getDiskSpaceFreeMegabytes());
	}
}
