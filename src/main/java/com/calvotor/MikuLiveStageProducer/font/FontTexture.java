/*
 * Renders a string into an ARGB bitmap and uploads it to a GL texture, with inline tags:
 * "{#AARRGGBB}" sets colour, "{$N}" sets size, "{##" and "{$$" give a literal "{#" or "{$", and
 * any other "{...}" is drawn as written. CreateBitMap parses each "\n" line into DrawCommand
 * entries, can rewrap the text to renderWidth, totals the height for vertical alignment, then
 * draws one visual line at a time and uploads. The static GetTextHeight repeats the parse and wrap
 * steps without drawing, so the two must change together.
 */
package com.calvotor.MikuLiveStageProducer.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

//表示用フォントクラス
public class FontTexture
{
	private Typeface typeface;
	private int textureID;									//表示用テクスチャID
	private int textSize;										//文字サイズ
	private int lineSpace;									//行間
	private String renderText;								//テクスチャに描画する文字列
	private int aligneH;										//横位置調整
	private int aligneV;										//縦位置調整
	private int textureWidth;								//テクスチャ幅
	private int textureHeight;								//テクスチャ高さ
	private int renderWidth;									//描画領域幅
	private int renderHeight;									//描画領域高さ
	private boolean wordWrap;								//行中で折り返す
	private Bitmap bitmap;									//文字列が描画されたビットマップ
	private boolean isUpdate;								//更新予約
	
	//コンストラクタ
	public FontTexture(String text, int tWidth, int tHeight, int rWidth, int rHeight, int aligne_H, int aligne_V, int size, int line_space, int ID, boolean wrap, Typeface tf)
	{
		// The constructor ends by drawing and uploading, and isUpdate starts true, so the first
		// Update uploads the same bitmap once more.
		textureID = ID;
		textureWidth = tWidth;
		textureHeight = tHeight;
		renderWidth = rWidth;
		renderHeight = rHeight;
		aligneH = aligne_H;
		aligneV = aligne_V;
		textSize = size;
		lineSpace = line_space;
		renderText = text;
		wordWrap = wrap;
		typeface = tf;
		isUpdate = true;
		CreateBitMap();
	}
	
	/**
	 * Only a changed id triggers a redraw, which frees the old bitmap and uploads to the new id;
	 * passing the same id does nothing.
	 */
	public void SetTexture(int ID){
		if(textureID != ID){
			textureID = ID;
			CreateBitMap();
			isUpdate = true;
		}
	}
	
	
	// 更新予約
	public void ReserveUpdate()
	{
		isUpdate = true;
	}
	
	//保留中の変更をテクスチャへ反映
	public void Update(GL10 gl)
	{
		// Uploads only when reserved, so a GL-thread caller can call Update every frame.
		if(isUpdate == true)
		{
			CreateTexture(gl);
			isUpdate = false;
		}
	}
	
	/**
	 * One parsed unit of text: str holds the text of a TYPE_STRING, value holds the ARGB colour of
	 * a TYPE_COLOR or the pixel size of a TYPE_SIZE.
	 */
	private static class DrawCommand{
		public CommandType type;
		public String str;
		public int value;
		public DrawCommand(CommandType iType, String iStr, int iValue){
			type = iType;
			str = iStr;
			value = iValue;
		}
		public DrawCommand(CommandType iType, String iStr){
			type = iType;
			str = iStr;
			value = 0;
		}
		public DrawCommand(CommandType iType, int iValue){
			type = iType;
			value = iValue;
			str = "Error";
		}
		public DrawCommand(CommandType iType){
			type = iType;
			str = "CRLF";
			value = 0;
		}
	}
	
