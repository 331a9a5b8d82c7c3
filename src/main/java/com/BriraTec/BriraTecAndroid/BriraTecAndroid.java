/*
 * Runs a single screen that swaps between three layouts: the main reading view, a search input
 * panel and a results list. activityMode records which one is showing, and switchView is the only
 * place that changes it. A search runs on a worker thread. When it finishes, the worker posts to
 * handler, which reads the result count left in pqv, reports it and opens the results list. The
 * options menu appears only while the main view is up, so the menu actions below always start from
 * mode 0.
 */
package com.BriraTec.BriraTecAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class BriraTecAndroid extends Activity {

    /**
     * Holds the main view, the search state and the bookmarks. Both the search panel and the
     * results list are handed this same instance.
     */
    private BriraTecView pqv;
    /**
     * Kept as a field because the Goto Aya dialog's button listener reads its text after the
     * method that built it has returned.
     */
    private EditText eText;
    /**
     * Created in the search click and dismissed in handler, so a message must never reach handler
     * unless a search has shown this dialog first.
     */
    private ProgressDialog pd;
    /**
     * 0 means the main view, 1 the search input and 2 the results list. It is set only by
     * switchView.
     */
    private int activityMode = 0;
    
    View.OnClickListener mSearchListener = new View.OnClickListener() {
    	public void onClick(View v) {
    	        	
    		final SearchInput si = findViewById(R.id.si);
    		final byte[] target = si.getText();
    		// A zero first byte counts as no input: the panel closes and no search thread starts.
    		if (target[0] == 0) {
    			switchView(0);
    		} else {
    	    	// The dialog is indeterminate and blocks input until handler dismisses it.
    	    	pd = ProgressDialog.show(BriraTecAndroid.this, "Searching...", "Please wait...", true);
    	    	ResultsView rv = findViewById(R.id.rv);
    			// Clears the list's old selection, offset and scroller so that the new results
    			// start from the top.
    			rv.reset();
    			
        		(new Thread() {
        			public void run() {
        	    		// Runs off the UI thread and fills pqv's result fields. It reads si.all
        	    		// from this thread as well.
        	    		pqv.searchCmd(target, si.all);
        				// messaging back
        	    		handler.sendEmptyMessage(0); // dummy message
        			}
        		}).start();
    		}
    	}
    };
    
    View.OnClickListener mCloseListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Shared by the Cancel button, the Back key in the results list and gotoSelected. All
    		// of them return to the main view.
    		switchView(0);
    	}
    };

    // in event of search thread finshed searching
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
    	  pd.dismiss();
          if (pqv.resultsNo == 0) {
        	  alertInfo("Not found!");
           } else {
        	  // show # of results
        	  if (pqv.resultsNo == BriraTecView.MAXRESULTS) {
        		  alertInfo("Too many matches. The first 200 will be shown..");
        	  } else {        		  
        		  // Example: 1 gives "Found 1 match." and 7 gives "Found 7 matches.".
        		  alertInfo("Found " + pqv.resultsNo + (pqv.resultsNo==1 ? " match." : " matches."));
        	  }
        	  switchView(2); // show results
           }
       }
    };
    
    /** Called when the activity is first created. */
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        pqv = findViewById(R.id.pq);
        LinearLayout siLayout = findViewById(R.id.si_layout);
        LinearLayout rvLayout = findViewById(R.id.rv_layout);
        // Hides the search and results layouts so that the screen agrees with the starting
        // activityMode of 0.
        siLayout.setVisibility(View.GONE);
        rvLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids given here are the values that onOptionsItemSelected switches on.
        // setShortcut takes a numeric key and then a letter key.
        menu.add(Menu.NONE, 1, Menu.NONE, "Search").setShortcut('5', 's').setIcon(android.R.drawable.ic_menu_search);  
        menu.add(Menu.NONE, 2, Menu.NONE, "Search Sora").setIcon(android.R.drawable.ic_menu_search);
        menu.add(Menu.NONE, 3, Menu.NONE, "Last Search").setShortcut('9', 'l').setIcon(android.R.drawable.ic_menu_view);
        menu.add(Menu.NONE, 6, Menu.NONE, "Goto Aya").setShortcut('7', 'g').setIcon(android.R.drawable.ic_menu_directions);  
        menu.add(Menu.NONE, 7, Menu.NONE, "Goto Bookmark").setIcon(android.R.drawable.ic_menu_upload);
        menu.add(Menu.NONE, 8, Menu.NONE, "Save Bookmark").setIcon(android.R.drawable.ic_menu_save);
        menu.add(Menu.NONE, 9, Menu.NONE, "Goto Start");
        menu.add(Menu.NONE, 10, Menu.NONE, "Goto End");
        menu.add(Menu.NONE, 0, Menu.NONE, "About").setIcon(android.R.drawable.ic_menu_info_details);  
        menu.add(Menu.NONE, 100, Menu.NONE, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from showing while the search panel or the results list
        // is up.
        return activityMode == 0;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 100:
                finish();
                // The activity is finishing, so the selection is reported as unhandled.
                return false;
            case 0:
            	pqv.about();
                return true;
            case 8:
            { 
            	CharSequence[] choices = {"Save Bookmark 1", "Save Bookmark 2", "Save Bookmark 3"};
            	new AlertDialog.Builder(this)
                	.setTitle("Save Bookmark")
                	.setItems(choices, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int bno) {
                			// The dialog passes item positions 0 to 2, which are shifted to
                			// bookmark numbers 1 to 3.
                			pqv.setBookmark(bno + 1);
                		}
                	})
                	.show();
                return true;
            }
            case 1:
            { 
            	switchView(1);
            	SearchInput si = findViewById(R.id.si);
            	// Opens the full search. The Sora-only search below passes false in the same place
            	// and is offered only when pqv.inSora() holds.
            	si.setPQV(pqv, true, mCloseListener);
                return true;
            }
            case 2: 
            	if (!pqv.inSora()) {
            		alertInfo("Choose a Sora first.");
            	} else {
	            	switchView(1);
	            	SearchInput si = findViewById(R.id.si);
	            	si.setPQV(pqv, false, mCloseListener);
            	}
                return true;
            case 3:
                // show last search results
            	if (pqv.resultsNo < 1) {
            		alertInfo("There are no results.");
            	} else {
            		switchView(2);
            	}
                return true;
            case 6:
            	if (!pqv.inSora()) {
            		alertInfo("Choose a Sora first."); 
                } else {
                	// alert prompt requesting Aya no, then throws to pqv
                	eText = new EditText(this);
                    // The two false arguments allow no sign and no decimal point, so only the
                    // digits 0 to 9 can be typed.
                    eText.setKeyListener(DigitsKeyListener.getInstance(false, false));
                    InputFilter[] FilterArray = new InputFilter[1];
                    // With at most three digits, the largest number that can be entered is 999.
                    FilterArray[0] = new InputFilter.LengthFilter(3); // satisfies longest sora handling requirement...
                    eText.setFilters(FilterArray);
                	new AlertDialog.Builder(this) 
	                .setTitle("Goto Aya")
	                .setMessage("Enter Aya number:")
	                .setIcon(R.drawable.icon)
	                .setView(eText)
	                .setPositiveButton("Goto", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface d, int b) {  
	                        d.dismiss();
	                        int no = 0;
	                        // Empty input throws NumberFormatException, which is swallowed, so
	                        // gotoAya receives 0.
	                        try { no = Integer.parseInt(eText.getText().toString()); } catch (Exception e) { }
	                        pqv.gotoAya(no);
	                     }  
	                })
	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
	                	public void onClick(DialogInterface d, int b) {  
	                		d.cancel();
	                 	}  
	                })
	                .show();
                }
                
                return true;
            case 7: 
            {
            	// alert prompt with bookmark no's
            	CharSequence[] choices = {"Goto Bookmark 1", "Goto Bookmark 2", "Goto Bookmark 3"};
                new AlertDialog.Builder(this)
                    .setTitle("Goto Bookmark")
                    .setItems(choices, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int bno) {
                        	// Same mapping as Save Bookmark: item positions 0 to 2 become bookmark
                        	// numbers 1 to 3.
                        	pqv.gotoBookmark(bno+1);
                        }
                    })
                    .show();
                return true;
            }
            case 9:
            	pqv.gotoStart(); // throws to pqv
            	return true;
            case 10:
            	pqv.gotoEnd(); // throws to pqv
            	return true;
        }
        
        return false;
    }
    
    /**
     * Shows a message with a single OK button. The button's listener is empty, and pressing it
     * just closes the dialog.
     */
    private void alertInfo(CharSequence msg) {
    	new AlertDialog.Builder(this)
        .setTitle("Pocket Quran")
        .setMessage(msg)
        .setIcon(R.drawable.icon)
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface d, int b) {  }  
         })
        .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	boolean retval;
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_SEARCH: 
    		// When the search panel is already open, false lets the key go on to normal handling
    		// instead of opening the panel again.
    		if (activityMode == 1) {
    			retval = false;
    		} else {
    			switchView(1);
    			SearchInput si = findViewById(R.id.si);
    			si.setPQV(pqv, true, mCloseListener);
    			retval = true;
    		}
    		break;
    	default:
    		// Any other key goes to Activity's default handling.
    		retval = super.onKeyDown(keyCode, msg);
    	}
    	return retval;
    }

    /**
     * Accepts 0, 1 or 2 and changes nothing for any other value. Each branch sets the mode and
     * then shows exactly one of the three layouts.
     */
    private void switchView(int which) {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        LinearLayout siLayout = findViewById(R.id.si_layout);
        LinearLayout rvLayout = findViewById(R.id.rv_layout);
        
        if (which == 0) {
        	activityMode = 0;
        	siLayout.setVisibility(View.GONE);
        	rvLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
        else if (which == 1) {
        	activityMode = 1;
        	mainLayout.setVisibility(View.GONE);
        	rvLayout.setVisibility(View.GONE);
            siLayout.setVisibility(View.VISIBLE);

            // The Search and Cancel buttons are wired each time the panel opens, not once in
            // onCreate.
            Button button = findViewById(R.id.search);
    		button.setOnClickListener(mSearchListener); 
     		button = findViewById(R.id.cancel);
     		button.setOnClickListener(mCloseListener);
        }
        else if (which == 2) {
        	activityMode = 2;
        	mainLayout.setVisibility(View.GONE);
        	siLayout.setVisibility(View.GONE);
            rvLayout.setVisibility(View.VISIBLE);

            ResultsView rv = findViewById(R.id.rv);
            // Hands the list the current pqv on every switch, so that it sizes its scroller
            // against the latest resultsNo.
            rv.setPQV(pqv, mCloseListener);
        }
    }

}
