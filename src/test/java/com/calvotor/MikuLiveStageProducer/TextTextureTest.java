/*
 * Draws text textures through three stacks. AndroidPluginsActivity draws and uploads inside
 * SetTexture, while the players of the two CustomUnityPlayerActivity types upload only when
 * onDrawFrame runs. TextureRecorder's shadows record each upload with its runs of text, printed as
 * text@x,y, so tests can compare positions, colours and sizes. The before method clears the
 * recorder and starts all three activities, and drawOnEach gives each stack the same text under
 * one new id. An id already in use keeps its text until RemoveTexture frees it.
 */
package com.calvotor.MikuLiveStageProducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.calvotor.MikuLiveStageProducer.TextureRecorder.Text;
import com.calvotor.MikuLiveStageProducer.TextureRecorder.Upload;
import com.calvotor.MikuLiveStageProducer.font.FontTexture;

/** Text textures of the three stacks, each called on its own started activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureRecorder.ShadowUpload.class, TextureRecorder.ShadowBind.class,
		TextureRecorder.ShadowDrawing.class, TextureRecorder.ShadowMeasure.class})
public class TextTextureTest
{
	// {#8000FF00} sets colour 0x8000FF00 and {$30} sets size 30 for the text that follows.
	private static final String TEXT = "Hi there\n{#8000FF00}green{$30}big";
	// A shared static list, so start must clear it for counts to begin at zero.
	private static final List<Upload> uploads = TextureRecorder.uploads;

	private AndroidPluginsActivity plugins;
	private jp.co.quavilix.diva_live.CustomUnityPlayerActivity diva;
	private jp.co.quavilix.diva_live.CustomUnityPlayer divaPlayer;
	private jp.co.quavilix.live.CustomUnityPlayerActivity live;
	private jp.co.quavilix.live.CustomUnityPlayer livePlayer;
	// drawOnEach raises this so each call gets a new id, and tests lower it to reuse one.
	private int id;

	@Before
	public void start()
	{
		TextureRecorder.clear();
		plugins = Robolectric.buildActivity(AndroidPluginsActivity.class).setup().get();
		diva = Robolectric.buildActivity(jp.co.quavilix.diva_live.CustomUnityPlayerActivity.class).setup().get();
		divaPlayer = ReflectionHelpers.getField(diva, "unityPlayer");
		live = Robolectric.buildActivity(jp.co.quavilix.live.CustomUnityPlayerActivity.class).setup().get();
		livePlayer = ReflectionHelpers.getField(live, "unityPlayer");
	}

	private static Upload last()
	{
		return uploads.get(uploads.size() - 1);
	}

	private static List<String> texts(Upload upload)
	{
		List<String> texts = new ArrayList<String>();
		for (Text text : upload.texts) {
			texts.add(text.text);
		}
		return texts;
	}

	/** The same layout on each stack (text size 20, texture 7), as the last upload shows it. */
	private List<Upload> drawOnEach(String text, int renderW, int renderH, int alignH, int alignV, int space, boolean wrap)
	{
		List<Upload> each = new ArrayList<Upload>();
		// 256 by 128 is the texture size and renderW by renderH the layout area; the diva stack
		// takes no spacing argument.
		plugins.SetTexture(++id, text, 256, 128, renderW, renderH, alignH, alignV, 20, space, 7, wrap);
		each.add(last());
		diva.SetTexture(id, text, 256, 128, renderW, renderH, alignH, alignV, 20, 7, wrap);
		// The diva and live stacks only queue here, and the frame does the upload.
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		each.add(last());
		live.SetTexture(id, text, 256, 128, renderW, renderH, alignH, alignV, 20, space, 7, wrap);
		livePlayer.onDrawFrame(TextureRecorder.gl());
		each.add(last());
		return each;
	}

	@Test
	public void pluginsActivityDrawsAndUploadsAtOnce()
	{
		plugins.SetTexture(1, TEXT, 256, 128, 200, 100, 0, 0, 20, 4, 7, false);
		assertEquals(1, uploads.size());
		assertEquals(7, last().texture);
		assertEquals(256, last().width);
		// The first baseline sits at the text size, 20. The next line holds {$30}, so its baseline
		// is 20+4+30=54. An empty run opens that line before the tag, and 'big' starts at 50,
		// where 'green' ends.
		assertEquals("[Hi there@0,20, @0,54, green@0,54, big@50,54]", last().toString());
		assertEquals(0x8000FF00, last().texts.get(2).color);
		assertEquals(30f, last().texts.get(3).size, 0);
		// The answer is the widest line's width: 'Hi there' is 80 here.
		assertEquals(80f, plugins.GetTextWidth("Hi there\nab", 20), 0);
		// The answer is the last baseline of the layout above, 54.
		assertEquals(54f, plugins.GetTextHeight(TEXT, 20, 200, 4, false), 0);

		Typeface serif = last().texts.get(0).typeface;
		plugins.SetFont("DejaVuSans");
		plugins.SetTexture(2, "font", 256, 128, 200, 100, 0, 0, 20, 4, 8, false);
		assertNotEquals(serif, last().texts.get(0).typeface);
		plugins.SetSystemFont();
		plugins.SetTexture(3, "serif", 256, 128, 200, 100, 0, 0, 20, 4, 9, false);
		// SetSystemFont returns to the very typeface that was used before SetFont.
		assertEquals(serif, last().texts.get(0).typeface);
	}

	@Test
	public void divaPlayerUploadsOnDrawFrame()
	{
		diva.SetTexture(1, "ab\n{$30}cd", 256, 128, 200, 100, 0, 0, 20, 7, false);
		// Nothing uploads until the player draws a frame.
		assertEquals(0, uploads.size());
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		assertEquals(7, last().texture);
		assertEquals("[ab@0,20, @0,40, cd@0,40]", last().toString());
		assertEquals(40f, diva.GetTextWidth("ab\ncdef", 20), 0);
		assertEquals(40f, diva.GetTextHeight("ab\ncd", 20), 0);

		diva.SetFont("Common/DejaVuSans.OTF");
		diva.SetTexture(2, "font", 256, 128, 200, 100, 0, 0, 20, 8, false);
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		assertNotEquals(uploads.get(0).texts.get(0).typeface, last().texts.get(0).typeface);
	}

	@Test
	public void livePlayerWrapsWithLineSpacingOnDrawFrame()
	{
		// A render width of 50 fits one word, so the text wraps to three lines: 20, 20+4+20=44,
		// 44+4+20=68.
		live.SetTexture(1, "aa bb cc", 256, 128, 50, 100, 0, 0, 20, 4, 7, true);
		assertEquals(0, uploads.size());
		livePlayer.onDrawFrame(TextureRecorder.gl());
		assertEquals(7, last().texture);
		assertEquals("[aa@0,20, bb@0,44, cc@0,68]", last().toString());
		assertEquals(40f, live.GetTextWidth("ab\ncdef", 20), 0);
		assertEquals(68f, live.GetTextHeight("aa bb cc", 20, 50, 4, true), 0);

		live.SetFont("DejaVuSans");
		live.SetTexture(2, "font", 256, 128, 200, 100, 0, 0, 20, 4, 8, false);
		livePlayer.onDrawFrame(TextureRecorder.gl());
		assertNotEquals(uploads.get(0).texts.get(0).typeface, last().texts.get(0).typeface);
	}

	@Test
	public void markupIsReadAlikeByEachStack()
	{
		// A doubled '#' or '$' after '{' leaves one as text, a tag that is neither colour nor size
		// stays as its own run, and a line starting with a tag opens with an empty run.
		String text = "a{##b{$$c\n{#8000FF00}d{$30}e\n{x}f\ng{\nh{$5";
		for (Upload upload : drawOnEach(text, 200, 100, 0, 0, 0, false)) {
			List<String> texts = texts(upload);
			assertEquals("[a, {#b, {$c, , d, e, , {x}, f, g{, h]", texts.subList(0, 11).toString());
			assertEquals(0x8000FF00, upload.texts.get(4).color);
			assertEquals(30f, upload.texts.get(5).size, 0);
			// A tag without '}' stays text once, in the colour and size in effect.
			assertEquals("[{$5]", texts.subList(11, texts.size()).toString());
			assertEquals(0x8000FF00, upload.texts.get(11).color);
		}
	}

	@Test
	public void baselinesFollowLineSizesAndSpacing()
	{
		List<Upload> each = drawOnEach("a\n{$30}b\nc", 200, 100, 0, 0, 4, false);
		assertEquals("[a@0,20, @0,54, b@0,54, c@0,88]", each.get(0).toString());
		// Diva moves each baseline down by the size in effect at the line's start, with no
		// spacing: 20, 20+20=40, 40+30=70. The others add spacing plus the line's largest size:
		// 20+4+30=54, then 54+4+30=88.
		assertEquals("[a@0,20, @0,40, b@0,40, c@0,70]", each.get(1).toString());
		assertEquals("[a@0,20, @0,54, b@0,54, c@0,88]", each.get(2).toString());
	}

	@Test
	public void textIsAlignedInTheRenderArea()
	{
		// 'abcd' is 40 wide in a 200 area, so centring gives (200-40)/2=80 and right alignment
		// gives 160.
		for (Upload upload : drawOnEach("abcd", 200, 100, 1, 0, 0, false)) {
			assertEquals("[abcd@80,20]", upload.toString());
		}
		for (Upload upload : drawOnEach("abcd", 200, 100, 2, 0, 0, false)) {
			assertEquals("[abcd@160,20]", upload.toString());
		}
		// A 20 tall line in a 100 area: centring puts the baseline at (100-20)/2+20=60, and bottom
		// alignment puts it at 100.
		for (Upload upload : drawOnEach("ab", 200, 100, 0, 1, 0, false)) {
			assertEquals("[ab@0,60]", upload.toString());
		}
		for (Upload upload : drawOnEach("ab", 200, 100, 0, 2, 0, false)) {
			assertEquals("[ab@0,100]", upload.toString());
		}
		// Too tall for the area: the plugins stack starts at the top.
		assertEquals("[ab@0,20]", drawOnEach("ab", 200, 10, 0, 2, 0, false).get(0).toString());
		// The live stack's wrapped text is 68 tall, so bottom alignment starts it 32 down:
		// baselines 52, 76, 100.
		assertEquals("[aa@0,52, bb@0,76, cc@0,100]", drawOnEach("aa bb cc", 50, 100, 0, 2, 4, true).get(2).toString());
	}

	@Test
	public void heightsCountSizesSpacingAndWrapping()
	{
		String text = "a\n{$30}b\nc";
		// 20 + (4+30) + (4+30) = 88 on the plugins and live stacks, while diva answers 60, three
		// lines at 20.
		assertEquals(88f, plugins.GetTextHeight(text, 20, 200, 4, false), 0);
		assertEquals(88f, live.GetTextHeight(text, 20, 200, 4, false), 0);
		assertEquals(60f, diva.GetTextHeight(text, 20), 0);
		// Wrapping measures at the text size and counts the lines that it lays out.
		assertEquals(68f, plugins.GetTextHeight("aa bb cc", 20, 50, 4, true), 0);
		// Two short lines need no wrapping: 20+4+20=44.
		assertEquals(44f, live.GetTextHeight("a\nb", 20, 200, 4, true), 0);
	}

	@Test
	public void texturesUploadOnlyWhenPending()
	{
		plugins.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 0, 7, false);
		plugins.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 0, 7, false);
		// Repeating an identical call uploads nothing new.
		assertEquals(1, uploads.size());
		plugins.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 0, 8, false);
		// Changing only the texture number uploads again, to texture 8.
		assertEquals(8, last().texture);

		diva.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 7, false);
		live.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 0, 7, false);
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		livePlayer.onDrawFrame(TextureRecorder.gl());
		assertEquals(4, uploads.size());
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		livePlayer.onDrawFrame(TextureRecorder.gl());
		// A second frame with nothing pending uploads nothing.
		assertEquals(4, uploads.size());
		diva.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 9, false);
		live.SetTexture(1, "a", 256, 128, 200, 100, 0, 0, 20, 0, 9, false);
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		livePlayer.onDrawFrame(TextureRecorder.gl());
		assertEquals(6, uploads.size());
		assertEquals(9, last().texture);
		// A surface change on diva and a surface creation on live each make the next frame upload
		// again, 8 in all.
		divaPlayer.onSurfaceChanged(TextureRecorder.gl(), 640, 480);
		livePlayer.onSurfaceCreated(TextureRecorder.gl(), null);
		divaPlayer.onDrawFrame(TextureRecorder.gl());
		livePlayer.onDrawFrame(TextureRecorder.gl());
		assertEquals(8, uploads.size());

		// The plugins stack queues one more upload of the bitmap it drew, and one after a reserve.
		Map<Integer, FontTexture> plugged = ReflectionHelpers.getField(ReflectionHelpers.getField(plugins, "unityPlayer"), "entryMap");
		plugged.get(1).Update(TextureRecorder.gl());
		plugged.get(1).ReserveUpdate();
		plugged.get(1).Update(TextureRecorder.gl());
		// Update uploads once more (9), and after ReserveUpdate the next Update uploads again
		// (10), both to texture 8, the last one id 1 used.
		assertEquals(10, uploads.size());
		assertEquals(8, last().texture);
	}

	@Test
	public void newTextNeedsRemoveTextureFirst()
	{
		drawOnEach("old", 200, 100, 0, 0, 0, false);
		int drawn = uploads.size();
		id--;
		drawOnEach("new", 200, 100, 0, 0, 0, false);
		// Reusing the id with new text uploads nothing, so the old text stays.
		assertEquals(drawn, uploads.size());
		// RemoveTexture frees the id, so the next draw under it shows the new text on each stack.
		plugins.RemoveTexture(id);
		diva.RemoveTexture(id);
		live.RemoveTexture(id);
		id--;
		for (Upload upload : drawOnEach("new", 200, 100, 0, 0, 0, false)) {
			assertEquals("[new@0,20]", upload.toString());
		}
	}
}
