/*
 * Renders a small markup text into an OpenGL texture and measures how tall such text would be. A
 * FontTexture holds the layout settings and a dirty flag. Update, called with the GL context,
 * redraws only when the flag was set by construction, ReserveUpdate or a new texture id.
 * CreateTexture parses each newline-separated line into string, color, size and line-break
 * commands, optionally re-splits them at spaces to fit renderWidth, then measures and draws them
 * line by line into a bitmap that it uploads. GetTextHeight repeats the parse and wrap steps
 * without drawing and returns only the total height.
 */
package jp.co.quavilix.live.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Layout values are set only by the constructor, so other text or sizes need a new instance; after
 * construction only the texture id and the dirty flag change.
 */
public class FontTexture {
	/**
	 * Size of the uploaded bitmap, separate from renderWidth by renderHeight, which bound wrapping
	 * and alignment.
	 */
	private int textureWidth;
	private int textureHeight;
	private int textureID;
	private int renderWidth;
	private int renderHeight;
	private int aligneH; // 0左寄せ, 1中央寄せ, 2右寄せ
	private int aligneV; // 0上寄せ, 1中央寄せ, 2下寄せ
	/**
	 * Base font size in pixels; each line's height starts here and {$N} commands can only raise
	 * it.
	 */
	private int textSize;
	/**
	 * Pixels added between lines, never after the last one.
	 */
	private int lineSpace;
	private String renderText;
	private boolean wordWrap;
	private Typeface typeface;
	/**
	 * Read by Update; starts true so the first Update draws.
	 */
	private boolean isUpdate;

	public FontTexture(String inRenderText, int width, int height, int sizeW, int sizeH, int iAligneH, int iAligneV, int inTextSize, int inLineSpace, int inTextureID, boolean inWordWrap, Typeface inTypeface) {
		textureID = inTextureID;
		textureWidth = width;
		textureHeight = height;
		renderWidth = sizeW;
		renderHeight = sizeH;
		aligneH = iAligneH;
		aligneV = iAligneV;
		textSize = inTextSize;
		lineSpace = inLineSpace;
		renderText = inRenderText;
		wordWrap = inWordWrap;
		typeface = inTypeface;
		isUpdate = true;
	}

	/**
	 * Only a different id sets the flag, so the next Update draws into the new texture.
	 */
	public void SetTexture(int inTextureID) {
		if (textureID != inTextureID) {
			textureID = inTextureID;
			isUpdate = true;
		}
	}
	
	public void ReserveUpdate() {
		isUpdate = true;
	}
	
	/**
	 * The GL context must be current on the calling thread. The flag is cleared only after
	 * CreateTexture returns, so an exception leaves it set for a retry.
	 */
	public void Update(GL10 gl) {
		if (isUpdate) {
			CreateTexture(gl);
			isUpdate = false;
		}
	}

