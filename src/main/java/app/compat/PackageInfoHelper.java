/*
 * Wraps the AndroidX compat call that reads a package's version code as a long.
 */
package app.compat;

import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

public final class PackageInfoHelper {

    public static long getLongVersionCode(PackageInfo info) {
        return PackageInfoCompat.getLongVersionCode(info);
    }
}
