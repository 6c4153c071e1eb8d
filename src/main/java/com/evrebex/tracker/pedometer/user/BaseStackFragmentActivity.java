/*
 * Hosts a stack of fragments in the content area and tracks navigation in its own mStacks instead
 * of the fragment manager's back stack. pushFragments records and shows a fragment, popFragments
 * drops the top one and shows the one beneath it, and onBackPressed first lets the top fragment
 * consume the back press. Results from activities started here are forwarded to the top fragment.
 * The class also offers slide-animation helpers and shows or dismisses a loading dialog, with a
 * fallback for platform versions below 11.
 */
package com.evrebex.tracker.pedometer.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LoadingDialog;

import java.util.Stack;

public class BaseStackFragmentActivity extends FragmentActivity {

    /**
     * Fragments in navigation order, with the top one last; onBackPressed casts the top to
     * BaseStackFragment, so every recorded fragment has to be one.
     */
    private Stack<Fragment> mStacks;
    public static final int DIALOG_LOADING_CANCELABLE = 101;
    public static final int DIALOG_LOADING_UNCANCELABLE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);
        mStacks = new Stack<Fragment>();

    }

    /**
     * With shouldAdd false, the fragment is shown but not recorded, so a back press returns to the
     * last recorded fragment rather than to this one.
     */
    public void pushFragments(Fragment fragment, boolean shouldAdd) {

        if (shouldAdd)
            mStacks.push(fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // If the stack is in same instance that there must be a previous fragment, so add
        // animation.
        if (mStacks.size() > 1)
            ft.setCustomAnimations(R.anim.activity_in_from_right,
                    R.anim.activity_out_from_left);

        // replace removes whatever fragment sits in the content view, so only one is attached at a
        // time; commitAllowingStateLoss lets the switch run even after the state has been saved.
        ft.replace(android.R.id.content, fragment);
        ft.commitAllowingStateLoss();

    }

    public void popFragments() {

        // With a single fragment left, the activity's default back handling runs instead of a pop.
        if (mStacks.size() == 1) {
            super.onBackPressed();
            return;
        }

        /* Pop old fragment */
        Fragment fragment = mStacks.elementAt(mStacks.size() - 2);

        // The target is read before popping: with the stack [A, B, C], index size-2 is 1, which
        // gives B; popping C leaves [A, B] with B shown.
        mStacks.pop();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // These are the reverse of the push animation, so going back slides in from the left.
        ft.setCustomAnimations(R.anim.activity_in_from_left, R.anim.activity_out_from_right);

        ft.replace(android.R.id.content, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // The top fragment gets the first chance; when its onBackPressed returns true, nothing
        // else happens.
        if (!((BaseStackFragment) mStacks.lastElement()).onBackPressed())
        {
            if (mStacks.size() == 1)
            {
                super.onBackPressed();
            }
            else
            {
                popFragments();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // An empty stack has no fragment to forward the result to.
        if (mStacks.size() != 0)
            mStacks.lastElement().onActivityResult(requestCode, resultCode, data);
    }

    public void backToFirstFragment()
    {
        if (mStacks.size() > 1)
        {
            // Pops size-1 fragments; for example, a size of 4 pops 3 and leaves only the first
            // fragment.
            for (int i = mStacks.size(); i > 1; i--)
            {
                mStacks.pop();
            }
            Fragment fragment = mStacks.elementAt(0);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(android.R.id.content, fragment);
            ft.commitAllowingStateLoss();
        }
        // finish runs whether or not the first fragment was restored, so this call always closes
        // the activity.
        finish();
    }

    /**
     * the activity enter from left to right in animations
     */
    public void activityAnimLeftInToRightOut()
    {
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_from_right);
    }
    /**
     * the activity enter from right, the old one leave to left animations
     */
    public void activityAnimLeftOutToRightIn()
    {
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_from_left);
    }

    public void showTheDialog(LoadingDialog dialog)
    {
        try {
            // Below version 11, the activity-managed dialog with id DIALOG_LOADING_CANCELABLE is
            // used; otherwise the LoadingDialog fragment is shown, but only when it is not already
            // added, so it is never added twice.
            if(Build.VERSION.SDK_INT < 11)
                showDialog(DIALOG_LOADING_CANCELABLE);
            else
            {
                if (dialog != null && !dialog.isAdded()) {
                    dialog.showDialog(getSupportFragmentManager(), "");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while showing is logged and swallowed, so callers continue regardless.
            Log.e("Dialog show", " Dialog showing now!");
        }
    }

    public void dismissTheDialog(LoadingDialog dialog)
    {
        try
        {
            // Dismissal follows the same version split as showTheDialog, so each path closes the
            // kind of dialog that path opened.
            if (Build.VERSION.SDK_INT < 11)
                dismissDialog(DIALOG_LOADING_CANCELABLE);
            else
            {
                if (dialog != null) {
                    dialog.dismissDialog();
                }
            }

        }
        catch (Exception e)
        {
            Log.e("Dialog dismiss", "No Dialog showing now!");
        }
    }

}
