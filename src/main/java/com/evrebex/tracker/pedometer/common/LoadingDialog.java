package com.evrebex.tracker.pedometer.common;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;

public class LoadingDialog extends DialogFragment {
    /**
     * One fragment is shared by the whole process. Every caller shows and dismisses this same
     * instance; a copy the system recreates (after a rotation) takes its place.
     */
    private static LoadingDialog sLoadingDialog = new LoadingDialog();

    public static LoadingDialog getInstance() {
        return sLoadingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.loading_progress);
        setCancelable(true);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            sLoadingDialog = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_loading_dialog, container, false);
    }

    /**
     * Any exception from show is dropped. The dialog then simply does not appear and no error
     * reaches the caller.
     */
    public void showDialog(FragmentManager manager, String tag) {
        try {
            show(manager, tag);
        } catch (Exception e) {

        }
    }

    /**
     * Exceptions from dismiss are dropped too, so calling this when nothing is showing is silent.
     * It dismisses the shared instance, which may be a recreated copy of this one.
     */
    public void dismissDialog() {
        try {
            sLoadingDialog.dismiss();
        } catch (Exception e) {

        }
    }
}
