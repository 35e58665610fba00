/*
 * Shows one market app's details and an install button whose action depends on the device state.
 * Each onResume checks whether the app is installed, sets the button text, and then calls
 * loadData. loadData requests the app info with a photo size matched to the screen width and fills
 * the views. When the app is not installed, a background task probes the app's store link over
 * HTTP and picks the store icon or the download icon. On a click, a download count is reported,
 * then the app is launched, its market page is opened, or its APK is downloaded with progress and
 * handed to the package installer. isInstalled and isPlayMarketAvailable are shared by these
 * steps; onResume writes them and the probe later overwrites the second.
 */
package com.ralviren.market.detail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.CurrentApplication;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.market.MarketApp;
import com.ralviren.market.MarketAppInfo;
import com.ralviren.market.system.IsPackageInstalled;
import com.ralviren.market.system.OSUtils;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class AppDetailFragment extends BaseFragment {

    private Button mInstallButton;
    private View mRootView;
    ImageView mLogoImg;
    private TextView mDetailText;
    private TextView mDownloadCount;
    private TextView mDetailTeaserText;
    private View mLoadingProgressBar;
    private ProgressBar mInstallDirectProgress;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private String mAppPackageName;
    /**
     * Last orientation seen. onConfigurationChanged compares against it to decide whether to
     * reload.
     */
    private int mScreenOrientation;
    boolean isInstalled = false;
    /**
     * Set in onResume from whether com.android.vending is installed. The probe's onPostExecute
     * then replaces it with whether the store link answered.
     */
    boolean isPlayMarketAvailable = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.activity_app_detail, null);

        mScreenOrientation = getActivity().getResources().getConfiguration().orientation;
        mLogoImg = mRootView.findViewById(R.id.logo_img);
        mDetailText = mRootView.findViewById(R.id.detail_text);
        mDetailTeaserText = mRootView.findViewById(R.id.detail_teaser_text);
        mCollapsingToolbar = mRootView.findViewById(R.id.collapsing_toolbar);
        mInstallButton = mRootView.findViewById(R.id.install_google_button);
        mDownloadCount = mRootView.findViewById(R.id.download_count);
        mLoadingProgressBar = mRootView.findViewById(R.id.load_progress);
        mInstallDirectProgress = mRootView.findViewById(R.id.install_direct_progress);
        // The arguments must contain "app_package"; loadData also reads "app_id" from them.
        mAppPackageName = getArguments().getString("app_package");

        return mRootView;
    }

    // Requests the app info with a photo size matching the screen width and fills the views.
    private void loadData() {

        // Display size in pixels for the current orientation. Because the width changes on
        // rotation, the photo size does too.
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Leaves room for four touch-area heights below the logo. For example, a height of 1920
        // with a 48px touch area gives 1920 - 192 = 1728.
        int imgDesirableHeight = Math.round(height -  4*getResources().getDimension(R.dimen.touch_area_size));
        mLogoImg.setMaxHeight(imgDesirableHeight);
        int photoSize = 0;

        // Widths are bucketed by inclusive upper bounds, 480, 640, 960, 1280 and 1920, into sizes
        // 1 to 5, and anything wider becomes 6. Every width reaches a branch, so the initial 0 is
        // never sent. For example, 1080 falls in (960, 1280] and gives 4.
        if (width <= 480){
            photoSize = 1;
        } else if (width > 480 && width <= 640) {
            photoSize = 2;
        } else if (width > 640 && width <= 960) {
            photoSize = 3;
        } else if (width > 960 && width <= 1280) {
            photoSize = 4;
        } else if (width > 1280 && width <= 1920) {
            photoSize = 5;
        } else if (width > 1920) {
            photoSize = 6;
        }

        API.prepareRequest("GetMarketAppInfo")
                .putParam("app_id", getArguments().getString("app_id") )
                .putParam("photosize", "" + photoSize)
                .execute(new API.ApiListener<MarketApp>() {
            @Override
            public void loadComplete(MarketApp marketApp) {
                // Final so that both the probe task and the click listener below use this same
                // info.
                final MarketAppInfo marketAppInfo = marketApp.getMarketAppInfo();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.no_picture)
                        .considerExifParams(true)
                        .build();
                mLogoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(marketAppInfo.getLogo1024x500(), mLogoImg, options);

                        mLoadingProgressBar.setVisibility(View.GONE);
                        mCollapsingToolbar.setTitle(marketAppInfo.getTitle());
                        mDetailTeaserText.setText(marketAppInfo.getShortDescription());
                        mDetailText.setText(marketAppInfo.getFullDescription());
                        mDownloadCount.setText(marketAppInfo.getDownloaded());
                        mDownloadCount.setVisibility(View.VISIBLE);

                        // The installed path needs no probe because the button opens the app.
                        // onResume has already set the text and cleared the icon.
                        if (isInstalled) {
                            mInstallButton.setVisibility(View.VISIBLE);
                        } else {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    boolean found = false;
                                    // The network is probed only when the store package exists.
                                    // Otherwise the result is reported as "not tested" and the
                                    // task returns false.
                                    if (isPlayMarketAvailable) {
                                        try {
                                            HttpURLConnection conn = (HttpURLConnection) new URL(marketAppInfo.getGoogleLink()).openConnection();
                                            // The five-second connect and read timeouts bound how
                                            // long the probe can delay onPostExecute.
                                            conn.setConnectTimeout(5000);
                                            conn.setReadTimeout(5000);

                                            int responseCode = conn.getResponseCode();
                                            conn.disconnect();

                                            // Only HTTP 200 counts as found. Any other code, like
                                            // any exception below, is reported through the
                                            // whydownloadfromus request and leaves found false.
                                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                                found = true;
                                            } else {
                                                API.prepareRequest("whydownloadfromus")
                                                        .putParam("playmarketpackage", "Play market package com.android.vending exists")
                                                        .putParam("responsecode", "Response HTTP code = " + responseCode)
                                                        .execute();
                                            }
                                        } catch (Exception e) {
                                            // The stack trace is written into a string so it can
                                            // be sent as a request parameter.
                                            StringWriter sw = new StringWriter();
                                            PrintWriter pw = new PrintWriter(sw, true);
                                            e.printStackTrace(pw);
                                            e.printStackTrace();
                                            String exceptionText = sw.getBuffer().toString();
                                            API.prepareRequest("whydownloadfromus")
                                                    .putParam("playmarketpackage", "Play market package com.android.vending exists")
                                                    .putParam("responsecode", "Exception: " + exceptionText)
                                                    .execute();

                                        }
                                    } else {
                                        API.prepareRequest("whydownloadfromus")
                                                .putParam("playmarketpackage", "Play market package com.android.vending not foun\u03c0d")
                                                .putParam("responsecode", "not tested")
                                                .execute();

                                    }
                                    return found;
                                }

                                @Override
                                protected void onPostExecute(Boolean found) {
                                    super.onPostExecute(found);
                                    // After this, the store path is used only when the package
                                    // exists and its link answered 200. Otherwise the icon and the
                                    // click fall back to a direct download.
                                    isPlayMarketAvailable = found;
                                    if (isPlayMarketAvailable) {
                                        mInstallButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playmarket, 0, 0, 0);
                                    } else {
                                        mInstallButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
                                    }
                                    mInstallButton.setVisibility(View.VISIBLE);
                                }
                            }.execute();
                        }

                // A new listener replaces the old one on each loadData, bound to the latest
                // marketAppInfo.
                mInstallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The download count is reported on every click, before the chosen action,
                        // including when the app is only launched.
                        API.prepareRequest("UpdateMarketAppDownloads")
                                .putParam("id", marketAppInfo.getId())
                                .execute();
                        if (isInstalled) {
                            startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(mAppPackageName));
                        } else if (isPlayMarketAvailable) {
                            try {
                                // A market: URI with the package name. If no activity can handle
                                // it, the code falls back to the direct download.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppPackageName)));

                            } catch (ActivityNotFoundException anfe) {
                                // No activity handles market links, fall back to the direct download
                                installDirect(marketAppInfo);
                            }

                        } else {
                            installDirect(marketAppInfo);
                        }
                    }
                });

            }

            @Override
            public void loadError(String message) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view is reloaded only on rotation, because the display width and the photo size
        // depend on orientation.
        if(newConfig.orientation != mScreenOrientation){
            mScreenOrientation = newConfig.orientation;
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so coming back from the installer switches the button to the
        // installed state.
        isInstalled = new IsPackageInstalled(getActivity()).check(mAppPackageName);
        if (isInstalled) {
            mInstallButton.setText(Resources.installed);
            // Clears the icon; on the other path the probe's onPostExecute sets it.
            mInstallButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            mInstallButton.setText("   " + Resources.download);
            isPlayMarketAvailable = new IsPackageInstalled(getActivity()).check("com.android.vending");
        }
        // Runs on every resume, so the info request and the probe repeat each time.
        loadData();
    }

    private void installDirect(final MarketAppInfo marketAppInfo) {
        mInstallDirectProgress.setVisibility(View.VISIBLE);
        mInstallButton.setVisibility(View.GONE);
        // Writes to external storage under SDCARD_FOLDER_NAME, with a random UUID as the name.
        // Repeated downloads therefore never share a file, for example
        // <storage>/<folder>/<uuid>.apk.
        final String tmpFile = String.format("%s/%s/%s%s", Environment.getExternalStorageDirectory(), CurrentApplication.SDCARD_FOLDER_NAME, UUID.randomUUID().toString(), ".apk");
        new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... urls) {
                Boolean success = false;
                try {
                    // Downloads the direct link into urls[0], which is tmpFile. Progress callbacks
                    // go through publishProgress so the bar is updated on the UI thread.
                    OSUtils.downloadFile(marketAppInfo.getDirectLink(), urls[0], new OSUtils.DownloadProgressListener() {
                        @Override
                        public void updateDownloadProgress(int progress) {
                            publishProgress(progress);
                        }
                    });
                    // Reached only if downloadFile returned without throwing; any exception leaves
                    // success false.
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                mInstallDirectProgress.setProgress(progress[0]);
            }


            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // On failure nothing more happens, and the button stays hidden until a later
                // loadData shows it again.
                mInstallDirectProgress.setVisibility(View.GONE);
                if (success) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(tmpFile)), "application/vnd.android.package-archive");
                    // Needed because the installer is started from the application context, not
                    // from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mRootView.getContext().getApplicationContext().startActivity(intent);
                }
            }
        }.execute(tmpFile);
    }
}
