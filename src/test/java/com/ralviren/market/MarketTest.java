/*
 * Robolectric tests drive MarketActivity through its real screens against a Python server process
 * launched from stubs/ and shared by every test in the class. Each test points API at that server
 * and remembers where the server log ends, then reads only newer log text to see which requests
 * arrived. Waits poll a condition while advancing the main looper, because API answers come back
 * through AsyncTask. A semaphore lets a test hold the serial AsyncTask queue so that answers wait
 * until the test releases it.
 */
package com.ralviren.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.support.design.widget.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralviren.brucha.registration.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.*;

// The market, from the launcher Activity on, against the stand-in of stubs/.
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    static java.lang.Process sStandIn;
    /**
     * Receives both stdout and stderr of the server, so tests can read the port and each request
     * from it.
     */
    static File sLog = new File("target/stand-in.log");
    static String sUrl;
    /**
     * Read when the test object is constructed, before pointAtStandIn overwrites the static.
     * startSetsUpTheApp compares it with the expected default address.
     */
    String mDefaultUrl = API.sServerUrl;
    /**
     * Log length at the start of the test. log() skips everything before it, so requests from
     * earlier tests cannot satisfy a check.
     */
    long mLogStart;
    ActivityController<MarketActivity> mController;
    MarketActivity mActivity;
    /**
     * Starts with no permits, so a task that acquires it blocks until a test or releaseAnswers
     * calls release.
     */
    Semaphore mAnswers = new Semaphore(0);

    @Before
    public void pointAtStandIn() throws Exception {
        if (sStandIn == null) {
            sStandIn = new ProcessBuilder("python3", "stubs/market_server.py", "stubs/catalog.json", "0")
                    .redirectErrorStream(true).redirectOutput(sLog).start();
            waitFor(() -> log().contains("on port"));
            // Keeps only the digits of the log so far, so a line ending in "on port 41234" gives
            // 41234. The log must hold no other digits yet.
            sUrl = "http://localhost:" + log().replaceAll("\\D", "") + "/";
        }
        API.sServerUrl = sUrl;
        mLogStart = sLog.length();
    }

    @After
    public void releaseAnswers() {
        // Adds a permit after every test, so a background task still blocked in acquire can finish
        // and free the serial queue.
        mAnswers.release();
    }

    @AfterClass
    public static void stopStandIn() {
        sStandIn.destroy();
    }

    String log() throws Exception {
        // mLogStart counts bytes, so the offset lines up with characters only for single-byte log
        // text.
        return new String(Files.readAllBytes(sLog.toPath())).substring((int) mLogStart);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of sleeping 10 ms and running 10 ms of main-looper work, about five
        // seconds in all. The final assert turns a timeout into a failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.call());
    }

    void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gamainmodule");
        // setup() drives the Activity through create, start and resume, so MarketFragment is
        // attached when this returns.
        mController = Robolectric.buildActivity(MarketActivity.class, launch).setup();
        mActivity = mController.get();
    }

    void startBeforeAnswers() {
        // AsyncTask.execute queues this blocking task first on the serial executor, so API calls
        // made during start wait behind it until mAnswers is released.
        AsyncTask.execute(mAnswers::acquireUninterruptibly);
        start();
    }

    View tile(final int page, final int position) throws Exception {
        final ViewGroup pager = view(R.id.pager);
        // A holder exists only once the grid has laid out that position, so this also waits for
        // the data to arrive.
        waitFor(() -> pager.getChildCount() > page && ((RecyclerView) pager.getChildAt(page)).findViewHolderForAdapterPosition(position) != null);
        return ((RecyclerView) pager.getChildAt(page)).findViewHolderForAdapterPosition(position).itemView;
    }

    Button openApp(int position) throws Exception {
        start();
        tile(0, position).performClick();
        // Opening a tile counts as done once the detail screen shows its install button.
        waitFor(() -> button() != null && button().getVisibility() == View.VISIBLE);
        return button();
    }

    <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    CharSequence text(int id) {
        return ((TextView) view(id)).getText();
    }

    Button button() {
        return view(R.id.install_google_button);
    }

    int icon() {
        // Identifies the drawable on the button's left side by the resource it was created from.
        return shadowOf(button().getCompoundDrawables()[0]).getCreatedFromResId();
    }

    ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    @Test
    public void startSetsUpTheApp() {
        // Points API at port 1 on localhost, where no answer is expected, so the check sees the
        // start-up state with the progress bar still showing.
        API.sServerUrl = "http://localhost:1/";
        start();
        assertTrue(mActivity.getApplication() instanceof CurrentApplication && ImageLoader.getInstance().isInited());
        assertEquals("http://localhost:8080/", mDefaultUrl);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void categoriesBecomeTabs() throws Exception {
        startBeforeAnswers();
        // Destroys the first Activity while its request is held back, then lets that request go.
        // The second start must still load both categories.
        mController.pause().stop().destroy();
        mAnswers.release();
        start();
        waitFor(() -> view(R.id.progressBar).getVisibility() == View.GONE);
        TabLayout tabs = view(R.id.tabs);
        ViewPager pager = view(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Tools", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pageIsAGridOfApps() throws Exception {
        start();
        assertEquals("Notes", ((TextView) tile(1, 0).findViewById(R.id.tile_title)).getText());
        final ImageView picture = tile(0, 1).findViewById(R.id.tile_picture);
        // The picture must both appear and be requested from the server. Tile (0,1) is the second
        // app of the first category.
        waitFor(() -> picture.getDrawable() != null && log().contains("GET /picture/2/1"));
    }

    @Test
    public void turningResetsColumns() throws Exception {
        startBeforeAnswers();
        // Rotates while the first load is held back, so the grid is built after the change and
        // must already use three columns. Turning back must then reset the same manager to two.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        mAnswers.release();
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) tile(0, 0).getParent()).getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        RuntimeEnvironment.setQualifiers("+port");
        mController.configurationChange();
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void tileOpensDetail() throws Exception {
        openApp(1);
        Bundle args = mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments();
        // The second tile of page 0 must pass id 2 and its package as fragment arguments. After
        // Back, the grid must show again.
        assertEquals("2 com.example.sudoku", args.getString("app_id") + " " + args.getString("app_package"));
        mActivity.onBackPressed();
        tile(0, 0);
    }

    @Test
    public void detailIsFilled() throws Exception {
        openApp(1);
        assertEquals("Sudoku", ((CollapsingToolbarLayout) view(R.id.collapsing_toolbar)).getTitle());
        assertEquals("Puzzles", text(R.id.detail_teaser_text));
        assertEquals("A puzzle a day.", text(R.id.detail_text));
        assertEquals("45", text(R.id.download_count));
        assertEquals(View.GONE, view(R.id.load_progress).getVisibility());
        final ImageView logo = view(R.id.logo_img);
        // The logo counts as loaded only once its drawable reports an intrinsic width of 480.
        waitFor(() -> logo.getDrawable() != null && logo.getDrawable().getIntrinsicWidth() == 480);
    }

    @Test
    public void installedAppIsLaunched() throws Exception {
        ComponentName main = new ComponentName("com.example.chess", "Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity for com.example.chess, so the install button has an entry
        // it can start.
        packages().addActivityIfNotPresent(main);
        packages().addIntentFilterForActivity(main, filter);
        openApp(0).performClick();
        assertEquals("Installed", button().getText());
        assertNull(button().getCompoundDrawables()[0]);
        assertEquals(main, shadowOf(mActivity).getNextStartedActivity().getComponent());
        // The click must also report the download to the server with the app's id.
        waitFor(() -> log().contains("UpdateMarketAppDownloads {'id': '1'}"));
    }

    @Test
    public void storeAppOpensStore() throws Exception {
        // With the Play Store package present, the button must show the store icon and open the
        // store's details page for the package.
        packages().addPackage("com.android.vending");
        openApp(0).performClick();
        assertEquals(R.drawable.ic_playmarket, icon());
        assertEquals("market://details?id=com.example.chess", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutStoreApkIsInstalled() throws Exception {
        openApp(0);
        assertEquals(R.drawable.ic_download, icon());
        waitFor(() -> log().contains("'responsecode': 'not tested'"));
        ProgressBar progress = view(R.id.install_direct_progress);
        // Clicking starts the direct download, and leaving with Back must not stop it. The
        // finished file is then offered to the package installer.
        button().performClick();
        mActivity.onBackPressed();
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent install = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), CurrentApplication.SDCARD_FOLDER_NAME), apk.getParentFile());
        // Expected size is the package name plus a newline times 20000, that is 18 × 20000 =
        // 360000 bytes.
        assertEquals("com.example.chess\n".length() * 20000, apk.length());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void turningReloadsDetail() throws Exception {
        // Fixes screen size and density so the photosize sent with the detail request is
        // predictable: 3 in portrait here, then 4 after turning to landscape.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        openApp(1);
        assertTrue(log().contains("'photosize': '3'"));
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        waitFor(() -> log().contains("GetMarketAppInfo {'app_id': '2', 'photosize': '4'}"));
    }
}
