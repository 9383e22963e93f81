/*
 * Starts AndroidPluginsActivity under Robolectric, with or without a VIEW link, and checks what it
 * reads from the link and from the save files it keeps in private storage. The save and read
 * helpers go through FileIO on the application context, which is the storage the activity reads. A
 * test can therefore seed a file before a start and inspect it after. A later start in the same
 * test sees the files that an earlier start wrote, and this is how keeping values across starts is
 * checked.
 */
package com.calvotor.MikuLiveStageProducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.calvotor.MikuLiveStageProducer.File.FileIO;

/** The deep link and the store save files, across starts of AndroidPluginsActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkStoreTest
{
	/**
	 * Carries both the cid and serial query parameters, and the tests expect the activity to store
	 * this exact string in SF.ad.
	 */
	private static final String LINK = "mikulivestageproducer://open?cid=12&serial=AB34";

	private static ActivityController<AndroidPluginsActivity> start(String link)
	{
		// A null link gives a plain MAIN intent, so the activity can only find a link through what
		// it saved before.
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return Robolectric.buildActivity(AndroidPluginsActivity.class, intent).setup();
	}

	/** Writes a save file as the store would. */
	private static void save(String name, String text)
	{
		FileIO file = new FileIO(RuntimeEnvironment.getApplication());
		file.FileIoSetName(name);
		file.FileWrite(text);
	}

	private static String read(String name)
	{
		FileIO file = new FileIO(RuntimeEnvironment.getApplication());
		file.FileIoSetName(name);
		return file.FileRead();
	}

	@Test
	public void linkIsAnsweredAndKeptForTheNextStart()
	{
		assertFalse(start(null).get().IsScheme());
		AndroidPluginsActivity linked = start(LINK).get();
		assertTrue(linked.IsScheme());
		assertEquals("12", linked.GetSchemeParamCid());
		assertEquals("AB34", linked.GetSchemeParamSerial());
		assertEquals(LINK, read("SF.ad"));

		// This start has no link, yet it still answers the earlier link's values, which come back
		// from SF.ad.
		AndroidPluginsActivity next = start(null).get();
		assertTrue(next.IsScheme());
		assertEquals("12", next.GetSchemeParamCid());
		assertEquals("AB34", next.GetSchemeParamSerial());
	}

	@Test
	public void deletedLinkIsGoneAndResumeReadsANewOne()
	{
		start(LINK).get().DeleteSchemeParam();
		// Deleting leaves SF.ad present but empty, and the next start must treat that as no link;
		// read gives null only for a missing file.
		assertEquals("", read("SF.ad"));
		ActivityController<AndroidPluginsActivity> controller = start(null);
		assertFalse(controller.get().IsScheme());

		controller.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mikulivestageproducer://open?cid=7&serial=XY")));
		// With a new intent set, pausing and resuming makes the activity take the new link on
		// resume, not only on create.
		controller.pause().resume();
		assertTrue(controller.get().IsScheme());
		assertEquals("7", controller.get().GetSchemeParamCid());
		assertEquals("XY", controller.get().GetSchemeParamSerial());
	}

	@Test
	public void linkWithoutSerialSetsNothing()
	{
		// A link without serial is dropped whole: nothing is set and SF.ad is never created, hence
		// null below.
		assertFalse(start("mikulivestageproducer://open?cid=12").get().IsScheme());
		assertNull(read("SF.ad"));

		start(LINK);
		// Once a full link is saved, a broken one neither replaces nor clears it, and the saved
		// values stay.
		AndroidPluginsActivity broken = start("mikulivestageproducer://open?cid=99").get();
		assertTrue(broken.IsScheme());
		assertEquals("12", broken.GetSchemeParamCid());
		assertEquals("AB34", broken.GetSchemeParamSerial());
		assertEquals(LINK, read("SF.ad"));
	}

	@Test
	public void storeFilesAreLoadedAndDeleted()
	{
		save("KSS.ad", "signature");
		save("KSD.ad", "{\"orderId\":\"1\"}");
		AndroidPluginsActivity activity = start(null).get();
		assertEquals("signature", activity.GetStoreSignature());
		activity.SetStoreUserName("miku");
		assertEquals("miku", read("KSU.ad"));

		save("KSS.ad", "signature2");
		// StoreDataLoad rereads the files, so the changed signature shows up without a new start.
		activity.StoreDataLoad();
		assertTrue(activity.GetStoreSaveDataLoadFlg());
		assertEquals("signature2", activity.GetStoreSignature());
		assertEquals("{\"orderId\":\"1\"}", activity.GetStoreSignatureData());
		assertEquals("miku", activity.GetStoreUserName());

		activity.DeleteStoreData();
		activity.StoreDataLoad();
		// After DeleteStoreData each value reads as an empty string, not null.
		assertEquals("", activity.GetStoreSignature());
		assertEquals("", activity.GetStoreSignatureData());
		assertEquals("", activity.GetStoreUserName());
	}

	@Test
	public void purchaseStateDecidesTheStateLoadFlag()
	{
		AndroidPluginsActivity activity = start(null).get();
		// With no KST.ad file, both flags come back true.
		activity.StoreDataStateLoad();
		assertTrue(activity.GetStoreSaveDataStateLoadCheckFlg());
		assertTrue(activity.GetStoreSaveDataStateLoadFlg());
		String[][] states = {{"RECEIPT_START", "false"}, {"BUY_START", "false"}, {"RETURN_START", "true"}};
		for (String[] state : states) {
			save("KST.ad", state[0]);
			activity.StoreDataStateLoad();
			// The state name is the assertion message, so a failure names the state; of the three,
			// only RETURN_START sets the flag.
			assertEquals(state[0], Boolean.parseBoolean(state[1]), activity.GetStoreSaveDataStateLoadFlg());
		}
		activity.DeleteStoreStateData();
		assertEquals("", read("KST.ad"));
	}

	@Test
	public void resumeTurnsBuyStartIntoReturnStart()
	{
		// A start turns a saved BUY_START into RETURN_START and leaves RECEIPT_START as it is.
		save("KST.ad", "BUY_START");
		start(null);
		assertEquals("RETURN_START", read("KST.ad"));
		save("KST.ad", "RECEIPT_START");
		start(null);
		assertEquals("RECEIPT_START", read("KST.ad"));
	}
}
