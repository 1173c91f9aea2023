/*
 * Tests the settings tab of the main screen: changing the avatar by camera or gallery, showing and
 * clearing the cache size, and logging out. Other apps are never run. device.outside holds the
 * intents sent to them, and answer and pick play their part by writing an image or returning a uri
 * through receiveResult. Native graphics mode gives bitmaps real pixels, so showsRed can read the
 * avatar's colour. Two tests restart the process: one checks that the uploaded avatar survives,
 * the other that logout ends the saved login.
 */
package com.obbelix.pellemex.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.CacheCleaner;
import com.obbelix.pellemex.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingFragmentTest {
    /**
     * The account's phone number, used to log in and to look up its backend record.
     */
    private static final String PHONE = "13800000001";
    private DeviceHost device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Logs in, switches to the settings tab, then idles 500 ms so the tab can load.
     */
    private Activity settingsTab() throws Exception {
        Activity main = device.mainScreen(PHONE, "pass1234");
        main.findViewById(R.id.main_setting_tab).performClick();
        device.idle(500);
        return main;
    }

    /** What the camera or the crop screen, another app, does with the intent: an image at EXTRA_OUTPUT. */
    private void answer(Activity main, String action, Bitmap image) throws Exception {
        device.next(2000);
        // Takes the first queued intent with the given action; get throws if the app sent none.
        Intent intent = device.outside.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        // Removing it means later lookups only see intents sent afterwards.
        device.outside.remove(intent);
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // a content uri of the app's FileProvider: its "pellemex" root is the app's folder (res/xml/file_paths)
        File file = "file".equals(output.getScheme()) ? new File(output.getPath()) : new File(FileUtils.getRootPath(), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 keeps every pixel exact, so an all-red image stays exactly red.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result intent is empty, so the app has to read the image from the output uri it
        // chose itself.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent());
    }

    private static File file(String path, int size) throws Exception {
        // Paths are relative to the app's root folder.
        File file = new File(FileUtils.getRootPath(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any content; 1 << 20 is 1048576
            // bytes, that is 1 MB.
            f.setLength(size);
        }
        return file;
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedUploadedAndShownAfterTheNextLoginToo() throws Exception {
        new File(FileUtils.getRootPath()).mkdirs(); // as the start screen leaves it (LogUploader)
        // Denying the camera first means the tap has to request the permission.
        shadowOf(device.app).denyPermissions(Manifest.permission.CAMERA);
        Activity main = settingsTab();
        main.findViewById(R.id.mine_head_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by hand, as the system would deliver it after the permission
        // dialog.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        answer(main, MediaStore.ACTION_IMAGE_CAPTURE, photo);
        // The crop answer is the central 900 by 900 square of the 1200 by 900 photo: (1200 - 900)
        // / 2 = 150 from the left.
        answer(main, "com.android.camera.action.CROP", Bitmap.createBitmap(photo, 150, 0, 900, 900));

        String url = "https://files.example/photos/upload/10001/";
        // String.valueOf covers the null avatar before the upload finishes; afterwards the url
        // must start with the upload prefix.
        assertTrue(device.until(() -> String.valueOf(AppConfig.getInstance().getUserAvatar()).startsWith(url), 5000));
        assertEquals(AppConfig.getInstance().getUserAvatar(), device.backend().data.byPhone(PHONE).photoUrl);
        assertTrue(showsRed(main));

        // After the restart, the login screen leads straight to the main screen, and the avatar
        // url is still the uploaded one.
        device.restartProcess();
        device.launch(SmsLoginActivity.class);
        Activity again = device.next(5000);
        assertTrue(AppConfig.getInstance().getUserAvatar().startsWith(url));
        again.findViewById(R.id.main_setting_tab).performClick();
        assertTrue(showsRed(again));
    }

    /** The user picks in the gallery, which hands back the uri; returns what the app starts next, or null. */
    private Intent pick(Activity main, Uri picked) throws Exception {
        device.idle(1100); // the settings tab drops clicks within a second of the last one
        main.findViewById(R.id.mine_head_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_gallery).performClick();
        device.next(1000);
        // remove(0) takes the oldest queued intent, which must be the gallery request.
        Intent gallery = device.outside.remove(0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        device.next(1000);
        // An empty queue means the app started nothing after the pick.
        return device.outside.isEmpty() ? null : device.outside.remove(0);
    }

    @Test
    public void aPictureFromTheGalleryGoesToTheCropScreen() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/p.png");
        picture.getParentFile().mkdirs();
        picture.createNewFile();
        Activity main = settingsTab();
        // a provider that gives no path column (the app's own FileProvider): nothing to crop
        assertNull(pick(main, FileProvider.getUriForFile(main, "com.obbelix.pellemex.fileprovider", picture)));
        // a file, and the downloads provider's document with a "raw:" id
        ComponentName downloads = new ComponentName("com.android.providers.downloads", "com.android.providers.downloads.DownloadStorageProvider");
        // Registers the downloads documents provider under its authority, so the document uri
        // built below resolves.
        shadowOf(main.getPackageManager()).addProviderIfNotPresent(downloads).authority = "com.android.providers.downloads.documents";
        shadowOf(main.getPackageManager()).addIntentFilterForProvider(downloads, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Intent crop = null;
        // Both the file uri and the raw: document uri must lead to the same FileProvider content
        // uri for the crop.
        for (Uri picked : new Uri[]{Uri.fromFile(picture), DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + picture.getPath())}) {
            crop = pick(main, picked);
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            assertEquals("content://com.obbelix.pellemex.fileprovider/external/DCIM/p.png", String.valueOf(crop.getData()));
        }
        // the crop hands back no picture: the upload's dialog closes and the failure is told
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        device.idle(1000);
        // The latest dialog is the upload's dialog, which must now be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.upload_head_faild), ShadowToast.getTextOfLatestToast());
    }

    /** The avatar on the tab is the uploaded photo (Glide has loaded it from its url). */
    private boolean showsRed(Activity main) throws Exception {
        ImageView head = main.findViewById(R.id.mine_head_img);
        // Pixel (20, 20) lies inside the image; red there means the all-red uploaded photo is what
        // is shown.
        return device.until(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(20, 20) == Color.RED, 5000);
    }

    @Test
    public void clearingTheCacheShowsTheNewSizeAndLogoutReturnsToTheLoginScreen() throws Exception {
        file("a.apk", 1 << 20);
        file("courseware/b.pdf", 1 << 19);
        Activity main = settingsTab();
        TextView size = main.findViewById(R.id.setting_cache_size);
        // 1 MB plus 512 KB (1 << 19) gives 1.5MB.
        assertTrue(device.until(() -> "1.5MB".equals(size.getText().toString()), 3000));

        main.findViewById(R.id.setting_clear_cache).performClick();
        // Both files count toward the cache, so clearing it shows 0MB.
        assertTrue(device.until(() -> "0MB".equals(size.getText().toString()), 3000));
        assertEquals(main.getString(R.string.str_clear_cache_ok), ShadowToast.getTextOfLatestToast());

        device.idle(2200); // the settings tab drops clicks within a second of the last one
        main.findViewById(R.id.setting_logout).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.str_logout_sure), ((TextView) sure.findViewById(R.id.tv_custom_dlg_title)).getText().toString());
        sure.findViewById(R.id.tv_custom_dlg_confirm).performClick();
        // Confirming opens the SMS login screen and finishes the main screen.
        Activity login = device.next(2000);
        assertTrue(String.valueOf(login), login instanceof SmsLoginActivity);
        assertTrue(main.isFinishing());

        device.restartProcess();
        device.launch(SmsLoginActivity.class);
        // After the restart no screen follows the login screen, since logout dropped the saved
        // login.
        assertEquals(null, device.next(3000));
    }

    @Test
    public void clearCacheRemovesDownloadsAndCachedFilesAndKeepsTheRest() throws Exception {
        // To be removed: apk, pdf and png files at the root, the courseware file, and the
        // top-level files in playback and uploaded.
        File[] removed = {file("a.apk", 1), file("b.pdf", 1), file("c.png", 1), file("courseware/d.ppt", 1),
                file("playback/e.rec", 1), file("uploaded/f.mp4", 1)};
        // To be kept: other file types at the root, the log and mustfile folders, and a record one
        // folder deeper inside playback.
        File[] kept = {file("g.txt", 1), file("log/h.log", 1), file("mustfile/sensi_words.txt", 1), file("playback/i/j.rec", 1)};
        // Called directly, with no screen open.
        CacheCleaner.clearCache();
        for (File f : removed) {
            assertFalse(f.getPath(), f.exists());
        }
        for (File f : kept) {
            assertTrue(f.getPath(), f.exists());
        }
    }
}
