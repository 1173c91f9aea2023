/*
 * Shows the user's settings screen and handles the actions on it: the profile name, phone and
 * version, the cache size, the pen connection state, editing the name, clearing the cache, logging
 * out and changing the avatar. The avatar change runs as a chain of activity results. The gallery
 * (request 2) or the camera (request 3) fills the shared picturePath field, startCrop sends that
 * file to a crop activity (request 4), and the cropped file is uploaded through the presenter.
 * onAvatarUploaded then stores the returned URL and reloads the image. The cache size is computed
 * on a worker thread, and the result is posted back to the UI thread.
 */
package com.obbelix.pellemex.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.BleConnectActivity;
import com.obbelix.pellemex.activity.EditNameActivity;
import com.obbelix.pellemex.mvp.contract.AvatarContract;
import com.obbelix.pellemex.mvp.presenter.AvatarUploadPresenter;
import com.obbelix.pellemex.pen2.AppContextHolder;
import com.obbelix.pellemex.thread.ThreadUtils;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.CacheCleaner;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.pellemex.util.LocationPermissionHelper;
import com.obbelix.pellemex.util.SafeClickListener;
import com.obbelix.pellemex.view.BottomDialog;
import com.obbelix.pellemex.view.TwoButtonDialog;

import java.io.File;
import java.io.IOException;

/**
 * 设置界面
 */
public class SettingFragment extends BaseMainFragment implements AvatarContract.AvatarView {
    private final String TAG = SettingFragment.class.getSimpleName();

    private ImageView headImage;
    private TextView usernameView;
    private TextView phoneView;
    private TextView versionView;
    private TextView cacheSizeView;
    private TextView deviceStateView;

    /**
     * Assigned in the instance initializer block at the end of the class, so it is already set
     * when onCreateView calls bindViews and attaches it to the views.
     */
    private SafeClickListener clickListener;

    /**
     * Request codes must stay distinct. The name edit uses 1, the gallery 2, the camera 3, the
     * crop 4, and the camera permission request 22, all matched in the result callbacks below.
     */
    private final int editNameRequestCode = 1;


    @Override
    public void loadData() {
        // Only the cache size is loaded here. The profile is filled in onCreateView, and the
        // device state in onResume.
        refreshCacheSize();
    }

