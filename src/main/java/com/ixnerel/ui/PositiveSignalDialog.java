/*
 * Builds a dialog with a transparent window background, so only the layout's content shows, and
 * sets its animated check to checked while the dialog is constructed.
 */
package com.ixnerel.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.ixnerel.R;

public class PositiveSignalDialog extends Dialog{
    public PositiveSignalDialog(Context context) {
        super(context);

        this.setContentView(R.layout.postive_signal_dialog);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final AnimatedCheck animatedCheck = (AnimatedCheck) this.getWindow().findViewById(R.id.animatedCheck);

        animatedCheck.setChecked(true, true);
    }
}
