/*
 * Builds TLS settings for HTTPS clients from optional X.509 certificate streams and an optional
 * BKS client keystore. createSslConfig loads the certificates into an in-memory keystore. If that
 * yields trust managers, FallbackTrustManager checks server chains against the system CAs first
 * and then against those certificates; otherwise the system trust manager is used alone. Client
 * keys come from the keystore when both it and its password are given. Both feed one TLS
 * SSLContext, and its socket factory is returned in SslConfig together with that same trust
 * manager.
 */
package com.obbelix.pellemex.http;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {
    /**
     * 获取SSLSocketFactory以及X509TrustManager的包装类
     */
    public static SslConfig createSslConfig(InputStream[] certificates, InputStream bks, String password) {
        SslConfig config = new SslConfig();
        SSLContext sslContext;
        try {
            // loadTrustManagers returns null when no certificates are given and also when any
            // parsing or keystore step fails, so both cases end in the system-only branch below.
            TrustManager[] trustManagers = loadTrustManagers(certificates);
            X509TrustManager trustManager = null;
            if (trustManagers != null) {
                // The system store is tried first and the given certificates only when it rejects
                // the chain, so chains from public CAs and chains signed by a given certificate
                // are both accepted.
                trustManager = new FallbackTrustManager(findX509TrustManager(trustManagers));
            } else {
                trustManager = loadSystemTrustManager();
            }
            // Null when the stream or password is missing or loading failed; SSLContext.init then
            // searches the installed providers for a default key manager.
            KeyManager[] keyManagers = loadKeyManagers(bks, password);
            sslContext = SSLContext.getInstance("TLS");
            // The trust manager installed here is the same instance stored in the config, so a
            // client given both applies the same checks. A null SecureRandom selects the default
            // source.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);

            config.socketFactory = sslContext.getSocketFactory();
            config.trustManager = trustManager;
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
        return config;
    }

    /**
     * 加载证书，获取TrustManager，如果证书为空返回null
     */
    private static TrustManager[] loadTrustManagers(InputStream... certificates) {
        TrustManager[] trustManagers = null;
        if (certificates != null && certificates.length > 0) {
            try {
                CertificateFactory certificateFactory = CertificateFactory
                        .getInstance("X.509");
                KeyStore keystore = KeyStore
                        .getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty in-memory store; setCertificateEntry throws
                // KeyStoreException on a store that was never loaded.
                keystore.load(null);
                int index = 0;
                for (InputStream certificate : certificates) {
                    // Aliases are the stream positions, so three streams become entries "0", "1"
                    // and "2"; they only need to be unique within this store.
                    keystore.setCertificateEntry(Integer.toString(index++),
                            certificateFactory.generateCertificate(certificate));

                    // Each stream is closed after it parses, so callers must not read it again.
                    if (certificate != null) {
                        certificate.close();
                    }
                }
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The resulting managers trust only the certificates stored above, not the system
                // CAs.
                trustManagerFactory.init(keystore);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trustManagers;
    }

    private static KeyManager[] loadKeyManagers(InputStream bks, String password) {
        KeyManager[] keyManagers = null;
        if (bks != null && password != null) {
            try {
                // One password both opens the BKS store and recovers its private keys, so the two
                // must match.
                KeyStore keystore = KeyStore.getInstance("BKS");
                keystore.load(bks, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keystore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyManagers;
    }

    private static X509TrustManager findX509TrustManager(
            TrustManager[] trustManagers) {
        // Returns the first X509TrustManager in array order, or null if there is none.
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * 系统默认的TrustManager
     */
    private static X509TrustManager loadSystemTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The cast selects the KeyStore overload of init; a null store makes the factory use the
        // platform's default CA certificates.
        trustManagerFactory.init((KeyStore) null);
        return findX509TrustManager(trustManagerFactory.getTrustManagers());
    }

    private static class FallbackTrustManager implements X509TrustManager {

        private X509TrustManager systemTrustManager;
        private X509TrustManager customTrustManager;

        /**
         * Builds its own system trust manager the same way loadSystemTrustManager does; the
         * exceptions it throws reach createSslConfig, which rethrows them as AssertionError.
         */
        public FallbackTrustManager(X509TrustManager customTrustManager) throws KeyStoreException, NoSuchAlgorithmException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            this.systemTrustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                // Only a CertificateException falls through to the custom manager. If that manager
                // also throws, its exception reaches the caller and the handshake fails.
                this.systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                this.customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    public static class AcceptAllHostnameVerifier implements HostnameVerifier {

        private static final HostnameVerifier PLATFORM_VERIFIER =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Every check goes to the default verifier captured when this class was initialized,
            // so a later change to HttpsURLConnection's default is not picked up.
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    }

    /**
     * Pairs the socket factory with the trust manager its SSLContext was initialized with, for
     * clients that take both.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }
}
