/*
 * Draws search results as a list with one result per 16-pixel row, starting from result iOffset,
 * so a page holds height>>4 rows. selY is the selected row's top pixel, always a multiple of 16,
 * or -1 when nothing is selected. The arrow keys move the selection and page through the list,
 * while Enter or a tap calls gotoSelected, which sends pqv to that result and closes the list
 * through cl. BriraTecAndroid calls reset before each search and setPQV when the list is shown.
 * The scroller is built in setPQV or in onSizeChanged, whichever first finds both pqv and a known
 * height.
 */
package com.BriraTec.BriraTecAndroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/*
 * This class implement a search results interface.
 */

public class ResultsView extends View {

	private BriraTecView pqv = null;
	Paint mPaint;
    private OnClickListener cl = null;
    Scroller scroller = null;
    int iOffset = 0;
    boolean showInfo = false;
	int selY = -1;
	private Bitmap mSelector;
	int width, height;
	
    public ResultsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        Resources r = this.getContext().getResources();
		mSelector = BitmapFactory.decodeResource(r, R.drawable.selector);
    }

    public void setPQV(BriraTecView p, OnClickListener cl) {
    	pqv = p;
    	this.cl = cl;

    	// Keeps an existing selection when the list is shown again. Otherwise it selects the top
    	// row, or nothing if there are no results.
    	if (selY == -1) // selected line
        	selY = pqv.resultsNo > 0 ? 0 : -1; // from top 
        // Builds the scroller only if none exists and the height is already known. Before the
        // first layout, height is 0 and onSizeChanged builds it instead.
        if ((scroller == null) && (pqv != null) && (height > 0)) {
        	scroller = new Scroller(0, 0, 6, height);
        	// max is the index of the last page. Example: height 320 gives 20 rows, so 45 results
        	// give (45-1)/20 = 2, meaning pages 0 to 2.
        	if (pqv.resultsNo <= (height>>4)) scroller.setMax(0);
        	else scroller.setMax((pqv.resultsNo - 1) / (height >> 4));
    	}
    }
    
    public void reset()
    {
		selY = -1;
		iOffset = 0;
		scroller = null;
    }
    
    @Override
    protected
    void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The scroller is rebuilt against the new height, because both rows per page and the bar
		// length depend on it.
		width = getWidth();
		height = getHeight();
        if ((pqv != null) && (height > 0)) {
        	scroller = new Scroller(0, 0, 6, height);
        	if (pqv.resultsNo <= (height>>4)) scroller.setMax(0);
        	else scroller.setMax((pqv.resultsNo - 1) / (height >> 4));
    	}
    	// Takes focus so that arrow and Back keys reach onKeyDown here.
    	this.requestFocus();
    }
    
    @Override
    // draw results screen
    public void onDraw(Canvas cv) {
		boolean small;
		
		// A width of 128 or less skips the four leading glyphs and uses a smaller right margin.
		if (this.width <= 128) small = true;
		else small = false;
		
    	int y = 0;
    	int k = 0;
    	
    	if (pqv != null) {
	    	// A row is drawn only while y < height-15, so each row gets its full 16 pixels. A
	    	// height of 320 fits rows at y = 0 to 304.
	    	while (y < height-15 && (iOffset+k) < pqv.resultsNo) {
	    		int x = width - (small?9:13);
	    		if (!small) {
		    		pqv.fachar_put(cv, x, y, (short) 194);
		    		pqv.fachar_put(cv, x-8, y, (short) 228);
		    		pqv.fachar_put(cv, x-16, y, (short) 192);
		    		pqv.fachar_put(cv, x-24, y, (short) 179);
		    		x -= 32;
	    		}
	    		// Rows are laid out right to left: writeSoraName returns the x where it stopped,
	    		// and the Aya number goes 8 pixels further left.
	    		x = pqv.writeSoraName(cv, x, y, pqv.resultSora[iOffset+k]);
	    		// write aya #
	    		pqv.anum_put(cv, x-8, y, pqv.resultAya[iOffset+k]);
	    		y += 16;
	    		k++;
	    	}
	    	if (iOffset == 0) scroller.setPos(0);
	    	else {
	    		// Turns the offset into a page index. Example: 20 rows per page and iOffset 25
	    		// give 24/20 + 1 = 2, so a clamped partial page counts as the next page.
	    		if (height > 0) scroller.setPos((iOffset - 1)/(height>>4) + 1);
	    	}
	    	scroller.draw(cv);
	    	if (selY > -1) cv.drawBitmap(mSelector, width - 8, selY, mPaint); // draw selector
    	}
    }
    
	@Override
	// handles all the key events at this level
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean retval;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (cl != null) {
					cl.onClick(this);
				}
				retval = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
		        // Inside the page, the selection simply moves up one row.
		        if (selY > 0) { // not at top
					selY -= 16;
					invalidate();
		        } else if (iOffset > 0) {
		        	// At the top row, the view goes back one page and selects the bottom row.
		        	iOffset -= (height >> 4);
		        	selY = ((height >> 4) << 4) - 16;
		        	if (iOffset < 0) {
		        		// If paging back overshoots, the offset is clamped to 0 and the selection
		        		// is moved by the overshoot, so the result just above is selected.
		        		// Example: 20 rows, iOffset 5: iOffset becomes -15 and selY = 304 - 240 =
		        		// 64, which is row 4.
		        		selY = ((height >> 4) << 4) - 16 + (iOffset << 4);
		        		iOffset = 0;
		        	}
		        	invalidate();
		        }
		        retval = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Moves down one row unless the current row is the last result or the bottom row
				// of the page.
				if ((selY >> 4) + iOffset < pqv.resultsNo -1 && selY < ((height >> 4) << 4) - 16) { // not full screen
					selY += 16;
					invalidate();
				} else if (iOffset < pqv.resultsNo - (height >> 4)) { // page down
					iOffset += (height >> 4);
					selY = 0;
					// Clamps the final page so that it ends on the last result, and moves the
					// selection to the result just below the old one. Example: 45 results, 20
					// rows, iOffset 20 at row 19: iOffset 40 is clamped to 25 and selY =
					// (40-45+20)*16 = 240, which is row 15, result 40.
					if (iOffset > pqv.resultsNo - (height >> 4)) {
						selY = ((iOffset - pqv.resultsNo) + (height >> 4)) << 4;
						iOffset = pqv.resultsNo - (height >> 4);
					}
					invalidate();
				}
				retval = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE: 
			case KeyEvent.KEYCODE_ENTER: 
				gotoSelected();
				retval = true;
				break;
			default:
				retval = super.onKeyDown(keyCode, msg);
		}
		return retval;
	}
	
	// handles selected result for key & touch
	public void gotoSelected() {
		if (selY > -1) {
			int k = selY >> 4;
        	// sync to result
			pqv.gotoAya(pqv.resultSora[iOffset+k], pqv.resultIndex[iOffset+k]);
			if (cl != null) {
				cl.onClick(this);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent m) {
		boolean retval;
		if (m.getAction() == MotionEvent.ACTION_DOWN) {
			int y = (int) m.getY();
			// Accepts a tap only on a row that holds a result and that lies within the full rows
			// of the page. The 2-pixel margin rules out the bottom edge.
			if (y >= 0 && (y >> 4) + iOffset <= pqv.resultsNo-1 && y < ((height>>4) << 4) - 2) {
				// Rounds the tap down to its row's top pixel, so a tap at y = 37 selects row 2 at
				// selY 32.
				selY = (y >> 4) << 4; // aligned on each result
				gotoSelected();
			}
	     	retval = true;
		} else {
			retval = super.onTouchEvent(m);
		}
		
		return retval;
	}

    
}
