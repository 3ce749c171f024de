package com.camera.sviewcamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live view: plays an MjpegInputStream on a thread of its own, captures and records its
 * frames, and reads and sets the camera's image controls through the camera's HTTP server.
 */
public class SViewCameraView extends View implements Runnable {

    /** One camera control (a V4L2 id) with its range, value and default. */
    public static class CameraControl {
        final int id;
        public int min, max, value, ndefault;

        CameraControl(int id) {
            this.id = id;
        }
    }

    public final CameraControl ControlBrightness = new CameraControl(9963776);
    public final CameraControl ControlContrast = new CameraControl(9963777);
    public final CameraControl ControlSaturation = new CameraControl(9963778);
    public final CameraControl ControlWhiteBalanceTemperatureAuto = new CameraControl(9963788);
    public final CameraControl ControlGamma = new CameraControl(9963792);
    public final CameraControl ControlGain = new CameraControl(9963795);
    public final CameraControl ControlWhiteBalanceTemperature = new CameraControl(9963802);
    public final CameraControl ControlSharpness = new CameraControl(9963803);
    public final CameraControl ControlExposureAuto = new CameraControl(10094849);
    public final CameraControl ControlExposureAbsolute = new CameraControl(10094850);
    private final CameraControl[] mControls = {ControlBrightness, ControlContrast,
            ControlSaturation, ControlWhiteBalanceTemperatureAuto, ControlGamma, ControlGain,
            ControlWhiteBalanceTemperature, ControlSharpness, ControlExposureAuto,
            ControlExposureAbsolute};
    public boolean bSucessInit = false;

    /** Sends the control requests one after another, off the UI thread. */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private final Paint mFpsPaint = new Paint();
    private MjpegInputStream mIn;
    private Thread mThread;
    private volatile boolean mRun = false;
    private Bitmap mFrame;
    private OutputStream mRecord;
    private int mWidth, mHeight;
    private int mDisplayMode = 1;
    private boolean mShowFps = false;
    private int mFps = 0;

