/*
 * Shows a dialog whose message comes from the location_services_not_enabled_msg string, with an OK
 * button and a Cancel button. Each button closes the dialog and then calls the matching method of
 * the listener. The listener is stored on the instance by newInstance, and onCreate closes the
 * dialog when it finds none, so both button handlers can call it without a null check.
 */
package com.garlador.aviddev.alert_dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlador.aviddev.R;

public class LocationAlertDialog extends DialogFragment {

    /**
     * Each instance keeps its own listener; the resources come from the activity it is shown in.
     */
    private LocationDialogOptionsClickListener listener;

    /**
     * Use this factory rather than the constructor, since it is the only place the listener is
     * set.
     */
    public static LocationAlertDialog newInstance(Context context, LocationDialogOptionsClickListener listener) {
        LocationAlertDialog frag = new LocationAlertDialog();
        frag.listener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without newInstance: the caller's listener is gone, so the
        // dialog closes instead of showing.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        String message = getActivity().getResources().getString(R.string.location_services_not_enabled_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog is closed before the listener runs, so the callback runs with
                        // it already dismissed.
                        dialog.dismiss();
                        listener.LocDialogOkListener();
                    }
                });

        builder.setNegativeButton(getString(R.string.capital_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        listener.LocDialogCancelListener();
                    }
                });
        return builder.create();
    }

    /**
     * Receives one call per button press: LocDialogOkListener for OK and LocDialogCancelListener
     * for Cancel.
     */
    public interface LocationDialogOptionsClickListener {
        public void LocDialogOkListener();
        public void LocDialogCancelListener();
    }

}
