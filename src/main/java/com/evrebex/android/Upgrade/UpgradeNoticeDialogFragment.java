/*
 * newInstance stores the version name and notes in the arguments bundle, so they survive the
 * fragment being recreated, and onCreateView reads them back into the title and body. Clicks go to
 * the listener given to setOnButtonClickedListener. That listener is a plain field, not part of
 * the bundle, so a recreated fragment has none until it is set again, and its button clicks are
 * silently ignored until then.
 */
package com.evrebex.android.Upgrade;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;

/**
 * Tells of a new version (its name and notes) and offers "Later" (left) and "Upgrade" (right).
 */
public class UpgradeNoticeDialogFragment extends DialogFragment {
    /**
     * Tag under which show(manager) adds the dialog to the fragment manager.
     */
    private static final String TAG = "UpgradeNoticeDialog";
    private static final String CONTENT = "content";
    private static final String VERSION_NAME = "versionName";
    private OnButtonClickedListener mListener;

    /**
     * Use this rather than the constructor: onCreateView calls getArguments() without a null
     * check.
     */
    public static UpgradeNoticeDialogFragment newInstance(String content, String versionName) {
        UpgradeNoticeDialogFragment fragment = new UpgradeNoticeDialogFragment();
        Bundle args = new Bundle();
        args.putString(CONTENT, content);
        args.putString(VERSION_NAME, versionName);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return isAdded();
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout carries its own title, so the window title bar is dropped; theme 0 keeps the
        // default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_dialog_upgrade_notice, container, false);
        ((TextView) view.findViewById(R.id.sdk_upgrade_title))
                .setText(getString(R.string.sdk_upgrade_notice_title, getArguments().getString(VERSION_NAME)));
        ((TextView) view.findViewById(R.id.sdk_upgrade_content)).setText(getArguments().getString(CONTENT));
        view.findViewById(R.id.sdk_upgrade_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing, and the dialog stays open.
                if (mListener != null) {
                    mListener.onLeftButtonClicked();
                }
            }
        });
        // Neither button dismisses the dialog here; closing it is left to the listener.
        view.findViewById(R.id.sdk_upgrade_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightButtonClicked();
                }
            }
        });
        return view;
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
