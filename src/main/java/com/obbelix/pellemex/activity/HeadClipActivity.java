/*
 * Lets the user confirm a square avatar cut from a photo and upload it. onCreate sets the clip
 * rectangle's height to the screen's full width, then reads photoPath from the intent and decodes
 * it into sourceBitmap, scaled down to 600 pixels wide when wider. The sure button disables
 * itself, shows the progress dialog and runs uploadHead on a worker thread. uploadHead crops the
 * centre square, writes it as a PNG file, and uploads the PNG bytes with their MD5. On code 0 with
 * a non-empty url, it returns the url to the caller as the "headurl" extra with RESULT_OK.
 */
package com.obbelix.pellemex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.upload.util.MD5;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.DialogUtils;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.util.ToastUtil;
import com.obbelix.pellemex.thread.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头像裁剪
 */

public class HeadClipActivity extends BaseActivity {

    /**
     * Overlay whose height initViews sets equal to the screen width.
     */
    private View clipRect;
    private ImageView clipImage;
    /**
     * Set only by decodeScaledBitmap; stays null when no path is passed or decoding fails, and
     * then uploadHead does nothing.
     */
    private Bitmap sourceBitmap;
    private ProgressDialog progressDialog;
    private TextView sureButton;
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        StatusBarUtil.setStatusBarDarkMode(this, true);
        setContentView(R.layout.activity_headclip);
        adjustContentFit();
        initViews();
        // Runs after initViews because decodeScaledBitmap puts the bitmap into clipImage, which
        // initViews looks up.
        readIntent();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            photoPath = intent.getStringExtra("photoPath");
            if (photoPath != null) {
                decodeScaledBitmap();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.headclip_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sureButton = findViewById(R.id.headclip_sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sureButton.setEnabled(false);
                // uploadHead hides the dialog and re-enables the button once the upload call
                // returns.
                DialogUtils.toggleDialog(progressDialog, true, getResources().getString(R.string.str_wait_upload));
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        uploadHead();
                    }
                });
            }
        });
        clipImage = findViewById(R.id.headclip_img);
        clipRect = findViewById(R.id.headclip_rect);
        ViewGroup.LayoutParams layoutParams = clipRect.getLayoutParams();
        // getScreenSize gives the real display size including system bars, so x is the full
        // physical width in the current orientation.
        layoutParams.height = getScreenSize().x;
        clipRect.setLayoutParams(layoutParams);
        progressDialog = new ProgressDialog(this);
    }

    /**
     * Returns the centred square and also writes it as a PNG to FileUtils.getHeadResultPath(); if
     * that file cannot be opened, only the trace is printed and the square is still returned.
     */
    public Bitmap cropToSquare(Bitmap bitmap) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int wh = Math.min(w, h);
        // Cuts equal amounts from top and bottom to keep the middle square. Example: 600x900 gives
        // cut 150 and a 600x600 crop. When the image is wider than tall, the sides are cut
        // instead: 900x600 gives a 600x600 crop from x 150.
        int cut = (h - wh) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, (w - wh) / 2, cut, wh, wh);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(FileUtils.getHeadResultPath());
            // PNG is lossless, so Android ignores the quality value of 60.
            square.compress(Bitmap.CompressFormat.PNG, 60, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return square;
    }

    public Point getScreenSize() {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the areas taken by system decorations, unlike getSize.
        display.getRealSize(size);
        return size;
    }

    /**
     * Called on the worker thread that the sure button starts.
     */
    private void uploadHead() {
        if (sourceBitmap != null) {
            Bitmap head = cropToSquare(sourceBitmap);
            if (head == null) {
                sureButton.setEnabled(true);
                return;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            head.compress(Bitmap.CompressFormat.PNG, 60, outputStream);
            try {
                // The MD5 is taken over the same PNG bytes that are uploaded; each toByteArray
                // call returns an equal copy.
                String md5 = MD5.md5Bin(outputStream.toByteArray());
                String json = ApiClient.uploadPhoto(md5, outputStream.toByteArray());
                // Posted before the response is parsed, so a failure code or an unparseable body
                // still restores the button and hides the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sureButton.setEnabled(true);
                        DialogUtils.toggleDialog(progressDialog, false, getResources().getString(R.string.str_wait_upload));
                    }
                });
                if (json != null && !json.equals("")) {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // getString throws JSONException when "url" is absent; in that case only
                        // the trace is printed and the screen stays open.
                        String url = jsonObject.getString("url");
                        if (url != null && !url.equals("")) {
                            Intent intent = new Intent();
                            intent.putExtra("headurl", url);
                            // The caller reads the uploaded image's url from the "headurl" extra.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(HeadClipActivity.this, getResources().getString(R.string.upload_head_faild), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void decodeScaledBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds false, the full image is decoded, and outWidth and outHeight
        // give its full size.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        float ratio = 1.0f;
        if (bitmap != null) {
            if (width > 600) {
                // Scales widths above 600 down to 600 and keeps the aspect ratio. For example,
                // 1500x2000 gives ratio 0.4 and a 600x800 bitmap, while a 500-wide image keeps
                // ratio 1.0 and is copied at its own size.
                ratio = (float) (600 / (width * 1.0));
            }
            Matrix matrix = new Matrix();
            matrix.preScale(ratio, ratio);
            // filter false makes the scaled copy use nearest-neighbour sampling.
            sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            if (sourceBitmap != null) {
                clipImage.setImageBitmap(sourceBitmap);
            }
        }
    }

    protected void adjustContentFit() {
        if (Build.VERSION.SDK_INT >= 23) {
            View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
        }
    }

}
