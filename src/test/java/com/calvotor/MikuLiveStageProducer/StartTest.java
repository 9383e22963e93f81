/*
 * Starts each activity type through Robolectric setup, which covers create, start and resume. It
 * then checks one visible fact of each: the manifest version, or the children of the content
 * frame. Any exception during setup fails that test.
 */
package com.calvotor.MikuLiveStageProducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.quavilix.diva_live.SampleActivity;

/** Each activity of the manifest starts through its whole life cycle start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private static <T extends Activity> T start(Class<T> type)
	{
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void pluginsActivityAnswersTheManifestVersion()
	{
		AndroidPluginsActivity activity = start(AndroidPluginsActivity.class);
		assertEquals("1.0", activity.GetVersionName());
		assertEquals(1, activity.GetVersionCode());
	}

	@Test
	public void divaPlayerShowsTheUnityView()
	{
		View content = start(jp.co.quavilix.diva_live.CustomUnityPlayerActivity.class).findViewById(android.R.id.content);
		// After setup, the content frame must hold exactly one child.
		assertEquals(1, ((android.view.ViewGroup) content).getChildCount());
	}

	@Test
	public void livePlayerShowsTheUnityViewWithFocus()
	{
		View content = start(jp.co.quavilix.live.CustomUnityPlayerActivity.class).findViewById(android.R.id.content);
		// This player's first child must also have taken focus by the end of setup.
		assertTrue(((android.view.ViewGroup) content).getChildAt(0).isFocused());
	}

	@Test
	public void sampleActivityShowsTheUnityView()
	{
		View content = start(SampleActivity.class).findViewById(android.R.id.content);
		assertEquals(1, ((android.view.ViewGroup) content).getChildCount());
	}
}
