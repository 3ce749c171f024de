/*
 * Runs a network camera viewer. onCreate builds a stream URL from fixed address fields, lets a
 * saved "URL" preference override it, and starts DoRead, whose result goes to the SViewCameraView
 * through setSource. Button and seek-bar listeners turn toolbar taps and slider positions into
 * calls on that view, with each slider position stored as an offset from the control's minimum.
 * Pictures and recordings are written under the SView folder of external storage, and the newest
 * file there becomes the gallery button's thumbnail. A broadcast receiver, registered from onStart
 * to onStop, handles camera-started, file-captured and init-controls actions, while onPause and
 * onResume stop and reopen the stream through the suspending flag.
 */
package com.camera.sviewcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.SuperKotlin.pictureviewer.ImagePagerActivity;
import com.SuperKotlin.pictureviewer.PictureConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SViewActivity extends Activity {

    /**
     * Stream address. onCreate fills it before any DoRead runs, and both onResume and the
     * reconnect button reuse it unchanged.
     */
    String URL;

    private static final String TAG = "SView";
    private static final boolean DEBUG = false;
    private static final int REQUEST_SETTINGS = 0;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private View mMainCtrls = null;
    private SViewCameraView cameraView = null;
    private boolean mIsRecording = false;
    /**
     * Folder for captures and recordings. It ends in a slash, so a bare file name can be appended
     * directly.
     */
    private static final String PIC_PATH = Environment.getExternalStorageDirectory()+"/SView/";
    String lastPicPath = "";

    /**
     * Requested stream resolution, passed to the camera view in onCreate before the stream is
     * opened.
     */
    private int width  = 1280;
    private int height = 960;
    private int ip_ad1 = 192;
    private int ip_ad2 = 168;
    private int ip_ad3 = 1;
    private int ip_ad4 = 1;
    private int ip_port = 8080;
    private String ip_command = "?action=stream";
    /**
     * These codes let onRequestPermissionsResult tell the read request from the write request.
     */
    private static final int READSTORAGE_REQUEST_CODE = 101;
    private static final int WRITESTORAGE_REQUEST_CODE = 102;

    /**
     * Opens the MJPEG stream off the UI thread. The result is null on an HTTP status other than 200
     * or on any connection or I/O error.
     */
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream>
    {
        /**
         * Runs on a worker thread, and only url[0] is used.
         */
        @Override
        protected MjpegInputStream doInBackground(String... url)
        {
            HttpResponse res = null;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            // Both the connection timeout and the socket timeout are 5000 ms, so an unreachable
            // camera fails within seconds and onPostExecute then shows the error dialog.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            try {
                res = httpclient.execute(new HttpGet(URI.create(url[0])));
                // The connection manager is shut down before returning, because no stream will be
                // read from this response.
                if(res.getStatusLine().getStatusCode()!=200){
                    httpclient.getConnectionManager().shutdown();
                    return null;
                }
                // The entity content stays open and is wrapped for frame reading. The client is
                // not shut down here, because the wrapped stream reads through its connection.
                return new MjpegInputStream(res.getEntity().getContent());
            } catch (ClientProtocolException e) {
                //Error connecting to camera
            } catch (IOException e) {
                //Error connecting to camera
            }
            return null;
        }

        /**
         * Runs on the UI thread. The source is set even when it is null, so the view also learns
         * of a failed connection. Only a live stream gets the skip value, the title reset and
         * control setup.
         */
        protected void onPostExecute(MjpegInputStream result) {
            cameraView.setSource(result);
            if (result != null) {
                result.setSkip(1);
                setTitle(R.string.app_name);
                cameraView.InitCameraControl();
            } else {
                setImageError("error");
            }
            // The display mode and the hidden FPS overlay are applied on both the success path and
            // the failure path.
            cameraView.setDisplayMode(4);
            cameraView.showFps(false);
        }
    }

    /**
     * A single listener shared by many views. setupButtonEvents creates it, and InitUIControls
     * later attaches it to the checkboxes and the default button. InitUIControls runs only from a
     * broadcast received after onStart, so the listener already exists by then.
     */
    private btnOnClickListener btnClickListener=null;
    class btnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Dispatches by view id. Ids without a case, such as any other toolbar child, do
            // nothing.
            switch (v.getId()) {
                // Checking auto exposure disables the exposure-time slider and unchecking enables
                // it again, so the slider can be moved only in manual mode.
                case R.id.AEcheckBox:
                    boolean ae_auto = ((CheckBox)findViewById(R.id.AEcheckBox)).isChecked();
                    cameraView.SetAE(ae_auto);
                    findViewById(R.id.seekbar_time).setEnabled(!ae_auto);
                    break;
                case R.id.AWBcheckBox:
                    boolean wb_auto = ((CheckBox)findViewById(R.id.AWBcheckBox)).isChecked();
                    cameraView.SetAWB(wb_auto);
                    findViewById(R.id.seekbar_temperature).setEnabled(!wb_auto);

                    break;
                // The three panels form one exclusive group. The other two are hidden and this one
                // toggles, so at most one panel is visible at a time.
                case R.id.btn_color_adjust:
                    {
                        View ae_layout = findViewById(R.id.toolpanel_ae);
                        if (ae_layout.getVisibility() == View.VISIBLE ) {
                            ae_layout.setVisibility(View.GONE);
                        }
                        View wb_layout = findViewById(R.id.toolpanell_wb);
                        if (wb_layout.getVisibility() == View.VISIBLE) {
                            wb_layout.setVisibility(View.GONE);
                        }
                        View adjust_layout = findViewById(R.id.toolpanel_adjust);
                        if (adjust_layout.getVisibility() == View.VISIBLE) {
                            adjust_layout.setVisibility(View.GONE);
                        }
                        else
                            adjust_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                // Same exclusive toggle, applied to the exposure panel.
                case R.id.btn_ae_adjust:
                    {
                        View adjust_layout = findViewById(R.id.toolpanel_adjust);
                        if (adjust_layout.getVisibility() == View.VISIBLE ) {
                            adjust_layout.setVisibility(View.GONE);
                        }
                        View wb_layout = findViewById(R.id.toolpanell_wb);
                        if (wb_layout.getVisibility() == View.VISIBLE) {
                            wb_layout.setVisibility(View.GONE);
                        }
                        View ae_layout = findViewById(R.id.toolpanel_ae);
                        if (ae_layout.getVisibility() == View.VISIBLE) {
                            ae_layout.setVisibility(View.GONE);
                        }
                        else
                            ae_layout.setVisibility(View.VISIBLE);
                }
                    break;
                // Same exclusive toggle, applied to the white-balance panel.
                case R.id.btn_awb_adjust:
                    {
                        View adjust_layout = findViewById(R.id.toolpanel_adjust);
                        if (adjust_layout.getVisibility() == View.VISIBLE ) {
                            adjust_layout.setVisibility(View.GONE);
                        }
                        View ae_layout = findViewById(R.id.toolpanel_ae);
                        if (ae_layout.getVisibility() == View.VISIBLE) {
                            ae_layout.setVisibility(View.GONE);
                        }
                        View wb_layout = findViewById(R.id.toolpanell_wb);
                        if (wb_layout.getVisibility() == View.VISIBLE) {
                            wb_layout.setVisibility(View.GONE);
                        }
                        else
                            wb_layout.setVisibility(View.VISIBLE);
                }
                    break;
                // Resets the image controls in the view, then moves each slider to default minus
                // minimum, the same offset MyOnSeekBarChangeListener uses. For a control with min
                // -64 and default 0, the slider lands at 64. The sliders are touched only after
                // the view reports that control setup succeeded.
                case R.id.rgb_default:
                    if (null != cameraView)
                        cameraView.SetDefault();
                    if (cameraView.bSucessInit) {
                        // setProgress also fires onProgressChanged when the position changes, so
                        // each setter receives the default value a second time.
                        SeekBar Brightness_sb = (SeekBar)findViewById(R.id.seekbar_brightness);
                        Brightness_sb.setProgress(cameraView.ControlBrightness.ndefault- cameraView.ControlBrightness.min);

                        SeekBar Contrast_sb = (SeekBar)findViewById(R.id.seekbar_contrast);
                        Contrast_sb.setProgress(cameraView.ControlContrast.ndefault- cameraView.ControlContrast.min);

                        SeekBar Gamma_sb = (SeekBar)findViewById(R.id.seekbar_gamma);
                        Gamma_sb.setProgress(cameraView.ControlGamma.ndefault- cameraView.ControlGamma.min);

                        SeekBar Saturation_sb = (SeekBar)findViewById(R.id.seekbar_saturation);
                        Saturation_sb.setProgress(cameraView.ControlSaturation.ndefault- cameraView.ControlSaturation.min);

                        SeekBar Sharpness_sb = (SeekBar)findViewById(R.id.seekbar_sharpness);
                        Sharpness_sb.setProgress(cameraView.ControlSharpness.ndefault- cameraView.ControlSharpness.min);
                    }
                    break;
                // Hides all three panels before showing the help dialog, so no panel stays open
                // behind it.
                case R.id.btn_help:
                    {
                        View ae_layout = findViewById(R.id.toolpanel_ae);
                        if (ae_layout.getVisibility() == View.VISIBLE ) {
                            ae_layout.setVisibility(View.GONE);
                        }
                        View wb_layout = findViewById(R.id.toolpanell_wb);
                        if (wb_layout.getVisibility() == View.VISIBLE) {
                            wb_layout.setVisibility(View.GONE);
                        }
                        View adjust_layout = findViewById(R.id.toolpanel_adjust);
                        if (adjust_layout.getVisibility() == View.VISIBLE) {
                            adjust_layout.setVisibility(View.GONE);
                        }
                        showNormalDialog();
                    }
                    break;
                case R.id.btn_record:
                    onClickRecord();
                    break;
                // A picture is taken only when both storage permissions are already held.
                // Otherwise the call only requests a missing permission and the tap is dropped, so
                // the user has to tap again after granting it.
                case R.id.btn_takepicture:
                    if (isGrantExternalRW(SViewActivity.this)){
                        onCapturePressed();
                    }
                    break;

            }
        }
    }
    /**
     * Turns a slider position back into a control value by adding the control's minimum, the
     * inverse of progress = value - min in InitUIControls. With min -64, progress 100 sends 36.
     * fromUser is ignored, so programmatic setProgress calls also reach the camera.
     */
    class MyOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        //当滑块进度发生变化重写的方法
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            switch (sb.getId())
            {
                case R.id.seekbar_time:
                {
                    if (cameraView!=null)
                        cameraView.SetExposureTime(progress + cameraView.ControlExposureAbsolute.min);
                }

                    break;
                case R.id.seekbar_brightness:
                {
                    if (cameraView!=null)
                        cameraView.SetBrightness(progress + cameraView.ControlBrightness.min);
                }
                    break;
                case R.id.seekbar_contrast:
                {
                    if (cameraView!=null)
                        cameraView.SetContrast(progress + cameraView.ControlContrast.min);
                }
                    break;
                case R.id.seekbar_saturation:
                {
                    if (cameraView!=null)
                        cameraView.SetSaturation(progress + cameraView.ControlSaturation.min);
                }
                    break;
                case R.id.seekbar_gain:
                {
                    if (cameraView!=null)
                        cameraView.SetGain(progress + cameraView.ControlGain.min);
                }
                    break;
                case R.id.seekbar_temperature:
                {
                    if (cameraView!=null)
                        cameraView.SetWhiteBalanceTemperature(progress + cameraView.ControlWhiteBalanceTemperature.min);
                }
                    break;
                case R.id.seekbar_gamma:
                {
                    if (cameraView!=null)
                        cameraView.SetGamma(progress + cameraView.ControlGamma.min);
                }
                    break;
                case R.id.seekbar_sharpness:
                {
                    if (cameraView!=null)
                        cameraView.SetSharpness(progress + cameraView.ControlSharpness.min);
                }
                    break;
            }


        }
        //当滑块滑动开始的时候重写的方法
        @Override
        public void onStartTrackingTouch(SeekBar sb) {

        }

        //当滑块滑动停止的时候重写的方法
        @Override
        public void onStopTrackingTouch(SeekBar sb) {

        }
    }
    /**
     * Requests at most one permission per call, read first and then write. It returns false while
     * either permission is missing. Before Android M it returns true, since permissions there are
     * granted at install.
     */
    public static boolean isGrantExternalRW(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                "android.permission.READ_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // Returns right after the request, so the write permission is asked for only on a
            // later call, once read has been granted.
            activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                    READSTORAGE_REQUEST_CODE);
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    WRITESTORAGE_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial of either permission ends the activity. An empty result array, as when the
        // request is interrupted, leaves it running.
        if (requestCode == READSTORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
        if (requestCode == WRITESTORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    private List<String> list;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  keep the screen on while the camera is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The window background drawable is set before the layout is inflated.
        Drawable mBackground =  this.getResources().getDrawable(R.drawable.bkcolor);
        getWindow().setBackgroundDrawable(mBackground);

        // Default address built from the fields. The saved preference read on the next line takes
        // priority when it exists.
        URL = "http://"+ip_ad1+"."+ip_ad2+"."+ip_ad3+"."+ip_ad4+":"+ip_port+"/"+ip_command;
        // The "URL" setting points the app at another camera address.
        URL = PreferenceManager.getDefaultSharedPreferences(this).getString("URL", URL);

        setContentView(R.layout.main);

        cameraView = (SViewCameraView )findViewById(R.id.cameraView);
        if (cameraView!=null) {
            cameraView.setResolution(width,height);
        }

        // Starts the stream before the listeners are wired. DoRead's result arrives later on the
        // UI thread, after onCreate has returned.
        StartCamera();
        mMainCtrls = findViewById(R.id.main_ctrls);

        setupButtonEvents();
        // list must exist before getLastCaptureFile runs, because that method clears and refills
        // it.
        list = new ArrayList<String>();
        // On first launch this may trigger a storage permission request. It then returns "", and
        // no thumbnail is shown until a later FileCaptured broadcast.
        lastPicPath = getLastCaptureFile();
        if (lastPicPath!="")
            updateOpenPicImgBtn(lastPicPath);

        // Opens the pager over the paths collected by getLastCaptureFile, which are ordered newest
        // first. It starts at index 0, the newest file.
        findViewById(R.id.btn_openPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureConfig config = new PictureConfig.Builder()
                        .setListData((ArrayList<String>)list)//图片数据List<String> list
                        .setPosition(0)//图片下标（从第position张图片开始浏览）
                        .setDownloadPath("SView")//图片下载地址
                        .setIsShowNumber(true)//是否显示数字下标
                        .needDownload(true)//是否显示下载按钮
                        .setPlacrHolder(R.drawable.adjust)//占位图
                        .build();
                ImagePagerActivity.startActivity(SViewActivity.this, config);
            }
        });

        // Created here but registered only in onStart, so broadcasts are handled only while the
        // activity is started.
        bcr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CameraStarted resizes the view to the stream's aspect ratio. FileCaptured
                // rescans the folder so the thumbnail and the gallery list include the new file.
                // InitControls sets up the sliders.
                if (intent.getAction().equals("CameraStarted")) {
                    cameraView.setAspectRatioSize();
                } else if (intent.getAction().equals("FileCaptured")) {
                    lastPicPath = getLastCaptureFile();
                    if (lastPicPath!="")
                        updateOpenPicImgBtn(lastPicPath);
                    Toast.makeText(context, R.string.toast_text_end_takepic, Toast.LENGTH_SHORT).show();
                } else if (intent.getAction().equals("InitControls")) {
                    InitUIControls();
                }
            }
        };

    }

    //按修改时间从旧到新排列
    static class CompratorByLastModified implements Comparator<File> {
        /**
         * Returns the sign of the long difference instead of casting it to int. A cast could zero
         * or flip the result for large gaps: a gap of 2^32 ms would cast to 0.
         */
        public int compare(File o1, File o2) {
            long diff = o1.lastModified() - o2.lastModified();
            if (diff > 0)
                return 1;
            else if (diff == 0)
                return 0;
            else
                return -1;
        }
        public boolean equals(Object obj) {
            return true;
        }
    }
    //更新预览按钮的图片，显示最近一张图片的缩略图
    public void updateOpenPicImgBtn(String lastPicPath)
    {
        // Decodes in two passes. The first pass reads only the bounds, and the second decodes a
        // reduced copy.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(lastPicPath, options);
        // This is the image width, not the width field, which this local variable shadows.
        int width = options.outWidth; //拿到图片的宽
        // Scales toward about 64 pixels wide. A 1280-pixel image gives 20. An image narrower than
        // 64 gives 0, which the decoder treats as 1, so it loads at full size.
        options.inSampleSize = width/64; //设置缩放比例
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(lastPicPath, options);

        // The button image is updated only while a camera view exists.
        if (cameraView!=null) {
            ImageButton mopenPicBtn =  (ImageButton)findViewById(R.id.btn_openPic);
            mopenPicBtn.setImageBitmap(bitmap);
        }
    }

    //获取图片文件，存入预览集合
    String getLastCaptureFile(){
        // Returns "" without scanning while a permission is missing, and list keeps its earlier
        // contents.
        if (!isGrantExternalRW(this))
            return "";

        File fileDir = new File(PIC_PATH);
        if(!fileDir.exists()){
            return "";
        }

        // listFiles returns every entry in the folder, not only images, so any file there can
        // become the thumbnail source and appear in the gallery list.
        File[] files = fileDir.listFiles();
        if(files.length<=0){
            return "";
        }
        // Sorts oldest to newest, then copies in reverse so list runs newest first. With
        // modification times a=1, b=3, c=2, the array becomes a,c,b, list becomes b,c,a, and b is
        // returned.
        Arrays.sort(files,new CompratorByLastModified());
        list.clear();
        for(int i=0; i<files.length; i++){
            File file=files[files.length-1-i];
            list.add(file.getPath()); // 保存图片文件路径
        }
        return files[files.length-1].getPath();
    }
    /**
     * Runs only after the view reports successful control setup. Otherwise the sliders keep their
     * layout defaults and get no listener.
     */
    private void InitUIControls() {
        if (cameraView!=null && cameraView.bSucessInit) {

            //获取 SeekBar 对象
            MyOnSeekBarChangeListener myOnSeekBarChangeListener = new MyOnSeekBarChangeListener();
            // Each slider spans max - min and starts at value - min, so progress 0 stands for the
            // control's minimum. With min -64, max 64 and value 0, the bar gets max 128 and
            // progress 64.
            SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar_brightness);
            //设置该SeekBar的最大值
            seekBar.setMax(cameraView.ControlBrightness.max - cameraView.ControlBrightness.min);
            seekBar.setProgress(cameraView.ControlBrightness.value - cameraView.ControlBrightness.min);
            //不要忘记添加事件监听
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_contrast);
            seekBar.setMax(cameraView.ControlContrast.max - cameraView.ControlContrast.min);
            seekBar.setProgress(cameraView.ControlContrast.value - cameraView.ControlContrast.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_gamma);
            seekBar.setMax(cameraView.ControlGamma.max - cameraView.ControlGamma.min);
            seekBar.setProgress(cameraView.ControlGamma.value - cameraView.ControlGamma.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_saturation);
            seekBar.setMax(cameraView.ControlSaturation.max - cameraView.ControlSaturation.min);
            seekBar.setProgress(cameraView.ControlSaturation.value - cameraView.ControlSaturation.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_sharpness);
            seekBar.setMax(cameraView.ControlSharpness.max - cameraView.ControlSharpness.min);
            seekBar.setProgress(cameraView.ControlSharpness.value - cameraView.ControlSharpness.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_temperature);
            seekBar.setMax(cameraView.ControlWhiteBalanceTemperature.max - cameraView.ControlWhiteBalanceTemperature.min);
            seekBar.setProgress(cameraView.ControlWhiteBalanceTemperature.value - cameraView.ControlWhiteBalanceTemperature.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_time);
            seekBar.setMax(cameraView.ControlExposureAbsolute.max - cameraView.ControlExposureAbsolute.min);
            seekBar.setProgress(cameraView.ControlExposureAbsolute.value - cameraView.ControlExposureAbsolute.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            seekBar = (SeekBar)findViewById(R.id.seekbar_gain);
            seekBar.setMax(cameraView.ControlGain.max - cameraView.ControlGain.min);
            seekBar.setProgress(cameraView.ControlGain.value - cameraView.ControlGain.min);
            seekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListener);

            // Auto exposure counts as on only when the exposure-auto control holds 3. Auto white
            // balance counts as on only when its control holds 1.
            boolean ae_auto = cameraView.ControlExposureAuto.value == 3;
            boolean wb_auto = cameraView.ControlWhiteBalanceTemperatureAuto.value == 1;

            // setChecked does not fire click listeners, so restoring the checkbox state here sends
            // no SetAE or SetAWB call.
            findViewById(R.id.AEcheckBox).setOnClickListener(btnClickListener);
            ((CheckBox)findViewById(R.id.AEcheckBox)).setChecked(ae_auto);
            findViewById(R.id.AWBcheckBox).setOnClickListener(btnClickListener);
            ((CheckBox)findViewById(R.id.AWBcheckBox)).setChecked(wb_auto);

            // The manual sliders are enabled only when the matching auto mode is off, the same
            // rule the checkbox handler applies.
            findViewById(R.id.seekbar_time).setEnabled(!ae_auto);
            findViewById(R.id.seekbar_temperature).setEnabled(!wb_auto);

            findViewById(R.id.rgb_default).setOnClickListener(btnClickListener);
        }
    }
    /**
     * Every direct child of toolbar_view gets the shared listener. A new toolbar button therefore
     * needs only a case for its id in onClick.
     */
    private void setupButtonEvents() {
        btnClickListener =  new btnOnClickListener();
        findViewById(R.id.btn_takepicture).setOnClickListener(btnClickListener);
        ViewGroup toolbox = (ViewGroup) findViewById(R.id.toolbar_view);
        int childCount = toolbox.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = toolbox.getChildAt(i);
            view.setOnClickListener(btnClickListener);
        }

    }

    /**
     * Both dialog buttons only dismiss the dialog.
     */
    private void showNormalDialog(){
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(SViewActivity.this);
        normalDialog.setIcon(R.drawable.ic_launcher);
        normalDialog.setTitle(R.string.version);
        normalDialog.setMessage(R.string.Instructions);
        normalDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        normalDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        normalDialog.show();
    }

    /**
     * Builds a timestamped path under the public Pictures/SView folder: IMG_ plus yyyyMMdd_HHmmss
     * plus .jpg for images, and VID_ with .mp4 for videos. It returns null for any other type or
     * when the folder cannot be created. The file itself is not created, and two calls within the
     * same second give the same name.
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "SView");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;

        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Toggles on the local flag alone. Each tap alternates between StartRecord into PIC_PATH and
     * StopRecord.
     */
    private void onClickRecord() {
        if (!mIsRecording) {
            cameraView.StartRecord(PIC_PATH);
            mIsRecording = true;

        } else {
            cameraView.StopRecord();
            mIsRecording = false;
        }
    }

    private void onCapturePressed() {
        // mkdir creates only the last folder level, so the external storage root must already
        // exist.
        File fileDir = new File(PIC_PATH);
        if(!fileDir.exists()){
            fileDir.mkdir();
        }
        // Names each file by the current milliseconds, so names differ per millisecond and sort in
        // capture order.
        String strFileName = System.currentTimeMillis()+".jpg";
        cameraView.SaveImage(PIC_PATH+strFileName);
    }

    /**
     * Finishes this activity, then starts a fresh instance from onPostExecute on the UI thread.
     */
    public class RestartApp extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            finish();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent i = new Intent(SViewActivity.this, SViewActivity.class);
            startActivity(i);
        }
    }

   /**
    * Ignores every activity result.
    */
   @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Always sets bWifiConnect to true and returns true. As a result, StartCamera always opens the
     * stream and setImageError always shows the instructions message.
     */
    public boolean checkWiffssid() {

        bWifiConnect = true;
        return bWifiConnect;
    }

    /**
     * Set by onPause when it stops a live stream, so onResume reopens only a stream that was
     * running.
     */
    private boolean suspending = false;
    private boolean bWifiConnect = false;
    /**
     * Created while the activity is constructed on the UI thread, so the runnables posted to it
     * run there.
     */
    final Handler handler = new Handler();
    public void StartCamera() {
        if (!checkWiffssid()) {
            bWifiConnect = false;
        } else {
            bWifiConnect = true;
            new DoRead().execute(URL);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Reopens with a new DoRead instead of reusing the old stream, which stopPlayback has
        // ended.
        if(cameraView != null && suspending) {
            new DoRead().execute(URL);
            suspending = false;
        }
    }
    private BroadcastReceiver bcr;
    @Override
    public void onPause() {
        super.onPause();
        // Only a view that is currently streaming is stopped and marked for resumption.
        if (this.cameraView != null && this.cameraView.isStreaming()) {

            cameraView.stopPlayback();
            suspending = true;
        }
    }
    @Override
    public void onStart() {
        IntentFilter bfilter = new IntentFilter();

        bfilter.addAction("CameraStarted");
        bfilter.addAction("FileCaptured");
        bfilter.addAction("InitControls");

        // Registered here and unregistered in onStop, so the calls stay paired across repeated
        // start and stop cycles.
        registerReceiver(bcr, bfilter);

        super.onStart();
    }
    @Override
    public void onStop() {
        unregisterReceiver(bcr);
        super.onStop();
    }
    @Override
    public void onDestroy() {
        // Releases the view's camera memory before the activity is torn down.
        if (this.cameraView != null) {
            this.cameraView.freeCameraMemory();
        }
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every item selection unhandled.
        return false;
    }
   /**
    * Posts the dialog through handler so it is built on the UI thread. The dialog cannot be
    * cancelled, so the user can only leave it through reconnect. Reconnect calls onPause to stop
    * any running playback, then StartCamera to open the stream again, and another failure shows
    * this dialog again.
    */
   public void setImageError(String url){
       checkWiffssid();
       handler.post(new Runnable() {
           public void run() {
                View alertContent = LayoutInflater.from(SViewActivity.this)
                        .inflate(R.layout.dialog_layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(SViewActivity.this);

               builder.setIcon(R.drawable.ic_launcher);
               builder.setTitle(R.string.version);
               builder.setCancelable(false);
               // When bWifiConnect is true the instructions text is shown; otherwise the inflated
               // dialog_layout is shown.
               if(bWifiConnect==true)
                    builder.setMessage(R.string.Instructions);
               else{
                    builder.setView(alertContent);
               }
               builder.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       onPause();
                       StartCamera();
                   }
               });
               builder.show();
           }
       });
   }
}
