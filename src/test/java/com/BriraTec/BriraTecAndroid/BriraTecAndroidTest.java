/*
 * Drives the BriraTecAndroid activity under Robolectric the way a user would, with key presses,
 * options-menu picks and touches. It checks the outcome through the visible layout, rendered
 * pixels, dialog texts and private fields of BriraTecView read by reflection. Every input helper
 * ends by idling the main looper, so work the activity posts has run before the next assertion.
 * Each test must call start() first, because the activity and view fields are set only there;
 * calling it again replaces them with a fresh activity.
 */
package com.BriraTec.BriraTecAndroid;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each job of JOBS.md as a user does it: keys and the menu through the activity, touches on views. */
@RunWith(RobolectricTestRunner.class)
public class BriraTecAndroidTest {
    // Placeholder colours of the splash and bismillah images, and the scroller's thumb.
    private static final int SPLASH = 0xff40b040, BISM = 0xffa060d0, THUMB = 0xff000080;
    // Keys of the on-screen keyboard, row * 12 + column.
    private static final int K195 = 13, K220 = 16, K232 = 14, K175 = 17, K224 = 19, K164 = 26, DELETE = 23;

    /**
     * Null until start() runs, so every helper that uses the activity or view needs start() first.
     */
    private BriraTecAndroid a;
    private BriraTecView pq;

    private void start() {
        a = Robolectric.buildActivity(BriraTecAndroid.class).setup().get();
        pq = a.findViewById(R.id.pq);
        idle();
    }

    private static void idle() {
        // Runs every task due on the main looper; without it, work posted by key, touch or dialog
        // handling would not have happened yet when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int code) {
        // Down and up both go through the activity, so its own key handling sees a complete press,
        // the MENU key included.
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
        idle();
    }

