package com.garlador.aviddev.alert_dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlador.aviddev.R;

public class OkCancelAlertDialog extends DialogFragment {

    /**
     * Like the location dialog: each instance keeps its own listener, and the texts come from the
     * activity it is shown in.
     */
    private OnOptionOkClickListener listener;

    public static OkCancelAlertDialog newInstance(Context context, OnOptionOkClickListener listener) {
        OkCancelAlertDialog frag = new OkCancelAlertDialog();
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
        // The title comes from the application info of the activity's context.
        String title=getActivity().getApplicationContext().getApplicationInfo().name;
        String message = getActivity().getResources().getString(R.string.exit_msg);
        // Button labels are fixed English text, unlike the message, which comes from resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message).setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Dismiss first, then notify, so the callback never acts on a dialog still
                        // showing.
                        listener.onOptionOkListener();
                    }
                });

        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        listener.onOptionCancelListener();
                    }
                });
        return builder.create();
    }

    public interface  OnOptionOkClickListener{
       public void onOptionOkListener();
       public void onOptionCancelListener();
    }


}
