/*
 * Draws a vertical position bar. setMax gives the last page index, setPos the current page, and
 * draw paints the track and then a thumb sized to one page.
 */
package com.BriraTec.BriraTecAndroid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class Scroller {
	private Paint mPaint = new Paint();
	private int max, pos, y, x, w, h;
	
	public Scroller() {
		max = 10; pos = 0;
		y = 0; x = 0;
		w = 8; h = 100;
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	public Scroller(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.h = h;
		this.w = w;
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setMax(int max) {
		this.max = max;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
	
	public void draw(Canvas cv) {
		int start, len, d;
		mPaint.setColor(0xFF80FFFF);
		cv.drawRect(new Rect(x,y,x+w,y+h-1), mPaint);

		if (pos <= max) {
			// Example: h 320 and max 2 give d 312 and len 104, so page 1's thumb spans 104 to 216,
			// counting the extra 8 pixels.
			d = h-8;
			len = d / (max + 1);
			start = pos * d / (max + 1);
			mPaint.setColor(0xFF000080);
			cv.drawRect(new Rect(x, start, x+w, start+len+8), mPaint);
		}
	}
	
}