	/**
	 * Works in three passes over one command list: parse markup and sum line heights, optionally
	 * rewrap, then measure each line and draw it. Each call allocates a fresh bitmap and recycles
	 * it after the upload.
	 */
	public void CreateTexture(GL10 gl) {
		Bitmap  bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setARGB(255, 255, 255, 255);
		Canvas canvas = new Canvas(bitmap);
		// Mirrors all drawing about the bitmap's middle row, so the stored image is upside down
		// while y still counts down from the top in drawing coordinates.
		canvas.scale(1, -1, 0, textureHeight / 2);

		int x = 0; // 描画水平位置
		int y = 0; // 描画垂直位置
		
		ArrayList<DrawCommand> commandList = new ArrayList<DrawCommand>();
		float sum = 0; // 1文中の文字幅合計
		int lineCount = 0; // 段落
		int paraHeight = textSize; // 段落の高さ
		int allHeight = -1; // 先頭行の高さ
		int totalheight = 0; // 全体の高さ
		float[] widths = new float[1]; // 文字幅取得用
		paint.getTextWidths(" ", widths);
		float blankWidth = widths[0]; // 半角スペースの文字幅
		// String.split drops trailing empty strings, so a final newline adds no line; empty text
		// still yields one empty line.
		String [] tmpStrs = renderText.split("\n");
		for(String curStr : tmpStrs) {
			int maxCount = 0;
			int prevPos = 0; // 前回検出した{の位置
			// Markup: {#AARRGGBB} sets the color, {$N} sets the size, and {## or {$$ escape to a
			// literal {# or {$. For example, "ab{$24}cd" becomes STRING "ab", SIZE 24, STRING
			// "cd", then LF.
			while(true){ // だめだったら抜けるループ
				++maxCount;
				int nextPos = curStr.indexOf("{", prevPos); // 次の候補を検索
				// The 1000-pass cap ends the loop even when curStr stops getting shorter.
				if(nextPos < 0 || maxCount > 1000) break;  // みつからないか無限ループになったら抜ける
				// charAt(1) and charAt(2) are read below, so at least two characters must follow
				// the '{'.
				if (curStr.length()<=nextPos+2) break; // 次の候補以降の文字数が足りなかったら抜ける
				commandList.add(new DrawCommand(CommandType.TYPE_STRING, curStr.substring(0, nextPos))); // 通常文字の出力命令
				curStr = curStr.substring(nextPos); // 残り文字を2重カラー指定が無いか再チェック
				int lastcurlyPos = curStr.indexOf("}");
				if(curStr.charAt(1) == '#') {
					if (curStr.charAt(2) == '#') {
						// "{##x" becomes "{#x"; prevPos 1 skips that '{' so it stays plain text in
						// the next string command.
						curStr = "{" + curStr.substring(2);
						prevPos = 1; //  次の候補へ移動
						continue;
					} else {
						if(lastcurlyPos < 0) { // }が無かったら抜ける
							break;
						}
					}
					// Offsets are fixed rather than taken from the '}': "{#80FF0000}" gives alpha
					// 0x80 and RGB 0xFF0000. Fewer than eight digits or non-hex digits throw from
					// substring or parseInt.
					String alphastr = curStr.substring(2, 4);
					String colorstr = curStr.substring(4, 10);
					int color24 = Integer.parseInt(colorstr, 16);
					int alpha = Integer.parseInt(alphastr, 16);
					int argb32 = (alpha & 0xff) << 24 | (color24 & 0xffffff);
					commandList.add(new DrawCommand(CommandType.TYPE_COLOR, argb32));
				} else if(curStr.charAt(1) == '$') {
					if (curStr.charAt(2) == '$') {
						curStr = "{" + curStr.substring(2);
						prevPos = 1; // 次の候補へ移動
						continue;
					} else {
						if(lastcurlyPos < 0) { // }が無かったら抜ける
							break;
						}
					}
					String sizestr = curStr.substring(2, lastcurlyPos);
					int textsize = Integer.parseInt(sizestr); 
					commandList.add(new DrawCommand(CommandType.TYPE_SIZE, textsize));
					// paraHeight is not reset between lines in this pass, so each line adds the
					// largest size met so far.
					if (paraHeight < textsize) {
						paraHeight = textsize;
					}
				} else { // { のみ。
					// A brace with neither # nor $ is kept as literal text up to and including the
					// '}'.
					commandList.add(new DrawCommand(CommandType.TYPE_STRING, curStr.substring(0, lastcurlyPos+1))); // 通常文字の出力命令として扱う
				}
				curStr = curStr.substring(lastcurlyPos+1); // 残り文字を次のチェック用に調整
				prevPos = 0; // 2重コマンドではなかったので先頭から検索しなおし
			}
			commandList.add(new DrawCommand(CommandType.TYPE_STRING, curStr)); // 通常文字の出力命令
			if (allHeight < 0) {
				allHeight = paraHeight;
			}
			commandList.add(new DrawCommand(CommandType.TYPE_LF)); // 改行命令
			totalheight += paraHeight + lineSpace;
			++lineCount;
		}
		// For example, two lines at size 20 with lineSpace 4 give 24 + 24 - 4 = 44.
		totalheight -= lineSpace;  // 行末の行間は不要
		commandList.add(new DrawCommand(CommandType.TYPE_END)); // 終了命令

		// 総バイト数が多いとはみだすので、ワードラップ設定の場合は改行処理を行う
		if (wordWrap) {
			// Breaks add lines, so heights are recomputed from scratch. sum is the width used on
			// the current line and carries across the string segments that color and size commands
			// split it into.
			allHeight = -1;
			lineCount = 0;
			paraHeight = textSize;
			totalheight = 0;
			sum = 0;
			boolean isHead = true; // 行頭か
			ArrayList<DrawCommand> newCommandList = new ArrayList<DrawCommand>();
			for(DrawCommand dc : commandList) {
				switch (dc.type) {
					case TYPE_STRING: // STRING処理
						String str = dc.str;
						// Sized for the whole segment and reused for each word, which is never
						// longer.
						widths = new float[str.length()];
						int begSPos = 0;
						int endSPos = 0;
						// Consecutive spaces give empty words, which add only a blank width and
						// one position.
						String [] words = str.split(" ");
						for (String curWord: words) {
							int wordCount = paint.getTextWidths(curWord, widths); // 現在のサイズでの文字幅を算出
							for(int idx = 0; idx < wordCount; ++idx) {
								sum += widths[idx];
								if (sum >= renderWidth) { // 画面外にはみだした
									// The line's first word is too long on its own, so it is cut
									// before the current character. With renderWidth 100 and
									// 30-pixel characters, "abcd" reaches 120 at 'd', so "abc" is
									// emitted and the new line starts at 30.
									if (isHead) { // 改行もなく、最初からはみだしている
										newCommandList.add(new DrawCommand(CommandType.TYPE_STRING, str.substring(begSPos, endSPos + idx))); // 通常文字の出力命令
										newCommandList.add(new DrawCommand(CommandType.TYPE_LF)); // 改行命令
										begSPos = endSPos + idx;
										totalheight += paraHeight + lineSpace;
										if (allHeight < 0) {
											allHeight = paraHeight;
										}
										paraHeight = textSize;
										++lineCount;
										isHead = true; // 行頭になった
										sum = widths[idx]; // 1文字作成済み
									} else { // 行末ではみだしている（単語途中は考慮しない）
										// この単語を最初から調べなおし
										float tmpsum = 0;
										// The whole word moves to the new line, so the new line
										// starts with the word's width up to the current
										// character.
										for(int tmpidx = 0; tmpidx <= idx; ++tmpidx) {
											tmpsum += widths[tmpidx];
										}
										// endSPos-1 leaves out the space before the word. When
										// endSPos is 0 the word opens this segment, so nothing of
										// the segment precedes it.
										if (endSPos > 0) {
											newCommandList.add(new DrawCommand(CommandType.TYPE_STRING, str.substring(begSPos, endSPos-1))); // 通常文字の出力命令(はみでない部分を出力)
										}
										newCommandList.add(new DrawCommand(CommandType.TYPE_LF)); // 改行命令
										begSPos = endSPos;
										totalheight += paraHeight + lineSpace;
										if (allHeight < 0) {
											allHeight = paraHeight;
										}
										paraHeight = textSize;
										++lineCount;
										isHead = true; // 行頭になった
										sum = tmpsum; // はみ出していない1文字分の情報を更新
									}
								}
							}
							sum += blankWidth;
							endSPos += curWord.length() + 1; // 見つかった位置（スペースの手前）を更新
							// From here on, an overflow moves a whole word down rather than
							// cutting it.
							isHead = false; // 行頭でなくなった
						}
						// No space follows the segment's last word.
						sum -= blankWidth;
						// The rest after the last break, which may be empty.
						newCommandList.add(new DrawCommand(CommandType.TYPE_STRING, str.substring(begSPos))); // 通常文字の出力命令（残り分）
						break;
					case TYPE_COLOR: // 色変更はそのまま引き継ぐ
						newCommandList.add(dc);
						break;
					case TYPE_SIZE: // サイズ変更処理
						newCommandList.add(dc); // 次の行のサイズ検索対象の為、次にすすむ
						paint.setTextSize(dc.value);
						widths = new float[1];
						paint.getTextWidths(" ", widths);
						blankWidth = widths[0]; // 半角スペースの文字幅
						if (paraHeight < dc.value) {
							paraHeight = dc.value;
						}
						break;
					case TYPE_LF: // 改行処理
						newCommandList.add(dc); // 次に進む
						// Unlike the first pass, this pass resets the height to textSize at every
						// line end.
						totalheight += paraHeight + lineSpace;
						if (allHeight < 0) {
							allHeight = paraHeight;
						}
						paraHeight = textSize;
						sum = 0;
						isHead = true; // 行頭になった
						++lineCount;
						break;
					case TYPE_END: // 終了処理
						if (allHeight < 0) {
							allHeight = paraHeight;
						}
						newCommandList.add(dc); // 終了処理
						// END adds no height; only the line count changes.
						++lineCount;
						break;
					}
			}
			commandList = newCommandList; // 改行済みの命令列に入れ替え
			totalheight -= lineSpace; // 行末は行間はないので削る

		}
		// Vertical alignment applies only when the text fits in renderHeight. Otherwise text starts
		// at the top.
		if (renderHeight >= totalheight) {
			// y is the top of the text block. For example, renderHeight 200, totalheight 44 and
			// centering give y = 78.
			if (aligneV == 1) { // 垂直センタリング
				y = (renderHeight  - totalheight) / 2;
			} else if (aligneV == 2) { // 下寄せ
				y = renderHeight  - totalheight;
			}
		}

		// Buffers one line's commands so its width is known before drawing, as horizontal
		// alignment needs.
		ArrayList<DrawCommand> partCommandList = new ArrayList<DrawCommand>();
		sum = 0; // 1行データの横幅に関係するサイズ作業用
		// The size in force at the start of the current line. Measuring moves the paint's size
		// forward, so the replay must rewind to it.
		int prevSize = textSize;
		paraHeight = textSize;
		paint.setTextSize(textSize);
		for(DrawCommand dc : commandList) {
			if(dc.type == CommandType.TYPE_SIZE) {
				// Applied while measuring so later segments on the line are measured at their own
				// size.
				paint.setTextSize(dc.value);
			}
			if (dc.type == CommandType.TYPE_LF) { // 行の末尾なら行の描画をする。
				if (aligneH == 0) { // 左寄せ
					x = 0;
				} else if (aligneH == 1) { // センタリング
					// For example, renderWidth 256 and a line width of 100 give x = 128 - 50 = 78.
					x = renderWidth / 2 - (int)(sum / 2);
				} else if (aligneH == 2) { // 右寄せ
					x = renderWidth - (int)sum;
				}
				// drawText takes the baseline, so y moves from the line's top down by the line's
				// height.
				y += paraHeight;
	            paint.setTextSize(prevSize);
				for(DrawCommand dcp : partCommandList) {
					if (dcp.type == CommandType.TYPE_COLOR) {
						int color = dcp.value;
						
						int ra = (color >>> 24) &0xff;
						int r = (color >>> 16) &0xff;
						int g = (color >>>  8) &0xff;
						int b = (color       ) &0xff;
						// The paint is not reset per line, so a color stays in force on later
						// lines until the next color command.
						paint.setARGB(ra, r, g, b);
					} else if (dcp.type == CommandType.TYPE_SIZE) {
						int textsize = dcp.value;
						paint.setTextSize(textsize);
						prevSize = textsize;
					} else { // TYPE_STRING
						int partstartpos = x;
						String partstr = dcp.str;
						canvas.drawText(partstr, partstartpos, y, paint); // 現在の文字列で文字を描く
						float local_sum = 0; // 作業用
						widths = new float[partstr.length()];
						int partwordCount = paint.getTextWidths(partstr, widths); // 現在のサイズでの文字幅を算出
						for(int pidx = 0; pidx < partwordCount; ++pidx) {
							local_sum += widths[pidx];
						}
						// The compound assignment converts the sum to int, dropping the fraction
						// after each segment.
						x += local_sum;
					}
				}
				y += lineSpace;
				// The next line starts at the height of the size in force at this line's end.
				paraHeight = prevSize;
				partCommandList.clear();
				sum = 0;
			} else {
				// END lands here after the last LF and is never replayed.
				partCommandList.add(dc);
				if(dc.type == CommandType.TYPE_STRING) {
					String str = dc.str;
					float local_sum = 0; // 作業用
					widths = new float[str.length()];
					int wordCount = paint.getTextWidths(str, widths); // 現在のサイズでの文字幅を算出
					for(int idx = 0; idx < wordCount; ++idx) {
						local_sum += widths[idx];
					}
					sum += local_sum;
				} else if(dc.type == CommandType.TYPE_SIZE) {
					int textsize = dc.value;
					if (paraHeight < textsize) {
						paraHeight = textsize;
					}
				}
			}
		}
		paint.setTextSize(18);
		paint.setARGB(255, 0, 0, 0);
		
		// Replaces level 0 of the bound texture with the bitmap's pixels.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// texImage2D has already copied the pixels into GL, so the bitmap's memory can be released
		// at once.
		bitmap.recycle();

	}
	