    public SViewCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFpsPaint.setColor(Color.YELLOW);
        mFpsPaint.setTextSize(32);
    }

    /** The frame size expected until the first frame gives the stream's own. */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** 1: the frame at its own size, centred; 4: scaled to fit, keeping its aspect ratio; 8: stretched over the view. */
    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
        postInvalidate();
    }

    public void showFps(boolean show) {
        mShowFps = show;
    }

    public boolean isStreaming() {
        return mRun;
    }

    public void setSource(MjpegInputStream source) {
        if (source == null)
            return;
        mIn = source;
        mRun = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void stopPlayback() {
        mRun = false;
        try {
            if (mIn != null)
                mIn.close();
            if (mThread != null)
                mThread.join();
        } catch (IOException | InterruptedException e) {
        }
    }

    public void freeCameraMemory() {
        stopPlayback();
        if (mIn != null)
            mIn.freeCameraMemory();
        mFrame = null;
    }

    /** Reads the first frame with getBmpInf, the next ones into a bitmap of the stream's size. */
    @Override
    public void run() {
        MjpegInputStream in = mIn;
        Bitmap back = null;
        long second = System.currentTimeMillis();
        int frames = 0;
        try {
            while (mRun) {
                Bitmap frame = back;
                if (back == null) {
                    Bitmap first = in.getBmpInf();
                    if (first == null)
                        continue;
                    setResolution(in.getWidth(), in.getHeight());
                    frame = first.copy(Bitmap.Config.ARGB_8888, true);
                    getContext().sendBroadcast(new Intent("CameraStarted"));
                } else if (in.readMjpegFrame(back) == 0) {
                    continue;
                }
                synchronized (this) {
                    back = mFrame;
                    mFrame = frame;
                    if (mRecord != null)
                        frame.compress(Bitmap.CompressFormat.JPEG, 90, mRecord);
                }
                if (back == null || back.getWidth() != mWidth || back.getHeight() != mHeight)
                    back = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                frames++;
                if (System.currentTimeMillis() - second >= 1000) {
                    mFps = frames;
                    frames = 0;
                    second = System.currentTimeMillis();
                }
                postInvalidate();
            }
        } catch (IOException e) {
            mRun = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            if (mFrame != null)
                canvas.drawBitmap(mFrame, null, destRect(mFrame.getWidth(), mFrame.getHeight()), null);
        }
        if (mShowFps)
            canvas.drawText(mFps + " fps", 16, 48, mFpsPaint);
    }

    /** Where a frame of that size is drawn in this view, by the display mode. */
    Rect destRect(int width, int height) {
        if (mDisplayMode == 4)
            return fit(getWidth(), getHeight(), width, height);
        if (mDisplayMode == 8)
            return new Rect(0, 0, getWidth(), getHeight());
        int x = (getWidth() - width) / 2, y = (getHeight() - height) / 2;
        return new Rect(x, y, x + width, y + height);
    }

    /** The largest rectangle of the given aspect ratio that fits, centred, in w x h. */
    private static Rect fit(int w, int h, int width, int height) {
        int fw = w, fh = w * height / width;
        if (fh > h) {
            fh = h;
            fw = h * width / height;
        }
        return new Rect((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
    }

    /** Sizes the view to the stream's aspect ratio within its parent. */
    public void setAspectRatioSize() {
        View parent = (View) getParent();
        Rect r = fit(parent.getWidth(), parent.getHeight(), mWidth, mHeight);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = r.width();
        lp.height = r.height();
        setLayoutParams(lp);
    }

    /** Writes the frame shown to path as a JPEG, then sends "FileCaptured". */
    public void SaveImage(String path) {
        synchronized (this) {
            if (mFrame == null)
                return;
            try (FileOutputStream out = new FileOutputStream(path)) {
                mFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return;
            }
        }
        getContext().sendBroadcast(new Intent("FileCaptured"));
    }

    /** Appends each new frame as a JPEG to one Motion-JPEG file in folder, named by the time. */
    public synchronized void StartRecord(String folder) {
        new File(folder).mkdirs();
        try {
            mRecord = new FileOutputStream(folder + System.currentTimeMillis() + ".mjpg");
        } catch (IOException e) {
            mRecord = null;
        }
    }

    public synchronized void StopRecord() {
        try {
            if (mRecord != null)
                mRecord.close();
        } catch (IOException e) {
        }
        mRecord = null;
    }

    /** A GET of the camera's server: the activity's URL up to its last '/', then query. */
    private String get(String query) throws IOException {
        String url = ((SViewActivity) getContext()).URL;
        try (InputStream in = new URL(url.substring(0, url.lastIndexOf('/') + 1) + query).openStream()) {
            Scanner s = new Scanner(in).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Reads the camera's controls, then sets bSucessInit and sends "InitControls". */
    public void InitCameraControl() {
        mSender.execute(new Runnable() {
            public void run() {
                try {
                    JSONArray list = new JSONObject(get("input_0.json")).getJSONArray("controls");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject c = list.getJSONObject(i);
                        for (CameraControl control : mControls) {
                            if (control.id == c.getInt("id")) {
                                control.min = c.getInt("min");
                                control.max = c.getInt("max");
                                control.value = c.getInt("value");
                                control.ndefault = c.getInt("default");
                            }
                        }
                    }
                    bSucessInit = true;
                    getContext().sendBroadcast(new Intent("InitControls"));
                } catch (IOException | JSONException e) {
                }
            }
        });
    }

    /** Keeps the value and sends it to the camera. */
    private void set(final CameraControl control, final int value) {
        control.value = value;
        mSender.execute(new Runnable() {
            public void run() {
                try {
                    get("?action=command&dest=0&plugin=0&id=" + control.id + "&group=1&value=" + value);
                } catch (IOException e) {
                }
            }
        });
    }

    public void SetBrightness(int value) {
        set(ControlBrightness, value);
    }

    public void SetContrast(int value) {
        set(ControlContrast, value);
    }

    public void SetGamma(int value) {
        set(ControlGamma, value);
    }

    public void SetSaturation(int value) {
        set(ControlSaturation, value);
    }

    public void SetSharpness(int value) {
        set(ControlSharpness, value);
    }

    public void SetGain(int value) {
        set(ControlGain, value);
    }

    public void SetWhiteBalanceTemperature(int value) {
        set(ControlWhiteBalanceTemperature, value);
    }

    public void SetExposureTime(int value) {
        set(ControlExposureAbsolute, value);
    }

    /** Auto exposure is value 3, manual 1. */
    public void SetAE(boolean auto) {
        set(ControlExposureAuto, auto ? 3 : 1);
    }

    /** Auto white balance is value 1, manual 0. */
    public void SetAWB(boolean auto) {
        set(ControlWhiteBalanceTemperatureAuto, auto ? 1 : 0);
    }

    /** Sends the defaults of the five bars that the Default button moves. */
    public void SetDefault() {
        for (CameraControl control : new CameraControl[] {ControlBrightness, ControlContrast,
                ControlGamma, ControlSaturation, ControlSharpness})
            set(control, control.ndefault);
    }
}
