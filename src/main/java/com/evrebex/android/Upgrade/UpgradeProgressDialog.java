/*
 * setProgress may be called before the view exists or after it is rebuilt: it always saves the
 * value in mProgress, and onCreateView replays it onto the new bar and label. The dialog is not
 * cancelable, so back and outside taps do not close it. The cancel button only notifies the
 * listener, so the listener must dismiss the dialog and stop the download itself.
 */
package com.evrebex.android.Upgrade;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;

/**
 * Shows the download of a new version in percent, with a button that cancels it.
 */
public class UpgradeProgressDialog extends DialogFragment {
    private static final String TAG = "UpgradeProgressDialog";
    private OnCanceledButtonClickedListener mListener;
    private ProgressBar mProgressBar;
    private TextView mPercent;
    /**
     * Last progress set, kept so that values set while no view exists are not lost.
     */
    private int mProgress;

    public static UpgradeProgressDialog newInstance() {
        return new UpgradeProgressDialog();
    }

    public void setOnCanceledButtonClickedListener(OnCanceledButtonClickedListener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return isAdded();
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    /**
     * The value is shown directly as a percent, so setProgress(42) shows "42%"; the bar's maximum
     * comes from the layout.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        // Both views are assigned together in onCreateView, so checking the bar also covers the
        // label.
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
            mPercent.setText(progress + "%");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Without this, back or an outside tap would close the dialog with no callback to the
        // listener.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_dialog_upgrade_progress, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.sdk_upgrade_progress);
        mPercent = (TextView) view.findViewById(R.id.sdk_upgrade_percent);
        // Replays any progress set before the view existed.
        setProgress(mProgress);
        view.findViewById(R.id.sdk_upgrade_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCanceledButtonClicked();
                }
            }
        });
        return view;
    }

    public interface OnCanceledButtonClickedListener {
        void onCanceledButtonClicked();
    }
}
