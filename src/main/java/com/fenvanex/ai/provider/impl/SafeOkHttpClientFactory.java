/*
 * Builds the OkHttp clients for the AI providers, preferring TLS trust loaded from a Java trust
 * store file on disk. create tries candidate paths in a fixed order and returns the first client
 * that builds, logging and skipping each failure. Only when every path fails does it fall back to
 * the default client. Both kinds use 30-second connect and write timeouts and take the read
 * timeout from the caller in milliseconds, e.g. 60000 gives 60 seconds.
 */
package com.fenvanex.ai.provider.impl;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SafeOkHttpClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(SafeOkHttpClientFactory.class);

    private SafeOkHttpClientFactory() {
    }

    static OkHttpClient create(long readTimeoutMs) {
        // A missing file, a wrong format or password, or an empty store each just moves on to the
        // next path.
        for (Path trustStorePath : resolveTrustStoreCandidates()) {
            try {
                OkHttpClient client = createFromTrustStore(trustStorePath, readTimeoutMs);
                logger.info("Using trust store for AI HTTP client: {}", trustStorePath);
                return client;
            } catch (Exception e) {
                logger.warn("Failed to use trust store path {}", trustStorePath, e);
            }
        }
        logger.warn("No usable trust store found; falling back to default HTTP client");
        return createDefaultClient(readTimeoutMs);
    }

    private static List<Path> resolveTrustStoreCandidates() {
        List<Path> candidates = new ArrayList<>();
        // Precedence runs from excel.bundle.trustStore, to the standard javax.net.ssl.trustStore,
        // to the running JRE's cacerts, and then to common Linux locations.
        addCandidate(candidates, System.getProperty("excel.bundle.trustStore"));
        addCandidate(candidates, System.getProperty("javax.net.ssl.trustStore"));

        String javaHome = System.getProperty("java.home");
        addCandidate(candidates, javaHome == null ? null : Paths.get(javaHome, "lib", "security", "cacerts").toString());

        // The Linux paths are tried only when os.name equals "linux", ignoring case.
        if ("linux".equalsIgnoreCase(System.getProperty("os.name", ""))) {
            addCandidate(candidates, "/etc/ssl/certs/java/cacerts");
            addCandidate(candidates, "/etc/pki/java/cacerts");
            addCandidate(candidates, "/usr/lib/jvm/default-java/lib/security/cacerts");
        }
        return candidates;
    }

    private static void addCandidate(List<Path> candidates, String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty()) {
            return;
        }
        Path path = Paths.get(rawPath);
        // Duplicates are dropped by Path equality, so a path named twice is tried once, but
        // differently written paths to the same file are not merged.
        if (!candidates.contains(path)) {
            candidates.add(path);
        }
    }

    private static OkHttpClient createFromTrustStore(Path trustStorePath, long readTimeoutMs) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream inputStream = Files.newInputStream(trustStorePath)) {
            // The store is opened with a fixed password, and a store needing another one throws
            // here.
            trustStore.load(inputStream, "changeit".toCharArray());
        }

        // An empty store would reject every server certificate, so it counts as unusable.
        if (trustStore.size() <= 0) {
            throw new IllegalStateException("trust store has no certificates: " + trustStorePath);
        }

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);

        X509TrustManager trustManager = null;
        for (TrustManager trustManagerCandidate : factory.getTrustManagers()) {
            if (trustManagerCandidate instanceof X509TrustManager) {
                trustManager = (X509TrustManager) trustManagerCandidate;
                break;
            }
        }
        if (trustManager == null) {
            throw new IllegalStateException("No X509TrustManager available for " + trustStorePath);
        }

        // No key managers are given, so the client presents no certificate of its own.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .build();
    }

    // 使用平台默认的证书校验
    private static OkHttpClient createDefaultClient(long readTimeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
