/*
 * Drives the bridge methods of SampleActivity and AndroidPluginsActivity as a game script would.
 * It checks the messages logged under the tag Unity and the views added to the content frame. Each
 * answer is read from ShadowLog as Object.Method(json), so the order of calls in a test fixes the
 * order of the list. Work posted to the main looper runs only when idle is called, so every view
 * check follows an idle.
 */
package com.calvotor.MikuLiveStageProducer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jp.co.calvotor.noah.unity.NoahUnityActivity;
import jp.co.quavilix.diva_live.SampleActivity;

/** The Noah bridge, as a game script drives it, and what Unity's "Noah" object is sent. */
@RunWith(RobolectricTestRunner.class)
public class NoahBridgeTest
{
	/**
	 * Field initialisers run for each test instance, so every test gets its own started activity
	 * and log.
	 */
	private final ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
	private final SampleActivity sample = controller.get();

	private static void idle()
	{
		// Robolectric's paused main looper holds posted runnables until this runs them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages Unity got, as "Object.Method(message)". */
	private static List<String> unity()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String lastToUnity()
	{
		List<String> messages = unity();
		// This throws if Unity was sent nothing, so callers use it only after a request.
		return messages.get(messages.size() - 1);
	}

	private static ViewGroup layout(NoahUnityActivity activity, int fromEnd)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// fromEnd counts back from the last child of the content frame: 1 is the layout holding
		// the reward view, and 2 is the one before it, holding the banner.
		return (ViewGroup) content.getChildAt(content.getChildCount() - fromEnd);
	}

	private static void connect(NoahUnityActivity activity, String key, String secret)
	{
		// initialize comes before connect, and idle lets any posted work finish before the caller
		// checks messages or views.
		activity.initialize();
		activity.connect(key, secret);
		idle();
	}

	@Test
	public void connectedSampleShowsBannerAndRewardViews()
	{
		connect(sample, "consumer", "secret");
		assertEquals("[Noah.OnConnect({\"result\":900})]", unity().toString());
		sample.getBannerView(1, 10, 20);
		sample.getRewardView(30, 40);
		idle();
		ViewGroup banner = layout(sample, 2);
		ViewGroup reward = layout(sample, 1);
		assertEquals(1, banner.getChildCount());
		assertEquals(20, banner.getPaddingTop());
		// The reward layout takes its first argument, 30, as left padding, and the banner its
		// third, 20, as top padding.
		assertEquals(30, reward.getPaddingLeft());
		assertEquals(1, reward.getChildCount());
		assertEquals("[Noah.OnConnect({\"result\":900}), Noah.OnBannerView({\"result\":900}), Noah.OnRewardView({\"result\":900})]",
				unity().toString());

		// A second banner request reuses the same layout: it still has one child, now with left
		// padding 50.
		sample.getBannerView(1, 50, 60);
		idle();
		assertEquals(1, banner.getChildCount());
		assertEquals(50, banner.getPaddingLeft());
		sample.closeBanner();
		idle();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void everyRequestIsAnsweredToUnity()
	{
		connect(sample, "consumer", "secret");
		sample.commit("stage_clear");
		// These requests answer without an idle, so the last message is each call's answer.
		assertEquals("Noah.OnCommit({\"result\":900,\"action_id\":\"stage_clear\"})", lastToUnity());
		sample.getPoint();
		assertEquals("Noah.OnGetPoint({\"result\":900,\"point\":0})", lastToUnity());
		sample.usePoint(10);
		// With no points, usePoint answers 901 and reports the point count as 0.
		assertEquals("Noah.OnUsedPoint({\"result\":901,\"point\":0})", lastToUnity());
		sample.getPurchased();
		assertEquals("Noah.OnPurchased({\"result\":900,\"goods_count\":0})", lastToUnity());
		sample.delete();
		assertEquals("Noah.OnDelete({\"result\":900})", lastToUnity());
		sample.setGUID("guid");
		assertEquals("Noah.OnGUID({\"result\":900})", lastToUnity());
		sample.review();
		assertEquals("Noah.OnReview({\"result\":900})", lastToUnity());
	}

	@Test
	public void sdkFactsToastAndPause()
	{
		connect(sample, "consumer", "secret");
		// The ID is the text "null" without a successful connect, as the refused case shows.
		assertNotEquals("null", sample.getNoahID());
		byte[] png = sample.getOfferBitmap(64);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		assertFalse(sample.getBannerFlag() || sample.getOfferFlag() || sample.getReviewFlag()
				|| sample.getRewardFlag() || sample.getShopFlag());
		assertEquals(0, sample.getRewardNum());
		assertEquals("stand-in-1.0", sample.getVersion());

		sample.toast("Thank you");
		idle();
		assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
		controller.pause();
		// Pausing logs onPause as the first entry under the tag Noah.
		assertEquals("onPause", ShadowLog.getLogsForTag("Noah").get(0).msg);
	}

	@Test
	public void refusedConnectAnswers901AndShowsNoView()
	{
		// Empty key and secret make connect answer 901; after that no view is added and each
		// request below also answers 901.
		connect(sample, "", "");
		assertEquals("null", sample.getNoahID());
		sample.getBannerView(1, 10, 20);
		sample.getRewardView(30, 40);
		idle();
		assertEquals(0, layout(sample, 2).getChildCount());
		assertEquals(0, layout(sample, 1).getChildCount());
		sample.getPurchased();
		assertEquals("[Noah.OnConnect({\"result\":901}), Noah.OnBannerView({\"result\":901}), "
				+ "Noah.OnRewardView({\"result\":901}), Noah.OnPurchased({\"result\":901})]", unity().toString());
	}

	@Test
	public void purchasedGoodsAreListed()
	{
		// Called directly, onPurchased writes goods_count, then one key goods_idN for each id in
		// list order.
		sample.onPurchased(900, Arrays.asList("gem_100", "gem_500"));
		assertEquals("Noah.OnPurchased({\"result\":900,\"goods_count\":2,\"goods_id0\":\"gem_100\",\"goods_id1\":\"gem_500\"})", lastToUnity());
	}

	@Test
	public void pluginsActivityIsABridgeToo()
	{
		// The same connect and banner flow works on AndroidPluginsActivity, whose banner layout
		// also sits second from the end.
		AndroidPluginsActivity plugins = Robolectric.buildActivity(AndroidPluginsActivity.class).setup().get();
		connect(plugins, "consumer", "secret");
		plugins.getBannerView(0, 5, 5);
		idle();
		assertEquals(1, layout(plugins, 2).getChildCount());
		assertEquals("[Noah.OnConnect({\"result\":900}), Noah.OnBannerView({\"result\":900})]", unity().toString());
	}
}
