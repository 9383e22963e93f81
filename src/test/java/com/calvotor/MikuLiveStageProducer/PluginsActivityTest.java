/*
 * Checks features of a started AndroidPluginsActivity: web views, the loading spinner, the alert
 * dialog, locale and OS facts, connectivity, screen sleep, the mail intent and the reward tracking
 * controller. Before each test a new activity is built and its array of web views is read by
 * reflection from mWebView. web then gives the shadow of one entry, with its loaded URL, client
 * and reload count. Checks that read views or dialog state after a call first run idle, so work
 * posted to the main looper is done.
 */
package com.calvotor.MikuLiveStageProducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import jp.co.CAReward_Ack.CARController;

/** Web views, spinner, alert, device facts, mail and reward-ad tracking on the started activity. */
@RunWith(RobolectricTestRunner.class)
public class PluginsActivityTest
{
	/**
	 * A page on the host and port that the web views load themselves; links to other hosts go out
	 * to a browser.
	 */
	private static final String PAGE = "http://stage.example:8081/news";

	private AndroidPluginsActivity activity;
	private WebView[] views;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(AndroidPluginsActivity.class).setup().get();
		views = ReflectionHelpers.getField(activity, "mWebView");
	}

	private ShadowWebView web(int index)
	{
		return shadowOf(views[index]);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void webViewShowsTheRequestedPage()
	{
		assertEquals(View.GONE, views[0].getVisibility());
		// As these asserts show, the arguments are URL, a forced-load flag, a visible flag, four
		// margins (left 10 first, bottom 40 last), then the background colour; with no index
		// given, web view 0 is used.
		activity.WebViewUpdate(PAGE, false, true, 10, 20, 30, 40, 0xFF112233);
		assertEquals(PAGE, web(0).getLastLoadedUrl());
		assertEquals(View.VISIBLE, views[0].getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views[0].getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(40, params.bottomMargin);
		assertEquals(0xFF112233, web(0).getBackgroundColor());

		assertFalse(activity.WebViewGetUrlLoadFlg(0));
		// The load flag turns true only once the client reports that the page finished.
		web(0).getWebViewClient().onPageFinished(views[0], PAGE);
		assertTrue(activity.WebViewGetUrlLoadFlg(0));
		activity.WebViewReload(0);
		assertEquals(1, web(0).getReloadInvocations());
		activity.WebViewMemCacheClear(0);
		assertTrue(web(0).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void webViewLoadsOnceUnlessAskedAndKeepsItsOwnColour()
	{
		// The trailing 3 picks web view 3; the second call, with a new URL and the forced-load
		// flag false, keeps the first page.
		activity.WebViewUpdate(PAGE, false, true, 0, 0, 0, 0, 0xFFFF0000, 3);
		activity.WebViewUpdate(PAGE + "?2", false, true, 0, 0, 0, 0, 0xFFFF0000, 3);
		assertEquals(PAGE, web(3).getLastLoadedUrl());
		// A true forced-load flag loads the new URL over the old one, while a false visible flag
		// keeps view 3 hidden; view 0 is not touched.
		activity.WebViewUpdate(PAGE + "?3", true, false, 0, 0, 0, 0, 0xFFFF0000, 3);
		assertEquals(PAGE + "?3", web(3).getLastLoadedUrl());
		assertEquals(View.GONE, views[3].getVisibility());
		assertEquals(View.GONE, views[0].getVisibility());

		// A null URL loads nothing but still applies the colour.
		activity.WebViewUpdate(null, false, true, 0, 0, 0, 0, 0xFFFF0000, 4);
		assertNull(web(4).getLastLoadedUrl());
		assertEquals(0xFFFF0000, web(4).getBackgroundColor());
	}

	@Test
	public void linksOutsideTheAllowedHostsOpenABrowser()
	{
		// false lets the web view load an allowed-host page itself, and no activity is started.
		assertFalse(web(2).getWebViewClient().shouldOverrideUrlLoading(views[2], PAGE + "/more"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Any other host is passed to a VIEW intent for a browser and kept out of the web view.
		assertTrue(web(2).getWebViewClient().shouldOverrideUrlLoading(views[2], "https://example.org/"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/", browser.getDataString());
	}

	@Test
	public void pageMessagesAreHandedToThePoll() throws Exception
	{
		// Nothing is queued yet, so the poll returns null rather than waiting.
		assertNull(activity.WebViewMessagePoll());
		Object page = web(1).getJavascriptInterface("UnityInterface");
		Method push = page.getClass().getMethod("pushMessage", String.class);
		push.setAccessible(true);
		// From API 17 on, a page reaches only the interface's annotated methods.
		assertTrue(push.isAnnotationPresent(JavascriptInterface.class));
		assertTrue(activity.getApplicationInfo().targetSdkVersion >= 17);
		// The push runs on another thread, as a page's script call would, so the poll is retried
		// until the message appears.
		Thread pusher = new Thread(() -> {
			try {
				push.invoke(page, "close");
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		pusher.start();
		String message = null;
		// At most 500 tries 10 ms apart, about five seconds, before the assert fails on null.
		for (int i = 0; i < 500 && message == null; i++) {
			message = activity.WebViewMessagePoll();
			Thread.sleep(10);
		}
		pusher.join(5000);
		assertEquals("close", message);
	}

	private ProgressBar spinner(int layout)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The Unity view, the web views' layout, then one layout a spinner.
		ViewGroup dialog = (ViewGroup) content.getChildAt(2 + layout);
		// Inside each spinner layout, the progress bar is child 1.
		return (ProgressBar) dialog.getChildAt(1);
	}

	@Test
	public void spinnerStartsEndsAndStartsAgain()
	{
		activity.DialogSetPos(10, 20);
		activity.SetDialogText("Loading", "Please wait");
		activity.DialogStart();
		idle();
		assertEquals(View.VISIBLE, spinner(0).getVisibility());
		assertEquals(android.view.Gravity.CENTER, ((FrameLayout.LayoutParams) spinner(0).getLayoutParams()).gravity);
		activity.DialogEnd();
		idle();
		assertEquals(View.GONE, spinner(0).getVisibility());
		// A start after DialogEnd adds a fresh layout instead of showing the old one again, so the
		// spinner is found in layout 1.
		activity.DialogStart();
		idle();
		assertEquals(View.VISIBLE, spinner(1).getVisibility());
	}

	@Test
	public void alertStateTurnsOneAfterOk()
	{
		activity.SetAlertDialog("Notice", "Maintenance tonight");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Maintenance tonight", shadowOf(dialog).getMessage().toString());
		// The state stays 0 while the alert is still open.
		assertEquals(0, activity.GetAlertDialogState());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, activity.GetAlertDialogState());
	}

	@Test
	public void deviceFactsAnswer()
	{
		Locale before = Locale.getDefault();
		// The default locale is shared by the whole JVM, so it is restored in finally for later
		// tests.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertEquals("ja", activity.getLanguage());
			assertEquals("JP", activity.getCountry());
		} finally {
			Locale.setDefault(before);
		}
		assertEquals(Build.VERSION.RELEASE, activity.GetOsVersion());

		// Robolectric's default active network gives 1, and no active network gives -1.
		assertEquals(1, activity.GetNetWorkState());
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-1, activity.GetNetWorkState());

		// false keeps the screen on through FLAG_KEEP_SCREEN_ON, and true clears that flag.
		activity.SetSleepFlg(false);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.SetSleepFlg(true);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void mailerOpensAMailApp()
	{
		activity.CreateMailer("support@example.jp", "Inquiry", "Hello");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.jp", mail.getDataString());
		assertEquals("Inquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rewardTrackingIsNotifiedAtLaunchAndTakesNewValues()
	{
		// Starting the activity already set these controller values and logged twice under the
		// controller's tag.
		assertEquals("YOUR_CAR_APP_KEY", CARController.appkey);
		assertEquals("1", CARController.pid);
		assertEquals(1, CARController.nor);
		assertEquals(2, ShadowLog.getLogsForTag("CARController").size());
		activity.CARControllerSetPid("5");
		activity.CARControllerSetNor(3);
		assertEquals("5", CARController.pid);
		assertEquals(3, CARController.nor);
		activity.CARControllerSetExtTrackFlg(true);
		activity.CARControllerSetExtTrack("campaign");
		assertNull(CARController.ext_track);
	}
}
