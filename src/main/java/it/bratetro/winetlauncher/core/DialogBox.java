/*
 * Shows an Android alert with a message and up to two buttons, returning true once it is
 * displayed.
 */
package it.bratetro.winetlauncher.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogBox {

    public boolean dialogBox(String text,String textPositive, String textNegative, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(text);
        // An empty label leaves that button out; both listeners do nothing, so either button only
        // dismisses the dialog.
        if(!"".equals(textPositive)) {
            builder.setPositiveButton(textPositive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });
        }
        if(!"".equals(textNegative)) {
            builder.setNegativeButton(textNegative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
        }

        builder.create().show();
        // show() does not block, so true says nothing about which button is pressed.
        return true;
    }
}