	/**
	 * Returns the total height CreateTexture computes before alignment for the same text, size,
	 * width, spacing, wrap flag and typeface.
	 */
	public static float GetTextHeight(String inText, int textSize, int renderWidth, int lineSpace, boolean wordWrap, Typeface typeface)
	{
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		
		ArrayList<DrawCommand> commandList = new ArrayList<DrawCommand>();
		float sum = 0; // 1文中の文字幅合計
		int lineCount = 0; // 段落
		int paraHeight = textSize; // 段落の高さ
		int allHeight = -1; // 先頭行の高さ
		int totalheight = 0; // 全体の高さ
		float[] widths = new float[1]; // 文字幅取得用
		paint.getTextWidths(" ", widths);
		float blankWidth = widths[0]; // 半角スペースの文字幅
		String [] tmpStrs = inText.split("\n");
		for(String curStr : tmpStrs) {
			int maxCount = 0;
			int prevPos = 0; // 前回検出した{の位置
			while(true){ // だめだったら抜けるループ
				++maxCount;
				int nextPos = curStr.indexOf("{", prevPos); // 次の候補を検索
				if(nextPos < 0 || maxCount > 1000) break;  // みつからないか無限ループになったら抜ける
				if (curStr.length()<=nextPos+2) break; // 次の候補以降の文字数が足りなかったら抜ける
				commandList.add(new DrawCommand(CommandType.TYPE_STRING, curStr.substring(0, nextPos))); // 通常文字の出力命令
				curStr = curStr.substring(nextPos); // 残り文字を2重カラー指定が無いか再チェック
				int lastcurlyPos = curStr.indexOf("}");
				if(curStr.charAt(1) == '#') {
					if (curStr.charAt(2) == '#') {
						curStr = "{" + curStr.substring(2);
						prevPos = 1; //  次の候補へ移動
						continue;
					} else {
						if(lastcurlyPos < 0) { // }が無かったら抜ける
							break;
						}
					}
				} else if(curStr.charAt(1) == '$') {
					if (curStr.charAt(2) == '$') {
						curStr = "{" + curStr.substring(2);
						prevPos = 1; // 次の候補へ移動
						continue;
					} else {
						if(lastcurlyPos < 0) { // }が無かったら抜ける
							break;
						}
					}
					String sizestr = curStr.substring(2, lastcurlyPos);
					int textsize = Integer.parseInt(sizestr); 
					commandList.add(new DrawCommand(CommandType.TYPE_SIZE, textsize));
					if (paraHeight < textsize) {
						paraHeight = textsize;
					}
				} else { // { のみ。
					commandList.add(new DrawCommand(CommandType.TYPE_STRING, curStr.substring(0, lastcurlyPos+1))); // 通常文字の出力命令として扱う
				}
				curStr = curStr.substring(lastcurlyPos+1); // 残り文字を次のチェック用に調整
				prevPos = 0; // 2重コマンドではなかったので先頭から検索しなおし
			}
			commandList.add(new DrawCommand(CommandType.TYPE_STRING, curStr)); // 通常文字の出力命令
			if (allHeight < 0) {
				allHeight = paraHeight;
			}
			commandList.add(new DrawCommand(CommandType.TYPE_LF)); // 改行命令
			totalheight += paraHeight + lineSpace;
			++lineCount;
		}
		totalheight -= lineSpace;  // 行末の行間は不要
		commandList.add(new DrawCommand(CommandType.TYPE_END)); // 終了命令

		// 総バイト数が多いとはみだすので、ワードラップ設定の場合は改行処理を行う
		if (wordWrap) {
			allHeight = -1;
			lineCount = 0;
			paraHeight = textSize;
			totalheight = 0;
			sum = 0;
			boolean isHead = true; // 行頭か
			// Only heights are tracked, so no rewrapped command list is built.
			for(DrawCommand dc : commandList) {
				switch (dc.type) {
					case TYPE_STRING: // STRING処理
						String str = dc.str;
						widths = new float[str.length()];
						int begSPos = 0;
						int endSPos = 0;
						String [] words = str.split(" ");
						for (String curWord: words) {
							int wordCount = paint.getTextWidths(curWord, widths); // 現在のサイズでの文字幅を算出
							for(int idx = 0; idx < wordCount; ++idx) {
								sum += widths[idx];
								if (sum >= renderWidth) { // 画面外にはみだした
									if (isHead) { // 改行もなく、最初からはみだしている
										begSPos = endSPos + idx;
										totalheight += paraHeight + lineSpace;
										if (allHeight < 0) {
											allHeight = paraHeight;
										}
										paraHeight = textSize;
										++lineCount;
										isHead = true; // 行頭になった
										sum = widths[idx]; // 1文字作成済み
									} else { // 行末ではみだしている（単語途中は考慮しない）
										// この単語を最初から調べなおし
										float tmpsum = 0;
										for(int tmpidx = 0; tmpidx <= idx; ++tmpidx) {
											tmpsum += widths[tmpidx];
										}
										begSPos = endSPos;
										totalheight += paraHeight + lineSpace;
										if (allHeight < 0) {
											allHeight = paraHeight;
										}
										paraHeight = textSize;
										++lineCount;
										isHead = true; // 行頭になった
										sum = tmpsum; // はみ出していない1文字分の情報を更新
									}
								}
							}
							sum += blankWidth;
							endSPos += curWord.length() + 1; // 見つかった位置（スペースの手前）を更新
							isHead = false; // 行頭でなくなった
						}
						sum -= blankWidth;
						break;
					case TYPE_SIZE: // サイズ変更処理
						paint.setTextSize(dc.value);
						widths = new float[1];
						paint.getTextWidths(" ", widths);
						blankWidth = widths[0]; // 半角スペースの文字幅
						if (paraHeight < dc.value) {
							paraHeight = dc.value;
						}
						break;
					case TYPE_LF: // 改行処理
						totalheight += paraHeight + lineSpace;
						if (allHeight < 0) {
							allHeight = paraHeight;
						}
						paraHeight = textSize;
						sum = 0;
						isHead = true; // 行頭になった
						++lineCount;
						break;
					case TYPE_END: // 終了処理
						if (allHeight < 0) {
							allHeight = paraHeight;
						}
						++lineCount;
						break;
					}
			}
			totalheight -= lineSpace; // 行末は行間はないので削る
		}
		return totalheight;
	}

	/**
	 * One parsed drawing step: type selects whether str (text) or value (ARGB color or pixel size)
	 * is used.
	 */
	private static class DrawCommand {
		public CommandType type;
		public String str;
		public int value;

		public DrawCommand (CommandType iType, String iStr, int iValue) {
			type = iType;
			str = iStr;
			value = iValue;
		}
		public DrawCommand (CommandType iType, String iStr) {
			type = iType;
			str = iStr;
			value = 0;
		}
		/**
		 * The placeholder text fills str for commands whose text is never drawn.
		 */
		public DrawCommand (CommandType iType, int iValue) {
			type = iType;
			value = iValue;
			str = "Error";
		}
		/**
		 * Used for LF and END, which carry neither text nor value.
		 */
		public DrawCommand (CommandType iType) {
			type = iType;
			str = "CRLF";
			value = 0;
		}
	}

}
