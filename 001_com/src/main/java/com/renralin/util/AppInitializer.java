/*
 * Builds an application-details settings intent for the package of the activity it was given and
 * starts it from that activity. The activity is held for the object's life and supplies both the
 * package name and the context that launches the intent.
 */
package com.renralin.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where the user can grant the permissions the app
 * was refused.
 */
public class AppInitializer {
    /**
     * Gives a URI of the form package:<package name>.
     */
    private static final String PACKAGE_PREFIX = "package:";

    private final Activity activity;

    public AppInitializer(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse(PACKAGE_PREFIX + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
