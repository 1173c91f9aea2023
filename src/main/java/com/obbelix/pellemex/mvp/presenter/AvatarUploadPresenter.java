/*
 * Uploads a local image as the user's avatar. On a worker thread it decodes the file, scales it to
 * at most 600 pixels wide, PNG-compresses it, and sends the bytes under an MD5-based name built
 * from the current time. A code of 0 posts the returned URL to the view, while a nonzero code or
 * an undecodable file shows the upload failure toast. Results and dialog changes are posted to the
 * main thread through the inherited handler.
 */
package com.obbelix.pellemex.mvp.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.obbelix.upload.util.MD5;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YKApplication;
import com.obbelix.pellemex.mvp.contract.AvatarContract;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.ApiClient;
import com.obbelix.pellemex.util.AppConfig;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarUploadPresenter extends AvatarContract.AvatarBasePresenter {
    private final String TAG = "EditUserInfoPresenter";

    public AvatarUploadPresenter(AvatarContract.AvatarView view) {
        super(view);
    }

    @Override
    public void uploadAvatar(final String path) {
        final Context context = YKApplication.getInstance().getApplicationContext();
        showProgress(context.getString(R.string.str_wait_upload));
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeScaledBitmap(path);
                // If decoding fails, the progress dialog closes and the upload failure is shown.
                if (bitmap != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 60 has no effect on the output bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 60, os);
                    try {
                        // The name is the MD5 of "avatar_" plus the current milliseconds, so
                        // uploads made at different times get different names.
                        String result = ApiClient.uploadPhoto(MD5.md5Bin(("avatar_" + System.currentTimeMillis()).getBytes()), os.toByteArray());
                        AppConfig.getInstance().handleServerResult(result);
                        // An empty reply returns with no view callback and no toast; the finally
                        // block still closes the dialog.
                        if (result == null || result.equals("")) {
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(result);
                        int state = jsonObject.getInt("code");
                        if (state == 0) {
                            String url = jsonObject.getString("url");
                            handler.post(() -> {
                                if (getView() != null) {
                                    getView().onAvatarUploaded(url);
                                }
                            });
                        } else {
                            // 头像上传失败，报错
                            handler.post(() -> {
                                if (getView() != null) {
                                    showError(context.getResources().getString(R.string.upload_head_faild));
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path through the try, including the early return, so the
                        // dialog closes after any success or error post.
                        handler.post(() -> dismissProgress());
                    }
                } else {
                    handler.post(() -> {
                        dismissProgress();
                        if (getView() != null) {
                            showError(context.getResources().getString(R.string.upload_head_faild));
                        }
                    });
                }
            }
        });
    }

    /**
     * Decodes the whole image, then builds a copy whose width is capped at 600 pixels with the
     * aspect ratio kept. For example, a 1200x900 source gives a scale of 0.5 and a 600x450 result,
     * while sources 600 wide or less are copied at scale 1. Returns null when the file cannot be
     * decoded.
     */
    private Bitmap decodeScaledBitmap(String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // decodeFile fills outWidth and outHeight with the source size; createBitmap takes the
        // full source rectangle and lets the matrix shrink it.
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        int scaledWidth = srcWidth;
        int scaledHeight = srcHeight;
        float scale = 1.0f;
        if (srcWidth > 600) {
            scale = (float) (600.0 / srcWidth);
        }
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, scaledWidth, scaledHeight, matrix, false);
        return bitmap;
    }
}
