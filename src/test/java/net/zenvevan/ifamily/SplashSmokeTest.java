package net.zenvevan.ifamily;

import static org.junit.Assert.*;

import android.content.Intent;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashSmokeTest {
    @Test
    public void launcherShowsSplash() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity a = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(a.findViewById(R.id.splash_progress));
    }
}
