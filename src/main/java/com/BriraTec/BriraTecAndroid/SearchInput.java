/*
 * Implements a custom view holding a 12-column, three-row soft keyboard bitmap and a byte-string
 * input line drawn above it. Touch presses and D-pad selection both go through softKeyPress, which
 * maps a keyboard-relative point to a key, then appends a byte, deletes the last byte or inserts a
 * space, keeping the buffer zero-terminated. onSizeChanged sets the horizontal offset and length
 * limit that drawing and touch handling rely on. Drawing of the text happens only after setPQV
 * supplies the rendering view, and the back key notifies the listener given there.
 */
package com.BriraTec.BriraTecAndroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class SearchInput extends View {

	BriraTecView briraTecView;
	int height, width;
	Bitmap keyboardBitmap = null;
	/**
	 * Zero-terminated buffer; with maxLen at most 29, there is room for the two-byte key plus the
	 * terminator.
	 */
	byte[] inputText = new byte [31];
	int inputLength = 0;
	int offset = 0;
	short paintMode = 0;
	/**
	 * Top-left of the highlighted key in keyboard coordinates: x steps by 26 over 1..287, which is
	 * 12 columns, and y steps by 36 over 1, 37 and 73, which is 3 rows.
	 */
	int cursorX, cursorY;
	int maxLen = 31-2;
	private Paint mPaint = new Paint();
	private OnClickListener clickListener = null;
	public boolean all = true;
	
    public SearchInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SearchInput(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init();
    }
    
    private void init() {
    	inputText[0] = 0;
    	cursorX = 1;
    	cursorY = 1;
    	briraTecView = null;
    	mPaint.setColor(Color.BLACK);
    	mPaint.setStyle(Style.STROKE);
    	keyboardBitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.akybd);
    }

    public void setPQV(BriraTecView briraTecView, boolean all, OnClickListener listener)
    {
    	this.briraTecView = briraTecView;
    	this.all = all;
    	this.clickListener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
    	// draw the entered text from right to left
    	int x = width-4;
    	int y = 2;
    	if(briraTecView!=null)
    	{
    		// Each byte is drawn 8 pixels further left, so the first byte sits at the right edge.
    		for(int i=0; inputText[i] != 0; i++)
    		{
    			briraTecView.fachar_put(canvas, x, y, briraTecView.contxt(i, inputText, null));
    			x -= 8;
    		}
    	}
    	canvas.drawRect(new Rect(0, 0, width-1, 20), mPaint);
    	if(keyboardBitmap!=null)
    		canvas.drawBitmap(keyboardBitmap, offset, 21, mPaint);
    	mPaint.setColor(Color.RED);
    	// The highlight is 26 by 32 pixels, shifted by offset and by 20 so that it lines up with
    	// the bitmap drawn at y 21.
    	canvas.drawRect(new Rect(cursorX+offset, cursorY+20, cursorX+offset+26, cursorY+52), mPaint);
    	canvas.drawRect(new Rect(cursorX+offset+1, cursorY+21, cursorX+offset+25, cursorY+51), mPaint);
    	mPaint.setColor(Color.BLACK);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	boolean handled = true;
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		if(clickListener!=null) clickListener.onClick(this);
    		break;
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_ENTER:
    	case KeyEvent.KEYCODE_SPACE:
    		softKeyPress(cursorX, cursorY);
    		break;
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		// Moving past either edge wraps around, for example from 1 to 287.
    		cursorX = (cursorX > 1?cursorX-26:287);
    		invalidate();
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		cursorX = (cursorX < 287?cursorX+26:1);
    		invalidate();
    		break;
    	case KeyEvent.KEYCODE_DPAD_UP:
    		cursorY = (cursorY > 1?cursorY-36:73);
    		invalidate();
    		break;
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		cursorY = (cursorY < 73?cursorY+36:1);
    		invalidate();
    		break;
    	default:
    		handled = super.onKeyDown(keyCode, msg);
    		break;
    	}
    	return handled;
    }

    /**
     * x is divided by 26 to give the column, and y must fall within one of the 32-pixel row bands
     * 0..32, 36..68 or 72..104. Points in the gaps between the bands, or past column 11 in the
     * middle row, do nothing.
     */
    void softKeyPress(int x, int y) {
		// Column 11 of the middle row deletes the last byte. It is checked before the length limit
		// so that a full buffer can still be shortened.
		if(inputLength>0 && (y>=36) && (y<=36+32) && (x/26 == 11)) {
			inputText[--inputLength]=0; invalidate();
		}
		else if(inputLength >= maxLen) return;
    	else if((y>=0) && (y<=0+32))
		{
    		switch(x/26)
    		{
    		case 0: inputText[inputLength]=(byte)201; break;
    		case 1: inputText[inputLength]=(byte)199; break;
    		case 2: inputText[inputLength]=(byte)183; break;
    		case 3: inputText[inputLength]=(byte)216; break;
    		case 4: inputText[inputLength]=(byte)214; break;
    		case 5: inputText[inputLength]=(byte)209; break;
    		case 6: inputText[inputLength]=(byte)205; break;
    		case 7: inputText[inputLength]=(byte)226; break;
    		case 8: inputText[inputLength]=(byte)189; break;
    		case 9: inputText[inputLength]=(byte)187; break;
    		case 10: inputText[inputLength]=(byte)185; break;
    		case 11: inputText[inputLength]=(byte)190; break;
    		default: return;
    		}
    		inputText[++inputLength] = 0;
    		invalidate();
		}
		else if((y>=36) && (y<=36+32))
		{
    		switch(x/26)
    		{
    		case 0: inputText[inputLength]=(byte)197; break;
    		case 1: inputText[inputLength]=(byte)195; break;
    		case 2: inputText[inputLength]=(byte)232; break;
    		case 3: inputText[inputLength]=(byte)178; break;
    		case 4: inputText[inputLength]=(byte)220; break;
    		case 5: inputText[inputLength]=(byte)175; break;
    		case 6: inputText[inputLength]=(byte)181; break;
    		case 7: inputText[inputLength]=(byte)224; break;
    		case 8: inputText[inputLength]=(byte)222; break;
    		case 9: inputText[inputLength]=(byte)218; break;
    		case 10: inputText[inputLength]=(byte)202; break;
    		default: return;
    		}
    		inputText[++inputLength] = 0;
    		invalidate();
		}
		else if((y>=72) && (y<=72+32))
			{
				switch(x/26)
				{
				case 0: inputText[inputLength]=(byte)191; break;
				case 1: inputText[inputLength]=(byte)173; break;
				case 2: inputText[inputLength]=(byte)164; break;
				case 3: inputText[inputLength]=(byte)169; break;
				case 4: inputText[inputLength]=(byte)192; break;
				case 5: inputText[inputLength]=(byte)220;
				// This key appends two bytes. With inputLength at 28, it writes indexes 28 and 29
				// and puts the terminator at 30, leaving inputLength at 30, above maxLen.
				if(inputLength < maxLen) inputText[++inputLength]=(byte)175;
				break;
				case 6: inputText[inputLength]=(byte)229; break;
				case 7: inputText[inputLength]=(byte)179; break;
				case 8: inputText[inputLength]=(byte)228; break;
				case 9: inputText[inputLength]=(byte)193; break;
				case 10: inputText[inputLength]=(byte)203; break;
				case 11: inputText[inputLength] = (byte)32; break;
				default: return;
				}
				inputText[++inputLength] = 0;
				invalidate();
			}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			if(event.getX()<offset) {
				// touches left of the keyboard are consumed without effect
			}
			else {
				// Converts the touch to keyboard coordinates to match the bitmap drawn at (offset,
				// 21).
				int x = (int)event.getX()-offset;
				int y = (int)event.getY()-21;
				softKeyPress(x, y);
			}
		}
		else handled = super.onTouchEvent(event);
		return handled;
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	width = this.getWidth();
    	height = this.getHeight();
    	// Centres the 316-pixel keyboard when the view is wider. For example, a width of 480 gives
    	// 240 - 158 = 82.
    	offset = width<=316?0:width/2-316/2;
    	// Limits input to the number of 8-pixel characters that fit, minus one, capped at 29. For
    	// example, a width of 200 gives 24.
    	maxLen = width/8-1<29?width/8-1:29;
    	requestFocus();
    }
    /**
     * Returns the live buffer, which later key presses keep changing.
     */
    byte [] getText() {
    	return inputText;
    }

}
