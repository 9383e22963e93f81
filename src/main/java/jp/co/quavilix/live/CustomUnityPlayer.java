/*
 * Extends the Unity player to keep text textures keyed by integer id and refresh them while frames
 * are drawn. SetTexture builds a FontTexture the first time an id is seen and afterwards only
 * passes it a new render id. Each frame calls Update on every entry before Unity draws, and
 * surface creation or resizing calls ReserveUpdate on every entry. Text is measured with the
 * shared typeface, which SetFont can replace.
 */
package jp.co.quavilix.live;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.quavilix.live.plugin.FontTexture;

public class CustomUnityPlayer extends UnityPlayer implements GLSurfaceView.Renderer
{
	/**
	 * Keyed by a caller-chosen id; an entry stays until RemoveTexture drops it.
	 */
	private Map<Integer, FontTexture> entryMap = new HashMap<Integer, FontTexture>();
	private Typeface typeface;

	public CustomUnityPlayer(Context context, Typeface tf) 
	{
		super((ContextWrapper)context);

		this.typeface = tf;
	}

	public void SetTexture(int id, String word, int wordWidth, int wordHeight, int outputWidth, int outputHeight, int alignmentH, int alignmentV, int fontSize, int typeSpace, int renderId, boolean wordWrap)
	{
		FontTexture fontTex = entryMap.get(id);
		// For an id already present, only renderId reaches the existing entry; the new word,
		// sizes, alignment and wrap flag are ignored.
		if(null == fontTex)
		{
			fontTex = new FontTexture(word, wordWidth, wordHeight, outputWidth, outputHeight, alignmentH, alignmentV, fontSize, typeSpace, renderId, wordWrap, typeface);
			entryMap.put(id, fontTex);
		}
		else
		{
			fontTex.SetTexture(renderId);
		}
	}

	public void RemoveTexture(int id)
	{
		this.entryMap.remove(id);
	}

	public float GetTextWidth(String word, int fontSize)
	{
		Paint paint = new Paint();

		paint.setTypeface(this.typeface);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);

		float maxWidth = 0;
		// Each line is measured on its own and the widest one wins, e.g. "ab\ncdef" returns the
		// width of "cdef".
		String[] strArray = word.split("\n");

		for(String str : strArray)
		{
			int wordLength = str.length();
			float totalWidth = 0.0f;

			float[] widths = new float[wordLength];
			// Only as many widths as getTextWidths reports are summed.
			int measuredLength = paint.getTextWidths(str, widths);

			for(int i = 0; i < measuredLength; i++)
			{
				totalWidth += widths[i];
			}

			if(maxWidth < totalWidth)
			{
				maxWidth = totalWidth;
			}
		}

		return maxWidth;
	}

	public float GetTextHeight(String word, int fontSize, int wordWidth, int typeSpace, boolean wordWrap)
	{
		return FontTexture.GetTextHeight(word, fontSize, wordWidth, typeSpace, wordWrap, this.typeface);
	}

	public void SetFont(Typeface tf)
	{
		this.typeface = tf;
	}

	@Override
	public void onDrawFrame(GL10 gl) 
	{
		for(FontTexture fontTex : entryMap.values())
		{
			fontTex.Update(gl);
		}

		// Entries are updated before Unity renders this frame.
		super.onDrawFrame(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		super.onSurfaceChanged(gl, width, height);

		for(FontTexture fontTex : entryMap.values())
		{
			fontTex.ReserveUpdate();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglconfig) 
	{
		// Unity sets up its own surface state first, then every entry is flagged.
		super.onSurfaceCreated(gl, eglconfig);

		for(FontTexture fontTex : entryMap.values())
		{
			fontTex.ReserveUpdate();
		}
	}
}