	//テクスチャ用のビットマップを作成
	public void CreateBitMap()
	{
		if(bitmap != null){
			bitmap.recycle();
		}
		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		
		
	    // 文字列を描画（主に文字列が入った画像の作成）
		Paint tmpPaint = new Paint();
		tmpPaint.setTypeface(typeface);
		tmpPaint.setTextSize(textSize);
		tmpPaint.setAntiAlias(true);
		tmpPaint.setARGB(255,255,255,255);
	    Canvas tmpCanvas = new Canvas(bitmap);
	    // Mirrors all drawing about the bitmap's middle row, so a baseline at y is stored at row
	    // textureHeight - y while the layout below measures y downward from the top.
	    tmpCanvas.scale(1f, -1f, 0f, textureHeight / 2);
	    
	   	int rHeight = 0;
	   	int tmpX = 0;
	   	int tmpY = 0;
		String tmpStr;
	   	
	    List<DrawCommand> commandList = new ArrayList<DrawCommand>();
	    // Space width at the base size; the wrap pass adds it between words and measures it again
	    // after each size tag.
	    float tmpWidths[] = new float[1];
		tmpPaint.getTextWidths(" ", tmpWidths);
		float SpaceWidth = tmpWidths[0];
	    int StartHeight = -1;
	    // StartHeightTmp is the largest text size met so far, starting at textSize, and supplies
	    // the height of each line.
	    int StartHeightTmp = textSize;
	   	int LineCount = 0;
	    
	    // String.split drops trailing empty strings, so trailing newlines add no lines, while ""
	    // still yields one line of height textSize.
	    for(String line : renderText.split("\n")){
	    	int searchStart = 0;
	    	for(int safetycnt = 1;; safetycnt++){
	    		int tmpIndex = line.indexOf("{", searchStart);
	    		if(tmpIndex < 0){
	    			break;
	    		}
	    		if(safetycnt > 1000){
	    			break;
	    		}
	    		// A tag needs at least two characters after "{"; otherwise the rest of the line,
	    		// brace included, stays plain text, e.g. "ab{x".
	    		if(line.length() > tmpIndex + 2){
			    	commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(0, tmpIndex)));
			    	line = line.substring(tmpIndex);
			    	int tmpHIndex = line.indexOf("}");
			    	searchStart = 0;
			    	if(line.charAt(1) == '#'){
			    		//文字色変更
			    		if(line.charAt(2) == '#'){
			    			//変更なし
			    			line = "{"+line.substring(2);
				    		// "{##" has just become "{#"; restarting the search past that brace
				    		// leaves it as literal text, and "{$$" is handled the same way.
				    		searchStart = 1;
				    		continue;
			    		}else{
				    		if(tmpHIndex < 0){
				    			break;
				    		}
				    		String AStr;
				    		String cStr;
				    		// Reads fixed positions after "{#": "{#80FF0000}" gives alpha "80" and
				    		// colour "FF0000", packed as 0x80FF0000. Non-hex digits throw
				    		// NumberFormatException, and a line shorter than ten characters from
				    		// the brace throws StringIndexOutOfBoundsException.
				    		AStr = line.substring(2, 4);
				    		cStr = line.substring(4, 10);
				    		int color = Integer.parseInt(cStr ,16);
				    		int Alpha = Integer.parseInt(AStr, 16);
				    		color &= 0x00FFFFFF;
				    		color |= ((Alpha&0xFF) << 24);
			    			commandList.add(new DrawCommand(CommandType.TYPE_COLOR, color));
			    		}
			    	}else if(line.charAt(1) == '$'){
			    		if(line.charAt(2) == '$'){
			    			//変更なし
			    			line = "{"+line.substring(2);
				    		searchStart = 1;
				    		continue;
			    		}else{
				    		if(tmpHIndex < 0){
				    			break;
				    		}
				    		String cStr;
				    		// The digits between "{$" and "}" are the new size, e.g. "{$40}" gives
				    		// 40; anything but an integer throws NumberFormatException.
				    		cStr = line.substring(2, tmpHIndex);
				    		
				    		int changeSize = Integer.parseInt(cStr);
			    			commandList.add(new DrawCommand(CommandType.TYPE_SIZE, changeSize));
				    		if(StartHeightTmp < changeSize){
				    			StartHeightTmp = changeSize;
				    		}
			    		}
			    	}else{
			    		// Any other "{...}" is kept as text, braces included.
			    		commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(0, tmpHIndex+1)));
			    	}
			    	line = line.substring(tmpHIndex + 1);
			    	continue;
	    		}
	    		break;
	    	}
	    	commandList.add(new DrawCommand(CommandType.TYPE_STRING, line));
	    	commandList.add(new DrawCommand(CommandType.TYPE_LF));
		   	// Each source line adds its height plus lineSpace, and the gap after the last line is
		   	// taken back, so two lines at size 20 with lineSpace 4 give 20+4+20+4-4 = 44.
		   	rHeight += (lineSpace + StartHeightTmp);
		    if(StartHeight < 0){
		    	StartHeight = StartHeightTmp;
		    }
	    	LineCount++;
    	}
	   	rHeight -= lineSpace;
	    commandList.add(new DrawCommand(CommandType.TYPE_END));
	    // Wrapping rebuilds the list and recounts rHeight from zero; AddWidth is the width used on
	    // the current visual line and carries across colour and size tags until a line break.
	    if(wordWrap){
		    LineCount = 0;
		    StartHeight = -1;
		    StartHeightTmp = textSize;
		    rHeight = 0;
		    float AddWidth = 0;
		    List<DrawCommand> tmpList;
		    tmpList = commandList;
		    commandList = new ArrayList<DrawCommand>();
		    // downflg is true while no whole word has been placed on the current visual line; an
		    // overflow then cuts inside the word instead of moving it down.
		    boolean downflg = true;
		    for(DrawCommand command : tmpList){
		    	if(command.type != CommandType.TYPE_STRING){
		    		commandList.add(command);
		    		// A size tag changes both the measuring paint and the space width for the
		    		// words after it.
		    		if(command.type == CommandType.TYPE_SIZE){
		    			int changeSize = command.value;
		    			tmpPaint.setTextSize(changeSize);
		    			tmpWidths = new float[1];
		    			tmpPaint.getTextWidths(" ", tmpWidths);
		    			SpaceWidth = tmpWidths[0];
			    		if(StartHeightTmp < changeSize){
			    			StartHeightTmp = changeSize;
			    		}
		    		}else if(command.type == CommandType.TYPE_LF){
					   	rHeight += lineSpace + StartHeightTmp;
					    if(StartHeight < 0){
					    	StartHeight = StartHeightTmp;
					    }
					    StartHeightTmp = textSize;
					    AddWidth = 0;
					    downflg = true;
				    	LineCount++;
		    		}else if(command.type == CommandType.TYPE_END){
					    if(StartHeight < 0){
					    	StartHeight = StartHeightTmp;
					    }
				    	LineCount++;
		    		}
					continue;
		    	}
		    	String line = command.str;
			    // One width array sized for the whole command fits each of its words; startX is
			    // where the current visual line begins in this text, endX the offset just past the
			    // last finished word and its space.
			    tmpWidths = new float[line.length()];
		    	String[] wordlist = line.split(" ");
		    	int startX = 0;
		    	int endX = 0;
		    	for(String TmpStr : wordlist){
			    	int wCount = tmpPaint.getTextWidths(TmpStr, tmpWidths);
				    for(int x = 0 ; x < wCount ; x++){
				    	AddWidth += tmpWidths[x];
				    	if(AddWidth >= renderWidth){
				    		// The word overflows after others on the line: the line ends before
				    		// it, without its trailing space, and the widths of its characters up
				    		// to x carry over. With renderWidth 100 and 10-pixel characters and
				    		// spaces, "aaaa bbbbbbb" becomes "aaaa" and "bbbbbbb".
				    		if(downflg == false){
				    			float AddWidthsum = 0;
						    	for(int y = 0 ; y <= x ; y++){
						    		AddWidthsum += tmpWidths[y];
						    	}
				    			if(endX > 0){
				    				commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(startX, endX - 1)));
				    			}
				    			commandList.add(new DrawCommand(CommandType.TYPE_LF));
							   	rHeight += lineSpace + StartHeightTmp;
							    if(StartHeight < 0){
							    	StartHeight = StartHeightTmp;
							    }
							    StartHeightTmp = textSize;
						    	LineCount++;
				    			startX = endX;
						    	AddWidth = AddWidthsum;
				    			downflg = true;
				    			continue;
				    		}else{
				    			// The word alone is too wide, so it is cut before character x,
				    			// which starts the next visual line.
				    			commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(startX, endX + x)));
				    			commandList.add(new DrawCommand(CommandType.TYPE_LF));
							   	rHeight += lineSpace + StartHeightTmp;
							    if(StartHeight < 0){
							    	StartHeight = StartHeightTmp;
							    }
							    StartHeightTmp = textSize;
						    	LineCount++;
				    			startX = endX + x;
						    	AddWidth = tmpWidths[x];
				    			downflg = true;
				    		}
						}
				    }
				    // Counts the space after each word; the last one is taken back after the loop,
				    // before the text from startX is emitted.
				    AddWidth += SpaceWidth;
			    	endX += TmpStr.length() + 1;
			    	downflg = false;
		    	}
		    	AddWidth -= SpaceWidth;
				commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(startX)));
		    }
		   	rHeight -= lineSpace;
	    }
	    // テクストの描画原点調整
	   	if(renderHeight >= rHeight)
	   	{
	   		// Applies only when the text fits the render height: aligneV 1 centres and 2
	   		// bottom-aligns, e.g. renderHeight 100 and rHeight 44 with aligneV 1 give tmpY 28;
	   		// otherwise drawing starts at the top.
	   		if(aligneV == 1)
	   		{
	   			tmpY = (renderHeight - rHeight) / 2;
	   		}
	   		else if(aligneV == 2)
	   		{
	   			tmpY = renderHeight - rHeight;
	   		}
	   	}
	    
	    // Commands are held per visual line so its width is known before drawing, which horizontal
	    // alignment needs.
	    List<DrawCommand> tmpline = new ArrayList<DrawCommand>();
	   	float DispWidth = 0;
	    StartHeightTmp = textSize;
	    // PartSize is the size in effect when the held line began; it is restored before drawing
	    // because measuring the line already applied its size tags.
	    int PartSize = textSize;
	    tmpPaint.setTextSize(textSize);

	    for(DrawCommand command : commandList){
	    	
	    	if(command.type == CommandType.TYPE_SIZE){
    			int changeSize = command.value;
    			tmpPaint.setTextSize(changeSize);
	    	}    	
	    	
	    	if(command.type == CommandType.TYPE_LF){
	    		if(aligneH == 0){
	    			tmpX = 0;
	    		}else if(aligneH == 1){
	    			tmpX = ((renderWidth/2) - (int)(DispWidth/2));
	    		}else if(aligneH == 2){
	    			tmpX = (renderWidth - (int)DispWidth);
	    		}

	    		// drawText takes a baseline, so y first moves down by the line's tallest size,
	    		// then by lineSpace after drawing.
	    		tmpY += StartHeightTmp;
				tmpPaint.setTextSize(PartSize);
	    		for(DrawCommand partcommand : tmpline){
	    			// Colour and size set inside a line stay on the paint for the lines after it.
	    			if(partcommand.type == CommandType.TYPE_COLOR){
	    				int view_color = partcommand.value;
	    				int alpha = (view_color >>> 24 & 0xFF);
	    				int red = (view_color >>> 16 & 0xFF);
	    				int green = (view_color >>> 8 & 0xFF);
	    				int blue = (view_color & 0xFF);
				    	tmpPaint.setARGB(alpha,red,green,blue);
				    	continue;
		    		}else if(partcommand.type == CommandType.TYPE_SIZE){
		    			int changeSize = partcommand.value;
		    			tmpPaint.setTextSize(changeSize);
		    			PartSize = changeSize;
		    			continue;
		    		}
	    			tmpStr = partcommand.str;
			    	tmpCanvas.drawText( tmpStr, tmpX, tmpY, tmpPaint);
		    	    // 文字列のサイズ計測
		    	    float tmpWidth = 0;
			    	float tmpWidths2[] = new float[tmpStr.length()];
			    	int wCount2 = tmpPaint.getTextWidths(tmpStr, tmpWidths2);
			    	for(int i = 0 ; i < wCount2 ; i++){
			    		tmpWidth += tmpWidths2[i];
			    	}
			    	tmpX = (int)(tmpX + tmpWidth);
	    		}
	    		tmpY += lineSpace;
	    		DispWidth = 0;
	    		tmpline.clear();
	    		// The next line's height starts from the size in effect at the end of this one.
	    		StartHeightTmp = PartSize;
	    		continue;
	    		
	    	}
    		tmpline.add(command);
    		if(command.type == CommandType.TYPE_STRING){
				String line = command.str;
		    	// 文字列のサイズ計測
			    float AddWidth = 0;
			    float tmpWidths2[] = new float[line.length()];
			    int wCount2 = tmpPaint.getTextWidths(line, tmpWidths2);
			    for(int i = 0 ; i < wCount2 ; i++){
			    	AddWidth += tmpWidths2[i];
			    }
			    DispWidth += AddWidth;
    		}else if(command.type == CommandType.TYPE_SIZE){
    			int changeSize = command.value;
	    		if(StartHeightTmp < changeSize){
	    			StartHeightTmp = changeSize;
	    		}
	    	}
	    }
        // Uploads the bitmap to textureID on the current GL context. The bitmap is kept for the
        // uploads that Update makes, and freed when it is drawn again.
        GLES10.glBindTexture(GL10.GL_TEXTURE_2D,textureID);
 
        // ビットマップの読み込み
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	
	}
	
	//テクスチャを作成
	public void CreateTexture(GL10 gl)
	{
        // テクスチャの生成
        gl.glBindTexture(GL10.GL_TEXTURE_2D,textureID);
 
        // ビットマップの読み込み
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}
	/**
	 * Parses and wraps the way CreateBitMap does, without drawing: colour tags are dropped, while
	 * size tags still change line heights and wrap widths. For example, "a\nb" at size 20 with
	 * lineSpace 4 gives 44.
	 */
	public static float GetTextHeight(
			String text,
			int textSize, int renderWidth, int lineSpace, 
			boolean wordWrap, Typeface typeface){

		Paint tmpPaint = new Paint();
		tmpPaint.setTypeface(typeface);
		tmpPaint.setTextSize(textSize);
		tmpPaint.setAntiAlias(true);
		int rHeight = 0;
	    
	    List<DrawCommand> commandList = new ArrayList<DrawCommand>();
	    float tmpWidths[] = new float[1];
		tmpPaint.getTextWidths(" ", tmpWidths);
		float SpaceWidth = tmpWidths[0];
	    int StartHeight = -1;
	    int StartHeightTmp = textSize;
	   	int LineCount = 0;
	    for(String line : text.split("\n")){
    		int searchStart = 0;
	    	for(int safetycnt = 1;; safetycnt++){
	    		int tmpIndex = line.indexOf("{", searchStart);
	    		if(tmpIndex < 0){
	    			break;
	    		}
	    		if(safetycnt > 1000){
	    			break;
	    		}
	    		if(line.length() > tmpIndex + 2){
			    	commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(0, tmpIndex)));
			    	line = line.substring(tmpIndex);
			    	int tmpHIndex = line.indexOf("}");
			    	searchStart = 0;
			    	if(line.charAt(1) == '#'){
			    		//文字色変更
			    		if(line.charAt(2) == '#'){
			    			//変更なし
			    			line = "{"+line.substring(2);
				    		searchStart = 1;
				    		continue;
			    		}else{
				    		if(tmpHIndex < 0){
				    			break;
				    		}
			    		}
			    	}else if(line.charAt(1) == '$'){
			    		if(line.charAt(2) == '$'){
			    			//変更なし
			    			line = "{"+line.substring(2);
				    		searchStart = 1;
				    		continue;
			    		}else{
				    		if(tmpHIndex < 0){
				    			break;
				    		}
				    		String cStr;
				    		cStr = line.substring(2, tmpHIndex);
				    		
				    		int changeSize = Integer.parseInt(cStr);
			    			commandList.add(new DrawCommand(CommandType.TYPE_SIZE, changeSize));
				    		if(StartHeightTmp < changeSize){
				    			StartHeightTmp = changeSize;
				    		}
			    		}
			    	}else{
			    		commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(0, tmpHIndex+1)));
			    	}
			    	line = line.substring(tmpHIndex + 1);
			    	continue;
	    		}
	    		break;
	    	}
	    	commandList.add(new DrawCommand(CommandType.TYPE_STRING, line));
	    	commandList.add(new DrawCommand(CommandType.TYPE_LF));
		   	rHeight += (StartHeightTmp + lineSpace);
		    if(StartHeight < 0){
		    	StartHeight = StartHeightTmp;
		    }
	    	LineCount++;
	    }
	   	rHeight -= lineSpace;
	    commandList.add(new DrawCommand(CommandType.TYPE_END));
	    // Breaks words and characters by the same rules as the wrap pass in CreateBitMap, so the
	    // height matches what it draws.
	    if(wordWrap){
		    LineCount = 0;
		    StartHeight = -1;
		    StartHeightTmp = textSize;
		    rHeight = 0;
		    float AddWidth = 0;
		    List<DrawCommand> tmpList;
		    tmpList = commandList;
		    commandList = new ArrayList<DrawCommand>();
		    boolean downflg = true;
		    for(DrawCommand command : tmpList){
		    	if(command.type != CommandType.TYPE_STRING){
		    		commandList.add(command);
		    		if(command.type == CommandType.TYPE_SIZE){
		    			int changeSize = command.value;
		    			tmpPaint.setTextSize(changeSize);
		    			tmpWidths = new float[1];
		    			tmpPaint.getTextWidths(" ", tmpWidths);
		    			SpaceWidth = tmpWidths[0];
			    		if(StartHeightTmp < changeSize){
			    			StartHeightTmp = changeSize;
			    		}
		    		}else if(command.type == CommandType.TYPE_LF){
					   	rHeight += (StartHeightTmp + lineSpace);
					    if(StartHeight < 0){
					    	StartHeight = StartHeightTmp;
					    }
					    StartHeightTmp = textSize;
					    AddWidth = 0;
					    downflg = true;
				    	LineCount++;
		    		}else if(command.type == CommandType.TYPE_END){
					    if(StartHeight < 0){
					    	StartHeight = StartHeightTmp;
					    }
				    	LineCount++;
		    		}
					continue;
		    	}
		    	String line = command.str;
			    tmpWidths = new float[line.length()];
		    	String[] wordlist = line.split(" ");
		    	int startX = 0;
		    	int endX = 0;
		    	for(String TmpStr : wordlist){
			    	int wCount = tmpPaint.getTextWidths(TmpStr, tmpWidths);
				    for(int x = 0 ; x < wCount ; x++){
				    	AddWidth += tmpWidths[x];
				    	if(AddWidth >= renderWidth){
				    		if(downflg == false){
				    			float AddWidthsum = 0;
						    	for(int y = 0 ; y <= x ; y++){
						    		AddWidthsum += tmpWidths[y];
						    	}
				    			if(endX > 0){
				    				commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(startX, endX - 1)));
				    			}
				    			commandList.add(new DrawCommand(CommandType.TYPE_LF));
							   	rHeight += StartHeightTmp + lineSpace;
							    if(StartHeight < 0){
							    	StartHeight = StartHeightTmp;
							    }
							    StartHeightTmp = textSize;
						    	LineCount++;
				    			startX = endX;
						    	AddWidth = AddWidthsum;
				    			downflg = true;
				    			continue;
				    		}else{
				    			commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(startX, endX + x)));
				    			commandList.add(new DrawCommand(CommandType.TYPE_LF));
							   	rHeight += (StartHeightTmp + lineSpace);
							    if(StartHeight < 0){
							    	StartHeight = StartHeightTmp;
							    }
							    StartHeightTmp = textSize;
						    	LineCount++;
				    			startX = endX + x;
						    	AddWidth = tmpWidths[x];
				    			downflg = true;
				    		}
						}
				    }
				    AddWidth += SpaceWidth;
			    	endX += TmpStr.length() + 1;
			    	downflg = false;
		    	}
		    	AddWidth -= SpaceWidth;
				commandList.add(new DrawCommand(CommandType.TYPE_STRING, line.substring(startX)));
		    }
		   	rHeight -= lineSpace;
	    }
	    return rHeight;
	
	}
	
	
}
