// Stand-in for com.actionbarsherlock.view.Menu (ActionBarSherlock), written for this project; not the original library.
package com.actionbarsherlock.view;

public interface Menu {
}
