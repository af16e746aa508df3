package com.dranevel.assplus.activity.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a simple dialog with a title, a message and an OK button.
 */
public class AlertDialogManager {

    /**
     * status: true shows the information icon, false the warning icon, null no icon.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        // Built with create rather than show, so the title, icon and button are all set before
        // show at the end.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        if (status != null)
            alertDialog.setIcon((status) ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);

        // The OK button only closes the dialog; the caller gets no callback.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
