/*
 * Renders a paged, right-to-left text reader on a custom Android View with three modes held in
 * displayMode: a splash image, a multi-page index of Sora names, and one screen page of a Sora's
 * text. Text is stored as byte codes: codes from 160 up are drawn from 8x16 bitmaps built out of
 * arabicChars, contxt picks each letter's joined form from its neighbours, and byte pairs starting
 * with 1 or 2 hold Ayah numbers. loadData reads a Sora's asset into the shared buff, and
 * buildIndex splits it into screen pages with the same line-breaking rules that onDraw repeats
 * when drawing. Keys, touches and the public methods (bookmarks, Ayah jumps, search) only change
 * the mode, page and selector fields, then call invalidate() to redraw.
 */
package com.BriraTec.BriraTecAndroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class BriraTecView extends View {
	private static final String VERSION = "0.91b";
	/**
	 * Width in px at or above which the Main Index lays Sora names out in two columns, right
	 * column first on each row.
	 */
	private static final int TWOCOL = 176;
	public static final int MAXRESULTS = 200;
	private static int MAXPERLINE = 20; // recomputed from the screen width in onSizeChanged()
	private static final int MAXSORAPGSIZE = 1000; // max number of pages in one Sora
	private Paint mPaint = new Paint(); 
	/**
	 * The list ends at the 0 entry, which stops every scan over it; initView and setupMainIndex
	 * both count the '*' separators to find where names and index pages start.
	 */
	static short[] qindex = { // Sora names in Quranic script, separated by '*'
			175, 220, 214, 175, 181, 187, 179, 42, 175, 220,
			178, 216, 192, 179, 42, 165, 220, 32, 205, 222,
			192, 175, 224, 42, 175, 220, 224, 195, 175, 164,
			42, 175, 220, 222, 175, 173, 190, 179, 42, 175,
			220, 167, 224, 205, 175, 222, 42, 175, 220, 167,
			205, 192, 175, 214, 42, 175, 220, 167, 224, 214,
			175, 220, 42, 175, 220, 181, 228, 178, 179, 42,
			232, 228, 224, 195, 42, 226, 228, 190, 42, 232,
			228, 195, 214, 42, 175, 220, 192, 205, 190, 42,
			170, 178, 192, 175, 226, 232, 222, 42, 175, 220,
			187, 185, 192, 42, 175, 220, 224, 187, 220, 42,
			175, 220, 170, 195, 192, 175, 164, 42, 175, 220,
			218, 226, 214, 42, 222, 192, 232, 222, 42, 202,
			226, 42, 175, 220, 167, 224, 178, 232, 175, 164,
			42, 175, 220, 187, 185, 42, 175, 220, 222, 169,
			222, 224, 228, 224, 42, 175, 220, 224, 228, 192,
			42, 175, 220, 214, 192, 216, 175, 224, 42, 175,
			220, 197, 205, 192, 175, 164, 42, 175, 220, 224,
			222, 220, 42, 175, 220, 216, 199, 199, 42, 175,
			220, 205, 224, 218, 178, 228, 181, 42, 175, 220,
			192, 228, 222, 42, 220, 216, 222, 175, 224, 42,
			175, 220, 195, 185, 190, 179, 42, 175, 220, 167,
			187, 193, 175, 178, 42, 195, 178, 167, 42, 214,
			175, 202, 192, 42, 232, 195, 42, 175, 220, 199,
			175, 214, 175, 181, 42, 199, 42, 175, 220, 193,
			222, 192, 42, 209, 175, 214, 192, 42, 214, 199,
			220, 181, 42, 175, 220, 197, 228, 192, 229, 42,
			175, 220, 193, 189, 192, 214, 42, 175, 220, 190,
			189, 175, 224, 42, 175, 220, 185, 175, 183, 232,
			179, 42, 175, 220, 167, 187, 216, 175, 214, 42,
			222, 187, 222, 190, 42, 175, 220, 214, 181, 187,
			42, 175, 220, 187, 185, 192, 175, 181, 42, 216,
			42, 175, 220, 191, 175, 192, 232, 175, 181, 42,
			175, 220, 202, 228, 192, 42, 175, 220, 224, 185,
			222, 42, 175, 220, 216, 222, 192, 42, 175, 220,
			192, 187, 222, 224, 42, 175, 220, 228, 175, 216,
			205, 179, 42, 175, 220, 187, 190, 232, 190, 42,
			175, 220, 222, 185, 175, 190, 220, 179, 42, 175,
			220, 187, 197, 192, 42, 175, 220, 222, 222, 181,
			187, 224, 179, 42, 175, 220, 199, 214, 42, 175,
			220, 185, 222, 205, 179, 42, 175, 220, 222, 224,
			175, 214, 216, 228, 224, 42, 175, 220, 181, 209,
			175, 178, 224, 42, 175, 220, 202, 220, 175, 216,
			42, 175, 220, 181, 187, 192, 232, 222, 42, 175,
			220, 222, 220, 218, 42, 175, 220, 216, 220, 222,
			42, 175, 220, 187, 175, 216, 179, 42, 175, 220,
			222, 205, 175, 192, 185, 42, 224, 228, 187, 42,
			175, 220, 185, 224, 42, 175, 220, 222, 193, 222,
			220, 42, 175, 220, 222, 190, 183, 192, 42, 175,
			220, 216, 232, 175, 222, 179, 42, 175, 220, 170,
			224, 195, 175, 224, 42, 175, 220, 222, 192, 195,
			220, 175, 181, 42, 175, 220, 224, 178, 167, 42,
			175, 220, 224, 175, 193, 205, 175, 181, 42, 205,
			178, 195, 42, 175, 220, 181, 218, 228, 232, 192,
			42, 175, 220, 175, 224, 214, 202, 175, 192, 42,
			175, 220, 222, 202, 214, 214, 232, 224, 42, 175,
			220, 175, 224, 197, 216, 175, 216, 42, 175, 220,
			178, 192, 228, 185, 42, 175, 220, 202, 175, 192,
			216, 42, 175, 220, 167, 205, 220, 229, 42, 175,
			220, 209, 175, 197, 232, 179, 42, 175, 220, 214,
			185, 192, 42, 175, 220, 178, 220, 190, 42, 175,
			220, 197, 222, 195, 42, 175, 220, 220, 232, 220,
			42, 175, 220, 201, 187, 229, 42, 175, 220, 197,
			192, 187, 42, 175, 220, 181, 232, 224, 42, 175,
			220, 205, 220, 216, 42, 175, 220, 216, 190, 192,
			42, 175, 220, 178, 232, 224, 179, 42, 175, 220,
			193, 220, 193, 220, 179, 42, 175, 220, 205, 175,
			190, 232, 175, 181, 42, 175, 220, 216, 175, 192,
			205, 179, 42, 175, 220, 181, 218, 175, 183, 192,
			42, 175, 220, 205, 199, 192, 42, 175, 220, 226,
			222, 193, 179, 42, 175, 220, 214, 232, 220, 42,
			216, 192, 232, 197, 42, 175, 220, 222, 175, 205,
			228, 224, 42, 175, 220, 218, 228, 183, 192, 42,
			175, 220, 218, 175, 214, 192, 228, 224, 42, 175,
			220, 224, 199, 192, 42, 175, 220, 222, 195, 190,
			42, 175, 220, 170, 189, 220, 175, 199, 42, 175,
			220, 214, 220, 216, 42, 175, 220, 224, 175, 195,
			0 };
	
	static int[] mindex = null; // offset in qindex of the first Sora on each Main Index page; [0] = last page number
	/**
	 * The glyph for code c occupies entries (c-160)*16 to (c-160)*16+15; setupImage draws entries
	 * 1..15 as the top fifteen rows and entry 0 as the bottom row, with bit 0 of each value at the
	 * rightmost pixel.
	 */
	static short[] arabicChars= { // bitmap of Arabic Alphabets, 16 rows per glyph
			0, 0, 0, 0, 0, 8, 0, 0, 2, 3, 65, 65, 97, 126, 60, 0,
			0, 0, 0, 0, 0, 0, 0, 4, 8, 16, 28, 24, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 4, 8, 16, 28, 24, 0, 24, 0, 0, 0, 0,
			0, 0, 0, 124, 198, 192, 96, 48, 48, 0, 48, 48, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 28, 54, 48, 30, 56, 0, 0, 0, 0,
			0, 0, 60, 64, 8, 24, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0,
			0, 0, 60, 64, 8, 24, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0,
			0, 8, 16, 24, 16, 8, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0,
			0, 8, 16, 24, 16, 8, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0,
			0, 0, 0, 4, 8, 12, 8, 2, 5, 9, 15, 7, 1, 6, 124, 56,
			0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 24, 16, 8, 16, 24, 16,
			0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 31, 15, 16, 32, 48, 32,
			0, 0, 0, 0, 16, 32, 48, 34, 3, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 64, 128, 195, 135, 8, 16, 158, 130, 194, 252, 120, 0,
			0, 0, 0, 0, 0, 16, 32, 48, 32, 0, 67, 131, 193, 255, 126, 0,
			0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0,
			0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 255, 254, 0, 0, 8, 0,
			0, 0, 0, 0, 0, 0, 0, 66, 131, 129, 255, 126, 0, 0, 8, 0,
			0, 0, 0, 5, 0, 0, 6, 7, 9, 9, 15, 14, 0, 0, 0, 0,
			0, 0, 0, 0, 36, 0, 0, 2, 3, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 36, 0, 0, 66, 131, 129, 255, 126, 0, 0, 0, 0,
			0, 0, 0, 16, 0, 40, 0, 2, 3, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 8, 0, 20, 0, 66, 131, 129, 255, 126, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 24, 44, 6, 255, 254, 0, 0, 8, 0,
			0, 0, 0, 0, 0, 0, 0, 48, 76, 31, 35, 64, 72, 96, 127, 62,
			0, 0, 0, 0, 0, 0, 0, 24, 44, 6, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 48, 76, 31, 35, 64, 64, 96, 127, 62,
			0, 0, 0, 0, 16, 0, 0, 24, 44, 6, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 8, 0, 0, 48, 76, 31, 35, 64, 64, 96, 127, 62,
			0, 0, 0, 0, 0, 0, 4, 6, 3, 33, 63, 30, 0, 0, 0, 0,
			0, 0, 0, 0, 16, 0, 4, 6, 3, 33, 63, 30, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 1, 1, 6, 124, 56,
			0, 0, 0, 0, 0, 4, 0, 0, 2, 3, 1, 1, 1, 6, 124, 56,
			0, 0, 0, 0, 0, 0, 0, 0, 1, 37, 255, 218, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 1, 37, 191, 154, 144, 144, 240, 96,
			0, 0, 0, 0, 4, 0, 10, 0, 1, 37, 255, 218, 0, 0, 0, 0,
			0, 0, 0, 0, 4, 0, 10, 0, 1, 37, 191, 154, 144, 144, 240, 96,
			0, 0, 0, 0, 0, 0, 0, 6, 41, 49, 255, 222, 16, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 6, 9, 49, 191, 158, 144, 144, 240, 96,
			0, 0, 0, 0, 4, 0, 0, 6, 41, 49, 255, 222, 16, 0, 0, 0,
			0, 0, 0, 0, 4, 0, 0, 6, 9, 49, 191, 158, 144, 144, 240, 96,
			0, 0, 0, 32, 48, 32, 32, 38, 41, 49, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 32, 50, 32, 32, 38, 41, 49, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 28, 34, 48, 24, 254, 252, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 28, 32, 32, 30, 28, 32, 64, 64, 96, 127, 62,
			0, 0, 0, 0, 0, 0, 0, 14, 31, 14, 255, 251, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 28, 62, 28, 39, 67, 64, 96, 127, 62,
			0, 0, 0, 16, 0, 0, 28, 34, 48, 24, 254, 252, 0, 0, 0, 0,
			0, 0, 16, 0, 0, 28, 32, 32, 30, 28, 32, 64, 64, 96, 127, 62,
			0, 0, 0, 0, 4, 0, 0, 14, 31, 14, 255, 251, 0, 0, 0, 0,
			0, 0, 0, 0, 8, 0, 0, 28, 62, 28, 39, 67, 64, 96, 127, 62,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0,
			0, 0, 2, 0, 0, 2, 5, 9, 15, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 2, 0, 0, 2, 5, 73, 143, 129, 255, 126, 0, 0, 0, 0,
			0, 0, 9, 0, 0, 2, 5, 9, 15, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 9, 0, 0, 2, 5, 9, 79, 71, 97, 126, 60, 0,
			0, 0, 0, 1, 6, 24, 48, 24, 6, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 1, 3, 11, 19, 91, 147, 131, 255, 126, 0, 0, 0, 0,
			0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 67, 67, 99, 126, 60, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 6, 11, 249, 253, 6, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 6, 59, 121, 109, 102, 96, 96, 64,
			0, 0, 0, 0, 8, 0, 0, 2, 3, 1, 255, 254, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 8, 0, 0, 2, 3, 65, 65, 97, 126, 60, 0,
			0, 0, 0, 0, 0, 0, 56, 28, 38, 25, 255, 238, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 6, 7, 9, 9, 15, 14, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 2, 6, 10, 20, 255, 255, 18, 14, 6, 0,
			0, 0, 0, 0, 0, 0, 0, 2, 5, 9, 15, 7, 1, 6, 124, 56,
			0, 0, 0, 0, 0, 0, 3, 7, 8, 16, 158, 130, 194, 252, 120, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 67, 131, 193, 255, 126, 0,
			0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 255, 254, 0, 0, 36, 0,
			72, 0, 0, 0, 0, 0, 3, 7, 8, 16, 158, 130, 194, 252, 120, 0,
			72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 67, 131, 193, 255, 126, 0,
			0, 0, 0, 0, 15, 16, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0,
			0, 0, 0, 0, 16, 34, 51, 35, 0, 0, 0, 1, 3, 0, 0, 0,
			0, 0, 0, 0, 0, 2, 3, 3, 0, 0, 0, 1, 19, 32, 48, 32,
			0, 0, 0, 0, 0, 2, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0,
			0, 0, 0, 8, 12, 12, 8, 136, 200, 88, 48, 200, 240, 0, 0, 0,
			0, 0, 0, 8, 24, 24, 24, 152, 216, 124, 55, 227, 192, 0, 0, 0,
			0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0,
			0, 0, 102, 170, 238, 68, 136, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 36, 72,
			0, 0, 2, 4, 8, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 2, 4, 8, 16, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0,
			0, 0, 6, 10, 14, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 6, 10, 14, 4, 8, 0, 0, 0, 255, 255, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 4, 8, 16,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 0, 4, 8, 16,
			0, 0, 2, 74, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 2, 74, 52, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0,
			0, 0, 6, 10, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 6, 10, 12, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0,
			0, 0, 0, 8, 16, 24, 22, 7, 9, 9, 15, 14, 0, 0, 0, 0,
			0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};

	/**
	 * Indexed by code-160; contxt reads this table for the letter before the current one and
	 * rightJoining for the letter after it.
	 */
	static byte[] leftJoining = { // Left-joining letter?
		1, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 1, 1, 1, 0,
		0, 1, 1, 0, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 0, 0,
		0, 0, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 0, 1, 1, 1,
		1, 1, 0, 0, 0, 0, 0, 0,
		0, 1, 0, 0, 0, 1, 0, 1,
		0, 1, 0, 1, 0, 1, 0, 0
	};
	static byte[] rightJoining = { // Right-joining letter?
		1, 0, 0, 0, 0, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 0, 0, 0, 0, 1, 1,
		0, 1, 0, 0, 0, 1, 0, 1,
		0, 1, 0, 1, 0, 1, 0, 0
		};
	/**
	 * Both rows are indexed by code-160, and a 0 entry means the letter keeps its current form in
	 * that case.
	 */
	static short [][] a_letter= { // joined forms of letters: [0] when the next letter joins, [1] when the previous letter joins
		{
			223, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 172, 172, 0,
			0, 0, 177, 0, 0, 180, 0, 182,
			0, 184, 0, 186, 0, 188, 0, 0,
			0, 0, 0, 194, 0, 196, 0, 198,
			0, 200, 0, 0, 0, 204, 0, 206,
			0, 208, 0, 210, 0, 0, 213, 0,
			215, 0, 217, 0, 219, 0, 221, 0,
			223, 0, 225, 0, 0, 231, 231, 0,
			231, 231, 0, 0, 0, 0, 0, 0,
			241, 241, 242, 243, 245, 245, 247, 247,
			249, 249, 251, 251, 253, 253, 0, 241
		},
		{
			0, 0, 0, 0, 0, 166, 0, 168,
			0, 0, 171, 0, 0, 174, 0, 176,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 206, 207, 0, 0,
			210, 211, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 227, 0, 0, 0, 230, 0, 0,
			233, 0, 0, 0, 0, 0, 239, 0,
			241, 241, 242, 243, 245, 245, 247, 247,
			249, 249, 251, 251, 253, 253, 0, 241
		}
		};
	/**
	 * Entry 0 is 0; entry n+1 is the index just past the n-th '*' in qindex, filled in initView.
	 */
	private static short[] pSoraName = new short[114]; // offset in qindex of each Sora name
	private static byte[] buff = null; // temporary buffer for displayed/loaded Sora
	/**
	 * Decoded from the little-endian table in 0.dat and used as the exact byte count loadData and
	 * fastLoadData read from each Sora's asset.
	 */
	private static int[] soras = new int[114]; // data size of each Sora
	private int displayMode; // 0: splash screen, 1: Main Index, 2: Displaying Sora
	protected int width, height; // screen dimensions
	/**
	 * indxX is the selector's x (width-7 for the right column, width/2-7 for the left) and indxY
	 * its row top, stepped by 16 from 32.
	 */
	private int indxX,indxY; // for Main Index selector
	private int oldX, oldY;  // --------------------
	byte indxpg = 0; // current page in Main Index
	private int sorasPerPage = 0;
	/**
	 * Largest indxY on every Main Index page except the last; set by setupMainIndex.
	 */
	private int indxLastY = 0; // end of Y range of Main Index screen
	/**
	 * Largest indxY on the last Main Index page, which may hold fewer Soras.
	 */
	private int indxFinalY = 0;
	private int offset = 0; // start offset in buff for the first line in current screen
	private int[] soraPages = new int[MAXSORAPGSIZE]; // [0] = last page number, [k] = offset in buff of page k
	private int cPage = 0; // current page from the above list
	private int curSora = -1; // current loaded Sora: in [0,113], -1 means nothing loaded
	/**
	 * Indexed by code-160, so codes 160..254 have images, all built once in initView.
	 */
	Bitmap[] offScreenImage = new Bitmap[95]; // glyph images of Alphabets
	Bitmap rub3Image = null; // icon drawn for character 35
	Bitmap sajdaImage = null; // icon of Sajda at an ayah
	Bitmap selector = null; // movable selector over soras in Main Index
	Bitmap fhrs = null; // Main Index header
	Bitmap bism = null; // "bismillah"
	Bitmap numsImage = null; // digits image for numbers
	Bitmap arcUpImage = null; // arcs icons for separation of an ayah number
	Bitmap arcDownImage = null;
	private Scroller scroller = null;
    /**
     * Parallel search results filled by searchCurrentSora2: Sora index, Ayah number, and the buff
     * offset just past the first matched byte; resultsNo counts the valid entries and stops
     * growing at MAXRESULTS.
     */
    short[] resultSora = new short[MAXRESULTS];
    short[] resultAya = new short[MAXRESULTS];
    int[] resultIndex = new int[MAXRESULTS];
    int resultsNo = 0;
	
	/**
	 * Both constructors run initView, so glyphs and tables exist before the first onSizeChanged.
	 */
	public BriraTecView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	public BriraTecView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Called before any size is known, so it prepares only size-independent data: glyph bitmaps,
	 * drawable resources, the Sora size table and the name offsets.
	 */
	private void initView() {
		displayMode = 0; // splash screen
		int i;
		for (i = 0; i < 95; i++) { // build glyph images for Alphabet
			offScreenImage[i] = setupImage((short)(i + 160));
		}
		Resources res = getContext().getResources();
		rub3Image = BitmapFactory.decodeResource(res, R.drawable.rub3);
		sajdaImage = BitmapFactory.decodeResource(res, R.drawable.sajda);
		numsImage = BitmapFactory.decodeResource(res, R.drawable.nums);
		arcUpImage = BitmapFactory.decodeResource(res, R.drawable.archup);
		arcDownImage = BitmapFactory.decodeResource(res, R.drawable.archdown);
		selector = BitmapFactory.decodeResource(res, R.drawable.selector);
		fhrs = BitmapFactory.decodeResource(res, R.drawable.fhrs);
		bism = BitmapFactory.decodeResource(res, R.drawable.bism);
		// A failed decode only raises a dialog; construction continues with the null fields.
		if (rub3Image == null || sajdaImage == null || numsImage == null || arcUpImage == null || arcDownImage == null || selector == null || fhrs == null || bism == null) {
			alertErr("Cannot load images! Please reinstall the app.");
		}
		InputStream is = null;
		// 0.dat is read with one call into 4*114 bytes, one four-byte size per Sora; a short read
		// raises the error dialog, but the table is still decoded from buf.
		byte[] buf =  new byte[4*114];
		try {
			is = res.getAssets().open("0.dat"); // read table of Sora sizes
			int n = is.read(buf);
			if (n < 4*114) {
				alertErr("Error reading from data file! Try to reinstall the app.");
			}
		}
		catch (Exception e) {alertErr("Error reading from data file! Try to reinstall the app."); }
		int i1 = 0, k = 0;
		while (i1 < 114) {
			// Little-endian decode: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
			soras[i1] = (toUnsigned(buf[k]) + (toUnsigned(buf[k + 1]) << 8) + (toUnsigned(buf[k + 2]) << 16) + (toUnsigned(buf[k + 3]) << 24));
			k += 4; i1++;
		}
		// is stays null if open() threw; the resulting NullPointerException from close() is
		// swallowed by this catch.
		try {is.close();} catch(Exception e){}
		// Sora 0's name starts at index 0, and each '*' marks the start of the next name one index
		// later.
		int sn = 0; pSoraName[sn] = 0;
		for (i = 0; qindex[i] != 0; i++) {
			if (qindex[i] == '*') pSoraName[++sn] = (short)(i+1);
		}
	}
	private static int toUnsigned(byte b) {
		return b & 0xFF;
	}
	/**
	 * Pixel width of the number whose marker byte is at buff[n]: 8 for marker 1 with a value below
	 * 10 (one digit), otherwise 16. Marker 2 values are shown plus 255, so they take 16.
	 */
	private static int numlen(int n) {
		return (buff[n] == 1 && toUnsigned(buff[n + 1]) < 10) ? 8 : 16;
	}
	/**
	 * Builds the 8x16 image for code c from its 16 entries in arabicChars; codes below 160 get
	 * null. Codes from 240 up are drawn in green (0xff00aa00), lower codes in black.
	 */
	private Bitmap setupImage(short c) {
		if (c >= 160) {
			int base = (c-160)<<4, color;
			if (c < 240) color = Color.BLACK; else color = 0xff00aa00;
			Bitmap bitmap = Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888);
			int x = 7, k = 1; short ch;
			// Bits are consumed from bit 0 while x moves left from 7, so a row value of 24 (binary
			// 00011000) sets x=4 and x=3; the inner loop ends as soon as the remaining bits are 0.
			for (; k < 16; k++) {
				for (ch = arabicChars[base + k]; ch != 0; ch >>= 1) {
					if ((ch & 1) != 0) bitmap.setPixel(x, k-1, color);
					x--;
				}
				x = 7;
			}
			// After the loop k is 16, so entry 0 of the glyph becomes the bottom row, y=15.
			for (ch = arabicChars[base]; ch != 0; ch >>= 1) {
				if ((ch & 1) != 0) bitmap.setPixel(x, k-1, color);
				x--;
			}
			return bitmap;
		}
		else return null;
	}
	
	private void setupMainIndex() { // for the current screen dimensions build main index.
		// n is the number of 16-px name rows between the 32-px header and a 16-px bottom margin,
		// doubled for two columns. Example: height 320 and width 240 give n = 288>>4 = 18 rows,
		// indxLastY = 304 and n = 36 names per page; 114 % 36 = 6, so the last page holds 3 rows
		// and indxFinalY = ((6/2)<<4)+16 = 64, while mindex gets 4 entries with mindex[0] = 3.
		int n = (height - 32) >> 4;
		indxLastY = (n << 4) + 16;
		if (width >= TWOCOL) n <<= 1;
		indxFinalY = (114 % n == 0 ? indxLastY : (((114 % n) / ((width >= TWOCOL)? 2 : 1)) << 4) + 16); // row of last Sora on the last Main Index page
		mindex = new int[(114 / n) + 1];
		// When 114 divides evenly, the page after the last full one would be empty, so the last
		// page number is one less: n = 38 gives pages 0..2.
		mindex[0] = (114 % n == 0 ? (114 / n) - 1 : 114 / n);
		int k = 0, mIdx = 1;
		// Counts separators; after every n-th '*' the next index is the first name of the next
		// page, stored in mindex[1], mindex[2], and so on. Page 0 starts at index 0 and has no
		// entry.
		for (int i = 0; qindex[i] != 0; i++) {
			if (qindex[i] == '*' && ++k == n) {
				k = 0; mindex[mIdx++] = i+1;
			}
		}
		sorasPerPage = n;
	}
	// draw glyphs for Quranic script
	void fachar_put(Canvas cv, int x, int y, short c) {
		// Code 38 draws the sajda icon and 35 the rub3 icon; codes from 160 draw their glyph with
		// its right edge at x and left edge at x-7. Any other code, such as a space (32), draws
		// nothing, though callers still move x by 8.
		if (c == 38) cv.drawBitmap(sajdaImage, x-7, y+2, mPaint);
		else if (c == 35) cv.drawBitmap(rub3Image, x-5, y+2, mPaint);
		else if (c >= 160) cv.drawBitmap(offScreenImage[c-160], x-7, y, mPaint);
	}
	/**
	 * Draws n right-aligned at x from its lowest digit leftwards, cutting each 6x8 digit out of
	 * numsImage at column d*6. The first two digits step 6 px and the third 4 px, and the loop
	 * stops at i=16, so at most three digits appear and n = 0 draws nothing. Example: n = 114
	 * moves x to x+1, then puts 4, 1 and 1 at 6, 12 and 16 px left of it.
	 */
	void anum_put(Canvas cv, int x, int y, int n) {
		int i = 0;
		if (n > 99) x++;
		for (; i < 16 && n != 0; n /= 10) {
			int d = n % 10; i += (i == 12 ? 4 : 6);
			cv.drawBitmap(numsImage, new Rect(d*6, 0, (d*6)+6, 8), new Rect(x-i, y+4, x-i+6, y+12), mPaint);
		}
	}
	/**
	 * Same digit layout as anum_put, then frames the number with the two arc images; after the
	 * loop i is 6 for one digit, 12 for two and 16 for three, so one-digit numbers get arcs at x-6
	 * and wider ones at x-9.
	 */
	void anum_put2(Canvas cv, int x, int y, int n) {
		int i = 0;
		int x2 = (n > 99 ? x + 1 : x); // digits shift, the arcs stay at x
        for (; i < 16 && n != 0; n /= 10) {
            int d = n % 10; i += (i == 12 ? 4 : 6);
            cv.drawBitmap(numsImage, new Rect(d*6, 0, (d*6)+6, 8), new Rect(x2-i, y+4, x2-i+6, y+12), mPaint);
        }
    	cv.drawBitmap(arcUpImage, (i == 6 ? x - 6 : x - 9), y+1, mPaint);
    	cv.drawBitmap(arcDownImage, (i == 6 ? x - 6 : x - 9), y+13, mPaint);
	}
	// provide proper form of glyph in Quranic script for Alphabets
	private short pendingChar; // pending decoration glyph
	/**
	 * Returns the glyph code to draw for txt[offset], chosen from its nearest letter neighbours;
	 * codes below 160 come back unchanged. canInject, when given, becomes true only when the
	 * result joins towards the next letter, or when a decoration other than 0xf0 sits between two
	 * joining letters. The forward scan relies on a byte below 240, such as the 0 terminator,
	 * following offset.
	 */
	short contxt(int offset, short[] txt, boolean[] canInject) {
		short ch = txt[offset];
        if (canInject != null) canInject[0] = false;
        if (ch >= 160) {
            int i; short next; short prev = 0;
            for (i = offset - 1; i >= 0 && txt[i] >= 240; i--); // delimiters (decorations) are ignored to look for next/prec letter.
            // prev is the byte before any decorations, but a byte right after a 1 or 2 marker is a
            // number value, not a letter, so prev stays 0 then. The else branch accepts it when
            // the byte two back is also 2 or less, which makes that 1 or 2 a value rather than a
            // marker.
            if (i == 0 || (i >= 1 && txt[i-1] != 1 && txt[i-1] != 2)) prev = txt[i];
            else if (i > 2 && (txt[i-1] == 1 || txt[i-1] == 2) && txt[i-2] <= 2) prev = txt[i];
            // next is the first byte after offset below 240, which may be a space, a marker or 0
            // rather than a letter; each joining test below first requires it to be 160 or more.
            for (i = offset+1; txt[i] >= 240; i++);
            next = txt[i];
            if (pendingChar > 0) { // there is a pending delimiter decoration
            	if (ch >= 240) { short t = ch; ch = pendingChar; pendingChar = t; } // swap
            	else {ch = pendingChar; pendingChar = 0;}
            	prev = 0;
            }
            if (ch >= 240) { // rendering current char as decoration
            	// A decoration between letter 220 and one of 175, 165, 167, 170 returns without
            	// setting canInject, since that letter pair gets the special forms below.
            	if (prev == 220 &&
            		(next == 175 || next == 165 || next == 167 || next == 170)) {
            		return ch;
            	}
            	if (canInject != null && ch != 0xf0 && next >= 160 && prev >= 160 && rightJoining[next-160] != 0 && leftJoining[prev-160] != 0)
	            	canInject[0] = true;
            	return ch;
            }
            // Letter 220 before 175, 165, 167 or 170 becomes 238, and that following letter
            // returns at once as 237, 234, 235 or 236, skipping the joining tables. Example: txt =
            // {220, 175, 0} gives 238 at offset 0 and 237 at offset 1.
            if (ch == 220 && (next == 175 || next == 165 || next == 167 || next == 170)) {
        		ch = (short)238;
            }
            else if (prev == 220) {
            	if (ch == 175) return (short)237;
            	else if (ch == 165) return (short)234;
            	else if (ch == 167) return (short)235;
            	else if (ch == 170) return (short)236;
            }
            // The next-letter form is applied first and the previous-letter form is then looked up
            // for that new code, so a letter joined on both sides becomes
            // a_letter[1][a_letter[0][c-160]-160] when both entries are nonzero.
            short new_ch;
            if (next >= 160 && rightJoining[next-160] != 0) { // joined to next letter
            	new_ch = a_letter[0][ch-160];
            	if (new_ch != 0) {
            		ch = new_ch;
            		if (canInject != null) canInject[0] = true;
            	}
            }
            if (prev >= 160 && leftJoining[prev-160] != 0) { // joined to previous letter
            	new_ch = a_letter[1][ch-160];
            	if (new_ch != 0) ch = new_ch;
            }
        }
		return ch;
	}
    /**
     * Same rules as the short[] overload, reading bytes as unsigned 0..255 so codes from 128 up
     * compare correctly; onDraw uses this one on buff while the Main Index and footer use the
     * other on qindex, so the two must change together.
     */
    short contxt(int offset, byte[] txt, boolean[] canInject) {
		short ch = (short)toUnsigned(txt[offset]);
        if (canInject != null) canInject[0] = false;
        if (ch >= 160) {
            int i; short next; short prev = 0;
            for (i = offset - 1; i >= 0 && toUnsigned(txt[i]) >= 240; i--);
            if (i == 0 || (i >= 1 && txt[i-1] != 1 && txt[i-1] != 2)) prev = (short)toUnsigned(txt[i]);
            else if (i > 2 && (txt[i-1] == 1 || txt[i-1] == 2) && toUnsigned(txt[i-2]) <= 2) prev = (short)toUnsigned(txt[i]);
            for (i = offset+1; toUnsigned(txt[i]) >= 240; i++);
            next = (short)toUnsigned(txt[i]);
            if (pendingChar > 0) {
            	if (ch >= 240) { short t = ch; ch = pendingChar; pendingChar = t; } // swap
            	else {ch = pendingChar; pendingChar = 0;}
            	prev = 0;
            }
            if (ch >= 240) {
            	if (prev == 220 &&
            		(next == 175 || next == 165 || next == 167 || next == 170)) {
            		return ch;
            	}
            	if (canInject != null && ch != 0xf0 && next >= 160 && prev >= 160 && rightJoining[next-160] != 0 && leftJoining[prev-160] != 0)
	            	canInject[0] = true;
            	return ch;
            }
            if (ch == 220 && (next == 175 || next == 165 || next == 167 || next == 170)) {
        		ch = (short)238;
            }
            else if (prev == 220) {
            	if (ch == 175) return (short)237;
            	else if (ch == 165) return (short)234;
            	else if (ch == 167) return (short)235;
            	else if (ch == 170) return (short)236;
            }
            short new_ch;
            if (next >= 160 && rightJoining[next-160] != 0) {
            	new_ch = a_letter[0][ch-160];
            	if (new_ch != 0) {
            		ch = new_ch;
            		if (canInject != null) canInject[0] = true;
            	}
            }
            if (prev >= 160 && leftJoining[prev-160] != 0) {
            	new_ch = a_letter[1][ch-160];
            	if (new_ch != 0) ch = new_ch;
            }
        }
		return ch;
	}
	/**
	 * Shows a dialog whose OK listener does nothing, so pressing it only dismisses; show() returns
	 * at once, and the caller goes on running.
	 */
	private void alertInfo(CharSequence msg)
	{
		new AlertDialog.Builder(getContext())
	      .setTitle("Pocket Quran")
	      .setMessage(msg)
	      .setIcon(R.drawable.icon)
	      .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	          }
	      })
	      .show();	
	}
	/**
	 * Same dialog with an error title; each caller decides whether to continue after it.
	 */
	private void alertErr(CharSequence msg)
	{
		new AlertDialog.Builder(getContext())
	      .setTitle("Error!")
	      .setMessage(msg)
	      .setIcon(R.drawable.icon)
	      .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	          }
	      })
	      .show();	
	}
	// override methods
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// All size-dependent layout is rebuilt here: the line byte limit, the selector reset to
		// the top row of the right column, the page indicator and the Main Index paging.
		width = w; height = h;
		// Bytes allowed per drawn line, counting zero-width decorations and both bytes of each
		// number; width 240 gives 60+10 = 70, which also sizes lineBuff.
		MAXPERLINE = (width >> 2) + 10;
		indxX = width - 7;
		indxY = 32;
		scroller = new Scroller(0, 0, 6, height);
		setupMainIndex();
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (displayMode == 0) { // Splash screen
			// The splash image is decoded on every draw and placed 63 px left of and above the
			// centre.
			Bitmap splash = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.qtitle);
			canvas.drawBitmap(splash, (width >> 1) - 63, (height >> 1) - 63, mPaint);
		}
		else if (displayMode == 1) { // Main Index
			canvas.drawBitmap(fhrs, (width >> 1) - 63, 0, mPaint);
			// p1 counts Sora numbers, so the first name on page indxpg gets number
			// indxpg*sorasPerPage+1.
			int y = 32, i, x = width - 8, p1 = indxpg * sorasPerPage;
			if (indxpg == 0) i = 0;
			else i = mindex[indxpg]; // offset in qindex of first Sora in current page
			// Numbers are drawn only at widths of 192 or more in two columns, or 96..175 in one;
			// otherwise names start at the right edge without them.
			if (width >= (TWOCOL+16) || (width < TWOCOL && width >= 96)) {
				p1++;
				anum_put(canvas, x, y, p1);
				x -= 16;
			}
			while (y <= indxLastY && qindex[i] != 0) {
				if (qindex[i] == '*') {
					i++;
					// A '*' ends a name: in two columns the next name goes to the left half of the
					// same row, otherwise back to the right edge one 16-px row down. Drawing stops
					// once y passes indxLastY or qindex ends.
					if (width >= TWOCOL && x > width/2) x = (width/2) - 8;
					else { x = width-8; y+=16; }
					if (! (width >= (TWOCOL+16) || (width < TWOCOL && width >= 96))
							|| y > indxLastY) continue;
					p1++;
					anum_put(canvas, x, y, p1);
					x -= 16;
					continue;
				}
				// Names run right to left, 8 px per code.
				fachar_put(canvas, x, y, contxt(i, qindex, null));
				x -= 8; i++;
			}
			// Drawn last so the selector sits over the names.
			canvas.drawBitmap(selector, indxX, indxY, mPaint);
		}
		else { // Displaying Sora
			int y, p = 0;
			// canInject receives contxt's joining flag; ext keeps the lineBuff index just after
			// the last byte where it was true, and drawLineBuff inserts its padding there.
			boolean[] canInject = new boolean[1]; int ext = 0;
			byte[] lineBuff = new byte[MAXPERLINE];
			if (cPage == 0 && curSora != 8) { // show "Bismillah" at first page, except for Sora 9
				canvas.drawBitmap(bism, (width >> 1) - 58, 0, mPaint);
				y = 34;
			}
			else y = 6;
			// Page 0 begins at offset 0; later pages begin at the offsets buildIndex stored.
			offset = (cPage == 0 ? 0 : soraPages[cPage]);
			int i = offset - 1, alen, x = (width-5), k, ws;
			// ws marks the next word boundary, the first byte at or after offset whose code is
			// below 160.
			for (ws = i+1; toUnsigned(buff[ws]) >= 160; ws++) { ; }
			// Lines are 24 px apart and the bottom 40 px stay free for the footer; buildIndex uses
			// the same limit to end pages, so both loops must break lines identically or pages
			// start at the wrong offsets.
			while (y < height-40) {
				i++;
				if (buff[i] == 0) { // end of Sora, draw remaining characters in buffer and done
					drawLineBuff(canvas, lineBuff, p-1, ext, y);
					y = height; break;
				}
				// At each boundary, ws moves past this separator (two bytes for a number) and the
				// letters after it, and alen becomes their width: numlen or 8 for the separator,
				// plus 8 per byte below 240. Example: width 240, x = 40, a space plus four letters
				// gives alen = 40; 40-40 < 9 and 235-40 >= 9, so the word starts a new line.
				if (i == ws) {
					if (buff[ws] == 1 || buff[ws] == 2) ws = i+2; else ws = i+1;
					for (; toUnsigned(buff[ws]) >= 160; ws++) ; 
					alen = 0; k = i;
					if (buff[i] == 1 || buff[i] == 2) {alen += numlen(i); k += 2;}
					for (; k < ws; k++)	if (toUnsigned(buff[k]) < 240) alen += 8; // ignore delimiters width
					if (x < width-5 && x-alen < 9 && width-5-alen >= 9) { // attempt to put current word in new line
						// A number that starts the word stays at the end of the current line when
						// it fits with 8 px to spare and lineBuff has room for its two bytes.
						// Otherwise the whole word moves down.
						if ((buff[i] != 1 && buff[i] != 2) || x < numlen(i)+8 || p >= MAXPERLINE-1) {
							x = (width-5);
							drawLineBuff(canvas, lineBuff, p-1, ext, y);
							p = ext = 0; y += 24;
							i--; // retry the word on the new line
							continue;
						}
						x = (width-5); // the numeral closes the current line
						lineBuff[p++] = buff[i++];
						lineBuff[p++] = buff[i];
						drawLineBuff(canvas, lineBuff, p-1, ext, y);
						p = ext = 0; y += 24;
						continue;
					}
				}
				if (x == (width-5) && buff[i] == 32) continue; // no starting space in new line
				// A number is a marker byte plus a value byte, copied together so drawLineBuff can
				// read the pair; p < MAXPERLINE-1 leaves room for both.
				if (buff[i] == 1 || buff[i] == 2) {
					if (x >= numlen(i)+1 && p < MAXPERLINE-1) {
						x -= numlen(i);
						lineBuff[p++] = buff[i++];
						lineBuff[p++] = buff[i];
						// The line is flushed when fewer than 9 px remain or lineBuff is full.
						if (x < 9 || p >= MAXPERLINE) {
							drawLineBuff(canvas, lineBuff, p-1, ext, y);
							p = ext = 0; x = (width-5); y += 24;
						}
					}
					else {
						// No room for the number: flush the line and step i back so the marker is
						// retried at the start of the next line.
						drawLineBuff(canvas, lineBuff, p-1, ext, y);
						x = (width-5); p = ext = 0; y += 24;
						i--;
					}
					continue;
				}
				else if (buff[i] == 0) continue;
				// contxt reads buff around i, not lineBuff, so letters across a line break still
				// decide each other's forms.
				lineBuff[p++] = (byte)contxt(i, buff, canInject);
				if (canInject[0]) ext = p; // rec where the Alif extension can be inserted
				if (toUnsigned(buff[i]) < 240) x -= 8; // ignore delimiters width
				if (x < 9 || p >= MAXPERLINE) {
					drawLineBuff(canvas, lineBuff, p-1, ext, y);
					p = ext = 0; x = (width-5); y += 24;
				}
			}
			// write Sora Name at foot
			int yy = height-17;
			// Footer: a 1-px rule, the Sora number at the right edge, then on screens wider than
			// 148 px four fixed glyphs, then the Sora name from qindex.
			mPaint.setColor(Color.BLACK);
			canvas.drawRect(new Rect(6, yy-1, (width-12), yy), mPaint);
			anum_put(canvas, (width-16), yy, curSora+1);
			if (width > 148) {
				fachar_put(canvas, width-36, yy, (short)0xc2);
				fachar_put(canvas, width-44, yy, (short)0xe4);
				fachar_put(canvas, width-52, yy, (short)0xc0);
				fachar_put(canvas, width-60, yy, (short)0xb3);
				x = width - 76;
			}
			else x = width - 32;
			for (i = pSoraName[curSora]; qindex[i] != '*' && qindex[i] != 0; i++) {
				fachar_put(canvas, x, yy, contxt(i, qindex, null));
				x -= 8;
			}
			// cPage indicator
			scroller.setMax(soraPages[0]);
			// The indicator gets the last page number as its maximum and cPage as its position on
			// every draw.
			scroller.setPos(cPage);
			scroller.draw(canvas);
		}
	}
	@Override
	// keyboard handling
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Digit keys 1–3 open the matching bookmark in every mode.
		if (displayMode == 0) { // Splash screen
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				displayMode = 1; // to Main Index
				invalidate();
				return true;
			case KeyEvent.KEYCODE_1:
				gotoBookmark(1);
				return true;
			case KeyEvent.KEYCODE_2:
				gotoBookmark(2);
				return true;
			case KeyEvent.KEYCODE_3:
				gotoBookmark(3);
				return true;
			// default check lower methods
			}
		}
		else if (displayMode == 1) { // Main Index
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				int sno;
				// Two-column numbering runs right then left on each row: (indxY-32)>>3 is twice
				// the row, plus 1 for the left column. Example: width 240, 36 per page, page 1,
				// indxY = 64 gives 4+1+36 = 41 on the left and 40 on the right. One column uses
				// the row number alone.
				if (width >= TWOCOL) sno = ((indxY-32)>>3)+1 - (indxX > (width>>1)-7? 1 : 0) + (indxpg * sorasPerPage);
				else sno = ((indxY-32)>>4) + (indxpg * sorasPerPage);
				loadData(sno);
				invalidate();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				// Moving up from the top row goes to the bottom row of the previous page, or wraps
				// from page 0 to the last page's bottom row at indxFinalY.
				if (indxY > 32) { indxY -= 16; invalidate(); }
				else  { // previous page Main Index
					if (indxpg > 0) {
						indxpg--;
						indxY = indxLastY;
						oldY = indxY; oldX = indxX;
						invalidate();
					}
					else {
						indxpg = (byte)mindex[0];
						indxY = indxFinalY;
						oldY = indxY; oldX = indxX;
						invalidate();
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// The last page's bottom is indxFinalY rather than indxLastY; past the bottom the
				// selector moves to the next page's top row, wrapping from the last page to page
				// 0.
				if (((indxpg != mindex[0] && indxY < indxLastY) || (indxpg == mindex[0] && indxY < indxFinalY))) {
					indxY += 16; invalidate();
				}
				else { // next page Main Index
					if (indxpg < mindex[0]) {
						indxpg++;
						indxY = 32;
						oldY = indxY; oldX = indxX;
						invalidate();
					}
					else { // wrap Main Index
						indxpg = 0;
						indxY = 32;
						oldY = indxY; oldX = indxX;
						invalidate();
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (width >= TWOCOL) {
					// Left and right both toggle between the columns; in one column they do
					// nothing and fall through to the default handling.
					indxX = (indxX == width-7? (width>>1)-7 : width-7);
					invalidate();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (width >= TWOCOL) {
					indxX = (indxX == width-7? (width>>1)-7 : width-7);
					invalidate();
				}
				break;
			case KeyEvent.KEYCODE_1:
				gotoBookmark(1);
				return true;
			case KeyEvent.KEYCODE_2:
				gotoBookmark(2);
				return true;
			case KeyEvent.KEYCODE_3:
				gotoBookmark(3);
				return true;
			default:
			}
		}
		else { // displayMode == 2, Displaying a Sora
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Up and right go back one page; at page 0 the previous Sora is loaded and opened
				// on its last page, since loadData resets cPage to 0.
				if (cPage > 0) { // try to display prev page
					cPage--;
					invalidate();
					return true;
				}
				else if (curSora > 0) { // load prev Sora
					loadData(curSora-1);
					if (cPage < soraPages[0]) cPage = soraPages[0];
					invalidate();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down and left go forward, moving to the next Sora's first page after the last
				// page.
				if (cPage < soraPages[0]) { // next page
					cPage++;
					invalidate();
					return true;
				}
				else if (curSora < 113) { // next Sora
					loadData(curSora+1);
					invalidate();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BACK:
				displayMode = 1; // to Main Index
				invalidate();
				return true;
			case KeyEvent.KEYCODE_1:
				gotoBookmark(1);
				return true;
			case KeyEvent.KEYCODE_2:
				gotoBookmark(2);
				return true;
			case KeyEvent.KEYCODE_3:
				gotoBookmark(3);
				return true;
			default:
			}
		}
		// Keys not consumed above, including Back outside Sora mode, get View's default handling.
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Opens Sora no (0..113) in Sora mode. Asking for the Sora already in buff only switches mode
	 * and keeps cPage; otherwise the asset (no+1).dat, soras[no] bytes long, is read, so no = 0
	 * opens 1.dat.
	 */
	void loadData(int no) {
		if (no == curSora) { displayMode = 2; }
		else {
			int size = soras[no];
			// Read into a new array and keep buff, curSora and soraPages unless the read succeeds.
			byte[] data = new byte[size];
			InputStream is = null;
			try {
				is = getContext().getResources().getAssets().open(""+(no+1)+".dat");
				// One read may return fewer bytes than asked, so read until full or end of file.
				int n = 0, r;
				while (n < size && (r = is.read(data, n, size-n)) > 0) n += r;
				if (n < size) {
					alertErr("Error reading from data file! Please reinsall the app.");
					return;
				}
			}
			catch (Exception e) {alertErr("Error reading from data file! Please reinsall the app."); return; }
			finally {try {is.close();} catch(Exception e){}}
			// State changes only after a full read: buff, curSora and page 0, then buildIndex lays
			// pages out for the current width and height.
			buff = data;
			curSora = no; offset = 0; cPage = 0;
			buildIndex();
			displayMode = 2;
		}
	}
	/**
	 * Loads Sora no into buff without building pages or touching cPage, soraPages or displayMode,
	 * for searchAll. Returns 0 when the data is in buff, already or newly, and -1 when the asset
	 * can't be opened or is short, leaving buff and curSora as they were.
	 */
	int fastLoadData(int no) {
		int i;
		if (no == curSora) i = 0;
		else {
			int size = soras[no];
			byte[] data = new byte[size];
			i = -1;
			InputStream is = null;
			try {
				is = getContext().getResources().getAssets().open(""+(no+1)+".dat");
				int n = 0, r;
				while (n < size && (r = is.read(data, n, size-n)) > 0) n += r;
				if (n < size) return -1;
			}
			catch (Exception e) {return i;}
			finally {try {is.close();} catch(Exception e){}}
			buff = data;
			curSora = no;
			i = 0;
		}
		return i;
	}
	// build an offset index in buff for starts of Screen pages of current loaded Sora
	void buildIndex() {
		// Replays onDraw's line breaking without drawing to record where each screen page starts:
		// soraPages[k] is the buff offset of page k and soraPages[0] ends as the last page number.
		// Any change to the breaking rules in onDraw must be repeated here.
		int i = -1, j, k = 0;
		int alen, ws, x = (width-5), p = 0; // p counts the bytes onDraw puts in lineBuff
		// i is -1 here, so only the Sora decides: the first page starts lower, below the bism
		// image, except for Sora index 8.
		int y = (i == -1 && curSora != 8? 34 : 6);
		while (true) {
			for (ws = i+1; toUnsigned(buff[ws]) >= 160; ws++) { ; }
			while (y < height-40) {
				i++;
				// Reaching the 0 terminator mid-page ends the index with k as the last page.
				if (buff[i] == 0) { soraPages[0] = k; return; }
				if (i == ws) {
					if (buff[ws] == 1 || buff[ws] == 2) ws = i+2; else ws = i+1;
					for (; toUnsigned(buff[ws]) >= 160; ws++) ; 
					alen = 0; j = i;
					if (buff[i] == 1 || buff[i] == 2) {alen += numlen(i); j += 2;}
					for (; j < ws; j++)	if (toUnsigned(buff[j]) < 240) alen += 8; // ignore delimiters width
					// Same fit test as onDraw; y moves to the next line before deciding whether a
					// leading number stays on the old one.
					if (x < width-5 && x-alen < 9 && width-5-alen >= 9) { // attempt to put current word in new line
						y += 24;
						// The whole word wraps: i steps back so the boundary byte is seen again at
						// the start of the new line.
						if ((buff[i] != 1 && buff[i] != 2) || x < numlen(i)+8 || p >= MAXPERLINE-1) {
							x = (width-5); p = 0;
							i--; // return back to look for next word
							continue;
						}
						// The number closes the old line; i++ skips its value byte.
						x = (width-5); p = 0; // the numeral closes the current line
						i++;
						continue;
					}
				}
				if (x == (width-5) && buff[i] == 32) continue; // no starting space in new line
				if (buff[i] == 1 || buff[i] == 2) {
					// Same checks as onDraw for a number: wrap if it doesn't fit in x or lineBuff
					// lacks two free bytes.
					if (x < numlen(i)+1 || p >= MAXPERLINE-1) {
						x = (width-5); y += 24; p = 0; i--;
						continue;
					}
					x -= numlen(i);
					i++; p += 2;
					if (x < 9 || p >= MAXPERLINE) {
						x = (width-5); y += 24; p = 0;
					}
					continue;
				}
				else if (buff[i] == 0) continue;
				// Every other byte, decorations included, takes one lineBuff slot.
				p++;
				if (toUnsigned(buff[i]) < 240) x -= 8; // ignore delimiters width
				if (x < 9 || p >= MAXPERLINE) {
					x = (width-5); y += 24; p = 0;
				}
			}
			// The page is full; if the terminator follows directly there is no next page to
			// record.
			if (buff[i+1] == 0) { soraPages[0] = k; return; }
			soraPages[++k] = i+1; // start offset of the next page
			// Later pages start at y = 6, without the top image.
			x = (width-5); y = 6; p = 0;
		}
	}
	// render glyphs on screen
	void drawLineBuff(Canvas cv, byte[] b, int p, int ext, int y) {
		// Draws b[0..p] right to left from x = width-5, first padding the line with filler bytes
		// at ext when ext > 0. b is onDraw's lineBuff of MAXPERLINE bytes and is changed in place.
		int i; short temp; int x = (width-5);
		// Trailing 0s and spaces are dropped, but a space right after a byte of 2 or less is a
		// number's value and is kept; p = -1, an empty line, draws nothing.
		for (; p >= 0 && (b[p] == 0 || (b[p] == ' ' && toUnsigned(b[p-1]) > 2)); p--); // skip trailing 0s and spaces
		if (p >= 0) {
			int n = 0;
			if (ext > 0) {
				// Counts the line's width in 8-px cells: one for a marker-1 number below 10, two
				// for other numbers, one per byte below 240.
				for (i = 0; i <= p; i++) {
					if (b[i] == 1 || b[i] == 2) {
						n += (b[i] == 1 && (toUnsigned(b[i + 1]) < 10)? 1 : 2);
						i++;
					}
					else if (toUnsigned(b[i]) < 240) n++; // ignore delimiters
				}
				// n becomes the free cells minus one. Example: width 240 gives 235>>3 = 29 cells,
				// so a 20-cell line gets n = 8 filler bytes, provided p+8 stays below MAXPERLINE
				// so the shifted bytes fit in b.
				n = (((width - 5) >> 3) - n - 1);
				if (n + p >= MAXPERLINE || n <= 0) n = 0;
				if (n > 0) {
					// Shifts b[ext..p] right by n, copying from the end so nothing is overwritten,
					// then fills the gap with code 212, which is (byte)-44 read unsigned.
					for (i = p; i >= ext; i--) b[i + n] = b[i];
					for (i = ext; i < ext + n; i++) b[i] = (byte)-44;
				}
			}
			// p+n is the last byte after padding; n is 0 when nothing was inserted.
			for (i = 0; i <= p + n; i++) {
				if (b[i] == 1) {
					anum_put2(cv, x, y, toUnsigned(b[i+1]));
					x -= (toUnsigned(b[i+1]) < 10? 8 : 16);
					i++;
				}
				else if (b[i] == 2) {
					anum_put2(cv, x, y, toUnsigned(b[i+1])+255);
					x -= 16;
					i++;
				}
				else {
					if (toUnsigned(b[i]) >= 240) { // decorations are drawn over the previous glyph
						temp = (short)toUnsigned(b[i]);
						// Each decoration code has its own offset; x has already moved past the
						// glyph it belongs to, so x+5..x+9 lands on that glyph, and a decoration
						// after code 250 is raised further.
						if (temp == 248 || temp == 243)
							fachar_put(cv, x+6, y+4, temp);
						else if (temp == 250)
							fachar_put(cv, x+9, y-3, temp);
						else if (i > 0 && temp != 240 && toUnsigned(b[i-1]) == 250)
							fachar_put(cv, x+5, y-6, temp);
						else if (temp == 246)
							fachar_put(cv, x+6, y-5, temp);
						else fachar_put(cv, x+6, y-4, temp);
					}
					else {
						fachar_put(cv, x, y, (short)toUnsigned(b[i]));
						x -= 8;
					}
				}
			}
		}
	}
	public void gotoBookmark(int bno) {
		// Bookmark n lives in the private preferences file BriraTecPref under keys curSora<n> and
		// cPage<n>; -1 means unset.
		SharedPreferences settings = getContext().getSharedPreferences("BriraTecPref", Context.MODE_PRIVATE);
		int sno = settings.getInt("curSora"+bno, -1);
		int page = settings.getInt("cPage"+bno, -1);
		if (sno >= 0 && sno <= 113 && page >= 0) {
			loadData(sno);
			// loadData may fail and leave another mode, and a saved page can exceed the page count
			// after a screen size change, so the page applies only when both checks pass;
			// otherwise cPage keeps whatever loadData left.
			if (displayMode == 2 && page <= soraPages[0]) cPage = page;
			invalidate();
		}
		else alertErr("Bookmark "+bno+" not set!");
	}
	public void setBookmark(int bno) {
		if (displayMode == 2) {
			SharedPreferences settings = getContext().getSharedPreferences("BriraTecPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("curSora"+bno, curSora);
			editor.putInt("cPage"+bno, cPage);
			// commit() writes synchronously; its result is ignored and the confirmation always
			// shows.
			editor.commit();
			alertInfo("Bookmark "+bno+" is set.");
		}
	}
	public void gotoStart() {
		// Acts only when the target differs from the current page, so repeated calls don't redraw.
		if (displayMode == 1 && indxpg != 0) {
			indxpg = 0;
			indxX = width - 7; oldX = indxX;
			indxY = 32; oldY = indxY;
			invalidate();
		}
		else if (displayMode == 2 && cPage != 0) {
			cPage = 0;
			invalidate();
		}
	}
	public void gotoEnd() {
		if (displayMode == 1 && indxpg != mindex[0]) {
			indxpg = (byte)mindex[0];
			indxY = indxFinalY; oldY = indxY;
			// On the last Main Index page the selector goes to the bottom row, in the left column
			// when there are two.
			indxX = (width >= TWOCOL? (width>>1)-7 : width-7); oldX = indxX;
			invalidate();
		}
		else if (displayMode == 2 && cPage != soraPages[0]) {
			cPage = soraPages[0];
			invalidate();
		}
	}
	public boolean inSora() {
		return (displayMode == 2);
	}
	public void gotoAya(int no) {
		// Ayah numbers 1..255 are stored as marker 1 plus the value, larger ones as marker 2 plus
		// value-255. Example: 286 searches for the pair 2, 31.
		if (no >= 1 && no <= 300) {
			byte f = 1;
			if (no > 255) {
				no -= 255; f = 2;
			}
			int i;
			// Steps one byte at a time but two at number markers, so a value byte equal to 1 or 2
			// is not taken for a marker; reaching the 0 terminator means this Sora has no such
			// Ayah.
			for (i = 0; (buff[i] != f) || (toUnsigned(buff[i+1]) != no); i += (buff[i] == 1 || buff[i] == 2 ? 2 : 1)) {
				if (buff[i] == 0) {
					alertErr("Invalid Ayah number.");
					return;
				}
			}
			// Finds the page holding offset i: the first k whose start exceeds i gives page k-1.
			// Example: soraPages = {2, 500, 1100} and i = 700 give cPage 1, while i = 1200 falls
			// through to the last page, 2.
			for (int k = 1; k <= soraPages[0]; k++)
				if (i < soraPages[k]) { cPage = (k-1 < 0 ? 0 : k-1); invalidate(); return; }
			cPage = soraPages[0]; invalidate(); return;
		}
		else alertErr("Invalid Ayah number.");
	}
	public void about() {
		alertInfo("Pocket Quran for Adnroid v"+ VERSION +"\nBy John Doe\nwww.reader-app.example");
	}
	/**
	 * Searches for the 0-terminated code sequence target and returns the hit count; all = true
	 * covers every Sora, otherwise only the one in buff. With a non-empty target both start
	 * resultsNo from 0.
	 */
	public int searchCmd(byte[] target, boolean all) {
		if (all) {
			searchAll(target);
		}
		else {
			searchCurrentSora(target);
		}
		return resultsNo;
	}
	/**
	 * Walks Soras 0..113 through fastLoadData, which leaves soraPages alone, then reloads the Sora
	 * that was open so buff again matches the pages built for it. Stops early at MAXRESULTS hits
	 * or at the first Sora that fails to load.
	 */
	void searchAll(byte[] target) {
		int savedSora = curSora;
		int oldDisplayMode = displayMode;
        boolean stop = false;
        // An empty target returns before resultsNo is reset, so the previous count is returned.
        if (target == null || target[0] == 0) return;
        resultsNo = 0;
        for (int i = 0; i<114 && !stop; i++) {
        	if (fastLoadData(i) == -1) break;
			searchCurrentSora2(target);
            if (resultsNo == MAXRESULTS) stop = true;
        }
		if (savedSora >= 0) fastLoadData(savedSora);
		curSora = savedSora;
		displayMode = oldDisplayMode;
	}
	/**
	 * Bytes match when equal, or when both are among 0xaf, 0xa5, 0xa7, 0xaa (175, 165, 167, 170),
	 * which the search treats as interchangeable.
	 */
	boolean match(byte X, byte Y) {
		return (X == Y || ((X == (byte)0xaf || X == (byte)0xa5 || X == (byte)0xa7 || X == (byte)0xaa) && (Y == (byte)0xaf || Y == (byte)0xa5 || Y == (byte)0xa7 || Y == (byte)0xaa)));
	}
	/**
	 * Appends each occurrence of target in buff to the result arrays without resetting resultsNo,
	 * so searchAll can collect across Soras. Bytes of 240 and up in buff are skipped during
	 * comparison, so a target without them still matches decorated text.
	 */
	void searchCurrentSora2(byte[] target) {
		int i = 0, sp, oi;
		byte tp;
        boolean stop;
        if (target == null || target[0] == 0) return;
		stop = false;
    	// The scan for the first target byte steps over number pairs, so it is not compared with a
    	// number's value byte.
    	while (!stop) {
			while (buff[i] != 0 && !match(buff[i], target[0])) i += (toUnsigned(buff[i])>2? 1 : 2);
			if (buff[i] == 0) break;
			// i moves one past the first matched byte; tp and sp then walk target and buff in
			// step.
			tp = 1; i++; sp = i;
			boolean stopInner = false;
			while (!stopInner && target[tp] != 0 && buff[sp] != 0) {
				if (toUnsigned(buff[sp]) >= 240) sp++;
				else if (! match(target[tp], buff[sp])) { stopInner = true; continue; }
				else {tp++; sp++;}
			}
			// A fully consumed target is a hit; after a mismatch, i already sits one past the
			// candidate start for the next scan.
			if (target[tp] == 0) {
				resultSora[resultsNo] = (short)curSora;
				resultIndex[resultsNo] = i;
				oi = sp = i;
				// The Ayah is the number pair after the match: i runs to the next byte of 2 or
				// less and its value byte is read, marker 2 adding 255.
				for (; toUnsigned(buff[i]) > 2; i++) {}
				resultAya[resultsNo++] = (short)(buff[i] == 1? toUnsigned(buff[i+1]) : toUnsigned(buff[i+1])+255);
				if (resultsNo >= MAXRESULTS) stop = true;
				// Resumes after the matched length (oi is one past its first byte) so overlapping
				// matches are not reported twice.
				i = oi + tp - 1;
			}
		}
	}
	/**
	 * Single-Sora search starts from zero results; only searchCurrentSora2 accumulates.
	 */
	void searchCurrentSora(byte[] target) { resultsNo = 0; searchCurrentSora2(target); }
	// draw Sora name at given position
	int writeSoraName(Canvas cv, int x, int y, int num) {
		// Draws name num right to left from x in 8-px steps and returns the x just left of the
		// name, where the next item can go.
		for (int i = pSoraName[num]; qindex[i] != '*' && qindex[i] != 0; i++) {
			fachar_put(cv, x, y, contxt(i, qindex, null));
			x -= 8;
		}
		return x;
	}
	/**
	 * Opens a search result: indx is a buff offset from resultIndex, mapped to its page as in
	 * gotoAya(int) after loadData has page offsets for this Sora.
	 */
	public void gotoAya(int sora, int indx) {
		loadData(sora);
		for (int k = 1; k <= soraPages[0]; k++)
			if (indx < soraPages[k]) { cPage = (k-1 < 0 ? 0 : k-1); invalidate(); return; }
		cPage = soraPages[0]; invalidate();
	}
	@Override
	public boolean onTouchEvent(MotionEvent m) {
		if (m.getAction() == MotionEvent.ACTION_DOWN) { // click-down
			int x = (int)m.getX(), y = (int)m.getY();
			if (displayMode == 1) {
				// Taps above the list, below the last row, at the right edge, or below the last
				// name on the final page are consumed and ignored.
				if (y < 32 || y > indxLastY + 15 || x > width - 8 || (indxpg == mindex[0] && y > indxFinalY + 15)) return true;
				// Also ignored are x between width/2-8 and width-104 and between 0 and
				// width/2-104; at width 240 that means 112 < x < 136 and 0 < x < 16.
				if ((x > (width>>1)-8 && x < width-104) || (x > 0 && x < (width>>1)-104)) return true;
				indxX = (x < width>>1 && width >= TWOCOL) ? (width>>1)-7 : width-7;
				// y snaps down to its 16-px row, so y = 75 gives indxY = 64; sno then follows as
				// for the Enter key.
				indxY = (y>>4)<<4;
				int sno;
				if (width >= TWOCOL) sno = ((indxY-32)>>3)+1 - (indxX > (width>>1)-7? 1 : 0) + (indxpg * sorasPerPage);
				else sno = ((indxY-32)>>4) + (indxpg * sorasPerPage);
				loadData(sno);
				invalidate();
				return true;
			}
			else if (displayMode == 0) {
				displayMode = 1; // to Main Index
				invalidate();
				return true;
			}
			else if (displayMode == 2) {
				if (y >= height) return true;
				if (y >= height - 17) { // click on the footer
					displayMode = 1; // to Main Index
					invalidate();
					return true;
				}
				// The lower half pages forward and the upper half back, crossing into the next or
				// previous Sora as the arrow keys do.
				if (y >= height/2) {
					if (cPage < soraPages[0]) { // next page
						cPage++;
						invalidate();
					}
					else if (curSora < 113) { // next Sora
						loadData(curSora+1);
						invalidate();
					}
					return true;
				}
				else {
					if (cPage > 0) { // try to display prev page
						cPage--;
						invalidate();
					}
					else if (curSora > 0) { // load prev Sora
						loadData(curSora-1);
						if (cPage < soraPages[0]) cPage = soraPages[0];
						invalidate();
					}
					return true;
				}			
			}
		}
		// Other actions, such as moves and releases, get View's default handling.
		return super.onTouchEvent(m);
	}
}
