/*
 * Queues files for resumable, block-by-block upload over HTTP on one background thread, and
 * fetches file metadata on request. The public uploadFile and cancelUpload calls each put a single
 * pending request in a shared field under a read-write lock, then block on a Token monitor until
 * the thread has taken the request and set a result. Each pass of the thread's loop ticks every
 * queued record's wait counter, picks the first record that is due, and sends it: credit from the
 * CA proxy, a try_upload probe for a new session, then POSTs carrying X-Content-Range until the
 * server answers 200. Records persist in UploadDB, so initUploadSdk reloads them; initUploadSdk
 * must succeed before uploads or cancels are accepted, and destroyUploadSdk stops the thread and
 * joins it.
 */
package com.obbelix.upload.control;

import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obbelix.upload.Upload;
import com.obbelix.upload.model.CAData;
import com.obbelix.upload.model.Config;
import com.obbelix.upload.model.FetchResponse;
import com.obbelix.upload.model.SimpleResponse;
import com.obbelix.upload.util.HttpRequest;
import com.obbelix.upload.util.Logger;
import com.obbelix.upload.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * After initUploadSdk starts the thread, mFileRecord is read and changed only on the upload
 * thread; callers on other threads reach it through uploadParams and mCancelPath and the two Token
 * handshakes.
 */
public class UploadImpl implements Upload {
    // url of the credit proxy that hands out session id and token
    private String mCAProxyUrl;

    // http server url for uploading file
    private String mUploaderUrl;

    // file service url for files' metadata
    private String mFileServiceUrl;

    /**
     * The upload thread uses this one request both for getCA and for block sends. Its headers are
     * replaced by setExt_headers before each send, and getHttp_body returns the reply to the
     * latest send, so its calls must not interleave.
     */
    private HttpRequest httpRequest = new HttpRequest();
    /**
     * Seeded from System.nanoTime(); getCA draws the 32 random bytes of each X-Key header from it.
     */
    private Random random = new Random(System.nanoTime());
    private Track track = new Track();
    /**
     * Set to true only after a successful init. While it is false, uploadFile and cancelUpload
     * return -1 without touching any state.
     */
    private boolean init_sdk = false;
    /**
     * ret_offset and ret_fsize are outputs of getContentRange; they hold meaning only when it
     * returned 0, and uploadFile(record) reads them right after that call.
     */
    private int ret_offset;
    private int ret_fsize;
    // 32-byte secret mixed into the X-Token digest
    private byte[] secret_key = {
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    };

    // default mCb is null
    private Callback mCb = null;

    // the file records for resume in db.
    private Map<String, UploadDB.ResumeRecord> mFileRecord;

    /**
     * A mailbox with one slot for a pending upload request, where an empty file_path means none.
     * uploadFile writes it under the write lock of mUploadLock; checkUploadParams consumes and
     * clears it under the read lock, on the upload thread.
     */
    private final UploadParams uploadParams = new UploadParams();

    /**
     * Guards mCancelPath, which works like uploadParams: "" means no cancel is pending, and a path
     * means one is waiting for the thread.
     */
    private ReadWriteLock mCancelLock = new ReentrantReadWriteLock();
    private String mCancelPath;

    /**
     * Lets the upload thread wake the thread blocked in cancelUpload once the cancel has been
     * applied.
     */
    private final Token cancelToken = new Token();
    private UploadDB mUploadDB;

    /**
     * Lets the upload thread hand the result of a queued request (0 or -3) back to the thread
     * blocked in uploadFile.
     */
    private final Token uploadToken = new Token();
    /**
     * The X-Track-Step of the record being sent. It is passed to every TrackOrderState call,
     * getCA's included, which takes whatever value was set last.
     */
    private int mStep;

