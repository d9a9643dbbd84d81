/*
 * Stand-in for org.common.app.util.version.AppVersionInfo, a small library class that no
 * repository serves: this app's own version code and name, read from the PackageManager. Only the
 * members the app calls.
 */
package org.common.app.util.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionInfo {

    /** The versionCode of the context's package. */
    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    /** The versionName of the context's package (null if the manifest sets none). */
    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /** Throws IllegalStateException if the package manager does not know the package. */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
