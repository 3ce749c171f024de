/*
 * Replacement for the picture viewer library com.SuperKotlin.pictureviewer, which no registry
 * serves: shows the configured pictures one at a time (a tap steps to the next), their number,
 * and a Download button that copies the picture shown into the download folder.
 */
package com.SuperKotlin.pictureviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePagerActivity extends Activity {
    private PictureConfig config;
    private int position;
    private ImageView image;
    private TextView number;

    public static void startActivity(Context context, PictureConfig config) {
        context.startActivity(new Intent(context, ImagePagerActivity.class).putExtra("config", config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (PictureConfig) getIntent().getSerializableExtra("config");
        position = config.position;
        FrameLayout root = new FrameLayout(this);
        image = new ImageView(this);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!config.list.isEmpty())
                    show((position + 1) % config.list.size());
            }
        });
        root.addView(image);
        number = new TextView(this);
        number.setTextSize(20);
        number.setVisibility(config.isShowNumber ? View.VISIBLE : View.GONE);
        root.addView(number, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        if (config.needDownload) {
            Button download = new Button(this);
            download.setText("Download");
            download.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    download();
                }
            });
            root.addView(download, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        }
        setContentView(root);
        show(position);
    }

    private void show(int index) {
        position = index;
        Bitmap bitmap = index < config.list.size() ? BitmapFactory.decodeFile(config.list.get(index)) : null;
        if (bitmap != null)
            image.setImageBitmap(bitmap);
        else
            image.setImageResource(config.placeHolder);
        number.setText((index + 1) + "/" + config.list.size());
    }

    private void download() {
        if (position >= config.list.size())
            return;
        File source = new File(config.list.get(position));
        File folder = new File(Environment.getExternalStorageDirectory(), config.downloadPath);
        File target = new File(folder, source.getName());
        String message = "Saved to " + folder;
        folder.mkdirs();
        // a picture already in that folder is kept as it is
        if (!target.equals(source)) {
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (IOException e) {
                message = "Download failed";
            }
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
