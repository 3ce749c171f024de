/*
 * Runs the app end to end under Robolectric. It grants the two storage permissions, stores the
 * camera URL under "URL" in the default shared preferences, and opens the splash screen. It then
 * lets five seconds of main-looper time pass and builds the activity the splash started, giving it
 * about three seconds to connect. Each stage prints a line, and the splash and main screens are
 * saved as PNG screenshots in target.
 */
package com.camera.sviewcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a user would: `mvn -B test -Dtest=AppLauncher`,
 * with -Dcamera.url=... for a camera other than the stand-in on 127.0.0.1:8080. Surefire's
 * default run skips this class by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user taps Allow on both storage requests
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        String url = System.getProperty("camera.url", "http://127.0.0.1:8080/?action=stream");
        // commit() writes synchronously, so the URL is stored before any activity below is built
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URL", url).commit();
        System.out.println("AppLauncher: camera address " + url);

        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        screenshot(splash, "splash.png");
        // idleFor advances the main looper's clock, so the splash screen's five-second delay runs
        // without five seconds of real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // If the splash had started nothing, next would be null and the line below would fail with
        // a NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("AppLauncher: after 5 s the splash screen opened " + next.getComponent().getClassName());

        // Building the activity from the splash's own intent gives it the same component and
        // extras.
        SViewActivity main = Robolectric.buildActivity(SViewActivity.class, next).setup().get();
        // Sixty rounds of 50 ms give the stream's thread about three seconds of real time, and
        // each idle runs what that thread posted to the main looper.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("AppLauncher: the stream is " + (((SViewCameraView) main.findViewById(R.id.cameraView))
                .isStreaming() ? "playing" : "not playing"));
        screenshot(main, "main.png");
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so it has the screen's size; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist there.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppLauncher: screenshot " + file.getAbsolutePath());
    }
}
