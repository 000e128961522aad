/*
 * Draws text from one strip image in which all glyphs sit side by side. charMap[i] is the
 * character whose glyph starts at x offset glyphOffsets[i], so the two arrays must have the same
 * length. A glyph's width is the gap to the next offset, and the last glyph runs to the right edge
 * of the image. drawChar clips to one glyph cell and draws the whole strip shifted left so that
 * only that glyph shows, and drawString adds up the widths it returns.
 */
package game.module.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//////////////////////////////////////////////////////////////////////////////////
//                                  位 图 字 体							 			//
////////////////////////////////////////////////////////////////////////////////
/**
 * 位图字体
 */

public class BitmapFont {

	/**
	 * Added after each drawn glyph and each space in drawChar; measureWidth does not add it.
	 */
	public int  letterSpacing    	= 0;
	public int 	spaceWidth			= 4;
	private Image glyphImage 		= null;
	private char[] charMap 			= null;
	private int[] glyphOffsets 		= null;


	public BitmapFont(Image glyphImage, char[] charmap, int[] glyphOffsets)
	{
		this.glyphImage 	= glyphImage;
		this.charMap 		= charmap;
		this.glyphOffsets 	= glyphOffsets;
	}

	public int measureWidth(String s)
	{
		int width = 0;

		for(int i = 0; i < s.length(); i++) {

			int glyphIndex = indexOf(s.charAt(i));

			if (glyphIndex >= 0) {
				// With offsets {0,5,9} and an image 14 pixels wide, glyph 1 is 9-5=4 wide and the
				// last glyph is 14-9=5 wide. Characters not found in charMap add nothing.
				if (glyphIndex == (charMap.length - 1)) {
					width += (glyphImage.getWidth() - glyphOffsets[glyphIndex]);
				} else{
					width += glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];
				}
			}
		}

		return width;
	}




	/**
	 * 绘制字符串
	 * @param graphics 绘图对象
	 * @param s 显示的字符串
	 * @param x 文本图像区域的左上角 x 坐标
	 * @param y 文本图像区域的左上角 y 坐标
	 * @return 绘制字符串的宽度
	 */
	public int drawString(String s, Graphics graphics, int x, int y) {
		int count = 0;
		if (s == null) {
			return count;
		} else {
			// Strings of only whitespace draw nothing. Three spaces with the defaults 4 and 0
			// return 12, and the empty string returns 0.
			if (s.trim().equals("")) {
				count = s.length() * (spaceWidth + letterSpacing);
				return count;
			}
		}
		int posX = 0;

		for (int i = 0; i < s.length(); i++) {
			posX += drawChar(s.charAt(i), graphics, x + posX, y);
		}

		return posX;
	}


	/**
	 * 绘制字符
	 * @param c 字符
	 * @param graphics 绘图对象
	 * @param x 字符区域的左上角 x 坐标
	 * @param y 字符区域的左上角 y 坐标
	 * @return 绘制字符的宽度
	 */
	public int drawChar(char c, Graphics graphics, int x, int y) {

		// 空格不绘制，只返回宽度
		if (c == 32) {
			return spaceWidth + letterSpacing;
		}

		// 保存原来的裁剪区域
		int originalClipX = graphics.getClipX();
		int originalClipY = graphics.getClipY();
		int originalClipWidth = graphics.getClipWidth();
		int originalClipHeight = graphics.getClipHeight();

		// 查找字符在字符图片中的位置
		int glyphIndex = indexOf(c);

		// Returns before the clip is touched, so an unmapped character leaves the Graphics state
		// as it was.
		if(glyphIndex == -1) {
			return 0;
		}

		int glyphWidth = 0;

		if (glyphIndex == (glyphOffsets.length - 1)) {
			glyphWidth = glyphImage.getWidth() - glyphOffsets[glyphIndex];
		} else {
			glyphWidth = glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];
		}

		// 裁剪之 (within the caller's clip)
		graphics.clipRect(x, y, glyphWidth, glyphImage.getHeight());

		// 画字符
        graphics.drawImage(glyphImage, x - glyphOffsets[glyphIndex], y, Graphics.LEFT | Graphics.TOP);

        // 恢复原来的裁剪区域
        graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);

		// The returned advance includes letterSpacing, so the next glyph starts after the gap.
		return glyphWidth + letterSpacing;
	}


	/**
	 * Linear search in which the first match wins; returns -1 when the character is absent.
	 */
	private int indexOf(char ch) 
	{
		for (int i = 0; i < charMap.length; i++) 
		{
			if(charMap[i] == ch) 
			{
				return i;
			}
		}

		return -1;
	}
}
