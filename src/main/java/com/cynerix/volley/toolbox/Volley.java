/*
 * Builds and starts a RequestQueue with a disk cache and a HurlStack whose HTTPS sockets come from
 * an SSLContext holding one custom trust manager. That manager accepts a server chain only when
 * some certificate in it, leaf or not, has an encoded public key equal byte for byte to the pinned
 * key. That certificate must also be within its validity period.
 */
package com.cynerix.volley.toolbox;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.cynerix.HexUtil;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 创建请求队列。HTTPS连接只接受公钥与给定公钥（16进制DER编码的SubjectPublicKeyInfo）相同的服务器证书；
 * HTTP连接不受影响。
 */
public class Volley {

    /**
     * The cache lives in this subdirectory of the app's cache dir.
     */
    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueue(Context context, String publicKeyHex) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        // HurlStack只对HttpsURLConnection设置SSLSocketFactory
        HurlStack stack = new HurlStack(null, pinnedSocketFactory(HexUtil.hexStringToBytes(publicKeyHex)));
        Network network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // Started here, so requests the caller adds are dispatched at once.
        queue.start();
        return queue;
    }

    private static SSLSocketFactory pinnedSocketFactory(final byte[] pinnedKey) {
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Consulted only when this side verifies a connecting client; any such call is
                // refused.
                throw new CertificateException("非法请求");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A null chain skips the loop and is refused.
                if (chain != null) {
                    for (X509Certificate cert : chain) {
                        // PublicKey.getEncoded gives the DER SubjectPublicKeyInfo, so the match is
                        // on the same byte form as the pinned key.
                        if (Arrays.equals(pinnedKey, cert.getPublicKey().getEncoded())) {
                            // An expired or not-yet-valid matching certificate throws a
                            // CertificateException subclass, so the handshake still fails.
                            cert.checkValidity();
                            return;
                        }
                    }
                }
                // 与NwModel.handleError中的"非法请求"对应，报6000001
                throw new CertificateException("非法请求");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, and the default random source.
            sslContext.init(null, new TrustManager[]{tm}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped as an unchecked exception, so newRequestQueue declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
