/*
 * Shows a two-button dialog whose title and content live in the fragment arguments, so they come
 * back when the system recreates the fragment. getInstance stores the texts, and onCreateView
 * reads them into the layout and wires both buttons to onClick. onClick sends a tap on the left
 * button to onLeftButtonClick and any other tap to onRightButtonClick. The listener is called
 * without a null check, so it must be set before a button can be tapped.
 */
package com.evrebex.tracker.pedometer.common;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;

/**
 * A dialog with a title, a message, a left (cancel) and a right (confirm) button; the listener
 * decides what each button does.
 */
public class AlertDialog extends DialogFragment implements View.OnClickListener {
    private static final String TITLE = "title";
    private static final String CONTENT = "content";

    private OnAlertDialogClickListener mOnAlertDialogClickListener;

    /**
     * A new dialog per call, so a screen can hold several with their own texts.
     */
    public static AlertDialog getInstance(String title, String content) {
        AlertDialog alertDialog = new AlertDialog();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        arguments.putString(CONTENT, content);
        alertDialog.setArguments(arguments);
        return alertDialog;
    }

    public void setOnAlertDialogListener(OnAlertDialogClickListener listener) {
        mOnAlertDialogClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the platform title bar because the layout draws its own title; theme 0 keeps the
        // default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_alert_dialog, container, false);
        ((TextView) rootView.findViewById(R.id.text_view_alert_title)).setText(getArguments().getString(TITLE));
        ((TextView) rootView.findViewById(R.id.text_view_alert_content)).setText(getArguments().getString(CONTENT));
        rootView.findViewById(R.id.button_alert_left).setOnClickListener(this);
        rootView.findViewById(R.id.button_alert_right).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons carry this listener, so any view that is not the left button is the
        // right one.
        if (v.getId() == R.id.button_alert_left) {
            mOnAlertDialogClickListener.onLeftButtonClick(this);
        } else {
            mOnAlertDialogClickListener.onRightButtonClick(this);
        }
    }

    public interface OnAlertDialogClickListener {
        /**
         * Both callbacks receive the dialog itself, so the listener can dismiss it.
         */
        void onLeftButtonClick(DialogFragment dialogFragment);

        void onRightButtonClick(DialogFragment dialogFragment);
    }
}
