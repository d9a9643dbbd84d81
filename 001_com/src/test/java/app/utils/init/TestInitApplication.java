package app.utils.init;

import com.facebook.soloader.SoLoader;

/**
 * InitApplication as Robolectric hosts it: the host gives the app no native library folder, which
 * Fresco's SoLoader reads in Fresco.initialize.
 */
public class TestInitApplication extends InitApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
