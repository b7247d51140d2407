/*
 * Builds AlertDialog.Builder objects with a custom centered white title and either one or two
 * buttons, each click forwarded to a listener the caller supplies. The builder comes back unshown,
 * so the caller must still create or show it. The two-button form takes DualDialogUtilListener,
 * which extends BaseDialogUtilListener, so one listener object serves both forms.
 */
package com.valdanix.ibb.util;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class DialogUtil {

    /**
     * Builds the title in code: 10 pixels of padding on each side and white text at size 20, which
     * setTextSize(float) reads as scaled pixels, on a transparent background.
     */
    private TextView dialogTitle(Context activity, String title) {
        TextView titleTextView = new TextView(activity);
        titleTextView.setText(title);
        titleTextView.setBackgroundColor(Color.TRANSPARENT);
        titleTextView.setPadding(10, 10, 10, 10);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(20);

        return titleTextView;
    }

    public Builder dialog(Context activity, int titleResId, int messageStringResId,
                          int positiveStringResId, int negativeStringResId,
                          final DualDialogUtilListener listener) {

        Builder builder = new Builder(activity);
        // setCustomTitle takes a View, so the title resource id is turned into a string here,
        // while setMessage and the button setters accept ids directly.
        builder.setCustomTitle(dialogTitle(activity, activity.getResources().getString(titleResId)));
        builder.setMessage(messageStringResId);
        builder.setPositiveButton(positiveStringResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener is only called when a button is clicked, so a null listener fails
                // at that click, not while building.
                listener.onPostiveClicked(dialog, id);
            }
        });

        builder.setNegativeButton(negativeStringResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onNegativeClicked(dialog, id);
            }
        });


        return builder;
    }

    /**
     * Adds the negative-button callback to the base positive one, so a two-button listener also
     * fits the one-button dialog.
     */
    public interface DualDialogUtilListener extends BaseDialogUtilListener {
        void onNegativeClicked(DialogInterface dialog, int id);
    }

    /**
     * Same title and message as the two-button form, but with only a positive button.
     */
    public Builder dialog(Context activity, int titleResId, int messageStringResId,
                          int positiveStringResId, final BaseDialogUtilListener listener) {

        Builder builder = new Builder(activity);
        builder.setCustomTitle(dialogTitle(activity, activity.getResources().getString(titleResId)));

        builder.setMessage(messageStringResId);
        builder.setPositiveButton(positiveStringResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onPostiveClicked(dialog, id);
            }
        });


        return builder;
    }

    public interface BaseDialogUtilListener {
        void onPostiveClicked(DialogInterface dialog, int id);
    }
}
