/*
 * Sends one HTTP GET or POST with HttpURLConnection and keeps the response body, the resolved IP
 * and the port in fields for the caller to read afterwards. sendRequest resolves the host itself
 * and falls back to a fixed address picked by server_type when resolution fails. For plain http it
 * rebuilds the URL around that address, then returns the status code or -1. Headers come from
 * ext_headers, and each call overwrites the result fields.
 */
package com.obbelix.upload.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class HttpRequest {
    private Map<String, String> ext_headers = new HashMap<>();
    private int port;
    private String http_body;
    private String ip_address;

    public int getPort() {
        return port;
    }

    public String getHttp_body() {
        return http_body;
    }

    public String getIp_address() {
        return ip_address;
    }

    public Map<String, String> getExt_headers() {
        return ext_headers;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHttp_body(String http_body) {
        this.http_body = http_body;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public void setExt_headers(Map<String, String> ext_headers) {
        this.ext_headers = ext_headers;
    }

    /**
     * params is written only for POST. The return is the HTTP status, 4xx and 5xx included, or -1
     * when the method is not GET or POST, a URL does not parse, or any connection or IO step
     * throws; in those cases http_body stays empty.
     */
    public int sendRequest(int server_type, final String method, final String url, byte[] params) {
        int status_code = -1;
        http_body = "";
        HttpURLConnection con = null;
        // do/while(false) gives a block that break can leave, so every failure reaches the single
        // return.
        do {
            if (!method.equals("GET") && !method.equals("POST")) {
                Logger.ERROR(String.format(Locale.US, "invalid http method=%s", method));
                break;
            }
            URL path = null;
            try {
                path = new URL(url);
            } catch (MalformedURLException e) {
                Logger.ERROR("catch url exception: " + e.getMessage());
                break;
            }
            try {
                // The host is resolved here and a plain http request is sent to the literal address,
                // so the connection itself needs no further DNS lookup.
                ip_address = InetAddress.getByName(path.getHost()).getHostAddress();
                port = -1 == path.getPort() ? path.getDefaultPort() : path.getPort();
            } catch (UnknownHostException e) {
                Logger.ERROR("cann't get ip address: " + e.getMessage());
                port = -1 == path.getPort() ? path.getDefaultPort() : path.getPort();
                // Only server_type 1 or 2 gets a fallback address; for other values ip_address is
                // left unchanged, and the port is still derived the same way.
                if (1 == server_type) {
                    ip_address = "203.0.113.1";
                } else if (2 == server_type) {
                    ip_address = "203.0.113.2";
                }
            }
            // Rebuilt with the scheme, the port (the scheme's default when url names none) and
            // the path with its query; https keeps the host name that its certificate names.
            String final_url = path.getProtocol() + "://"
                    + ("https".equals(path.getProtocol()) ? path.getHost() : ip_address)
                    + ":" + port + path.getFile();
            URL finalUrl = null;
            try {
                finalUrl = new URL(final_url);
            } catch (MalformedURLException e) {
                Logger.ERROR("catch url exception: " + e.getMessage());
                break;
            }
            try {
                con = (HttpURLConnection) finalUrl.openConnection();
                // Connect and read each time out after 5000 ms; a timeout throws, and the call
                // returns -1.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestMethod(method);
                for (Map.Entry<String, String> entry: ext_headers.entrySet()) {
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
                con.setDoInput(true);
                if (method.equals("GET")) {
                    con.setDoOutput(false);
                } else {
                    con.setDoOutput(true);
                    OutputStream os = con.getOutputStream();
                    os.write(params);
                }
                // getResponseCode completes the exchange. For 400 and above the body is read from
                // the error stream, since getInputStream throws for those codes.
                status_code = con.getResponseCode();
                InputStream is;
                if (status_code >= 400) {
                    is = con.getErrorStream();
                    if (null == is) {
                        // an error answer without a body
                        is = new ByteArrayInputStream(new byte[0]);
                    }
                } else {
                    is = con.getInputStream();
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read = 0;
                // Reads 4096-byte chunks until end of stream, then decodes the whole body as
                // UTF-8, so multi-byte characters split across chunks stay intact.
                while (-1 != (read = is.read(buffer))) {
                    baos.write(buffer, 0, read);
                }
                is.close();
                http_body = new String(baos.toByteArray(), Charset.forName("UTF-8"));
            } catch (Exception e) {
                Logger.ERROR("catch http request exception: " + e.getMessage());
                status_code = -1;
                break;
            }
        } while(false);
        return status_code;
    }
}
