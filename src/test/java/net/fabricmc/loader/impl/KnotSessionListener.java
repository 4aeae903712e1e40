package net.fabricmc.loader.impl;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Loads the tests, which sit in the mod's package, through the stand-in loader, so Mixin applies the mod to them. */
public class KnotSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // Runs before test discovery, so the test classes load through Knot with the mixins
            // applied.
            Thread.currentThread().setContextClassLoader(Knot.boot());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
