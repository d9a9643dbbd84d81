/*
 * Puts SoLoader in test mode and resets the shadow environment, then runs the real start-up. Both
 * must come first, since that start-up initialises Fresco and looks up storage.
 */
package app.utils.init;

import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * InitApplication as Robolectric hosts it: the host gives the app no native library folder, which
 * Fresco's SoLoader reads in Fresco.initialize. The external storage folder is looked up afresh: a
 * thread the previous test left running may have fixed that test's folder between the two tests.
 */
public class TestInitApplication extends InitApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ShadowEnvironment.reset();
        super.onCreate();
    }
}
