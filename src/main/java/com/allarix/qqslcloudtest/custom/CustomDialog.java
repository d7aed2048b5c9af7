/*
 * Builds a two-button dialog on the custom_dialog layout. The Builder collects a title, a message,
 * and the texts and listeners of both buttons; create wires them to the layout's views. A tap on
 * the positive button first records the suppression flag when the check box is ticked, then calls
 * the caller's listener with the dialog. Neither button dismisses the dialog itself, so each
 * listener must call dismiss. Callers read the same flag before showing the dialog, as
 * AMapActivity does with type 1.
 */
package com.allarix.qqslcloudtest.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allarix.qqslcloudtest.Control;
import com.allarix.qqslcloudtest.R;
import com.allarix.qqslcloudtest.entity.NoPrompt;

/**
 * A question with two answers and a "don't ask again" check. Checked, the positive answer sets the
 * NoPrompt flag the dialog's type stands for: 0 mobile network, 1 mode, 2 removing an offline map.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Fields are read only when create runs, so every setter must be called before it. An unset
     * text shows as empty.
     */
    public static class Builder {
        private final Context context;
        /**
         * Chooses which NoPrompt flag a ticked check sets. A value outside 0 to 2 sets none.
         */
        private final int type;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, because requesting a window feature after the
            // content is set throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            final CheckBox noPrompt = (CheckBox) dialog.findViewById(R.id.dialog_no_prompt);
            Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
            positive.setText(positiveText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is written before the listener runs, so a listener that reads
                    // NoPrompt already sees it set. Ticking the box and then pressing negative
                    // stores nothing.
                    if (noPrompt.isChecked()) {
                        setFlag(Control.getInstance().getNoPrompt(), type);
                    }
                    // Listeners are optional. With a null one, the button does nothing beyond the
                    // flag.
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            Button negative = (Button) dialog.findViewById(R.id.dialog_negative);
            negative.setText(negativeText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            return dialog;
        }

        /**
         * Writes into the NoPrompt that the Control singleton holds, so the choice carries over to
         * every screen for as long as that instance lives.
         */
        private static void setFlag(NoPrompt flags, int type) {
            switch (type) {
                case 0:
                    flags.setNetwork_prompt(true);
                    break;
                case 1:
                    flags.setMode_prompt(true);
                    break;
                case 2:
                    flags.setRemove_offlineMap_prompt(true);
                    break;
                default:
                    break;
            }
        }
    }
}
