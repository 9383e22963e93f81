/*
 * Records what each GL texture upload carries, for tests. The proxy from gl() and the GLES10
 * shadow both set one shared bound id. The Canvas shadow appends each drawText to a pending list.
 * The GLUtils shadow turns that list, the bound id and the bitmap's size into an Upload, then
 * empties the list, so each text belongs to the first upload after it. clear() resets both lists
 * but leaves the bound id as it is.
 */
package com.calvotor.MikuLiveStageProducer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test shadows that record what a texture upload carries: the bound texture id, the bitmap's
 * size and each text drawn since the last upload (text, x, baseline, colour, size, typeface).
 * Every glyph measures half the text size wide, so widths, alignment and wrapping can be seen.
 */
public class TextureRecorder
{
	public static class Text
	{
		public final String text;
		public final int x, y, color;
		public final float size;
		public final Typeface typeface;

		Text(String text, float x, float y, Paint paint)
		{
			this.text = text;
			// Casting truncates toward zero, so an x of 12.7 is recorded as 12.
			this.x = (int) x;
			this.y = (int) y;
			this.color = paint.getColor();
			this.size = paint.getTextSize();
			this.typeface = paint.getTypeface();
		}

		@Override
		public String toString()
		{
			return text + "@" + x + "," + y;
		}
	}

	public static class Upload
	{
		public final int texture, width, height;
		public final List<Text> texts;

		Upload(int texture, Bitmap bitmap, List<Text> texts)
		{
			this.texture = texture;
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
			this.texts = texts;
		}

		@Override
		public String toString()
		{
			return texts.toString();
		}
	}

	public static final List<Upload> uploads = new ArrayList<Upload>();
	private static final List<Text> drawn = new ArrayList<Text>();
	private static int bound;

	public static void clear()
	{
		uploads.clear();
		drawn.clear();
	}

	/** A GL10 whose glBindTexture is recorded and whose other calls do nothing. */
	public static GL10 gl()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glBindTexture")) {
				// args[1] is the texture argument of glBindTexture(target, texture).
				bound = (Integer) args[1];
			}
			// Every call returns null, which a proxy accepts only for methods returning void or an
			// object.
			return null;
		});
	}

	@Implements(GLUtils.class)
	public static class ShadowUpload
	{
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
		{
			// As GLUtils itself does.
			if (bitmap.isRecycled()) {
				throw new IllegalArgumentException("bitmap is recycled");
			}
			// Copying the pending list keeps this upload's texts intact when the list is cleared
			// on the next line.
			uploads.add(new Upload(bound, bitmap, new ArrayList<Text>(drawn)));
			drawn.clear();
		}
	}

	@Implements(GLES10.class)
	public static class ShadowBind
	{
		@Implementation
		protected static void glBindTexture(int target, int texture)
		{
			bound = texture;
		}
	}

	@Implements(Canvas.class)
	public static class ShadowDrawing extends ShadowLegacyCanvas
	{
		@Implementation
		@Override
		protected void drawText(String text, float x, float y, Paint paint)
		{
			// Calling super first keeps the legacy canvas's own record of the draw alongside this
			// one.
			super.drawText(text, x, y, paint);
			drawn.add(new Text(text, x, y, paint));
		}
	}

	@Implements(Paint.class)
	public static class ShadowMeasure extends ShadowPaint
	{
		@Implementation
		public int getTextWidths(String text, float[] widths)
		{
			for (int i = 0; i < text.length(); i++) {
				// With a text size of 20, "abc" gets widths of 10 each, 30 in all; widths must
				// hold at least text.length() entries.
				widths[i] = getTextSize() / 2;
			}
			return text.length();
		}
	}
}
