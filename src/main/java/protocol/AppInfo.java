/*
 * Reports a digest of the app's signing certificate and whether the code runs on Android's
 * runtime.
 */
package protocol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import util.ByteUtils;

public final class AppInfo {

    /** the SHA-1 digest of the app's signing certificate in hex, or "" */
    @SuppressWarnings("deprecation")
    public static String getAppSign(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; any failure, such as an unknown package, falls
            // through to the catch.
            return ByteUtils.toHex(MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }

    /** whether the library runs on Android's own runtime */
    public static boolean checkPlatform(Context context) {
        // Android's runtimes report a vm name starting with Dalvik; a desktop JVM reports a
        // different name.
        return System.getProperty("java.vm.name", "").startsWith("Dalvik");
    }
}
