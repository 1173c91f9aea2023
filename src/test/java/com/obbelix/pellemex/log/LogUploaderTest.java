package com.obbelix.pellemex.log;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.YkService;
import com.obbelix.pellemex.activity.CourseActivity;
import com.obbelix.pellemex.activity.MainActivity;
import com.obbelix.pellemex.activity.StartupActivity;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.upload.Upload;
import com.obbelix.upload.control.UploadImpl;
import com.obbelix.upload.model.Config;
import com.obbelix.upload.util.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private DeviceHost device;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        backend = device.backend();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Fills the file with size pseudo-random bytes seeded by size, so two files of the same size
     * get the same content, creating missing parent folders first; the returned bytes are what the
     * tests compare with the upload.
     */
    private static byte[] write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** The uploaded file whose uid/order id/file key ends with the given order id and file key. */
    private byte[] uploaded(String orderAndKey) {
        // Reads the backend's received-file map while holding its monitor; keys are digits, a
        // slash, then the order id and file key, and the first entry in iteration order whose key
        // matches is returned, or null when none does.
        synchronized (backend.logs) {
            for (Map.Entry<String, byte[]> file : backend.logs.files.entrySet()) {
                // orderAndKey is pasted into a regular expression, so the dot in a name such as
                // crash-1.txt matches any character, and the whole key must match, not just its
                // end.
                if (file.getKey().matches("\\d+/" + orderAndKey)) {
                    return file.getValue();
                }
            }
        }
        return null;
    }

    /** Whether the process holds the file open. */
    private static boolean isOpen(File file) throws Exception {
        // Uses the canonical path because the links under /proc/self/fd hold resolved paths; the
        // check depends on that Linux directory existing.
        String path = file.getCanonicalPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // A prefix test, so a longer path that starts with this one also counts as
                    // open.
                    return Files.readSymbolicLink(fd).toString().startsWith(path);
                } catch (IOException e) {
                    // A descriptor that closes or cannot be read while the list is walked is
                    // treated as not this file.
                    return false;
                }
            });
        }
    }

    @Test
    public void startUploadsCrashFilesExpiredCourseLogsAndTheLatestLog() throws Exception {
        // a crash file of 300 KB goes up in three parts: the server's 201 ranges say where to go on
        byte[] crash = write(new File(FileUtils.getCrashPath(), "crash-1.txt"), 300 * 1024);
        // A course log named after course c1001; it is expected to be uploaded under c1001 and
        // then moved out of the course log folder.
        byte[] course = write(new File(FileUtils.getCourseLogPath(), "course_c1001_1000.txt"), 100);
        device.launch(StartupActivity.class);
        // next waits up to the given milliseconds for the following activity, here the login
        // screen.
        Activity login = device.next(10000);
        device.logIn(login, "13800000001", "pass1234");
        assertTrue(device.next(5000) instanceof MainActivity);

        // The crash upload may take several parts, so it gets the longest wait; the byte-for-byte
        // comparison checks that the parts were joined in order.
        assertTrue(device.until(() -> uploaded("8888888888/crash-1.txt") != null, 20000));
        assertArrayEquals(crash, uploaded("8888888888/crash-1.txt"));
        assertTrue(device.until(() -> uploaded("c1001/course_c1001_1000.txt") != null, 5000));
        assertArrayEquals(course, uploaded("c1001/course_c1001_1000.txt"));
        // The move to the uploaded folder follows the upload, so it is polled rather than asserted
        // at once.
        assertTrue(device.until(() -> new File(FileUtils.getUploadedPath(), "course_c1001_1000.txt").exists(), 5000));
        assertFalse(new File(FileUtils.getCourseLogPath(), "course_c1001_1000.txt").exists());
        assertTrue(new File(FileUtils.getUploadedPath(), "crash-1.txt").exists());
        // The uploader must have released its handle on the crash file.
        assertFalse(isOpen(new File(FileUtils.getCrashPath(), "crash-1.txt")));

        // the daily timer (30 s after the start) uploads a copy of the log being written
        String log = "pellemex_log-" + new SimpleDateFormat("yyyy-MMdd").format(new Date()) + "-01.txt";
        // 80 s covers the 30 s timer delay plus the upload itself.
        assertTrue(device.until(() -> uploaded("0000000000/" + log) != null, 80000));
        // Because only a copy is uploaded, the log stays where it is.
        assertTrue(new File(FileUtils.getLogPath(), log).exists());
    }

    @Test
    public void aClassWritesItsCourseLogWhichIsUploadedWhenTheCourseIsOver() throws Exception {
        backend.console("enter 5003 20001");
        device.launch(StartupActivity.class);
        Activity login = device.next(10000);
        device.logIn(login, "13800000001", "pass1234");
        Activity main = device.next(5000);
        assertTrue(device.enterCourse(main) instanceof CourseActivity);
        // Entering the course creates exactly one course log, whose name starts with
        // course_c1003_.
        File[] courseLogs = new File(FileUtils.getCourseLogPath()).listFiles();
        assertEquals(1, courseLogs.length);
        assertTrue(courseLogs[0].getName().startsWith("course_c1003_"));

        backend.console("over 5003");
        // Waits up to 5 s for the log to receive content once the course is over.
        device.until(() -> courseLogs[0].length() > 0, 5000);
        backend.console("push 10001 116 c1003");
        // The upload key uses the course id from the file name, c1003, and the file then moves to
        // the uploaded folder.
        assertTrue(device.until(() -> uploaded("c1003/" + courseLogs[0].getName()) != null, 20000));
        assertTrue(device.until(() -> new File(FileUtils.getUploadedPath(), courseLogs[0].getName()).exists(), 5000));
    }

    @Test
    public void uploadRequestsKeepHttpsAndTheStatusOfAnErrorWithoutBody() {
        // Each sendRequest call returns the HTTP status; the body is read afterwards through
        // getHttp_body.
        HttpRequest request = new HttpRequest();
        // https without a port: 443, encrypted
        assertEquals(200, request.sendRequest(0, "GET", "https://update.example/ci/android_ver.json", null));
        assertTrue(request.getHttp_body().contains("version"));
        // a part without a session: 403 and no body
        assertEquals(403, request.sendRequest(0, "POST", "http://filesys.example:23620/upload", new byte[1]));
    }

    @Test
    public void theUploadSdkStartsAgainAndATableMigratedFromVersionOneOneKeepsAPathOnce() {
        // Builds upload.db with an upload_version row of 1, 1, 0 and an upload_resume table before
        // the SDK opens it.
        SQLiteDatabase db = device.app.openOrCreateDatabase("upload.db", 0, null);
        db.execSQL("CREATE TABLE upload_version(major_ver INT NOT NULL, minor_ver INT NOT NULL, revis_ver INT NOT NULL)");
        db.execSQL("INSERT INTO upload_version VALUES(1, 1, 0)");
        db.execSQL("CREATE TABLE upload_resume(file_path VARCHAR(64) PRIMARY KEY, session_id VARCHAR(32), "
                + "token VARCHAR(256), url VARCHAR(128), ext_headers VARCHAR(1024) NOT NULL)");
        db.close();
        Upload upload = new UploadImpl(device.app);
        Config config = new Config("http://filesys.example:9501/ask_auth", "http://filesys.example:23620/upload",
                "http://filesys.example:11001", "pd", 1);
        File logDir = new File(FileUtils.getLogPath());
        // Init is called twice in a row and once more after destroy, and every call must report
        // true.
        assertTrue(upload.initUploadSdk(logDir, config, null));
        assertTrue(upload.initUploadSdk(logDir, config, null));
        upload.destroyUploadSdk();
        assertTrue(upload.initUploadSdk(logDir, config, null));
        upload.destroyUploadSdk();

        // After the SDK has handled the old table, two replace calls for the same file_path must
        // leave one row; ext_headers is given because the column is NOT NULL.
        db = device.app.openOrCreateDatabase("upload.db", 0, null);
        ContentValues record = new ContentValues();
        record.put("file_path", "/log/a.txt");
        record.put("ext_headers", "{}");
        db.replace("upload_resume", null, record);
        db.replace("upload_resume", null, record);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "upload_resume"));
        db.close();
    }

    @Test
    public void keepAliveAfterLoginTakesANewToken() throws Exception {
        device.mainScreen("13800000001", "pass1234");
        // The token issued at login, which the service must replace.
        String token = backend.data.byPhone("13800000001").token;
        // its first run is 5 s after the service starts, the next 20 min later: a service the
        // system starts again once the user is logged in
        device.startService(YkService.class, new Intent(device.app, YkService.class));
        // Both checks are needed: the token must differ from the login one and equal what the
        // backend now holds for that phone.
        assertTrue(device.until(() -> !token.equals(AppConfig.getInstance().getToken())
                && AppConfig.getInstance().getToken().equals(backend.data.byPhone("13800000001").token), 10000));
    }

    @Test
    public void writerStartsANewFileOnANewDayAndPastFiveMegabytesAndKeepsEight() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MMdd");
        File dir = new File(FileUtils.getLogPath());
        // Yesterday is now minus 86,400,000 ms, exactly 24 hours.
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        // Eight 10-byte files for yesterday, numbered -01 to -08, fill the limit before the writer
        // starts.
        for (int i = 1; i <= 8; i++) {
            write(new File(dir, String.format("pellemex_log-%s-%02d.txt", yesterday, i)), 10);
        }
        // With today's -01 added there would be nine files, so yesterday's -01, the oldest, is
        // removed.
        LogFileWriter.getInstance(device.app);
        String today = "pellemex_log-" + day.format(new Date());
        assertTrue(new File(dir, today + "-01.txt").exists());
        assertFalse(new File(dir, "pellemex_log-" + yesterday + "-01.txt").exists());
        // Seven of yesterday's files plus today's -01 make eight.
        assertEquals(8, dir.list((d, name) -> name.startsWith("pellemex_log-")).length);

        // Grows today's file to exactly 5 MiB, 5,242,880 bytes, so the next writer must roll over.
        try (RandomAccessFile full = new RandomAccessFile(new File(dir, today + "-01.txt"), "rw")) {
            full.setLength(5 * 1024 * 1024);
        }
        // After the restart today's -01 is full, so -02 is created and yesterday's -02, now the
        // oldest, is removed while -03 stays.
        device.restartProcess();
        LogFileWriter.getInstance(device.app);
        assertTrue(new File(dir, today + "-02.txt").exists());
        assertFalse(new File(dir, "pellemex_log-" + yesterday + "-02.txt").exists());
        assertTrue(new File(dir, "pellemex_log-" + yesterday + "-03.txt").exists());
    }
}
