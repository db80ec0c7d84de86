/*
 * Base for the app's screens. onCreate sets the layout through the subclass's setContentView, then
 * makes the layout's toolbar the action bar and shows the Up arrow when isParentReachable allows
 * it. onOptionsItemSelected handles Up by starting the first class of getParentClassNamesArray
 * with CLEAR_TOP and finishing this screen. Subclasses give the layout, toolbar and parent answers
 * through the abstract methods.
 */
package com.telretra.wahiliaudiobible;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screens: sets the screen's layout, makes its toolbar the action bar and takes Up to
 * the parent screen, the first one in R.array.activity_000_classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Controls both the Up arrow shown in onCreate and the Up handling in onOptionsItemSelected.
     */
    protected abstract boolean isParentReachable();

    /**
     * Only element 0 is read, as a full class name for Class.forName; it must exist whenever
     * isParentReachable returns true.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout, which holds the toolbar with the id R.id.toolbar.
     */
    protected abstract void setContentView();

    /**
     * Tells the screen the colours of its toolbar; -1 stands for the theme's own.
     */
    protected abstract void onToolbarSwatchReady(int primarySwatchColor, int toolbarSwatchColor);

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * False keeps the toolbar out of the action bar even when the layout has one.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, which searches the layout set here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // The toolbar was just set as the action bar, so getSupportActionBar is not null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Called when an ad may load later than the screen; no ad is loaded here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * The screen has inflated its own items; the base adds none, whatever addOwnItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the parent screen again, above which this one is dropped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP drops any screens above an existing parent in the task; finish removes
                // this one even when the parent was not there.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: one that is listed first in
     * R.array.activity_000_classes and is not the screen itself. The style name does not change
     * the answer.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
            // Example: with the list [Main, Other], Main gets false and Other true; an empty list
            // gives false.
            return classes.length > 0 && !classes[0].equals(activity.getClass().getName());
        }
    }
}
