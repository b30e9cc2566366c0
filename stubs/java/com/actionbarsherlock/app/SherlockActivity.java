// Stand-in for com.actionbarsherlock.app.SherlockActivity (ActionBarSherlock), written for this project;
// not the original library. A plain Activity: the Sherlock action bar itself is not reproduced here.
package com.actionbarsherlock.app;

public class SherlockActivity extends android.app.Activity {

    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        return false;
    }
}
