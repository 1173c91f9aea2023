// Stand-in for the device's package manager reading an APK file (getPackageArchiveInfo), which
// Robolectric does not do: the package name from the APK's manifest (Debian's aapt reads it) and
// the certificates of its JAR signature. The rest is Robolectric's own package manager.
package device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers getPackageArchiveInfo from aapt's package name and, with GET_SIGNATURES, the APK's JAR
 * signature certificates; unlike Android, it fills no other PackageInfo field and reads no v2 or
 * later APK signature, so an APK signed only that way gets an empty array.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", archiveFilePath).redirectErrorStream(true).start();
            String badging;
            try (InputStream in = aapt.getInputStream()) {
                badging = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher name = Pattern.compile("package: name='([^']+)'").matcher(badging);
            if (aapt.waitFor() != 0 || !name.find()) {
                return null;
            }
            PackageInfo info = new PackageInfo();
            info.packageName = name.group(1);
            if ((flags & PackageManager.GET_SIGNATURES) != 0) {
                info.signatures = signatures(archiveFilePath);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The signer certificates of the APK's entries, verified while they are read; none when unsigned. */
    private static Signature[] signatures(String path) throws Exception {
        Certificate[] certificates = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                certificates = entry.getCertificates();
                if (certificates == null) {
                    return new Signature[0];
                }
            }
        }
        Signature[] signatures = new Signature[certificates == null ? 0 : certificates.length];
        for (int i = 0; i < signatures.length; i++) {
            signatures[i] = new Signature(certificates[i].getEncoded());
        }
        return signatures;
    }
}
