/*
 * Dialog with a title, message, confirm and cancel button, filled through setters that ignore
 * empty text or null listeners. Cancel dismisses by default, while confirm does nothing until
 * setConfirmListener gives it a listener. show() displays the window without focus and applies
 * immersive system UI flags to it. It then makes the window focusable again.
 */
package com.obbelix.pellemex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obbelix.pellemex.R;

public class TwoButtonDialog extends Dialog {
    private Context context;
    private View contentView;

    private TextView titleView;
    private TextView messageView;
    private TextView confirmButton;
    private TextView cancelButton;

    public TwoButtonDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }

    public void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.two_button_dialog, null);
        setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.tv_custom_dlg_title);
        messageView = (TextView) contentView.findViewById(R.id.tv_custom_dlg_content);
        confirmButton = (TextView) contentView.findViewById(R.id.tv_custom_dlg_confirm);
        cancelButton = (TextView) contentView.findViewById(R.id.tv_custom_dlg_cancel);

        // A no-op handler; setConfirmListener replaces it, and the dialog then stays open unless
        // that listener dismisses it.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setTitle(String title) {
        // TextUtils.isEmpty covers both null and "", so either keeps the title from the layout;
        // the content and confirm setters behave the same way.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            messageView.setText(content);
        }
    }

    public void setConfirmText(String text) {
        if (!TextUtils.isEmpty(text)) {
            confirmButton.setText(text);
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        if (listener != null) {
            confirmButton.setOnClickListener(listener);
        }
    }

    public void setCancelListener(View.OnClickListener listener) {
        // Once replaced, cancel no longer dismisses on its own; the new listener must call
        // dismiss.
        if (listener != null) {
            cancelButton.setOnClickListener(listener);
        }
    }

    private void setImmersiveFlags(View decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hides the status and navigation bars and lays content out behind them. With
            // IMMERSIVE_STICKY, a swipe reveals the bars only briefly. The check limits this to
            // KitKat and later, where the sticky flag exists.
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    @Override
    public void show() {
        // A not-focusable window does not make the system bars reappear when shown. The immersive
        // flags are set while the window lacks focus, and clearing the flag afterwards lets the
        // buttons take input again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        setImmersiveFlags(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