    private ReadWriteLock mUploadLock = new ReentrantReadWriteLock();
    /**
     * The thread's loop runs while this is true. destroyUploadSdk clears it, and
     * uploadFile(record) also checks it between blocks, so an upload in progress stops after its
     * current block.
     */
    private boolean mUploadGo = true;
    private Thread uploadThread = new Thread() {
        public void run() {
            super.run();

            while (mUploadGo) {
                try {
                    // check if mUploadParams is available, notify caller if available.
                    checkUploadParams();

                    // check if user canceled upload request, notify caller if true.
                    checkCancelRequest("");

                    // firstly, update record's inner variables
                    String next_upload_file_path = "";
                    // Each pass adds one tick to every record and chooses the first due record in
                    // HashMap order, which is unspecified. A tick is about one 100 ms sleep: a
                    // record left with curr_dura 0 and next_dura 20 becomes due 20 passes later,
                    // roughly 2 s plus the time other uploads take.
                    for (Map.Entry<String, UploadDB.ResumeRecord> item : mFileRecord.entrySet()) {
                        UploadDB.ResumeRecord record = item.getValue();
                        record.curr_dura  = record.curr_dura + 1;
                        if (record.curr_dura >= record.next_dura && next_upload_file_path.isEmpty()) {
                            next_upload_file_path = item.getKey();
                        }
                    }
                    if (!next_upload_file_path.isEmpty()) {
                        // A null entry is simply dropped from the map.
                        UploadDB.ResumeRecord record = mFileRecord.get(next_upload_file_path);
                        if (record == null) {
                            mFileRecord.remove(next_upload_file_path);
                        } else {
                            // The result has three cases. A positive value means the attempt
                            // stopped between blocks for a replaced request, a cancel or a
                            // shutdown, so the loop goes round again at once to serve it. Zero
                            // means the file is done. A negative value means the attempt failed
                            // and the record backs off.
                            int ret = uploadFile(record);
                            if (ret > 0) {
                                // discard sleep 100ms
                                continue;
                            } else if (ret == 0) {
                                // The DB row was already deleted inside uploadFile(record); this
                                // drops the record from memory, and the callback gets a final 100
                                // percent.
                                mFileRecord.remove(next_upload_file_path);
                                // to notify uploaded progress
                                if (mCb != null) {
                                    mCb.reportProgress(next_upload_file_path, 100);
                                }
                            } else {
                                // set record's inner variables.
                                int next_dura = record.next_dura * 2;
                                if (next_dura <= 18000) {
                                    record.next_dura = next_dura;
                                }
                                // Restarting the count makes the record wait the full next_dura
                                // before it is tried again.
                                record.curr_dura = 0;
                            }
                        }
                    }
                    // The sleep sets the tick unit used by curr_dura and next_dura.
                    sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The constructor only allocates. The database is opened and the thread is started in
     * initUploadSdk.
     */
    public UploadImpl(Context context) {
        mFileRecord = new HashMap<String, UploadDB.ResumeRecord>();
        mCancelPath = "";
        mUploadDB = new UploadDB(context, track);
    }

    /**
     * Returns false when the database cannot be opened. In that case the thread is not started and
     * init_sdk stays false, so later uploadFile and cancelUpload calls return -1.
     */
    @Override
    public boolean initUploadSdk(File logDir, Config config, TrackInfo track_info) {
        // a second init starts over: what the first one started stops first
        if (init_sdk) {
            destroyUploadSdk();
        }
        // init the logger.
        Logger.Init(logDir, config.getWrite_log());
        mCAProxyUrl = config.getCaproxy_url();
        mUploaderUrl = config.getUploader_url();
        mFileServiceUrl = config.getFileservice_url();
        String in_use = config.getIn_use();
        // Only "pd" selects production. A null value or any other value selects the test
        // environment, which later decides whether sendRequest gets env_type 1 (test) or 2.
        if (in_use != null && in_use.equals("pd")) {
            // production environment
            track.mEnv = Track.kEnvProduct;
        } else {
            // stage environment
            track.mEnv = Track.kEnvTest;
        }
        track.mTerminalType = Track.kAndroidClient;

        // Without track_info, fixed default values fill the tracking fields.
        if (track_info == null) {
            track.mClientVersion = "1.0.0";
            track.mUid = 123456;
            track.mPhoneNumber = "123456";
            track.mRoomId = 123456;
        } else {
            track.mClientVersion = track_info.mClientVersion;
            track.mUid = track_info.mUid;
            track.mPhoneNumber = track_info.mPhoneNumber;
            track.mRoomId = track_info.mRoomId;
        }

        // load the resumable file records from sqlite3
        boolean retcode = true;
        if (!mUploadDB.init()) {
            Logger.ERROR("init sqlite3 db failed.");
            retcode = false;
        } else {
            // The map is emptied before the DB rows are loaded, so records from an earlier init do
            // not survive a re-init.
            mFileRecord.clear();
            // Paths to drop are collected while the query results are walked, and their rows are
            // deleted only after the walk.
            List<String> delete_records = new ArrayList<String>();
            List<UploadDB.ResumeRecord> file_records = mUploadDB.queryResumes();
            for (UploadDB.ResumeRecord record : file_records) {
                // checkFileValid returns a negative code for a file that cannot be opened, an
                // empty file, or a file of 512 MiB or more; such a record is dropped.
                int file_size = checkFileValid(record.file_path);
                if (file_size <= 0) {
                    Logger.ERROR(String.format(Locale.US, "file=%s is invalid, delete this record", record.file_path));
                    delete_records.add(record.file_path);
                } else {
                    boolean request_illegal = false;
                    // Headers stored as JSON are sent later as HTTP header lines. A raw CR or LF,
                    // or the escaped \r or \n that JSON text uses for them, would break those
                    // lines, so the record is dropped instead.
                    char [] request_buff = record.ext_headers_json.toCharArray();
                    for (int index = 0; index < request_buff.length; ++index) {
                        if ('\r' == request_buff[index] || '\n' == request_buff[index]) {
                            request_illegal = true;
                            break;
                        }
                    }
                    if (record.ext_headers_json.contains("\\r")) {
                        request_illegal = true;
                    }
                    if (record.ext_headers_json.contains("\\n")) {
                        request_illegal = true;
                    }
                    if (request_illegal) {
                        Logger.ERROR(String.format(Locale.US, "ext_headers=%s has illegal chars, delete this record.", 
                                    record.ext_headers_json));
                        delete_records.add(record.file_path);
                    } else {
                        // override if this file changed
                        String md5_string = MD5.md5File(record.file_path);
                        if (!md5_string.equals(record.md5)) {
                            // this file changed, not access server for resume
                            record.url = "";
                            record.token = "";
                            record.session_id = "";
                            record.md5 = md5_string;
                            mUploadDB.upsertResume(record);
                        }

                        // update other variable
                        record.file_size = file_size;
                        mFileRecord.put(record.file_path, record);
                        Logger.INFO(String.format(Locale.US, 
                                    "continue to upload, file_path=%s, session_id=%s, " +
                                    "upload_url=%s, ext_headers=%s, md5=%s",
                                    record.file_path, record.session_id,
                                    record.url, record.ext_headers_json, record.md5));
                    }
                }
            }
            for (String item : delete_records) {
                mUploadDB.deleteResume(item);
            }
            // The thread is started only after all records are loaded, since its first pass walks
            // mFileRecord.
            track.Start();
            // start upload thread
            mUploadGo = true;
            // A Thread object can start only once; destroyUploadSdk puts a fresh Thread in its
            // place so a later init can call start again.
            uploadThread.start();
            init_sdk = true;
        }
        return retcode;
    }

    /**
     * Clears mUploadGo and waits for the current pass to end; an upload in progress notices the
     * flag after its current block. It then closes the DB, stops tracking and the logger, and
     * clears init_sdk whether or not the thread was running.
     */
    @Override
    public void destroyUploadSdk() {
        if (mUploadGo) {
            mUploadGo = false;
            try {
                uploadThread.join();
            } catch (Exception e) {
                Logger.ERROR(String.format(Locale.US, "destroy sdk failed: %s", e.getMessage()));
                e.printStackTrace();
            }
            // a thread runs only once: a new one runs the same loop at the next init
            uploadThread = new Thread(uploadThread);
        }

        mUploadDB.close();
        track.Stop();
        Logger.UnInit();
        init_sdk = false;
    }

    /**
     * The callback is called on the upload thread with a percentage. A later call replaces it, and
     * null turns it off.
     */
    @Override
    public void registerProgress(Callback callback) {
        mCb = callback;
    }

    // check if the file is valid, if valid return file's size, else return error.
    private int checkFileValid(String filepath) {
        // The result is the size in bytes, or -3 when the size is 0 or at least 536870912 (512
        // MiB), or -2 when the file cannot be opened. For example, a 600,000,000-byte file gives
        // -3.
        int file_size = 0;
        try {
            File file = new File(filepath);
            RandomAccessFile rfile = new RandomAccessFile(file, "r");
            file_size = (int)rfile.length();
            rfile.close();
            if (file_size == 0 || file_size >= 536870912) {
                Logger.ERROR(String.format(Locale.US, "file(%s) size=%d is not invalid", filepath, file_size));
                return -3;
            }
        } catch (Exception e) {
            Logger.ERROR(String.format(Locale.US, "open file %s for upload failed", filepath));
            e.printStackTrace();
            return -2;
        }

        return file_size;
    }

    // handle a pending cancel request and notify the canceling caller,
    // return true if the canceled file is file_path
    private boolean checkCancelRequest(String file_path) {
        // Runs on the upload thread, at the top of each loop pass with "" (so it never returns
        // true there) and between blocks with the path being sent.
        boolean next_not_file_path = false;
        // The lock pairs with the write lock in cancelUpload, so the path is checked only after it
        // has been fully set.
        mCancelLock.readLock().lock();
        try {
            // When no cancel is pending, this returns before the notify, so cancelUpload is woken
            // only once its own path has been handled.
            if (mCancelPath.isEmpty()) {
                return next_not_file_path;
            }
            // notify caller cancel files now
            mUploadDB.deleteResume(mCancelPath);
            mFileRecord.remove(mCancelPath);
            if (mCancelPath.equals(file_path)) {
                next_not_file_path = true;
            }
            mCancelPath = "";
        } finally {
            mCancelLock.readLock().unlock();
        }

        // setResult sets mDone under the token's lock, so a canceller that has not yet reached
        // wait() still sees the result when it gets there.
        synchronized (cancelToken) {
            cancelToken.setResult(0);
            cancelToken.notify();
        }
        return next_not_file_path;
    }

    // one cancel at a time: a second caller would overwrite the pending one, or take its result
    @Override
    public synchronized int cancelUpload(String file_path) {
        // Returns -1 before init, or -2 for a null or empty path. Otherwise it returns 0 once the
        // upload thread has applied the cancel, which happens at the next loop pass or after the
        // current block.
        int ret = 0;
        if (!init_sdk) {
            ret = -1;
        } else if (file_path == null || file_path.isEmpty()) {
            ret = -2;
        } else {
            mCancelLock.writeLock().lock();
            try {
                mCancelPath = file_path;
            } finally {
                mCancelLock.writeLock().unlock();
            } 
            try {
                // The while loop guards against spurious wakeups. Clearing mDone gets the token
                // ready for the next cancel; the value passed to setResult is not read here.
                synchronized (cancelToken) {
                    while (!cancelToken.mDone) {
                        cancelToken.wait();
                    }
                    cancelToken.mDone = false;
                }
            } catch (Exception e) {
                Logger.ERROR(String.format(Locale.US, "wait cancel token failed: %s", e.getMessage()));
                e.printStackTrace();
            }
        }
        return ret; 
    }

    // take over a pending upload request and notify the waiting caller,
    // return true only if an existing record of that file was replaced
    private boolean checkUploadParams() {
        boolean retcode = false;
        // Runs on the upload thread. uploadFile holds the write lock while it fills both fields,
        // so path and headers are seen together.
        mUploadLock.readLock().lock();
        try {
            if (uploadParams.file_path.isEmpty()) {
                // no pending request
                return retcode;
            }
            // The return value of checkFileValid is also the size stored in the new record.
            int ret = checkFileValid(uploadParams.file_path);
            if (ret > 0) {
                // file path is valid, then notify caller
                retcode = true;
                // The whole file is hashed here, on the upload thread, which therefore pauses for
                // as long as hashing a large file takes.
                String md5_string = MD5.md5File(uploadParams.file_path);
                UploadDB.ResumeRecord record = mFileRecord.get(uploadParams.file_path);
                if (record != null) {
                    // The same path with the same content is already queued, so nothing changes
                    // and the caller gets 0.
                    if (md5_string.equals(record.md5)) {
                        // forbid uploading twice
                        retcode = false;
                        uploadParams.file_path = "";
                        // notify caller, the same file is already queued
                        synchronized (uploadToken) {
                            uploadToken.setResult(0);
                            uploadToken.notify();
                        }
                        return retcode;
                    }
                    // delete old record
                    mUploadDB.deleteResume(uploadParams.file_path);
                    mFileRecord.remove(uploadParams.file_path);
                } else {
                    // A path that was not queued yet still gets a record, but does not count as a
                    // replacement.
                    retcode = false;
                }

                // insert record for all upload request
                JSONObject json = new JSONObject();
                for (Map.Entry<String, String> header : uploadParams.ext_headers.entrySet()) {
                    json.put(header.getKey(), header.getValue());
                }

                // ResumeRecord is an inner class of UploadDB, so it is created through the
                // mUploadDB instance.
                record = mUploadDB.new ResumeRecord();
                record.file_path = uploadParams.file_path;
                record.ext_headers_json = json.toString();
                record.md5 = md5_string;
                record.file_size = ret;
                mUploadDB.upsertResume(record);
                mFileRecord.put(uploadParams.file_path, record);
                // The slot is cleared before the notify, so it is free by the time the caller
                // returns.
                uploadParams.file_path = "";

                // notify waited thread immediately for uploading queuing condition.
                synchronized (uploadToken) {
                    uploadToken.setResult(0);
                    uploadToken.notify();
                }
            } else {
                // An invalid file is not queued, and the waiting caller gets -3.
                Logger.ERROR(String.format(Locale.US, "file=%s is invalid, return failure", uploadParams.file_path));
                uploadParams.file_path = "";
                // file is invalid, notify waited thread immediately and return failure
                synchronized (uploadToken) {
                    uploadToken.setResult(-3);
                    uploadToken.notify();
                }
            }
        } finally {
            mUploadLock.readLock().unlock();
        }
        return retcode;
    }

    // one request at a time: there is one pending request, which a second caller would overwrite
    @Override
    public synchronized int uploadFile(String file_path, Map<String, String> ext_headers) {
        // Queues a request; it does not upload. Returns -1 before init. Returns -2 for a null or
        // empty path, a path without '/', a header with CR or LF, missing required headers, or an
        // interrupted wait. Otherwise it returns the thread's result: 0 when the file is queued or
        // already queued with the same content, and -3 when the file is invalid.
        int retcode = -1;
        if (init_sdk) {
            if (file_path == null || file_path.isEmpty()) {
                retcode = -2;
            } else {
                // filename exist?
                int pos = file_path.lastIndexOf('/');
                if (-1 == pos) {
                    retcode = -2;
                } else {
                    // check which header's format is error
                    for (Map.Entry<String, String> header : ext_headers.entrySet()) {
                        char [] request_buff = header.getKey().toCharArray();
                        for (int index = 0; index < request_buff.length; ++index) {
                            if ('\r' == request_buff[index] || '\n' == request_buff[index]) {
                                retcode = -2;
                                return retcode;
                            }
                        }

                        request_buff = header.getValue().toCharArray();
                        for (int index = 0; index < request_buff.length; ++index) {
                            if ('\r' == request_buff[index] || '\n' == request_buff[index]) {
                                retcode = -2;
                                return retcode;
                            }
                        }
                    }

                    // X-Key-Biz and one of X-Key-Uid / X-Key-Order-Id are required
                    if ((ext_headers.get("X-Key-Biz") == null)
                            || (ext_headers.get("X-Key-Uid") == null && ext_headers.get("X-Key-Order-Id") == null)) {
                        retcode = -2;
                        return retcode;
                    }

                    // make default parameters
                    if (ext_headers.get("X-Key-Filekey") == null) {
                        ext_headers.put("X-Key-Filekey", file_path.substring(pos + 1));
                    }
                    if (ext_headers.get("X-Key-Uid") == null) {
                        ext_headers.put("X-Key-Uid", "0");
                    }
                    if (ext_headers.get("X-Key-Order-Id") == null) {
                        ext_headers.put("X-Key-Order-Id", "0");
                    }
                    if (ext_headers.get("Forward-Service-Name") == null) {
                        ext_headers.put("Forward-Service-Name", "default");
                    }
                    if (ext_headers.get("X-Key-Telephone") == null) {
                        ext_headers.put("X-Key-Telephone", "0");
                    }
                    if (ext_headers.get("X-Track-Step") == null) {
                        // uploadFile(record) parses X-Track-Step with Integer.parseInt, so a value
                        // given here must be numeric or every attempt for that file fails.
                        ext_headers.put("X-Track-Step", "698");
                    }
                    if (ext_headers.get("X-File-Type") == null) {
                        ext_headers.put("X-File-Type", "0");
                    }

                    // The write lock covers setting both fields, so the thread never sees a new
                    // path paired with old headers.
                    mUploadLock.writeLock().lock();
                    uploadParams.file_path = file_path;
                    uploadParams.ext_headers = ext_headers;

                    // now wait for result of upload; the lock is released inside the monitor, so
                    // the upload thread takes the request, and notifies, only once this waits
                    try {
                        synchronized (uploadToken) {
                            mUploadLock.writeLock().unlock();
                            while (!uploadToken.mDone) {
                                uploadToken.wait();
                            }
                            // Clearing mDone before reading the result gets the token ready for
                            // the next call.
                            uploadToken.mDone = false;
                            retcode = uploadToken.getResult();
                        }
                    } catch (Exception e) {
                        // An interrupted wait returns -2 even though the request may still get
                        // queued by the thread.
                        retcode = -2;
                        Logger.ERROR(String.format(Locale.US, "wait upload token failed: %s", e.getMessage()));
                        e.printStackTrace();
                    }
                }
            }
        }
        return retcode;
    }

    /**
     * Sends one record from its saved offset. Returns 0 when a POST gets 200 or try_upload reports
     * status 0. Returns 1 when it stops between blocks for a replaced request, a cancel of this
     * file or a shutdown. Returns -1 on failed credit, a failed probe, a bad reply status or
     * range, or any exception.
     */
    private int uploadFile(UploadDB.ResumeRecord record) {
        Track.TrackMarkUploadFailData end_upload_data = track.new TrackMarkUploadFailData();
        Track.TrackMarkUploadStateData upload_data = track.new TrackMarkUploadStateData();
        int ret = -1;
        RandomAccessFile rfile = null;
        try {
            int pos = record.file_path.lastIndexOf('/');
            String filename = record.file_path.substring(pos + 1);
            JSONObject json = JSONObject.parseObject(record.ext_headers_json);

            // A missing or non-numeric X-Track-Step makes parseInt throw, which ends the attempt
            // in the general catch with -1.
            mStep = Integer.parseInt(json.getString("X-Track-Step"));

            // get track_step, business, uid,order_id,fileKey
            String business = "";
            String uid = "";
            String orderid = "";
            String file_key = "";

            // Records loaded from the DB may lack these headers, so the defaults are filled in
            // here too and written into the JSON that is sent.
            if (json.containsKey("X-Key-Biz")) {
                business = json.getString("X-Key-Biz");
            } else {
                business = "default";
                json.put("X-Key-Biz", business);
            }
            if (json.containsKey("X-Key-Uid")) {
                uid = json.getString("X-Key-Uid");
            } else {
                uid = "0";
                json.put("X-Key-Uid", uid);
            }
            if (json.containsKey("X-Key-Order-Id")) {
                orderid = json.getString("X-Key-Order-Id");
            } else {
                orderid = "0";
                json.put("X-Key-Order-Id", orderid);
            }
            if (json.containsKey("X-Key-Filekey")) {
                file_key = json.getString("X-Key-Filekey");
            } else {
                file_key = filename;
                json.put("X-Key-Filekey", file_key);
            }

            // X-Key-Uid must parse as an int, or the attempt fails the same way.
            track.mUid = Integer.parseInt(uid);
            track.mOrderId = orderid;
            // Telemetry name, for example biz "img", uid "7", order "0" and key "a.jpg" give
            // "img_7_0_a.jpg".
            upload_data.file_name = business + "_" + uid + "_" + orderid + "_" + file_key;
            end_upload_data.file_name = upload_data.file_name;

            boolean session_id_exist = false;
            // With no session, the record first gets credit from the CA proxy. session_id_exist
            // stays false, so the first block also goes through the try_upload probe.
            if (record.session_id == null || record.session_id.isEmpty()) {
                session_id_exist = false;
                // acquire session id & token
                String http_body = getCA(httpRequest);
                if (http_body.isEmpty()) {
                    ret = -1;
                    return ret;
                }
                // getCA returns the msg field of the proxy's reply, which is parsed here as
                // CAData.
                CAData credit = JSON.parseObject(http_body, CAData.class);
                record.session_id = credit.getSession_id();
                record.token = credit.getToken();
            } else {
                session_id_exist = true;
            }

            // A record with no URL of its own falls back to the uploader URL from the config.
            if (record.url == null || record.url.isEmpty()) {
                record.url = mUploaderUrl;
            }

            // update http file attribute
            Map<String, String> ext_headers = new HashMap<String, String>();
            for (Map.Entry<String, Object> header : json.entrySet()) {
                ext_headers.put(header.getKey(), (String) header.getValue());
            }
            ext_headers.put("Session-Id", record.session_id);
            ext_headers.put("X-Token", record.token);
            ext_headers.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            // The timestamp is set once per attempt, not once per block.
            ext_headers.put("X-Client-Ts", Long.toString(System.currentTimeMillis()));
            // The digest MD5.md5Bin produces over the stored MD5 string followed by file_key.
            ext_headers.put("X-File-Md5", MD5.md5Bin((record.md5 + file_key).getBytes()));
            ext_headers.put("X-Sdk-Version", 
                    UploadDB.MAJOR_VER
                        + "_" + UploadDB.MINOR_VER
                        + "_" + UploadDB.REVIS_VER);
            ext_headers.put("Content-Type", "application/octet-stream");

            long begin_upload_ts = System.currentTimeMillis();
            File file = new File(record.file_path);
            rfile = new RandomAccessFile(file, "r");

            for (;;)
            {
                // small probe block until the server has answered once
                int read_bytes = 262144;
                if (!record.recv_resp) {
                    read_bytes = 1024;
                }
                // A file of at most 262144 bytes goes in a single block of its full size, even
                // before any reply; for example, a 100,000-byte file is sent as 100,000 bytes.
                if (record.file_size <= 262144) {
                    read_bytes = record.file_size;
                }

                // The last block is cut at the end of the file. For example, with a file of
                // 600,000 bytes, an offset of 524,288 and a block of 262,144, the end is cut from
                // 786,432 to 600,000, so 75,712 bytes are sent as "bytes 524288-599999/600000".
                int end_offset = record.offset + read_bytes;
                if (end_offset > record.file_size) {
                    end_offset = record.file_size;
                    read_bytes = end_offset - record.offset;
                }
                    
                ext_headers.put("X-Content-Range", "bytes " + String.format(Locale.US, "%d-%d/%d", 
                            record.offset, end_offset - 1, record.file_size));
                httpRequest.setExt_headers(ext_headers);
                // Probing happens only until the session is confirmed. A non-200 HTTP status or a
                // negative status_code clears the session so the next attempt gets new credit;
                // status_code 0 means the file is done; any other value goes on to the POST.
                if (!session_id_exist) {
                    String uri = mFileServiceUrl + "/try_upload";
                    // sendRequest gets 1 for the test environment and 2 otherwise.
                    int env_type = Track.kEnvTest == track.mEnv ? 1 : 2;
                    ret = httpRequest.sendRequest(env_type, "GET", uri, null);
                    if (200 != ret) {
                        end_upload_data.code = ret;
                        end_upload_data.detail = String.format(Locale.US, 
                                "try upload failed with http status: %d", ret);
                        track.TrackOrderState(mStep, Track.kUploadServerRetContentError, end_upload_data);
                        ret = -1;
                        record.session_id = "";
                        Logger.ERROR(end_upload_data.detail);
                        return ret;
                    } else {
                        Logger.INFO(String.format(Locale.US, "get response succ: %s\n", httpRequest.getHttp_body()));
                    }

                    SimpleResponse resp = JSONObject.parseObject(httpRequest.getHttp_body(), SimpleResponse.class); 
                    int err_code = resp.getStatus_code();
                    String detail = resp.getMsg();
                    if (err_code < 0) {
                        end_upload_data.code = err_code;
                        end_upload_data.detail = detail;
                        track.TrackOrderState(mStep, Track.kUploadServerRetContentError, end_upload_data);
                        ret = -1;
                        record.session_id = "";
                        Logger.ERROR(String.format(Locale.US, "try upload failed, status: %d, msg: %s\n", err_code, detail));
                        return ret;
                    }

                    if (err_code == 0) {
                        // success
                        mUploadDB.deleteResume(record.file_path);
                        Logger.INFO(String.format(Locale.US, "try upload file=%s succ.\n", record.file_path));
                        return 0;
                    }
                }

                // read bytes from file and upload
                byte [] file_content = new byte[read_bytes];
                // Each block is read fresh from record.offset, so the offset is the only resume
                // state.
                rfile.seek(record.offset);
                rfile.read(file_content, 0, read_bytes);

                long send_ts = System.currentTimeMillis();

                int env_type = Track.kEnvTest == track.mEnv ? 1 : 2;
                ret = httpRequest.sendRequest(env_type, "POST", record.url, file_content);
                // 200 means the server has the whole file.
                if (200 == ret) {
                    // uploaded file succeed
                    mUploadDB.deleteResume(record.file_path);
                    ret = 0;
                    long end_upload_ts = System.currentTimeMillis();
                    // Bytes per second for the last block only; the extra 10 ms keeps the divisor
                    // above zero. For example, 262,144 bytes sent in 490 ms gives 262,144,000 /
                    // 500 = 524,288.
                    int upload_speed = (int)(read_bytes * 1000 / ((end_upload_ts - send_ts) + 10));
                    long upload_spend_ts = (end_upload_ts - begin_upload_ts);
                    Logger.INFO(String.format(Locale.US, "upload file succeed"
                                + " for %s, spend time: %d, upload size: %d", 
                                record.file_path, upload_spend_ts / 1000, read_bytes));
                    // The time counts whole seconds since the first block of this attempt.
                    upload_data.upload_time = (int) (upload_spend_ts / 1000);
                    upload_data.upload_speed = upload_speed;
                    upload_data.file_size = record.file_size;
                    upload_data.upload_ratio = 100;
                    track.TrackOrderState(mStep, Track.kSucceed, upload_data);
                    break;
                } else if (201 == ret) {
                    // can upload next block,
                    // format: start-end/file_size
                    record.recv_resp = true;
                    // A 201 body reads "start-end/size" and may be followed by a comma and more
                    // text; only the part before the first comma is parsed. For example,
                    // "0-1023/600000" sets ret_offset to 1023, so the next block starts at 1024.
                    String http_body = httpRequest.getHttp_body();
                    int responseLen = http_body.indexOf(',');
                    if (-1 != responseLen) {
                        http_body = http_body.substring(0, responseLen);
                    }
                    ret = getContentRange(http_body);
                    // The reply is accepted only if the reported size matches and its end lies
                    // inside the file. Otherwise the attempt fails with -1 but keeps the session,
                    // unlike the other-status branch, so the next try resumes the same session.
                    if (ret != 0 || ret_fsize != record.file_size
                            || ret_offset < 0 || ret_offset >= record.file_size) {
                        ret = -1;
                        end_upload_data.code = -1;
                        end_upload_data.detail = String.format(Locale.US, 
                                "get content range failed," +
                                " body: %s, ret_size=%d, file_size=%d", 
                                http_body, ret_fsize, record.file_size);
                        track.TrackOrderState(mStep, Track.kUploadServerRetContentError, end_upload_data);
                        Logger.ERROR(end_upload_data.detail);
                        break;
                    } else {
                        ret = 0;
                        long end_upload_ts = System.currentTimeMillis();
                        int upload_speed = (int)(read_bytes * 1000 / ((end_upload_ts - send_ts) + 10));
                        upload_data.upload_time = (int) ((end_upload_ts - begin_upload_ts) / 1000);
                        upload_data.upload_speed = upload_speed;
                        upload_data.file_size = record.file_size;
                        // Integer percentage. For example, ret_offset 299,999 of 600,000 gives
                        // 300,000 * 100 / 600,000 = 50.
                        upload_data.upload_ratio = (ret_offset + 1) * 100 / record.file_size;
                        track.TrackOrderState(mStep, Track.kUploading, upload_data);
                        if (mCb != null) {
                            mCb.reportProgress(record.file_path, upload_data.upload_ratio);
                        }
                        // continue from the next unsent byte
                        record.offset = ret_offset + 1;
                        // On the first 201 of a session, probing stops and the row is written with
                        // the session, token, URL and offset. Later blocks in this method update
                        // the offset only in memory.
                        if (!session_id_exist) {
                            session_id_exist = true;
                            // update url; an https one keeps the host name its certificate names
                            record.url = record.url.startsWith("https:") ? record.url : String.format(Locale.US, "http://%s:%d/upload", 
                                    httpRequest.getIp_address(), httpRequest.getPort());
                            mUploadDB.upsertResume(record);
                        }
                    }
                    // With both set to 20, an attempt that stops with 1 is due again on the very
                    // next pass, when curr_dura becomes 21.
                    record.next_dura = 20;
                    record.curr_dura = 20;
                } else {
                    // Any other status fails this attempt, and the record is set back to offset 0
                    // with no session.
                    end_upload_data.code = ret;
                    end_upload_data.detail = String.format(Locale.US, "http response status=%d while uploading", ret);
                    track.TrackOrderState(mStep, Track.kUploadServerRetContentError, end_upload_data);
                    Logger.ERROR(end_upload_data.detail);

                    // reset the session so the next try starts over
                    record.session_id = "";
                    record.token = "";
                    record.url = "";
                    record.offset = 0;
                    mUploadDB.upsertResume(record);

                    // upload failed
                    ret = -1;
                    break;
                }
                // A pending request is taken between blocks. If it replaced an existing record,
                // this attempt stops with 1 so the loop picks again; a replaced record for this
                // same file is already gone from the map. A newly queued file does not stop the
                // current upload.
                if (checkUploadParams()) {
                    return 1;
                }

                if (checkCancelRequest(record.file_path)) {
                    // current request should be discard, and remove from db.
                    return 1;
                }

                // check if sdk is destroyed, return directly
                if (!mUploadGo) {
                    return 1;
                }
            }
        } catch (IOException e) {
            // An IOException thrown in the try, from opening, seeking or reading the file among
            // other calls, is tracked as a file that cannot be read.
            ret = -1;
            end_upload_data.code = -1;
            end_upload_data.detail = e.getMessage();
            track.TrackOrderState(mStep, Track.kFileNotExistOrCannotRead, end_upload_data);
            Logger.ERROR(String.format(Locale.US, "catch i/o exception while uploading file: %s", e.getMessage()));
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, such as a parse error or a number that will not parse, is
            // tracked as a local network error.
            ret = -1;
            end_upload_data.code = -1;
            end_upload_data.detail = e.getMessage();
            track.TrackOrderState(mStep, Track.kLocalNetError, end_upload_data);
            Logger.ERROR(String.format(Locale.US, "catch exception while uploading file: %s", e.getMessage()));
            e.printStackTrace();
        } finally {
            // the file is closed after every attempt, whatever its end
            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public FetchResponse fetchFile(FileKey file) {
        // Returns null for a null file, an empty biz, or an empty uid together with an empty
        // orderid. biz, uid and orderid have isEmpty called on them before the try, so they are
        // expected to be non-null.
        if (file == null || file.biz.isEmpty() 
                || (file.uid.isEmpty() && file.orderid.isEmpty())) {
            return null;
        }

        String uri = mFileServiceUrl + "/fetch_meta";
        FetchResponse resp = null;
        // a request of its own: the upload thread uses the shared one meanwhile
        HttpRequest httpRequest = new HttpRequest();

        try {
            // getCA returns the credit JSON text; it is parsed into CAData and embedded as the
            // "credit" object of the request body.
            String token = getCA(httpRequest);
            if (token.isEmpty()) {
                return null;
            }

            JSONObject json = new JSONObject();
            json.put("business", file.biz);
            // An empty uid or order id is sent as "0", the same default uploadFile uses.
            if (file.uid.isEmpty()) {
                json.put("user_id", "0");
            } else {
                json.put("user_id", file.uid);
            }
            if (file.orderid.isEmpty()) {
                json.put("order_id", "0");
            } else {
                json.put("order_id", file.orderid);
            }
            json.put("file_key", file.filekey);

            CAData credit = JSON.parseObject(token, CAData.class);
            json.put("credit", credit);
            String http_body = json.toJSONString();

            Map<String, String> ext_headers = new HashMap<String, String>();
            ext_headers.put("Content-Type" , "application/json");
            httpRequest.setExt_headers(ext_headers);
            int env_type = Track.kEnvTest == track.mEnv ? 1 : 2;
            // Any status other than 200, and any exception in the try, gives null; otherwise the
            // body is parsed into FetchResponse.
            int ret = httpRequest.sendRequest(env_type, "POST", uri, http_body.getBytes());
            if (200 != ret) {
                Logger.ERROR(String.format(Locale.US, "get invalid http response, status=%d",ret));
                return null;
            }
            Logger.INFO(String.format(Locale.US, "get filemetas: %s", httpRequest.getHttp_body()));
            resp = JSON.parseObject(httpRequest.getHttp_body(), FetchResponse.class);
        } catch (Exception e) {
            Logger.ERROR(String.format(Locale.US, "fetch meta failed: %s, url=%s", e.getMessage(), uri));
            return null;
        }
        return resp;
    }

    /**
     * The single slot behind the uploadFile handshake. ext_headers stays null until the first
     * request sets it.
     */
    private class UploadParams {
        String file_path;
        Map<String, String> ext_headers;
        UploadParams() {
            file_path = "";
        }
    }

    /**
     * A one-shot result box used as a monitor. It is set by the upload thread and taken by the
     * blocked caller, each inside synchronized on the token.
     */
    private class Token {
        private int mResult;
        // set with the result and taken by the waiting caller, both under the token's lock, so a
        // result given before the caller waits is not lost
        private boolean mDone;
        Token() {
            mResult = 0;
        }
        /**
         * Callers hold the token's lock while calling this and call notify right after.
         */
        void setResult(int result) {
            mResult = result;
            mDone = true;
        }
        int getResult() {
            return mResult;
        }
    }

    // request credit data (session id and token) from the CA proxy on the given request, return "" on failure
    private String getCA(HttpRequest httpRequest) {
        // Sends 32 random bytes, base64-encoded, as X-Key. A copy of those bytes is mixed with
        // secret_key, hashed with MD5.md5Bin and base64-encoded as X-Token. These two headers
        // replace any headers already set on the given request. Returns the msg field when
        // status_code is 0.
        Track.TrackMarkUploadFailData end_upload_data = track.new TrackMarkUploadFailData();
        try {
            Map<String, String> ext_headers = new HashMap<String, String>();
            byte [] key = new byte[32];
            // The steps run in order for each index, so an index that is a multiple of 16 goes
            // through all four. For example, index 0 gets xor, and, or, then the bitwise NOT of
            // its value plus 11; index 2 gets only xor; index 4 gets xor then and; index 8 gets
            // xor, and, then or.
            for (int index = 0; index < key.length; ++index) {
                key[index] = (byte) random.nextInt(256);
            }
            ext_headers.put("X-Key", Base64.encodeToString(key, Base64.NO_WRAP));
            for (int index = 0; index < key.length; ++index) {
                if (0 == (index % 2)) {
                    key[index] = (byte) (key[index] ^ secret_key[index]);
                }
                if (0 == (index % 4)) {
                    key[index] = (byte) (key[index] & (secret_key[index] + 3));
                }
                if (0 == (index % 8)) {
                    key[index] = (byte) (key[index] | (secret_key[index] + 7));
                }
                if (0 == (index % 16)) {
                    key[index] = (byte) ~(key[index] + 11);
                }
            }
            ext_headers.put("X-Token", Base64.encodeToString(MD5.md5Bin(key).getBytes(), Base64.NO_WRAP));
            httpRequest.setExt_headers(ext_headers);
            int env_type = Track.kEnvTest == track.mEnv ? 1 : 2;
            // A plain GET to the CA proxy URL from the config; only the two headers carry the
            // request.
            int ret = httpRequest.sendRequest(env_type, "GET", mCAProxyUrl, null);
            if (200 != ret) {
                end_upload_data.code = ret;
                end_upload_data.detail = String.format(Locale.US, 
                        "get credit data failed with http status: %d", ret);
                track.TrackOrderState(mStep, Track.kGetCAError, end_upload_data);
                Logger.ERROR(end_upload_data.detail);
                return "";
            }
        } catch (Exception e) {
            end_upload_data.code = -1;
            end_upload_data.detail = e.getMessage();
            track.TrackOrderState(mStep, Track.kGetCAError, end_upload_data);
            Logger.ERROR(String.format(Locale.US, "get credit data occurs exception: %s", e.getMessage()));
            return "";
        }
 
        Logger.INFO("get response succ");
        // Even with HTTP 200, a non-zero status_code in the body counts as failure and gives "".
        SimpleResponse resp = JSON.parseObject(httpRequest.getHttp_body(), SimpleResponse.class); 
        if (resp.getStatus_code() != 0) {
            end_upload_data.code = resp.getStatus_code();
            end_upload_data.detail = resp.getMsg();
            track.TrackOrderState(mStep, Track.kGetCAError, end_upload_data);
            Logger.ERROR(String.format(Locale.US, "get credit data with unexpected status code: %s[%d]",
                        resp.getMsg(), resp.getStatus_code()));
            return "";
        }
        return resp.getMsg();
    }

    // received format: offset-range/size
    // return -1 for not find '-', return -2 for not find '/', return -3 for size == 0
    private int getContentRange(String str) {
        // The number between the first '-' and the next '/' goes to ret_offset, the number after
        // the '/' goes to ret_fsize, and the number before the '-' is not used. For example,
        // "1024-2047/600000" sets 2047 and 600000 and returns 0. Text that is not a number throws
        // a NumberFormatException to the caller.
        int retcode = -1;
        int pos = str.indexOf('-');
        if (-1 != pos) {
            retcode = str.indexOf('/', pos + 1);
            if (-1 == retcode) {
                retcode = -2;
            } else {
                int offset = pos + 1;
                // Integer.valueOf parses the text and the result is unboxed into the int field.
                ret_offset = Integer.valueOf(str.substring(offset, retcode));
                ++retcode;
                ret_fsize = Integer.valueOf(str.substring(retcode));
                if (ret_fsize == 0) {
                    retcode = -3;
                } else {
                    retcode = 0;
                }
            }
        }
        return retcode;
    }
}