    private void refreshCacheSize() {
        // The size is measured off the UI thread. When mainActivity is null the result is dropped,
        // and cacheSizeView is checked because the views are only bound after onCreateView.
        ThreadUtils.execute(() -> {
            final long sizeBytes = CacheCleaner.calculateCacheSize();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    if (cacheSizeView != null) {
                        cacheSizeView.setText(FileUtils.formatSize(sizeBytes));
                    }
                });
            }
        });
    }

    private void clearCache() {
        // The cache is cleared before the toast and before refreshCacheSize is called. The refresh
        // starts a second background pass, so the label shows the size measured after clearing.
        ThreadUtils.execute(() -> {
            CacheCleaner.clearCache();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    Toast.makeText(mainActivity, getString(R.string.str_clear_cache_ok), Toast.LENGTH_SHORT).show();
                    refreshCacheSize();
                });
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // bindViews must run before refreshProfile, which writes to the text views that bindViews
        // looks up.
        bindViews(view);
        refreshProfile();
        return view;
    }

    private void bindViews(View view) {
        headImage = view.findViewById(R.id.mine_head_img);
        usernameView = view.findViewById(R.id.mine_username);
        phoneView = view.findViewById(R.id.mine_phone_num);
        versionView = view.findViewById(R.id.setting_version);
        cacheSizeView = view.findViewById(R.id.setting_cache_size);

        deviceStateView = view.findViewById(R.id.setting_device_state);

        usernameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // All five clickable views share one listener, which chooses the action by view id.
        headImage.setOnClickListener(clickListener);
        view.findViewById(R.id.mine_name_edit).setOnClickListener(clickListener);
        view.findViewById(R.id.setting_device).setOnClickListener(clickListener);
        view.findViewById(R.id.setting_clear_cache).setOnClickListener(clickListener);
        view.findViewById(R.id.setting_logout).setOnClickListener(clickListener);
    }

    private void showUserName(String name) {
        // A null name leaves the previous text. Names of up to 6 characters are shown whole, and
        // longer ones keep their first 5 characters plus "...", so "Alexandria" (10 characters)
        // shows as "Alexa...".
        if (null != name) {
            if (name.length() <= 6) {
                usernameView.setText(name);
            } else {
                usernameView.setText(name.substring(0, 5) + "...");
            }
        }

    }

    private void refreshProfile() {
        // With no nickname set, the phone number is used as the displayed name.
        if (AppConfig.getInstance().getNickname() == null) {
            showUserName(AppConfig.getInstance().getPhone());
        } else {
            showUserName(AppConfig.getInstance().getNickname());
        }
        phoneView.setText(AppConfig.getInstance().getPhone());
        versionView.setText(getString(R.string.str_version_about) + ": v" + AppConfig.getInstance().getVersionName());
        loadHeadImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 编辑返回
        if (requestCode == editNameRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A result code of 4 from the name editor logs the user out. The return keeps
                // name-edit results out of the image branches below.
                showUserName(AppConfig.getInstance().getNickname());
            } else if (resultCode == 4) {
                mainActivity.logout();
            }
            return;
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            // From API 19 the picked URI may be a document URI, so it goes through
            // handleImagePick. Older versions query the URI directly. Either path may leave
            // picturePath null, and then no crop is started.
            if (Build.VERSION.SDK_INT >= 19) {
                handleImagePick(data);
            } else {
                loadImageFromIntent(data);
            }
            if (picturePath != null) {
                cropHeadImage();
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {// 拍照
            // The camera wrote its output to headImagePath, which takePhoto set as EXTRA_OUTPUT,
            // so that file becomes the crop source.
            picturePath = headImagePath;
            cropHeadImage();
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) { // 裁剪完成
            // The presenter is created on the first finished crop and reused after that. The
            // uploaded file is the same path that startCrop passed to the crop activity as its
            // output.
            if (presenter == null) {
                presenter = new AvatarUploadPresenter(this);
            }
            presenter.uploadAvatar(FileUtils.getHeadResultPath());
        }
    }

    private void confirmLogout() {
        // Logout happens only when the confirm button is pressed.
        final TwoButtonDialog dialog = new TwoButtonDialog(mainActivity, R.style.CommonDialog);
        dialog.setTitle(getString(R.string.str_logout_sure));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.logout();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showAvatarChoice() {
        // The camera option goes through the permission check first, while the gallery option
        // opens the picker directly.
        final BottomDialog dialog = new BottomDialog(mainActivity);
        dialog.setPhotoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestCameraPermission();
            }
        });

        dialog.setGalleryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickImageFromGallery();
            }
        });

        dialog.show();
    }

    private void takePhoto() {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(headImagePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            if (Build.VERSION.SDK_INT >= 24) {
                Uri imageUri = FileProvider.getUriForFile(mainActivity, "com.obbelix.pellemex.fileprovider", file);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
            startActivityForResult(intentCamera, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call of onResume() rereads the connection state, so the device label follows the current
     * connection.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceState();
    }

    private void refreshDeviceState() {
        // The label is left unchanged when there is no holder instance. Otherwise it shows
        // connected or unconnected, depending on whether a connected device is present.
        if (AppContextHolder.getInstance() != null) {
            if (AppContextHolder.getInstance().getConnectedDevice() == null) {
                deviceStateView.setText(getString(R.string.str_unconnect));
            } else {
                deviceStateView.setText(getString(R.string.str_has_connect));
            }
        }
    }

    /************************************* 获取相册图片 ****************************************/

    private void pickImageFromGallery() {
        // Any image type is accepted. The result comes back under request code 2.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImagePick(Intent data) {
        Uri imageUri = data.getData();
        String imagePath = null;
        // For the media provider, a document id such as "image:42" becomes the selection "_id=42"
        // against external images. For the downloads provider a "raw:" id holds the path itself,
        // and a numeric id is looked up in the public downloads.
        if (DocumentsContract.isDocumentUri(mainActivity, imageUri)) {
            String docId = DocumentsContract.getDocumentId(imageUri);
            if ("com.android.providers.media.documents".equals(imageUri.getAuthority())) {
                String selection = MediaStore.Images.Media._ID + "=" + docId.split(":")[1];
                imagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(imageUri.getAuthority()) && docId.startsWith("raw:")) {
                imagePath = docId.substring(4);
            } else if ("com.android.providers.downloads.documents".equals(imageUri.getAuthority()) && TextUtils.isDigitsOnly(docId)) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads")
                        , Long.valueOf(docId));
                imagePath = queryImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(imageUri.getScheme())) {
            imagePath = queryImagePath(imageUri, null);
        } else if ("file".equalsIgnoreCase(imageUri.getScheme())) {
            imagePath = imageUri.getPath();
        }
        // Every branch above assigns imagePath or leaves it null, so an authority or scheme not
        // handled here clears any earlier path.
        this.picturePath = imagePath;
    }

    private void loadImageFromIntent(Intent data) {
        // Before API 19 the returned URI is queried as a plain content URI.
        this.picturePath = queryImagePath(data.getData(), null);
    }

    private String queryImagePath(Uri contentUri, String selection) {
        String imagePath = null;
        // Returns null when the cursor is null or empty, or has no path column. The cursor is
        // closed only on the non-null path, and no exception handling surrounds the read.
        Cursor cursor = mainActivity.getContentResolver().query(contentUri, null, selection, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                // The file path is read from the DATA column of the first row.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                imagePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return imagePath;
    }

    /************************************* 裁剪并保存 ****************************************/
    private void cropHeadImage() {
        // Reads the shared picturePath field, which was set by the gallery or camera branch of
        // onActivityResult.
        startCrop(this.picturePath);
    }

    private void loadHeadImage() {
        // The placeholder and error images are the same default head. The corner radius is 9 dp
        // converted with the screen density, so a density of 3.0 gives 27 px.
        // DiskCacheStrategy.RESOURCE caches the transformed image.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.head_default)
                .error(R.drawable.head_default)
                .transforms(new CenterCrop(), new RoundedCorners((int) (9 * AppConfig.getInstance().getDensity())))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(mainActivity)
                .load(AppConfig.getInstance().getUserAvatar())
                .apply(options)
                .into(headImage);
    }

    /********************************************* 检查相机权限(Android M) ***********************************/

    private LocationPermissionHelper permissionChecker;

    private int cameraRequestCode = 22;

    /**
     * Starts as true, so below API 23 the camera opens without a runtime check. From API 23 the
     * value is read again on every call.
     */
    private boolean cameraPermitted = true;

    private void requestCameraPermission() {
        // Created on first use and kept, so the denied dialog's settings button can use the same
        // helper.
        if (permissionChecker == null) {
            permissionChecker = new LocationPermissionHelper(mainActivity);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraPermitted = permissionChecker.hasCameraPermission();
        }
        if (cameraPermitted) {
            takePhoto();
        } else {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
        }
    }

    private void showPermissionDeniedDialog(String content) {
        // Confirming opens the app's settings page, and cancelling shows a long toast instead.
        final TwoButtonDialog dialog = new TwoButtonDialog(mainActivity, R.style.CommonDialog);
        dialog.setTitle(content);
        dialog.setConfirmText(mainActivity.getString(R.string.str_to_setting));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mainActivity != null && permissionChecker != null) {
                    permissionChecker.openAppSettings();
                }
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Toast.makeText(mainActivity, mainActivity.getString(R.string.str_cancle_permission), Toast.LENGTH_LONG).show();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == cameraRequestCode) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                showPermissionDeniedDialog(mainActivity.getString(R.string.str_need_camera));
            }
        }
    }

    private void startCrop(String picturePath) {
        File file = new File(picturePath);
        // Returns without any message when the source file is missing. The source is shared
        // through the FileProvider, with read and write grants for the crop activity.
        if (!file.exists()) {
            return;
        }
        Uri contentUri = FileProvider.getUriForFile(mainActivity, "com.obbelix.pellemex.fileprovider", file);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("crop", "true");

        // Only a MANUFACTURER equal to "HUAWEI" gets the other pair of aspect values. All other
        // devices ask for a 1:1 crop.
        if (TextUtils.equals(Build.MANUFACTURER, "HUAWEI")) {
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }

        intent.putExtra("scale", true);
        String resultPath = FileUtils.getHeadResultPath();
        // The result goes to a file as PNG, and return-data is false, so no bitmap is carried back
        // in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(resultPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 4);
    }

    /************************************ 上传头像 ********************************************/

    private final String headImagePath = FileUtils.getRootPath() + "/userhead.png";

    private AvatarContract.AvatarBasePresenter presenter;

    /**
     * Source image for the next crop. It is null when the gallery result could not be resolved to
     * a path.
     */
    private String picturePath;

    @Override
    public void onAvatarUploaded(String url) {
        // The URL is stored before loadHeadImage, because that method reads the avatar from
        // AppConfig.
        AppConfig.getInstance().setUserAvatar(url);
        loadHeadImage();
    }

    {
        // SafeClickListener calls onSafeClick. The name editor is started for a result so its
        // answer reaches onActivityResult, while the device page is started without one.
        clickListener = new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                switch (v.getId()) {
                    case R.id.mine_head_img:
                        showAvatarChoice();
                        break;
                    case R.id.mine_name_edit:
                        Intent intent = new Intent(mainActivity, EditNameActivity.class);
                        startActivityForResult(intent, editNameRequestCode);
                        break;
                    case R.id.setting_device:
                        startActivity(new Intent(mainActivity, BleConnectActivity.class));
                        break;
                    case R.id.setting_clear_cache:
                        clearCache();
                        break;
                    case R.id.setting_logout:
                        confirmLogout();
                        break;
                }
            }
        };
    }
}
