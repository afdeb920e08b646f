package com.solrarel.i;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

// Implements native Android alert.
@SuppressWarnings("unused")
public class AlertHelper {
    private native void b(int result);

    // Handler for showing ui stuff on the main thread.
    private Handler handler = new Handler(Looper.getMainLooper());

    public AlertHelper() {
    }

    /**
     * Displays alert, dispatches callback to native with result
     * @param title alert title
     * @param msg main message text
     * @param cancelstr cancel button text
     * @param okstr ok button text
     * @param msgid message identifier
     */
    public void showAlert(final String title, final String msg, final String cancelstr, final String okstr, final int msgid) {
        // Dialogs must be built on the main thread, so callers on any thread are handled by
        // posting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoaderActivity loaderActivity = LoaderAPI.getActivity();
                AlertDialog.Builder alert_builder = new AlertDialog.Builder(loaderActivity);

                // Empty strings omit the title or message; null strings throw on the main thread.
                if(title.length()>0) {
                    alert_builder.setTitle(title);
                }
                if(msg.length()>0) {
                    alert_builder.setMessage(msg);
                }

                // Listener for alert callbacks. -1 = positive button.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Stays -1 only for buttons other than positive and negative, and no
                        // neutral button is added.
                        int result = -1;
                        switch (which) {
                            // With Cancel and OK, OK gives 1; with only OK, it gives 0, the same
                            // value as Cancel.
                            case AlertDialog.BUTTON_POSITIVE:
                                // check if two or one button.
                                if(cancelstr.length()>0)
                                    result = 1;
                                else
                                    result = 0;
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                result = 0;
                                break;
                        }

                        // callback to native.
                        b(result);
                    }
                };

                // If negative string has any length -> has a Cancel button.
                if(cancelstr.length()>0) {
                    alert_builder.setNegativeButton(cancelstr, listener);
                }
                // If positive string has any length -> has a Ok button.
                if(okstr.length()>0) {
                    alert_builder.setPositiveButton(okstr, listener);
                }

                // Back and outside taps cannot dismiss the dialog, so only the buttons end it.
                // With both button strings empty, nothing closes it.
                alert_builder.setCancelable(false);

                AlertDialog alert_dialog = alert_builder.create();
                alert_dialog.show();
            }
        });
    }

}
