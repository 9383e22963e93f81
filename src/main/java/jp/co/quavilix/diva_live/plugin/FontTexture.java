/*
 * Renders a multi-line string with inline colour and size markup into an ARGB bitmap and uploads
 * it into an existing OpenGL texture. The constructor and SetTexture only store settings and set
 * isUpdate. Update must run on the thread holding the GL context, and it rebuilds the image only
 * while that flag is set. CreateTexture parses each line into DrawCommand steps, optionally
 * re-breaks them to fit renderWidth, then draws them line by line with the chosen alignment and
 * uploads the bitmap. Markup is {#AARRGGBB} for colour and {$N} for size; {## and {$$ give a
 * literal {# or {$.
 */
package jp.co.quavilix.diva_live.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

// テクスチャ作成クラス

public class FontTexture {
    /**
     * GL texture name the bitmap is uploaded into; FontTexture never creates or deletes it.
     */
    private int       textureID;
    /**
     * Bitmap size in pixels; renderWidth and renderHeight are the area used for wrapping and
     * alignment.
     */
    private int       textureWidth;
    private int       textureHeight;
    private int       renderWidth;
    private int       renderHeight;
    private int       aligneH;
    private int       aligneV;
    private int       textSize;
    private String    renderText;
    private boolean   wordWrap;
    private Typeface  typeface;
    /**
     * Set whenever the texture must be redrawn; cleared by Update after each rebuild.
     */
    private boolean   isUpdate;

    /**
     * One layout step; str is drawn only for TYPE_STRING, so the placeholder strings the other
     * constructors set never reach the canvas.
     */
    private class DrawCommand {
        public CommandType type;
        public String      str;
        public int         value;
        public DrawCommand(CommandType iType) {
            type=iType;
            str="CRLF";
            value=0;
        }
        public DrawCommand(CommandType iType,int iValue) {
            type=iType;
            value=iValue;
            str="Error";
        }
        public DrawCommand(CommandType iType,String iStr) {
            type=iType;
            str=iStr;
            value=0;
        }
        public DrawCommand(CommandType iType,String iStr,int iValue) {
            type=iType;
            str=iStr;
            value=iValue;
        }
    }
    
    public FontTexture(String text,int width,int height,int renderW,int renderH,int alnH,int alnV,int size,int bckID,boolean wrap,Typeface tf) {
        textureID     = bckID;
        textureWidth  = width;
        textureHeight = height;
        renderWidth   = renderW;
        renderHeight  = renderH;
        aligneH       = alnH;
        aligneV       = alnV;
        textSize      = size;
        renderText    = text;
        wordWrap      = wrap;
        typeface      = tf;
        isUpdate      = true;
    }
    /**
     * Redraws only when the texture name actually changes; passing the same id again does nothing.
     */
    public void SetTexture(int bckID) {
        if (textureID!=bckID) {
            textureID=bckID;
            isUpdate=true;
        }
    }
    public void ReserveUpdate() {
        isUpdate=true;
    }
    public void Update(GL10 gl) {
        if (isUpdate) {
            CreateTexture(gl);
            isUpdate=false;
        }
    }

