/*
 * Mutable holder for upload settings: three service address strings, an in_use string and an int
 * write_log flag. The constructor sets them together, and getters and setters read or replace them
 * one at a time.
 */
package com.obbelix.upload.model;

public class Config {

    /**
     * 缓存服务地址
     */
    private String caproxy_url;

    /**
     * 上传服务地址
     */
    private String uploader_url;
    /**
     * 文件服务地址
     */
    private String fileservice_url;

    private String in_use;


    /**
     * 是否记录log
     */
    private int write_log;


    /**
     * Stores each argument as given, with no checks, so null or empty strings pass through
     * unchanged.
     */
    public Config(String caproxy_url, String uploader_url, String fileservice_url, String in_use, int write_log) {
        this.caproxy_url = caproxy_url;
        this.uploader_url = uploader_url;
        this.fileservice_url = fileservice_url;
        this.in_use = in_use;
        this.write_log = write_log;
    }

    public String getCaproxy_url() {
        return caproxy_url;
    }

    public void setCaproxy_url(String caproxy_url) {
        this.caproxy_url = caproxy_url;
    }

    public String getUploader_url() {
        return uploader_url;
    }

    public void setUploader_url(String uploader_url) {
        this.uploader_url = uploader_url;
    }

    public String getFileservice_url() {
        return fileservice_url;
    }

    public void setFileservice_url(String fileservice_url) {
        this.fileservice_url = fileservice_url;
    }

    public String getIn_use() {
        return in_use;
    }

    public void setIn_use(String in_use) {
        this.in_use = in_use;
    }

    public int getWrite_log() {
        return write_log;
    }

    public void setWrite_log(int write_log) {
        this.write_log = write_log;
    }
}
