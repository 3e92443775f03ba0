/*
 * Checks that EmailManager, once given an Activity, starts one ACTION_SEND intent with an HTML
 * body, and that after Init(null) it starts nothing and logs an error. Init sets shared static
 * state, so each test calls it first.
 */
package com.evtetec.emailmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EmailManagerTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void sendEmailStartsAnHtmlSendIntent() {
		EmailManager.Init(activity);
		EmailManager.GetInstance().SendEmail("player@example.com", "Hello", "<b>Bold</b> text");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/html", intent.getType());
		assertArrayEquals(new String[] {"player@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals("Bold text", text.toString());
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), Object.class).length);
		// The send intent carries FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void sendEmailBeforeInitStartsNothing() {
		// Clears any context that an earlier test left in the shared instance.
		EmailManager.Init(null);
		EmailManager.GetInstance().SendEmail("player@example.com", "Hello", "text");

		assertNull(shadowOf(activity).getNextStartedActivity());
		// The first EmailManager log line is the error that SendEmail writes when it has no
		// context.
		assertEquals("Init() shoud be called before using email!", ShadowLog.getLogsForTag("EmailManager").get(0).msg);
	}
}
