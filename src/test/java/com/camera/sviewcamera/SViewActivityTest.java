/*
 * Drives SViewActivity under Robolectric against a CameraServer on a free port, with that port's
 * URL stored in shared preferences before the activity is built. Most tests build the activity
 * with start. They then use click and waitFor so that the stream thread, the control requests and
 * the main looper's posted work can progress. Finally they check the screen, written files,
 * toasts, dialogs and the values the server received. The last test drives the splash screen
 * alone.
 */
package com.camera.sviewcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SViewActivityTest {
    /**
     * The unreachable-camera test replaces this server with a new one, so tearDown always closes
     * whichever server is current.
     */
    private CameraServer camera;
    private ActivityController<SViewActivity> controller;
    private SViewActivity activity;
    private SViewCameraView view;

    @Before
    public void setUp() throws IOException {
        camera = new CameraServer(0, "stubs/camera/sample.jpg");
        setCameraUrl(camera.getPort());
        // Both permissions are granted by default; the denial test takes WRITE_EXTERNAL_STORAGE
        // back before it starts the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() throws IOException {
        // controller is null when a test never called start, as in the splash test.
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
        // Sleeping between idles gives the stream and sender threads real time to run, and each
        // idle then runs what they posted to the main looper.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs work posted during the last sleep; the assert then fails the test if
        // the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(SViewActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.cameraView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs what the listener posted to the main looper, such as a toast
        // or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveViewShowsTheCameraFramesSizedToTheirAspectRatio() throws Exception {
        start();
        // When width is the limit, fit sets the height to width * frameHeight / frameWidth, which
        // for a 4:3 frame is exactly width * 3 / 4. The wait therefore ends once the first frame's
        // size has reached the layout.
        waitFor(() -> view.isStreaming() && view.getLayoutParams().height == view.getLayoutParams().width * 3 / 4);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        int y = view.getHeight() / 2;
        waitFor(() -> {
            view.draw(new Canvas(shown));
            // A new ARGB_8888 bitmap starts with every pixel 0, so a nonzero pixel at the left
            // edge means a frame was drawn.
            return shown.getPixel(0, y) != 0;
        });
        // the sample's colour bars: white, then yellow, each an eighth of the width
        MjpegInputStreamTest.assertColor(Color.WHITE, shown.getPixel(view.getWidth() / 16, y));
        // Pixels are sampled at the middles of the first and second eighths, away from the bar
        // edges that JPEG blurs.
        MjpegInputStreamTest.assertColor(Color.YELLOW, shown.getPixel(view.getWidth() * 3 / 16, y));

        controller.pause();
        // isStreaming is checked without any wait, so pausing must stop the stream at once; resume
        // must start it again.
        assertFalse(view.isStreaming());
        controller.resume();
        waitFor(() -> view.isStreaming());
    }

    @Test
    public void captureWritesTheFrameShowsItsThumbnailAndTheViewerListsCapturesNewestFirst() throws Exception {
        start();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so waiting for any other height waits until
        // the stream's size has been applied.
        waitFor(() -> view.isStreaming() && view.getLayoutParams().height != -1);
        click(R.id.btn_takepicture);
        waitFor(() -> "Picture saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(((ImageButton) activity.findViewById(R.id.btn_openPic)).getDrawable());
        // lastPicPath names the file the capture wrote, and its width of 320 shows the frame was
        // saved at the camera's own size.
        String first = activity.lastPicPath;
        assertEquals(320, BitmapFactory.decodeFile(first).getWidth());
        // The short pause comes before the second capture, and the wait below passes only once
        // lastPicPath names a different file.
        Thread.sleep(5);
        click(R.id.btn_takepicture);
        waitFor(() -> !first.equals(activity.lastPicPath));

        click(R.id.btn_openPic);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        // The list inside PictureConfig is not reachable from here, so it is read by reflection
        // with setAccessible.
        Field field = PictureConfig.class.getDeclaredField("list");
        field.setAccessible(true);
        ArrayList<String> list = (ArrayList<String>) field.get(intent.getSerializableExtra("config"));
        // The viewer's list must hold as many entries as the capture folder has files, which
        // counts both captures and any earlier ones.
        assertEquals(new File(first).getParentFile().list().length, list.size());
        // The list is newest first: the second capture at index 0 and the first at index 1.
        assertEquals(activity.lastPicPath, list.get(0));
        assertEquals(first, list.get(1));
    }

    @Test
    public void slidersAutoBoxesAndDefaultSetTheCameraControls() throws Exception {
        start();
        SeekBar brightness = activity.findViewById(R.id.seekbar_brightness);
        // The server's brightness runs from -64 to 64, so a bar maximum of 128 shows the bar was
        // set from the range read from the camera.
        waitFor(() -> view.bSucessInit && brightness.getMax() == 128);
        CheckBox ae = activity.findViewById(R.id.AEcheckBox);
        assertTrue(ae.isChecked());
        assertFalse(activity.findViewById(R.id.seekbar_time).isEnabled());

        // Progress 74 plus the minimum -64 gives 10, the value the server should receive.
        brightness.setProgress(74);
        waitFor(() -> camera.value(9963776) == 10);
        // AE starts checked, meaning auto (value 3); unchecking it sends 1 and enables the
        // exposure-time bar.
        click(R.id.AEcheckBox);
        waitFor(() -> camera.value(10094849) == 1);
        assertTrue(activity.findViewById(R.id.seekbar_time).isEnabled());
        // Unchecking AWB sends 0 and enables the temperature bar.
        click(R.id.AWBcheckBox);
        waitFor(() -> camera.value(9963788) == 0);
        assertTrue(activity.findViewById(R.id.seekbar_temperature).isEnabled());
        // Default sends brightness's default of 0, which puts the bar at 0 - (-64) = 64.
        click(R.id.rgb_default);
        waitFor(() -> camera.value(9963776) == 0);
        assertEquals(64, brightness.getProgress());
    }

    @Test
    public void unreachableCameraShowsTheDialogAndReconnectTriesAgain() throws Exception {
        // Closing the server before start leaves its port closed, so the activity's first
        // connection fails.
        camera.close();
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(view.isStreaming());
        // With no server, the request fails and bSucessInit stays false; the 500 ms sleep gives
        // the sender thread time to try.
        view.InitCameraControl();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.bSucessInit);

        // The new server uses the same port, so the stored URL reaches it unchanged.
        camera = new CameraServer(camera.getPort(), "stubs/camera/sample.jpg");
        // After the dialog's positive button is clicked, the activity must connect again and
        // stream.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> view.isStreaming());
    }

    @Test
    public void toolPanelsOpenOneAtATimeAndHelpClosesThem() throws Exception {
        start();
        View adjust = activity.findViewById(R.id.toolpanel_adjust);
        View ae = activity.findViewById(R.id.toolpanel_ae);
        View wb = activity.findViewById(R.id.toolpanell_wb);
        // Each tool button shows its own panel and hides the others, and clicking the open panel's
        // button again hides it.
        click(R.id.btn_color_adjust);
        assertEquals(View.VISIBLE, adjust.getVisibility());
        click(R.id.btn_ae_adjust);
        assertEquals(View.GONE, adjust.getVisibility());
        assertEquals(View.VISIBLE, ae.getVisibility());
        click(R.id.btn_awb_adjust);
        assertEquals(View.GONE, ae.getVisibility());
        assertEquals(View.VISIBLE, wb.getVisibility());
        click(R.id.btn_awb_adjust);
        assertEquals(View.GONE, wb.getVisibility());
        click(R.id.btn_ae_adjust);
        // Help hides the open AE panel and shows a dialog.
        click(R.id.btn_help);
        assertEquals(View.GONE, ae.getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deniedStoragePermissionClosesTheActivity() {
        // Denying the permission after setUp granted it makes the activity request it, with code
        // 102.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        start();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied answer to request 102 must finish the activity.
        activity.onRequestPermissionsResult(102, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordButtonWritesSeveralFramesToOneFile() throws Exception {
        start();
        waitFor(() -> view.isStreaming());
        click(R.id.btn_record);
        // This waits until the newest capture is a Motion-JPEG file that holds at least three
        // frames.
        waitFor(() -> activity.getLastCaptureFile().endsWith(".mjpg") && jpegCount(activity.getLastCaptureFile()) >= 3);
        click(R.id.btn_record);
        String file = activity.getLastCaptureFile();
        int count = jpegCount(file);
        // After recording stops, 300 ms would add frames at the server's pace if recording went
        // on, so the count must stay the same.
        Thread.sleep(300);
        assertEquals(count, jpegCount(file));
    }

    private static int jpegCount(String file) throws IOException {
        // ISO-8859-1 maps each byte to one char, so FF D8 FF can be searched as text. The -1 limit
        // keeps empty trailing parts, so parts minus one counts the JPEG starts; two JPEGs give
        // three parts, hence 2.
        return new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1").split("\u00FF\u00D8\u00FF", -1).length - 1;
    }

    @Test
    public void displayModesPlaceTheFrame() {
        start();
        // The view is laid out at 400x300, and each call below places a 200x100 frame in it.
        view.layout(0, 0, 400, 300);
        view.setDisplayMode(1);
        // Mode 1 centres the frame at its own size: x = (400 - 200) / 2 = 100 and y = (300 - 100)
        // / 2 = 100.
        assertEquals(new Rect(100, 100, 300, 200), view.destRect(200, 100));
        view.setDisplayMode(4);
        // Mode 4: fit gives width 400 and height 400 * 100 / 200 = 200, which fits within 300, so
        // y = (300 - 200) / 2 = 50.
        assertEquals(new Rect(0, 50, 400, 250), view.destRect(200, 100));
        view.setDisplayMode(8);
        // Mode 8 fills the whole view whatever the frame's size.
        assertEquals(new Rect(0, 0, 400, 300), view.destRect(200, 100));
    }

    @Test
    public void splashOpensTheMainScreenAfterFiveSeconds() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // 4.9 s of looper time must not yet start the next screen, and the further 100 ms reaches
        // the five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
