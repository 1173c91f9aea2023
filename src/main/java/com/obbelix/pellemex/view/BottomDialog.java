/*
 * Bottom-anchored, full-width dialog offering photo, gallery and cancel choices. By default every
 * choice just dismisses it. setPhotoClickListener and setGalleryClickListener swap the dialog's
 * own handler for a caller's listener on that button.
 */
package com.obbelix.pellemex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obbelix.pellemex.R;

/**
 * 底部弹出的选择加载图片的方式
 */
public class BottomDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private TextView photoButton;

    private TextView galleryButton;

    private TextView cancelButton;

    public BottomDialog(Context context) {
        super(context, R.style.BottomDialogTheme);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(context).inflate(R.layout.bottom_dialog,
                null);
        photoButton = (TextView) root.findViewById(R.id.bottom_dialog_photo);
        galleryButton = (TextView) root.findViewById(R.id.bottom_dialog_gallery);
        cancelButton = (TextView) root.findViewById(R.id.bottom_dialog_cancle);

        photoButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        this.setContentView(root);
        Window dialogWindow = this.getWindow();
        // Gravity BOTTOM with MATCH_PARENT width and WRAP_CONTENT height makes the dialog span the
        // screen width and sit at the bottom edge, as tall as its content.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void onClick(View v) {
        // Runs only for buttons still using the dialog as their listener; each branch only
        // dismisses.
        switch (v.getId()) {
            case R.id.bottom_dialog_photo:

                dismiss();
                break;
            case R.id.bottom_dialog_gallery:
                dismiss();
                break;
            case R.id.bottom_dialog_cancle:
                dismiss();
                break;
        }
    }

    /**
     * Replacing the listener removes the built-in dismiss for this button, so the given listener
     * must dismiss the dialog itself; a null listener is ignored and the default stays.
     */
    public void setPhotoClickListener(View.OnClickListener listener) {
        if (listener != null) {
            photoButton.setOnClickListener(listener);
        }
    }

    /**
     * Same as the photo setter: the given listener replaces the default dismiss, and null keeps
     * it.
     */
    public void setGalleryClickListener(View.OnClickListener listener) {
        if (listener != null) {
            galleryButton.setOnClickListener(listener);
        }
    }
}
