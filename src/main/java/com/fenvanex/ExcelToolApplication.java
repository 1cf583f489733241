/*
 * Starts a Spring Boot web application with Spring Security's servlet auto-configuration excluded
 * and async method execution enabled, after first choosing a trust store for outgoing TLS
 * connections. configureTrustStore tries candidate files in a fixed order: the
 * excel.bundle.trustStore property, the standard javax.net.ssl.trustStore property, the running
 * JDK's cacerts, then on Linux some common distribution paths. It stops at the first file that
 * useTrustStore can load and that holds at least one entry. Accepting a file writes its path,
 * password and type into the javax.net.ssl system properties that JSSE reads when it builds its
 * default SSL context.
 */
package com.fenvanex;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
@EnableAsync
public class ExcelToolApplication {

    public static void main(String[] args) {
        // Runs before Spring starts so that the javax.net.ssl properties are already set when the
        // first HTTPS client makes the JVM create its default SSL context, which reads them only
        // once.
        configureTrustStore();
        // Headless mode is left to the JVM's own detection (headless only where there is no
        // display), so the openDir endpoints can reach the desktop's file manager.
        new SpringApplicationBuilder(ExcelToolApplication.class).headless(GraphicsEnvironment.isHeadless()).run(args);
    }

    private static void configureTrustStore() {
        // The app-specific property is checked first, so it wins even over an explicitly set
        // javax.net.ssl.trustStore.
        if (useTrustStore(System.getProperty("excel.bundle.trustStore"))) {
            return;
        }
        if (useTrustStore(System.getProperty("javax.net.ssl.trustStore"))) {
            return;
        }

        // If neither property points at a usable file, the trust store shipped with the running
        // JVM is tried next.
        String javaHome = System.getProperty("java.home");
        if (useTrustStore(resolve(javaHome, "lib", "security", "cacerts"))) {
            return;
        }

        // os.name is compared case-insensitively with "linux", so the usual value "Linux" matches.
        if (isLinux()) {
            String[] linuxCandidates = new String[]{
                    "/etc/ssl/certs/java/cacerts",
                    "/etc/pki/java/cacerts",
                    "/usr/lib/jvm/default-java/lib/security/cacerts"
            };
            for (String candidate : linuxCandidates) {
                if (useTrustStore(candidate)) {
                    return;
                }
            }
        }

        // Reached only when no candidate qualified; no property has been changed, so the JVM keeps
        // its own default trust settings.
        System.out.println("[SSL] No fallback trustStore configured; using JVM defaults");
    }

    private static boolean isLinux() {
        return "linux".equalsIgnoreCase(System.getProperty("os.name", ""));
    }

    private static Path resolve(String first, String... more) {
        return Paths.get(first, more);
    }

    private static boolean useTrustStore(String path) {
        // Unset or blank values are skipped without touching the file system.
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        return useTrustStore(Paths.get(path));
    }

    private static boolean useTrustStore(Path path) {
        try {
            // A missing path, a directory or a zero-byte file is rejected before any parsing is
            // attempted.
            if (!Files.isRegularFile(path) || Files.size(path) <= 0) {
                return false;
            }

            // The operator's configured password is tried first, then the JDK default.
            String[] passwords = new String[]{
                    System.getProperty("javax.net.ssl.trustStorePassword", "changeit"),
                    "changeit"
            };
            KeyStore trustStore = null;
            String password = null;
            // Each attempt builds a fresh KeyStore and reopens the file, so a load that fails on a
            // wrong password leaves nothing half-loaded. When the configured password equals the
            // default, the same attempt simply runs twice.
            for (String candidate : passwords) {
                try {
                    KeyStore loaded = KeyStore.getInstance(KeyStore.getDefaultType());
                    try (InputStream inputStream = Files.newInputStream(path)) {
                        loaded.load(inputStream, candidate.toCharArray());
                    }
                    trustStore = loaded;
                    password = candidate;
                    break;
                } catch (Exception ignoredAttempt) {
                    // try the next password
                }
            }
            if (trustStore == null) {
                return false;
            }
            // A store that loads but holds no entries is treated as unusable, so the search moves
            // on to the next candidate.
            if (trustStore.size() <= 0) {
                return false;
            }

            System.setProperty("javax.net.ssl.trustStore", path.toString());
            // The password that actually opened the file is stored, which may be the default
            // rather than the configured one.
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            // The type is the default keystore type, the same one used to load the file above.
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            System.out.println("[SSL] Using trustStore: " + path);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
