/*
 * Asks whether to resend a failed message: newInstance stores the context and listener in static
 * fields, and onCreateDialog builds a holo-light AlertDialog titled with the app label. YES
 * dismisses and calls the listener; NO only dismisses.
 */
package com.garlador.aviddev.alert_dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether a message that failed to send should be sent again; YES calls the listener.
 */
public class RetryMsgsAlertDialog extends DialogFragment {

    /**
     * Static, unlike the other dialogs here: each newInstance call overwrites the context and
     * listener shared by all instances.
     */
    private static Context mcontext = null;
    private static OnOptionRetryClickListener retryListener;

    /**
     * Must run before the dialog is shown, since onCreateDialog reads the statics set here; a
     * second call before the first dialog is answered sends the first one's YES to the newer
     * listener.
     */
    public static RetryMsgsAlertDialog newInstance(Context context, OnOptionRetryClickListener listener) {
        RetryMsgsAlertDialog frag = new RetryMsgsAlertDialog();
        mcontext = context;
        retryListener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is the application's label as the package manager reports it.
        CharSequence title = mcontext.getApplicationInfo().loadLabel(mcontext.getPackageManager());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title).setMessage("This message was not sent. Send it again?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The dialog is dismissed before the listener runs.
                        retryListener.onOptionOkListener();
                    }
                });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public interface OnOptionRetryClickListener {
        public void onOptionOkListener();
    }
}
