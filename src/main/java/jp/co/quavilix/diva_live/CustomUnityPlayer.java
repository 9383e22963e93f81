/*
 * Hosts the Unity player and draws text into OpenGL textures on its render thread. SetTexture
 * registers one FontTexture per caller-chosen id in entryMap. Each drawn frame first lets every
 * registered texture redraw itself if it is flagged, then lets Unity draw. The current typeface is
 * shared by width measurement and by textures created after it was set.
 */
package jp.co.quavilix.diva_live;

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

import jp.co.quavilix.diva_live.plugin.FontTexture;

// Unity Player を拡張

public class CustomUnityPlayer extends UnityPlayer implements GLSurfaceView.Renderer
{
    private Map<Integer,FontTexture> entryMap      = new HashMap<Integer,FontTexture>();
    private Typeface                 typeface;

    public  CustomUnityPlayer( Context context, Typeface tf ) {
        super((ContextWrapper)context);
        typeface = tf;
    }
    /**
     * Only the first call for a texID builds the texture from text and layout; later calls with
     * that id look at bckID alone and flag a redraw only if the GL texture name changed, so new
     * text needs RemoveTexture first.
     */
    public void SetTexture(int texID,String text,int width,int height,int renderW,int renderH,int alnH,int alnV,int size,int bckID,boolean wrap) {
        FontTexture tex = entryMap.get(texID);
        if (tex==null) {
            tex=new FontTexture(text,width,height,renderW,renderH,alnH,alnV,size,bckID,wrap,typeface);
            entryMap.put(texID,tex);
        } else {
            tex.SetTexture(bckID);
        }
    }
    public void RemoveTexture(int texID) {
        entryMap.remove(texID);
    }
    /**
     * Returns the widest line in pixels by summing per-character widths at the given size; e.g.
     * "ab\ncde" with 10-pixel characters gives max(20, 30) = 30.
     */
    public float GetTextWidth(String text,int size) {
        float width=0.0f;
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        String[] lines=text.split("\n");
        for(String line : lines){
            float lineWidth=0.0f;
            float[] widths=new float[line.length()];
            int count = paint.getTextWidths(line,widths);
            for (int i = 0; i < count; i++) {
                lineWidth += widths[i];
            }
            if (width<lineWidth) {
                width=lineWidth;
            }
        }
        return width;
    }
    /**
     * Counts lines times size; String.split drops trailing empty strings, so "a\n" counts as one
     * line.
     */
    public float GetTextHeight(String text,int size) {
        float height=0.0f;
        String[] lines=text.split("\n");
        for(String line : lines){
            height+=size;
        }
        return height;
    }
    /**
     * Affects only later measurements and textures created afterwards; existing FontTexture
     * entries keep the typeface they were built with.
     */
    public void SetFont(Typeface tf) {
        typeface=tf;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Uploads run before Unity draws the frame, so textures flagged since the last frame are
        // current for it.
        for (FontTexture tex : entryMap.values() ) {
            tex.Update(gl);
        }
        super.onDrawFrame(gl);
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // A new or resized surface may come with a fresh GL context, so every texture is flagged
        // to be drawn and uploaded again on the next frame.
        for (FontTexture tex : entryMap.values() ) {
            tex.ReserveUpdate();
        }
    }
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        for (FontTexture tex : entryMap.values() ) {
            tex.ReserveUpdate();
        }
    }
}
