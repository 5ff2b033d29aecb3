/*
 * Replacement for the market SDK's DialogHelper (outside code that cannot be had here): a dialog
 * with a title, a message and two buttons; each button dismisses it and then calls its listener.
 */
package sdk.base.common.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DialogHelper {

    private DialogHelper() {}

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        private int negativeTextColor = Color.GRAY;
        private int positiveTextColor = Color.BLACK;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeTextColor(int color) {
            this.negativeTextColor = color;
            return this;
        }

        public Builder setPositiveTextColor(int color) {
            this.positiveTextColor = color;
            return this;
        }

        public Builder setNegativeListener(View.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Dialog build() {
            Dialog dialog = new Dialog(context);
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(Color.WHITE);
            root.addView(text(title, 17, Color.BLACK));
            root.addView(text(message, 15, Color.DKGRAY));
            LinearLayout buttons = new LinearLayout(context);
            buttons.setPadding(0, pad, 0, 0);
            buttons.addView(button(dialog, negativeText, negativeTextColor, negativeListener),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(button(dialog, positiveText, positiveTextColor, positiveListener),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(buttons);
            dialog.setContentView(root);
            return dialog;
        }

        private TextView text(String value, float size, int color) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(color);
            return view;
        }

        private TextView button(Dialog dialog, String label, int color, View.OnClickListener listener) {
            TextView button = text(label, 15, color);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            });
            return button;
        }
    }
}