    public void CreateTexture(GL10 gl) {
        // y is the first line's baseline when aligneV is 0, so top-aligned text starts one
        // textSize below the top edge.
        int x=0,y=textSize;
        Bitmap bitmap = Bitmap.createBitmap(textureWidth,textureHeight,Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setARGB(255, 255, 255, 255 );
        
        Canvas canvas = new Canvas(bitmap);
        // Mirrors drawing vertically about the middle row, so text drawn top-down is stored
        // bottom-up, the row order OpenGL texture coordinates start from.
        canvas.scale(  1.0f, -1.0f,0,textureHeight/2);
        canvas.drawColor(0x80FFFFFF);
        
        ArrayList<DrawCommand> cmdList     = new ArrayList<DrawCommand>();
        float[] widths;
        float spaceSize=0.0f;

        {
            // Width of one space at the base size; the wrap pass adds it back for each space it
            // removes when splitting text on spaces.
            widths = new float[1];
            paint.getTextWidths(" ",widths);
            spaceSize=widths[0];
        }
        // size: largest text size on the current line, max: height of the first line, renderHeight: total height
        int line=0,size=textSize,max = -1,renderHeight = 0;
        String[] lines=renderText.split("\n");
        // Each source line becomes STRING, COLOR and SIZE steps ended by one LF; e.g.
        // "ab{#80FF0000}cd" gives STRING "ab", COLOR, STRING "cd", LF.
        for(String str : lines){
            int start = 0,end=-1,count=0;
            line++;
            while(true) {
                count++;
                end = str.indexOf("{",start);
                // Stops when no brace remains, or after 1000 passes over one line, which bounds
                // the loop.
                if((end<0)||(count>1000))     break;
                // A brace needs at least two characters after it to count as markup; otherwise it
                // and the rest stay plain text.
                if(str.length()>(end+2)) {
                    cmdList.add(new DrawCommand(CommandType.TYPE_STRING,str.substring(0,end)));
                    str=str.substring(end);
                } else break;
                end = str.indexOf("}");
                // {## drops one marker and resumes the search after the new leading brace, so the
                // pair is later emitted as literal text; {$$ works the same way.
                if(str.charAt(1)=='#') {
                    if(str.charAt(2)=='#') {
                        str="{"+str.substring(2);
                        start=1;
                        continue;
                    } else {
                        if(end<0){
                            break;
                        }
                        // Expects two alpha hex digits then six colour digits; Integer.parseInt
                        // throws NumberFormatException on non-hex characters.
                        String alpha=str.substring(2,4);
                        String color=str.substring(4,10);
                        int value=Integer.parseInt(color,16);
                        int a    =Integer.parseInt(alpha,16);
                        // Packs alpha into the top byte: alpha "FF" and colour "00FF00" give
                        // 0xFF00FF00.
                        value=(0xffffff&value)|((a&0xff)<<24);
                        cmdList.add(new DrawCommand(CommandType.TYPE_COLOR,value));
                    }
                } else if (str.charAt(1)=='$') {
                    if(str.charAt(2)=='$') {
                        str="{"+str.substring(2);
                        start=1;
                        continue;
                    } else {
                        if(end<0){
                            break;
                        }
                        // The size is the decimal number between $ and the closing brace, so {$24}
                        // sets 24, and the line height grows to the largest size on the line.
                        int value=Integer.parseInt(str.substring(2,end));
                        cmdList.add(new DrawCommand(CommandType.TYPE_SIZE,value));
                        if (size<value) size=value;
                    }
                } else {
                    // Any other braced text is kept verbatim, braces included.
                    cmdList.add(new DrawCommand(CommandType.TYPE_STRING,str.substring(0,end+1)));
                }
                str=str.substring(end+1);
                start=0;
            }
            cmdList.add(new DrawCommand(CommandType.TYPE_STRING,str));
            cmdList.add(new DrawCommand(CommandType.TYPE_LF));
            
            renderHeight+=size;
            if(max<0) max=size;
            size=textSize;
        }
        
        // Rebuilds cmdList so no line's measured width reaches renderWidth, and recomputes total
        // and first-line height with the new breaks. Widths follow SIZE steps, and sum carries
        // across text runs on one line, resetting only at line breaks.
        if(wordWrap) {
            line=0;
            max=-1;
            renderHeight=0;
            float sum=0.0f;
            boolean isStart=true;
            ArrayList<DrawCommand> tmpList     = new ArrayList<DrawCommand>();
            for(DrawCommand cmd : cmdList ){
                if(cmd.type!=CommandType.TYPE_STRING) {
                    tmpList.add(cmd);
                    if(cmd.type==CommandType.TYPE_SIZE) {
                        paint.setTextSize(cmd.value);
                        widths = new float[1];
                        paint.getTextWidths(" ",widths);
                        spaceSize=widths[0];
                        if(size<cmd.value) size=cmd.value;
                    } else if(cmd.type==CommandType.TYPE_LF) {
                        renderHeight+=size;
                        if(max<0) max=size;
                        size=textSize;
                        line++;
                        sum=0.0f;
                        isStart=true;
                    }
                    continue;
                }
                String str=cmd.str;
                int strStart=0,end=0,count=0;
                widths = new float[str.length()];
                // Words are measured one by one. With 10-pixel letters, 5-pixel spaces and
                // renderWidth 100, "aaaa bbbbbbb" reaches 105 at the sixth b, so "aaaa" ends the
                // line and "bbbbbbb" starts the next at width 60, ending at 70.
                String[] seps=str.split(" ");
                for(String sep : seps) {
                    count=paint.getTextWidths(sep,widths);
                    for (int i = 0; i < count; i++) {
                        sum += widths[i];
                        if(sum>=renderWidth) {
                            // Still in the first word since the last break, so there is no space
                            // to break at: the word is cut before the overflowing character, which
                            // starts the next line with its own width as sum.
                            if (isStart) {
                                tmpList.add(new DrawCommand(CommandType.TYPE_STRING,str.substring(strStart,end+i)));
                                tmpList.add(new DrawCommand(CommandType.TYPE_LF));
                                renderHeight+=size;
                                if(max<0) max=size;
                                size=textSize;
                                line++;
                                strStart=end+i;
                                sum=widths[i];
                                isStart=true;
                            } else {
                                // Otherwise the break goes at the space before this word; current
                                // is the word's width up to and including this character, which
                                // becomes the new line's width.
                                float current=0;
                                for (int a = 0; a < i+1; a++) current+=widths[a];
                                if(end>0) {
                                    // end points just past the space, so end-1 leaves the space
                                    // off the finished line.
                                    tmpList.add(new DrawCommand(CommandType.TYPE_STRING,str.substring(strStart,end-1)));
                                }
                                tmpList.add(new DrawCommand(CommandType.TYPE_LF));
                                renderHeight+=size;
                                if(max<0) max=size;
                                size=textSize;
                                line++;
                                strStart=end;
                                sum=current;
                                isStart=true;
                            }
                        }
                    }
                    sum+=spaceSize;
                    end+=sep.length()+1;
                    isStart=false;
                }
                // The last word has no space after it, so its added space width is taken back.
                sum-=spaceSize;
                tmpList.add(new DrawCommand(CommandType.TYPE_STRING,str.substring(strStart)));
            }
            cmdList=tmpList;
            // Restores the base size for the drawing pass, since SIZE steps changed the paint
            // while measuring.
            paint.setTextSize(textSize);
        }
        // aligneV is 0 top, 1 centre, 2 bottom, using the field this.renderHeight and the local
        // laid-out height. Example: field 100, text 60, max 20 gives a centred y of 40 or a bottom
        // y of 60.
        if(aligneV==1) {
            y=(this.renderHeight-renderHeight)/2+max;
        } else if(aligneV==2) {
            y=this.renderHeight-renderHeight+max;
        }
        // Collects one line's steps and their total width, then draws the whole line at LF, when
        // alignment can use that width: aligneH 0 is left, 1 centre, 2 right. For example,
        // renderWidth 200 and width 80 give x 60 when centred or 120 when right-aligned.
        ArrayList<DrawCommand> tmpList     = new ArrayList<DrawCommand>();
        // savSize carries the last drawn text size into the next line; maxSize tracks the largest
        // size on the current line for the line advance.
        int savSize=textSize;
        int maxSize=textSize;
        float total=0.0f;
        for(DrawCommand cmd : cmdList ){
            int count;
            float sum=0.0f;
            if(cmd.type==CommandType.TYPE_SIZE) {
                paint.setTextSize(cmd.value);
            }
            if(cmd.type==CommandType.TYPE_LF) {
                if(aligneH==0) {
                    x = 0;
                } else if (aligneH == 1) {
                    x = (renderWidth / 2) - (int) (total / 2.0f);
                } else if (aligneH == 2) {
                    x = renderWidth - (int) total;
                }
                // Measuring may have left another size on the paint, so the size in effect at this
                // line's start is restored before drawing.
                paint.setTextSize(savSize);
                for (DrawCommand curcmd : tmpList) {
                    if (curcmd.type == CommandType.TYPE_COLOR) {
                        int color=curcmd.value;
                        int a=(color>>>24)&0xff;
                        int r=(color>>>16)&0xff;
                        int g=(color>>> 8)&0xff;
                        int b=(color>>> 0)&0xff;
                        // Colour stays in effect across lines until the next COLOR step, since the
                        // paint is not reset.
                        paint.setARGB( a,r,g,b );
                    } else if (curcmd.type == CommandType.TYPE_SIZE) {
                        int value = curcmd.value;
                        paint.setTextSize(value);
                        savSize=value;
                        if(maxSize<savSize) maxSize=savSize;
                    } else {
                        String str = curcmd.str;
                        // Text is drawn at baseline y, and x advances by the run's measured width,
                        // truncated to whole pixels.
                        canvas.drawText(str, x, y, paint);
                        sum=0.0f;
                        widths = new float[str.length()];
                        count = paint.getTextWidths(str,widths);
                        for (int i = 0; i < count; i++) {
                            sum+=widths[i];
                        }
                        x=(int)(x+sum);
                    }
                }
                // The next baseline moves down by the largest size used on this line, at least
                // textSize.
                y+=maxSize;
                maxSize=textSize;
                tmpList.clear();
                total=0.0f;
                continue;
            }
            tmpList.add(cmd);
            if(cmd.type!=CommandType.TYPE_STRING) continue;
            String str = cmd.str;
            widths = new float[str.length()];
            count = paint.getTextWidths(str,widths);
            for (int i = 0; i < count; i++) {
                sum+=widths[i];
            }
            total+=sum;
        }

        // Binds the stored texture name and replaces its level-0 image with the bitmap, so this
        // needs the GL context current on this thread. The bitmap's pixels are released
        // afterwards.
        gl.glBindTexture(GL10.GL_TEXTURE_2D,textureID);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap , 0);
        bitmap.recycle();
    }
}
