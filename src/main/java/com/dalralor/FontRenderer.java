/*
 * Measures text and draws it for the engine. Both public entry points build a Paint from a size in
 * density-independent units. computeTextProperty then wraps the string into lines and derives a
 * per-line height. getTextRenderSize returns the width and total height, while renderTextToTexture
 * draws the lines into a power-of-two alpha bitmap and uploads it as a new OpenGL texture. The
 * text sits in the texture's top-left corner, so the used region is given by getTextRenderSize
 * called with the same arguments.
 */
package com.dalralor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.text.TextPaint;
import android.util.FloatMath;
import android.util.TypedValue;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class FontRenderer {
	  private static int getFontSizeInPixel(float pFontSizeInPoint) {
	    // applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, and the cast
	    // truncates: 12.5 gives 25 at density 2.0 and 18 (from 18.75) at density 1.5.
	    int fontSizeInPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	    		pFontSizeInPoint, MyApplication.getStaticApplicationContext().getResources().getDisplayMetrics() );
	    return fontSizeInPixel;
	  }

	  private static Paint createFontPaint(final float pFontSizeInPoint) {
	    TextPaint paint = new TextPaint();

	    final int fontSizeInPixel = getFontSizeInPixel(pFontSizeInPoint);
	    paint.setTextSize(fontSizeInPixel);
	    paint.setAntiAlias(true);
	    return paint;
	  }

	  public static int[] getTextRenderSize(final String pString, final float pFontSize, final int pWidth)
	  {
		    final Paint paint = createFontPaint(pFontSize);
		    final TextProperty textProperty = computeTextProperty(pString, pWidth , paint);

		    // Width first, then height, both in pixels; the height is the line count times the
		    // per-line height.
		    int[] size = {textProperty.mMaxWidth, textProperty.mTotalHeight};
		    
		    return size;
	  }

	  // Smallest power of two not below number.
	  private static int closestPowerOfTwo(int number){
		  // Values of 1 or below give 1, and 100 gives 128.
	      int n = 1;
	      while ( n < number ) {
	    	  n *= 2;
	      }
	      return( n );
	  }
	  
	  public static int renderTextToTexture(final String pString, final float pFontSize, final int pWidth) {
	    final Paint paint = createFontPaint(pFontSize);
	    final TextProperty textProperty = computeTextProperty(pString, pWidth , paint);
	    int bitmapTotalHeight = textProperty.mTotalHeight;

	    // Each axis is rounded up on its own, e.g. a 100 x 36 block gets a 128 x 64 bitmap, and
	    // the text fills only its top-left part.
	    int widthPOW = closestPowerOfTwo(textProperty.mMaxWidth);
	    int heightPOW = closestPowerOfTwo(bitmapTotalHeight);


	    // ALPHA_8 stores one byte per pixel, so glyph coverage becomes the texture's alpha and no
	    // color is kept.
	    Bitmap bitmap = Bitmap.createBitmap(widthPOW, heightPOW, Bitmap.Config.ALPHA_8);

	    Canvas canvas = new Canvas(bitmap);

	    // Baseline of the first line; each later line moves down by one line height.
	    int y = computeY(paint.getFontMetricsInt());
	    for (String currentLineString : textProperty.mLines) {

	      // computeX always returns 0, so every line starts at the left edge.
	      int x = computeX(currentLineString, textProperty.mMaxWidth);

	      canvas.drawText(currentLineString, x, y, paint);
	      y += textProperty.mHeightPerLine;
	    }

	    EGL10 egl = (EGL10) EGLContext.getEGL();
	    // eglGetCurrentContext reads the context current on the calling thread, so the texture
	    // belongs to whichever GL context that thread has bound.
	    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

	    int[] textures = new int[1];
	    // Generate one texture pointer... and bind it to our array
	    gl.glGenTextures(1, textures, 0);
	    // Create Nearest Filtered Texture
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

	    // Nearest filtering for both minification and magnification; a GL_NEAREST minification
	    // filter lets the texture be used with only level 0 and no mipmaps.
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

	    // Uploads the bitmap as level 0, taking the format from the bitmap; GL keeps its own copy,
	    // which is why the bitmap can be recycled right after.
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	    bitmap.recycle();

	    // Nothing here deletes this texture; the caller holds the only reference to its name.
	    return textures[0];
	  }
	  
	  private static int computeX(final String pText, final int pMaxWidth) {
	    return 0; // left
	  }


	  private static int computeY(final Paint.FontMetricsInt pFontMetricsInt) {
	    // top is negative, the distance above the baseline, so negating it puts the tallest
	    // glyph's top at y 0; e.g. top -28 gives a baseline at 28.
	    return -pFontMetricsInt.top; // top
	  }


	  private static TextProperty computeTextProperty(final String pString, final int pWidth, final Paint pPaint) {
	    final Paint.FontMetricsInt fm = pPaint.getFontMetricsInt();
	    // Line height from the font metrics is bottom - top, e.g. top -28 and bottom 8 give 36;
	    // both are ints, so ceil changes nothing.
	    final int h = (int)Math.ceil(fm.bottom - fm.top);
	    
	    final String[] lines = splitString(pString, pWidth, pPaint);

	    // The reported width is pWidth, not the widest line; with no wrap width (0) it is the text's.
	    final int maxContentWidth = pWidth != 0 ? pWidth : (int) FloatMath.ceil(pPaint.measureText(pString));
	    return new TextProperty(maxContentWidth, h, lines);
	  }
	  
	  private static class TextProperty {
		    private final int mMaxWidth;
		    private final int mHeightPerLine;
		    private final int mTotalHeight;
		    private final String[] mLines;

		    TextProperty(int pMaxWidth, int pHeightPerLine, String[] pLines) {
		      mMaxWidth = pMaxWidth;
		      mHeightPerLine = pHeightPerLine;
		      // Total height follows the line count: 3 lines of 36 give 108.
		      mTotalHeight = pLines.length * pHeightPerLine;
		      mLines = pLines;
		    }
	  }

	  private static String [] splitString(String pString, int pMaxWidth, Paint pPaint)
	  {
		  String [] ret = {pString};
		    // With pMaxWidth 0 the string is one unwrapped line. Either way it returns at least one line.
		    if(pMaxWidth != 0) {
		      final LinkedList<String> strList = new LinkedList<String>();
		      // If the whole string fits within pMaxWidth it stays one line; only wider text is
		      // divided.
		      final int lineWidth = (int) FloatMath.ceil(pPaint.measureText(pString));

		      if(lineWidth > pMaxWidth) {
		        strList.addAll(divideStringWithMaxWidth(pString, pMaxWidth, pPaint));
		      }else{
		        strList.add(pString);
		      }
		      
		      ret = new String[strList.size()];
		      strList.toArray(ret);	  
		    }

		  return ret;
	 }

	  /**
	   * Greedy wrap that measures pString from start up to i. When that segment reaches pWidth, it
	   * breaks at the last space after start. Without such a space it drops the last character if
	   * the segment is over the width, or else keeps the segment. Spaces after each break are
	   * skipped.
	   */
	  private static LinkedList<String> divideStringWithMaxWidth(final String pString, final int pWidth, final Paint pPaint) {
	    final int charLength = pString.length();
	    int start = 0;

	    final LinkedList<String> strList = new LinkedList<String>();

	    for(int i = 1; i <= charLength; i++) {
	      int tempWidth = (int) FloatMath.ceil(pPaint.measureText(pString, start, i));
	      // With 10 px per char and pWidth 30, "ab cde" reaches 30 at "ab ", breaks at the space
	      // into "ab" and skips it; "cde" then reaches exactly 30 with no space after start, so it
	      // is kept whole: "ab", "cde".
	      if(tempWidth >= pWidth) {
	        // The search runs from the string's beginning, so the > start check below ignores
	        // spaces that belong to earlier lines.
	        int lastIndexOfSpace = pString.substring(0, i).lastIndexOf(" ");
	        // In case the string in one line has a substring more than maxWidth...
	        if(lastIndexOfSpace != -1 && lastIndexOfSpace > start) { //has spaces
	          strList.add(pString.substring(start, lastIndexOfSpace));
	          // i lands on the space itself; the skip loop below steps past it.
	          i = lastIndexOfSpace;
	        } else if(tempWidth > pWidth && i - 1 > start) { //no space and reach the edge of the limit of bitmap
	          strList.add(pString.substring(start, i - 1));
	          i--;
	        } else { // has no spaces in substring(start, i) and not reach the edge
	          strList.add(pString.substring(start, i));
	        }

	        // Eliminate the following ' ' of this line
	        while(i < charLength && pString.charAt(i) == ' ') {
	          i++;
	        }
	        // The for loop's i++ then measures from start + 1, so the next segment begins with one
	        // character.
	        start = i;
	      }
	    }

	    // The left part
	    if(start < charLength) {
	      // Text after the last break, which stayed under the width, becomes the final line.
	      strList.add(pString.substring(start));
	    }

	    return strList;
	  }
}
