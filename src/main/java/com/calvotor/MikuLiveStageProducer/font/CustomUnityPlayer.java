/*
 * Caches one FontTexture per caller-chosen id, all drawn with a shared Typeface, and measures text
 * width and height at a given size. The first SetTexture for an id builds and renders the texture;
 * later calls for that id only pass the new GL texture id on and ignore the other arguments.
 * SetFont affects only textures built and measurements made after it.
 */
package com.calvotor.MikuLiveStageProducer.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class CustomUnityPlayer {
	
	private Typeface typeface;
	private Map<Integer, FontTexture> entryMap = new HashMap<Integer, FontTexture>();
	
	public CustomUnityPlayer(Context context, Typeface tf){
		typeface = tf;
	}
	
	public void SetTexture(
			int id, String text,
			int tWidth, int tHeight,
			int rWidth, int rHeight,
			int aligneH, int aligneV,
			int size, int lineSpace,
			int texID, boolean wrap){
		// An existing entry keeps its original text and layout.
		FontTexture fontTex = entryMap.get(id);
		if(fontTex == null){
			fontTex = new FontTexture(
					text,
					tWidth, tHeight,
					rWidth, rHeight,
					aligneH, aligneV,
					size, lineSpace,
					texID, wrap, typeface);
			entryMap.put(id, fontTex);
		}else{
			fontTex.SetTexture(texID);
		}
	}
	
	public void RemoveTexture(int id){
		entryMap.remove(id);
	}
	
	
	
	/**
	 * Sums per-character widths of each "\n" line and returns the widest; brace tags are not
	 * parsed here, so their characters count as text.
	 */
	public float GetTextWidth(String text, int textSize){
	    // 各行の幅を計測し、最大の幅を返す
		Paint tmpPaint = new Paint();
		tmpPaint.setTypeface(typeface);
		tmpPaint.setTextSize(textSize);
		tmpPaint.setAntiAlias(true);
	    float resSum = 0;
	    for(String line : text.split("\n")){
	    	float LineWidth = 0;
		    float tmpWidths[] = new float[line.length()];
		    int wCount = tmpPaint.getTextWidths(line, tmpWidths);
		    for(int i = 0 ; i < wCount ; i++){
		    	LineWidth += tmpWidths[i];
		    }
		    if(resSum < LineWidth){
		    	resSum = LineWidth;
		    }
	    }
	    return resSum;
	}
	
	
	public float GetTextHeight(String text, int textSize, int renderWidth, int lineSpace, boolean wordWrap){
		return FontTexture.GetTextHeight(text, textSize, renderWidth, lineSpace, wordWrap, typeface);
	}
	
	public void SetFont(Typeface tf){
		typeface = tf;
	}
	
	
}
