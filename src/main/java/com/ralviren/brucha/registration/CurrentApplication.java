/*
 * At process start-up it initializes the global ImageLoader with default settings and sets the API
 * base address from a string resource, so both are ready before any screen runs.
 */
package com.ralviren.brucha.registration;

import android.app.Application;

import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CurrentApplication extends Application {

    public static final String SDCARD_FOLDER_NAME = "market";

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        API.sServerUrl = getString(R.string.server_url);
    }
}
