package com.camera.sviewcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.SuperKotlin.pictureviewer.ImagePagerActivity;
import com.SuperKotlin.pictureviewer.PictureConfig;

import camera.CameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SViewActivityTest {
    private CameraServer camera;
    private ActivityController<SViewActivity> controller;
    private SViewActivity activity;
    private SViewCameraView view;

    @Before
    public void setUp() throws IOException {
        camera = new CameraServer(0, "stubs/camera/sample.jpg");
        setCameraUrl(camera.getPort());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null)
            controller.pause().stop().destroy();
        camera.close();
    }

    static void setCameraUrl(int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("URL", "http://127.0.0.1:" + port + "/?action=stream").commit();
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    private void start() {
        controller = Robolectric.buildActivity(SViewActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.cameraView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveViewShowsTheCameraFramesSizedToTheirAspectRatio() throws Exception {
        start();
        waitFor(() -> view.isStreaming() && view.getLayoutParams().height == view.getLayoutParams().width * 3 / 4);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        int y = view.getHeight() / 2;
        waitFor(() -> {
            view.draw(new Canvas(shown));
            return shown.getPixel(0, y) != 0;
        });
        // the sample's colour bars: white, then yellow, each an eighth of the width
        MjpegInputStreamTest.assertColor(Color.WHITE, shown.getPixel(view.getWidth() / 16, y));
        MjpegInputStreamTest.assertColor(Color.YELLOW, shown.getPixel(view.getWidth() * 3 / 16, y));

        controller.pause();
        assertFalse(view.isStreaming());
        controller.resume();
        waitFor(() -> view.isStreaming());
    }

    @Test
    public void captureWritesTheFrameShowsItsThumbnailAndTheViewerListsCapturesNewestFirst() throws Exception {
        start();
        waitFor(() -> view.isStreaming() && view.getLayoutParams().height != -1);
        click(R.id.btn_takepicture);
        waitFor(() -> "Picture saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(((ImageButton) activity.findViewById(R.id.btn_openPic)).getDrawable());
        String first = activity.lastPicPath;
        assertEquals(320, BitmapFactory.decodeFile(first).getWidth());
        Thread.sleep(5);
        click(R.id.btn_takepicture);
        waitFor(() -> !first.equals(activity.lastPicPath));

        click(R.id.btn_openPic);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        Field field = PictureConfig.class.getDeclaredField("list");
        field.setAccessible(true);
        ArrayList<String> list = (ArrayList<String>) field.get(intent.getSerializableExtra("config"));
        assertEquals(new File(first).getParentFile().list().length, list.size());
        assertEquals(activity.lastPicPath, list.get(0));
        assertEquals(first, list.get(1));
    }
}