    private void touch(int id, int x, int y) {
        View v = a.findViewById(id);
        // Down and up at one point, in the view's own coordinates, make a tap with no movement.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the options menu with the MENU key and picks an item; false when the menu won't open. */
    private boolean menu(int id) {
        key(KEYCODE_MENU);
        // The return tells whether the item's action ran; startShowsSplashInReader expects false
        // once the search input layout is shown.
        boolean opened = a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
        return opened;
    }

    private static AlertDialog dialog() {
        // ProgressDialog extends AlertDialog, so the progress shown by search() also counts as the
        // latest dialog; the result is null when no dialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private int shown() {
        // Indexes 0, 1 and 2 stand for the main, search input and results layouts; -1 means none
        // is visible, and two visible at once fails the test.
        int[] layouts = {R.id.main_layout, R.id.si_layout, R.id.rv_layout};
        int which = -1;
        for (int i = 0; i < 3; i++) {
            if (a.findViewById(layouts[i]).getVisibility() == View.VISIBLE) {
                assertEquals("one layout at a time", -1, which);
                which = i;
            }
        }
        return which;
    }

    private int pixel(int x, int y) {
        // Draws the whole view into a fresh bitmap of its current size, so the view must already
        // be laid out with a non-zero size.
        Bitmap b = Bitmap.createBitmap(pq.getWidth(), pq.getHeight(), Bitmap.Config.ARGB_8888);
        pq.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private int get(String field) {
        // Boxing through Number lets a field of any numeric type come back as an int.
        return ((Number) ReflectionHelpers.getField(pq, field)).intValue();
    }

    private int mode() {
        return get("displayMode");
    }

    private int lastPage() {
        // soraPages[0] is the index of the open Sora's last page; the entries after it are the
        // byte offsets where pages 1, 2 and on begin, as pageOf reads them.
        return ((int[]) ReflectionHelpers.getField(pq, "soraPages"))[0];
    }

    /** From the splash, opens Sora 2 (left column, first row). */
    private void openSora2() {
        // Down enters the index on its first row, left picks that row's left column and centre
        // opens it; curSora counts from zero.
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_CENTER);
        assertEquals(1, get("curSora"));
    }

    private void type(int... keys) {
        // The keyboard is 316 px wide and centred, with 12 keys of 26 by 36 px per row starting 21
        // px down, and each tap lands 13 px in and 16 px down a key. For K195 = 13 (row 1, column
        // 1), the tap is at x = offset + 39, y = 73.
        int offset = (a.findViewById(R.id.si).getWidth() - 316) / 2;
        for (int k : keys) {
            touch(R.id.si, offset + (k % 12) * 26 + 13, 21 + (k / 12) * 36 + 16);
        }
    }

    /** Presses Search, waits for the search thread, then runs what it posted. */
    private void search() throws InterruptedException {
        a.findViewById(R.id.search).performClick();
        assertTrue(dialog() instanceof ProgressDialog);
        // Polls up to 2000 times at 5 ms, about ten seconds, idling each time so the result posted
        // by the search thread can run and replace the progress dialog.
        for (int i = 0; i < 2000 && dialog() instanceof ProgressDialog; i++) {
            Thread.sleep(5);
            idle();
        }
    }

    @Test
    public void startShowsSplashInReader() {
        start();
        for (int id : new int[] {R.id.pq, R.id.si, R.id.search, R.id.cancel, R.id.rv}) {
            assertNotNull(a.findViewById(id));
        }
        assertEquals(0, shown());
        assertEquals(0, mode());
        assertNull("images and 0.dat load without an error", dialog());
        assertEquals(SPLASH, pixel(pq.getWidth() / 2, pq.getHeight() / 2));
        assertTrue(menu(9));
        key(KEYCODE_SEARCH);
        assertFalse(menu(9));
    }

    @Test
    public void indexMovesSelectorAndSwitchesColumn() {
        start();
        touch(R.id.pq, 100, 100);
        // A touch on the splash switches to the index, display mode 1.
        assertEquals(1, mode());
        assertEquals("two columns of 27 rows", 54, get("sorasPerPage"));
        key(KEYCODE_DPAD_DOWN);
        // Index rows are 16 px apart, with the first at indxY 32; the left and right columns sit
        // at indxX 153 and 313.
        assertEquals(48, get("indxY"));
        key(KEYCODE_DPAD_LEFT);
        assertEquals(153, get("indxX"));
        key(KEYCODE_DPAD_RIGHT);
        assertEquals(313, get("indxX"));
        key(KEYCODE_DPAD_UP);
        assertEquals(32, get("indxY"));
    }

    @Test
    public void indexPagesAndWrapsAtBothEnds() {
        start();
        key(KEYCODE_DPAD_DOWN);
        // The first down only enters the index, so this up starts from the first row and wraps.
        key(KEYCODE_DPAD_UP);
        assertEquals("up from the first row wraps to the last page", 2, pq.indxpg);
        // Pages 0 and 1 hold 54 Soras each, so the last page has only 3 rows and the wrap lands on
        // its third, at 32 + 2 * 16 = 64.
        assertEquals(64, get("indxY"));
        key(KEYCODE_DPAD_DOWN);
        assertEquals("down from the last row wraps to the first page", 0, pq.indxpg);
        // Twenty-seven steps from row 0 run past row 26 onto page 1; the up that follows returns
        // to row 26, at 32 + 26 * 16 = 448.
        for (int i = 0; i < 27; i++) key(KEYCODE_DPAD_DOWN);
        assertEquals(1, pq.indxpg);
        assertEquals(32, get("indxY"));
        key(KEYCODE_DPAD_UP);
        assertEquals(0, pq.indxpg);
        assertEquals(448, get("indxY"));
        key(KEYCODE_ENTER);
        // In two columns, row r holds Sora 2r on the right and 2r + 1 on the left, counted from
        // zero, so row 26 on the right gives 52; the touches in later tests follow the same rule.
        assertEquals("last row of page 0, right column", 52, get("curSora"));
    }

    @Test
    @Config(qualifiers = "w160dp-h300dp")
    public void narrowIndexHasOneColumn() {
        start();
        key(KEYCODE_DPAD_DOWN);
        // At 160 dp only one column of 16 rows fits, and row r opens Sora r.
        assertEquals(16, get("sorasPerPage"));
        key(KEYCODE_DPAD_LEFT);
        assertEquals("no second column", 153, get("indxX"));
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_ENTER);
        assertEquals(2, get("curSora"));
    }

