// Stand-in for com.actionbarsherlock.view.MenuItem (ActionBarSherlock), written for this project; not the original library.
package com.actionbarsherlock.view;

public interface MenuItem {
    int getItemId();
}
