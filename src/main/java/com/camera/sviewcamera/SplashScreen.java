/*
 * Shows the splash layout, then after five seconds starts SViewActivity and finishes itself;
 * onDestroy cancels a start that is still pending. It also has a helper that, through a root
 * shell, sets mode 777 on a given path and recursively on /dev/bus/usb.
 */
package com.camera.sviewcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.DataOutputStream;

public class SplashScreen extends Activity{
	
	private final String TAG = "SplashScreen";
	/**
	 * In milliseconds, as passed to postDelayed.
	 */
	private final int SPLASH_DELAY_TIME                  = 5000;						/*delay time */
	private TextView   versionText                       = null;
    private Context mContext                             = null;
    /**
     * Created during field initialization on the thread that builds the activity, so the delayed
     * start runs on that thread's looper.
     */
    private final Handler mHandler                       = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      mContext = this;
    
      setContentView(R.layout.splashscreen);

      /*delay SPLASH_DELAY_TIME time*/
      mHandler.postDelayed(new Runnable() {
                    public void run() {
      				Intent intent = new Intent();
                        intent.setClass(SplashScreen.this,
					     SViewActivity.class);
      				SplashScreen.this.startActivity(intent);
	      			// Finishing takes the splash off the back stack, so Back from SViewActivity
	      			// does not return here.
	      			SplashScreen.this.finish();
      			}
      		},
      		SPLASH_DELAY_TIME);
    }
    
    @Override
    protected void onDestroy()
    {
      // Drops the pending start if the splash closes before the delay ends, so SViewActivity is
      // not opened afterwards.
      mHandler.removeCallbacksAndMessages(null);
      super.onDestroy();
    }

    /**
     * Returns true only if no exception occurs and the su shell exits with 0.
     */
    public boolean upgradeRootPermission(String pkgCodePath) 
    {
      Process process = null;
      DataOutputStream os = null;
      try {
          String cmd="chmod 777 " + pkgCodePath;
          process = Runtime.getRuntime().exec("su"); //切换到root帐号
          os = new DataOutputStream(process.getOutputStream());
          os.writeBytes(cmd + "\n");
          os.writeBytes("chmod -R 777 /dev/bus/usb/" + "\n");
          // The exit command ends the shell, so waitFor can return.
          os.writeBytes("exit\n");
          os.flush();
          int exitValue = process.waitFor();
          Log.i(TAG, "Process exitValue: " + exitValue);  //0 represents normal
          if (exitValue != 0)
              return false;
      } 
      catch(Exception e) 
      {
          Log.d(TAG, "ROOT REE " + e.getMessage());
          return false;
      } 
      finally 
      {
          try {
              if(os != null) {
                  os.close();
              }
              process.destroy();
          } catch (Exception e) {
          }
      }
      Log.d(TAG, "Root SUC ");
      return true;
    }
}