    @Test
    public void openSoraByKeyOrTouch() {
        start();
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_CENTER);
        assertTrue(pq.inSora());
        assertEquals(3, get("curSora"));
        assertEquals(0, get("cPage"));
        // The top centre shows the bismillah image and the top-left corner the scroller thumb,
        // both in placeholder colours.
        assertEquals(BISM, pixel(pq.getWidth() / 2, 15));
        assertEquals("page scroller", THUMB, pixel(3, 4));
        // Enter leaves the Sora for the index, where x 250 falls in the right column and x 100 in
        // the left.
        key(KEYCODE_ENTER);
        touch(R.id.pq, 250, 100);
        assertEquals("right column, fifth row", 8, get("curSora"));
        assertNotEquals("no bismillah on Sora 9", BISM, pixel(pq.getWidth() / 2, 15));
        key(KEYCODE_BACK);
        touch(R.id.pq, 100, 75);
        assertEquals("left column, third row", 5, get("curSora"));
    }

    @Test
    public void pageThroughSoraAndBackToIndex() {
        start();
        openSora2();
        assertTrue(lastPage() >= 2);
        // Down or a touch in the lower half moves forward a page; right or a touch in the upper
        // half moves back.
        key(KEYCODE_DPAD_DOWN);
        assertEquals(1, get("cPage"));
        touch(R.id.pq, 100, 300);
        assertEquals(2, get("cPage"));
        key(KEYCODE_DPAD_RIGHT);
        assertEquals(1, get("cPage"));
        touch(R.id.pq, 100, 100);
        assertEquals(0, get("cPage"));
        key(KEYCODE_ENTER);
        assertEquals(1, mode());
        key(KEYCODE_ENTER);
        assertEquals(2, mode());
        touch(R.id.pq, 100, pq.getHeight() - 5);
        assertEquals("a touch on the footer", 1, mode());
        // Richly marked text fills lineBuff before the line is full: 37 cells and 52 marks, then
        // a number joined to words of 3 letters with 3 marks each.
        key(KEYCODE_ENTER);
        // The buffer starts with 20 groups of byte 192 followed by three 241 marks for groups 0 to
        // 11 and two for the rest. Spaces come before group 2 and groups 4 to 19, then bytes 1 and
        // 5. After that come 13-byte words of three 192 letters, each with three marks.
        byte[] text = new byte[5000];
        int n = 0;
        for (int g = 0; g < 20; g++) {
            if (g == 2 || g > 3) text[n++] = 32;
            text[n++] = (byte) 192;
            for (int k = g < 12 ? 3 : 2; k > 0; k--) text[n++] = (byte) 241;
        }
        text[n++] = 1;
        text[n++] = 5;
        // Each pass writes 13 bytes, so n stops below 4980 + 13 = 4993 and never runs past the
        // 5000-byte array; the bytes after it stay zero.
        while (n < 4980) {
            for (int k = 0; k < 12; k++) text[n++] = (byte) (k % 4 == 0 ? 192 : 241);
            text[n++] = 32;
        }
        // Replaces the shared static buffer, then buildIndex recomputes soraPages for it, so
        // lastPage() and paging follow the new text.
        ReflectionHelpers.setStaticField(BriraTecView.class, "buff", text);
        pq.buildIndex();
        int all = 0, marks[] = {0};
        for (byte b : text) all += b == (byte) 241 ? 1 : 0;
        // Draws nothing and only counts draws of offScreenImage[81], the image picked by byte 241
        // minus 160.
        Canvas counter = new Canvas(Bitmap.createBitmap(pq.getWidth(), pq.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap b, float x, float y, Paint p) {
                if (b == pq.offScreenImage[241 - 160]) marks[0]++;
            }
        };
        // Draws pages 0 to lastPage() - 1, stepping down after each, and the draw after the loop
        // covers the last page, so a mark that is dropped or drawn twice changes the total.
        for (int page = 0; page < lastPage(); page++) {
            pq.draw(counter);
            key(KEYCODE_DPAD_DOWN);
        }
        pq.draw(counter);
        assertEquals("every mark is drawn on some page", all, marks[0]);
    }

    @Test
    public void pagingCrossesSoras() {
        start();
        openSora2();
        int last = lastPage();
        // Item 10 goes to the last page; from there, left opens the next Sora at page 0, and up
        // from page 0 returns to the previous Sora's last page.
        menu(10);
        key(KEYCODE_DPAD_LEFT);
        assertEquals(2, get("curSora"));
        assertEquals(0, get("cPage"));
        key(KEYCODE_DPAD_UP);
        assertEquals(1, get("curSora"));
        assertEquals(last, get("cPage"));
        key(KEYCODE_DPAD_CENTER);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_CENTER);
        // This touch asks for the page before page 0 of the first Sora, so Sora and mode stay the
        // same.
        touch(R.id.pq, 100, 100);
        assertEquals("nothing before Sora 1", 0, get("curSora"));
        assertEquals(2, mode());
    }

    @Test
    public void searchAllSorasFromTheKeyboard() throws Exception {
        start();
        key(KEYCODE_SEARCH);
        assertEquals(1, shown());
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_ENTER);
        type(K195, K175, DELETE);
        search();
        assertEquals("Sora 36's name", "Found 83 matches.", message());
        assertEquals(2, shown());
        assertEquals(83, pq.resultsNo);
        // Index 82 is the last of the 83 matches.
        assertEquals(35, pq.resultSora[82]);
        assertEquals(83, pq.resultAya[82]);
    }

    @Test
    public void searchOutcomes() throws Exception {
        start();
        assertTrue(menu(1));
        type(K175);
        search();
        // A single letter matches more than 200 times, so the results stop at 200.
        assertEquals("Too many matches. The first 200 will be shown..", message());
        assertEquals(200, pq.resultsNo);
        key(KEYCODE_BACK);
        assertEquals(0, shown());
        menu(1);
        type(DELETE, K195, K232);
        search();
        assertEquals("Not found!", message());
        // With no match, the input layout stays shown.
        assertEquals(1, shown());
    }

    @Test
    public void emptyCancelOrBackLeaveSearch() {
        start();
        menu(1);
        // With nothing typed, Search shows no progress dialog and returns to the main layout.
        a.findViewById(R.id.search).performClick();
        assertEquals(0, shown());
        assertNull("no search for empty input", dialog());
        menu(1);
        a.findViewById(R.id.cancel).performClick();
        assertEquals(0, shown());
        key(KEYCODE_SEARCH);
        key(KEYCODE_BACK);
        assertEquals(0, shown());
        assertFalse(a.isFinishing());
    }

    @Test
    public void searchSoraNeedsAnOpenSora() throws Exception {
        start();
        // Item 2 searches only the open Sora, so it warns when none is open; by the 2r + 1 rule,
        // the left column at y 310 is row 17, Sora 35.
        menu(2);
        assertEquals("Choose a Sora first.", message());
        key(KEYCODE_DPAD_DOWN);
        touch(R.id.pq, 100, 310);
        assertEquals(35, get("curSora"));
        menu(2);
        assertEquals(1, shown());
        type(K232);
        search();
        assertEquals("this letter stands 891 times in all Soras", "Found 83 matches.", message());
    }

    @Test
    public void resultsOpenTheMatchPage() throws Exception {
        start();
        key(KEYCODE_SEARCH);
        type(K175, K220, K224, K195, K175, K164);
        search();
        assertEquals("Sora 4's name", "Found 176 matches.", message());
        ResultsView rv = a.findViewById(R.id.rv);
        key(KEYCODE_DPAD_DOWN);
        // selY is the selected row's offset on the page, 16 px per result row.
        assertEquals(16, rv.selY);
        key(KEYCODE_DPAD_UP);
        // After the up returns to the top, 87 downs cross three pages of 29 rows, so iOffset is
        // the first result shown and the selector is on that page's first row.
        for (int i = 0; i < 3 * 29; i++) key(KEYCODE_DPAD_DOWN);
        assertEquals("a page holds 29 rows", 87, rv.iOffset);
        assertEquals(0, rv.selY);
        key(KEYCODE_DPAD_CENTER);
        assertEquals(0, shown());
        assertEquals(3, get("curSora"));
        // Opening a result shows the reader at the page holding the match's byte offset,
        // resultIndex.
        assertEquals(pageOf(pq.resultIndex[87]), get("cPage"));
        assertTrue(get("cPage") > 0);
        menu(3);
        // The results reopen at the same offset, and a touch at y 40 picks row 40 / 16 = 2, so
        // result 87 + 2 = 89 opens.
        touch(R.id.rv, 100, 40);
        assertEquals(0, shown());
        assertEquals(pageOf(pq.resultIndex[89]), get("cPage"));
        menu(3);
        key(KEYCODE_BACK);
        assertEquals(0, shown());
    }

    private int pageOf(int index) {
        int[] pages = ReflectionHelpers.getField(pq, "soraPages");
        // Advances while the next page starts at or before index; with soraPages {2, 400, 900},
        // offset 500 gives page 1 and offset 950 gives page 2.
        int page = 0;
        while (page < pages[0] && pages[page + 1] <= index) page++;
        return page;
    }

    @Test
    public void resultsPagingClampsAtBothEnds() throws Exception {
        start();
        key(KEYCODE_SEARCH);
        type(K175);
        search();
        ResultsView rv = a.findViewById(R.id.rv);
        key(KEYCODE_DPAD_UP);
        assertEquals(0, rv.selY);
        for (int i = 0; i < 7 * 29; i++) key(KEYCODE_DPAD_DOWN);
        // 203 downs would pass the 200 results, so the offset is held at 200 - 29 = 171 and the
        // selector stops on row 28.
        assertEquals("the last page is full", 171, rv.iOffset);
        assertEquals(28 * 16, rv.selY);
        // The first 28 ups reach result 171, and the other 146 step back to result 25; the offset
        // cannot go below 0, so result 25 sits on row 25.
        for (int i = 0; i < 28 + 5 * 29 + 1; i++) key(KEYCODE_DPAD_UP);
        assertEquals(0, rv.iOffset);
        assertEquals("result 25, just above the old top, stays selected", 25 * 16, rv.selY);
    }

    @Test
    public void lastSearchShowsResultsAgain() throws Exception {
        start();
        menu(3);
        assertEquals("There are no results.", message());
        menu(1);
        type(K232, K195);
        search();
        key(KEYCODE_BACK);
        menu(3);
        assertEquals(2, shown());
    }

    private void gotoAya(String number) {
        // Item 6 asks for an Aya number in a dialog whose view is an EditText; its positive button
        // applies the number.
        menu(6);
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(number);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void gotoAyaShowsItsPage() {
        start();
        menu(6);
        assertEquals("Choose a Sora first.", message());
        openSora2();
        gotoAya("100");
        assertEquals("Aya 100 of Sora 2 begins at byte 997", pageOf(997), get("cPage"));
        assertTrue(get("cPage") > 0);
    }

    @Test
    public void gotoAyaRules() {
        start();
        openSora2();
        gotoAya("286");
        assertEquals("marker 2, then 31", lastPage(), get("cPage"));
        // Empty input, 0, and numbers past 286 for Sora 2 all get the same warning.
        for (String bad : new String[] {"0", "", "999", "287"}) {
            gotoAya(bad);
            assertEquals(bad, "Invalid Ayah number.", message());
        }
    }

    @Test
    public void saveBookmark() {
        start();
        openSora2();
        key(KEYCODE_DPAD_DOWN);
        menu(8);
        // Items count from zero, so item 1 sets bookmark 2 at the current Sora and page.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("Bookmark 2 is set.", message());
    }

    @Test
    public void gotoBookmarkReopensSoraAndPage() {
        start();
        // Number keys jump to a bookmark; one that is not set only gets a warning.
        key(KEYCODE_1);
        assertEquals("Bookmark 1 not set!", message());
        openSora2();
        key(KEYCODE_DPAD_DOWN);
        menu(8);
        shadowOf(dialog()).clickOnItem(2);
        // The bookmark saved on the old activity is still found on the new one.
        start();
        menu(7);
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals(1, get("curSora"));
        assertEquals(1, get("cPage"));
        // Up returns to page 0 and enter leaves for the index, so key 3 must reopen bookmark 3 at
        // its saved page.
        key(KEYCODE_DPAD_UP);
        key(KEYCODE_ENTER);
        key(KEYCODE_3);
        assertEquals(2, mode());
        assertEquals(1, get("cPage"));
    }

    @Test
    public void gotoStartAndEnd() {
        start();
        key(KEYCODE_DPAD_DOWN);
        // Items 10 and 9 go to the end and the start: in the index, the last row of the last page
        // and the first row of page 0; in a Sora, its last and first pages.
        menu(10);
        assertEquals(2, pq.indxpg);
        assertEquals(64, get("indxY"));
        assertEquals(153, get("indxX"));
        menu(9);
        assertEquals(0, pq.indxpg);
        assertEquals(32, get("indxY"));
        key(KEYCODE_DPAD_LEFT);
        key(KEYCODE_DPAD_CENTER);
        menu(10);
        assertEquals(lastPage(), get("cPage"));
        menu(9);
        assertEquals(0, get("cPage"));
    }

    @Test
    public void aboutShowsVersion() {
        start();
        menu(0);
        assertTrue(message().contains("v0.91b"));
    }

    @Test
    public void exitFinishes() {
        start();
        // Item 100 exits, finishing the activity.
        menu(100);
        assertTrue(a.isFinishing());
    }
}
