package com.obbelix.upload;

import com.obbelix.upload.model.Config;
import com.obbelix.upload.model.FetchResponse;

import java.io.File;
import java.util.Map;

public interface Upload {
    /**
     * Identifies one stored file. Every field defaults to an empty string rather than null, so a
     * caller that sets only some fields still passes non-null values.
     */
    class FileKey {
        /**
         * 业务
         */
        public String biz = "";
        /**
         * 用户 id
         */
        public String uid = "";
        /**
         * 订单号
         */
        public String orderid = "";
        /**
         * 文件唯一键
         */
        public String filekey = "";

    }

    /**
     * Per-user details passed in at SDK init so that upload and fetch events can be attributed to
     * a client, user and room.
     */
    class TrackInfo {
        /**
         * client 的版本号
         */
        public String mClientVersion;
        /**
         * 当前用户的手机号
         */
        public String mPhoneNumber;
        /**
         * 当前用户的userId
         */
        public int mUid;
        /**
         * 当前用户的房间号
         */
        public int mRoomId;
    }

    /**
     * Receives progress per local path. The second argument carries a result or error code rather
     * than a byte count.
     */
    interface Callback {
        /**
         * 上传进度回调
         * @param path
         * @param err_no
         */
        void reportProgress(String path, int err_no);
    }

    /**
     * 上传启动
     * @param cache_path 缓存路径
     * @param config 配置信息
     * @param track_info 上报用户信息
     * @return 是否初始化成功
     */
    boolean initUploadSdk(File cache_path, Config config, TrackInfo track_info);

    /**
     * 上传结束
     */
    void destroyUploadSdk();

    /**
     * 获取文件
     * @param key 文件
     * @return 获取结果
     */
    FetchResponse fetchFile(FileKey key);

    /**
     * 发起上传请求
     * @param localFilePath 本地绝对路径(filepath)
     * @param header        http请求中额外添加的
     * @return 结果码
     */
    int uploadFile(String localFilePath, Map<String, String> header);

    /**
     * 取消上传请求，根据本地路径
     * @param localFilePath 本地绝对路径(filepath)
     * @return 结果码
     */
    int cancelUpload(String localFilePath);

    /**
     * 进度回调
     * @param callback 回调
     **/
    void registerProgress(Callback callback);
}
