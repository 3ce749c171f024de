/*
 * Replacement for the picture viewer library com.SuperKotlin.pictureviewer, which no registry
 * serves: what the viewer is to show, built as SViewActivity builds it.
 */
package com.SuperKotlin.pictureviewer;

import java.io.Serializable;
import java.util.ArrayList;

public class PictureConfig implements Serializable {
    ArrayList<String> list = new ArrayList<String>();
    int position = 0;
    boolean isShowNumber = false;
    boolean needDownload = false;
    String downloadPath = "";
    int placeHolder = 0;

    public static class Builder {
        private final PictureConfig config = new PictureConfig();

        public Builder setListData(ArrayList<String> list) {
            config.list = list;
            return this;
        }

        public Builder setPosition(int position) {
            config.position = position;
            return this;
        }

        public Builder setIsShowNumber(boolean isShowNumber) {
            config.isShowNumber = isShowNumber;
            return this;
        }

        public Builder needDownload(boolean needDownload) {
            config.needDownload = needDownload;
            return this;
        }

        /** A folder name on external storage. */
        public Builder setDownloadPath(String downloadPath) {
            config.downloadPath = downloadPath;
            return this;
        }

        public Builder setPlacrHolder(int placeHolder) {
            config.placeHolder = placeHolder;
            return this;
        }

        public PictureConfig build() {
            return config;
        }
    }
}
