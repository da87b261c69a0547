package com.cocos.game.pag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.cocos.game.Game;
import com.cocos.game.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class PagTest {
    private HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Bytes of the bundled pag-log.pag asset, reused as the body of every served PAG file and as
     * the expected download length.
     */
    private byte[] png;

    @Before
    public void serve() throws Exception {
        png = RuntimeEnvironment.getApplication().getAssets().open("pagfiles/pag-log.pag").readAllBytes();
        // Port 0 lets the system pick a free port, read back through getAddress() when the
        // property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            asked.add(path);
            byte[] body = files.get(path);
            // A path absent from files gets the asset only under /1.0.0/ and only without
            // "missing" in it, which is how the 404 case is produced.
            if (body == null && path.startsWith("/1.0.0/") && !path.contains("missing")) body = png;
            // A length of -1 tells HttpServer that the response has no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("pag.remoteUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // Clearing the property and stopping at once keeps one test's server address from leaking
        // into the next.
        System.clearProperty("pag.remoteUrl");
        server.stop(0);
    }

    /**
     * Up to 500 rounds of running the main looper and sleeping 20 ms give a condition about 10
     * seconds to become true before the final assert fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Cocos").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Idles the main looper after setup so that work posted during creation runs before the caller
     * inspects the activity.
     */
    private static PagActivity play(Intent intent) {
        PagActivity pag = Robolectric.buildActivity(PagActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pag;
    }

    private static File dir(Context c, String version) {
        return new File(c.getFilesDir(), "pag_assets/" + version);
    }

    @Test
    public void splashPlaysInColourLayoutAndCloses() {
        Game game = Game.launch();
        Intent splash = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(PagActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("rl_color", splash.getStringExtra("layout"));
        assertEquals("pag-log", splash.getStringExtra("pagNamePath"));
        PagActivity pag = play(splash);
        // In the rl_color layout the container takes the full screen width and half of it as
        // height, so a 1080-pixel-wide screen gives 540.
        assertTrue(pag.isFinishing());
        int width = pag.getResources().getDisplayMetrics().widthPixels;
        View box = pag.findViewById(R.id.pag_container);
        assertEquals(width, box.getLayoutParams().width);
        assertEquals(width / 2, box.getLayoutParams().height);

        PAGUtils.getInstance().playPagByIdFromLocal("pag-log");
        Intent local = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("rl", local.getStringExtra("layout"));
        PagActivity rl = play(local);
        assertTrue(rl.isFinishing());
        // Placing the container at (10, 20) removes both centering rules and sets the top margin
        // to 20.
        rl.setContainerPosition(10, 20);
        RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) rl.findViewById(R.id.pag_container).getLayoutParams();
        assertEquals(0, placed.getRule(RelativeLayout.CENTER_VERTICAL));
        assertEquals(0, placed.getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertEquals(20, placed.topMargin);
    }

    @Test
    public void playPAGByIdDownloadsOnceAndPlays() throws Exception {
        Game game = Game.launch();
        Activity app = game.activity;
        shadowOf(app).getNextStartedActivity();
        File rocket = new File(dir(app, "1.0.0"), "火箭.pag");

        game.send("playPAGById", "火箭");
        // The download runs off the main thread, so the test polls until an activity start has
        // been queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        // loadType 1 with pagNamePath set to the absolute path of the downloaded file under
        // pag_assets/1.0.0.
        assertEquals(1, started.getIntExtra("loadType", -1));
        assertEquals(rocket.getAbsolutePath(), started.getStringExtra("pagNamePath"));
        assertTrue(rocket.exists());
        assertTrue(play(started).isFinishing());

        // The second request for the same name plays at once from the cached file, and asked still
        // lists a single download.
        game.send("playPAGById", "火箭");
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("/1.0.0/火箭.pag"), asked);

        game.send("playPAGById", "missing");
        // The 404 is logged, no activity starts and no missing.pag is left in the version folder.
        waitFor(() -> logged("HTTP错误: 404"));
        game.events();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(dir(app, "1.0.0"), "missing.pag").exists());

        // With an empty argument the game chooses the file itself; the test only checks that it
        // lands in the 1.0.0 folder and is the third request made.
        game.send("playPAG", "");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        File fixed = new File(shadowOf(app).getNextStartedActivity().getStringExtra("pagNamePath"));
        assertEquals(dir(app, "1.0.0"), fixed.getParentFile());
        assertTrue(fixed.exists());
        assertEquals(List.of("/1.0.0/火箭.pag", "/1.0.0/missing.pag", "/1.0.0/" + fixed.getName()), asked);
    }

    @Test
    public void fileBeingWrittenIsNotServedAsDownloaded() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        CountDownLatch rest = new CountDownLatch(1);
        // Sends half the asset, flushes, then blocks on the latch for up to 5 seconds before
        // sending the rest, holding the first download mid-write.
        server.createContext("/slow/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png, 0, png.length / 2);
            ex.getResponseBody().flush();
            try {
                rest.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.getResponseBody().write(png, png.length / 2, png.length - png.length / 2);
            ex.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow/s.pag";
        File[] done = new File[2];
        String[] error = new String[2];
        int[] progress = new int[1];
        // The first download is awaited until it reports progress; the second, for the same file
        // name, starts while the first is still blocked.
        for (int i = 0; i < 2; i++) {
            int n = i;
            PagResourceManager.downloadPag(c, url, "s.pag", new PagResourceManager.DownloadCallback() {
                public void onSuccess(File file) { done[n] = file; }
                public void onError(String e) { error[n] = e; }
                public void onProgress(int percent) { progress[0] = percent; }
            });
            if (i == 0) waitFor(() -> progress[0] > 0);
        }
        assertNull(done[1]);
        // The second call fails at once with the in-progress error and never reports success.
        assertEquals("文件已在下载中", error[1]);
        rest.countDown();
        waitFor(() -> done[0] != null);
        assertEquals(png.length, done[0].length());
        // Once the latch is released the full-length file is the only entry in the PAG folder, so
        // no partial or duplicate file remains.
        assertEquals(List.of(done[0]), List.of(new File(PagResourceManager.getPagDirPath(c)).listFiles()));
    }

    @Test
    public void initPagAssetUpdatesFromManifest() throws Exception {
        Game game = Game.launch();
        Activity app = game.activity;
        File old = new File(dir(app, "1.0.0"), "old.pag");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // The manifest lists one file name per line and mixes CRLF and LF endings, so both must be
        // stripped from the names.
        files.put("/1.1.0/version.manifest", "a.pag\r\n圣诞版本火箭-线上文件.pag\n".getBytes());
        files.put("/1.1.0/a.pag", png);
        files.put("/1.1.0/圣诞版本火箭-线上文件.pag", png);

        game.send("initPagAsset", "1.1.0");
        File a = new File(dir(app, "1.1.0"), "a.pag"), b = new File(dir(app, "1.1.0"), "圣诞版本火箭-线上文件.pag");
        // Updating from 1.0.0 to 1.1.0 downloads both listed files, deletes the old version's file
        // and records 1.1.0 as the local version and in PAG_VERSION.
        waitFor(() -> logged("全部PAG资源下载完成"));
        assertTrue(a.length() > 0 && b.length() > 0);
        assertFalse(old.exists());
        assertEquals("1.1.0", PagVersionManager.getLocalResourceVersion(app));
        assertEquals("1.1.0", PagResourceManager.PAG_VERSION);
        // Three requests: the manifest plus the two files it lists.
        assertEquals(3, asked.size());

        // Asking again for the current version or for an older one downloads nothing, so asked
        // stays at 3.
        game.send("initPagAsset", "1.1.0");
        game.send("initPagAsset", "1.0.9");
        assertTrue(a.exists());
        assertEquals(3, asked.size());

        // 1.2.0 has no manifest on the server, so its version.manifest fetch is the only new
        // request and getPagDirSize reports 0 afterwards.
        game.send("initPagAsset", "1.2.0");
        waitFor(() -> logged("下载失败: version.manifest"));
        game.events();
        assertEquals("/1.2.0/version.manifest", asked.get(3));
        assertEquals(4, asked.size());
        assertEquals(0, PagResourceManager.getPagDirSize(app));
    }

    @Test
    public void versionOrderAndNameOutsideFolder() {
        Context c = RuntimeEnvironment.getApplication();
        // Each case stores k[0] as the local version and asks whether k[1] needs an update: parts
        // compare as numbers (1.9 before 1.10), 1.2 and 1.2.0 count as equal, and a non-numeric
        // part such as 1.x makes either direction answer true.
        String[][] cases = {{"1.9", "1.10", "true"}, {"1.10", "1.9", "false"}, {"1.2.0", "1.2", "false"},
                {"1.2", "1.2.0", "false"}, {"1.0.0", "1.x", "true"}, {"1.x", "1.0.0", "true"}};
        for (String[] k : cases) {
            PagVersionManager.saveResourceVersion(c, k[0]);
            assertEquals(k[0] + "<" + k[1], Boolean.parseBoolean(k[2]), PagVersionManager.shouldUpdateResources(c, k[1]));
        }

        String[] error = new String[1];
        // A name containing "../" is rejected synchronously with the invalid-name error and is not
        // left registered as downloading.
        PagResourceManager.downloadPag(c, "http://127.0.0.1:9/x", "../evil.pag", new PagResourceManager.DownloadCallback() {
            public void onSuccess(File file) {}
            public void onError(String e) { error[0] = e; }
            public void onProgress(int percent) {}
        });
        assertEquals("文件名无效", error[0]);
        assertFalse(PagResourceManager.isDownloading("../evil.pag"));
    }

    @Test
    public void badRequestFinishesAtOnce() {
        Context c = RuntimeEnvironment.getApplication();
        Intent missing = new Intent(c, PagActivity.class).putExtra("loadType", 1)
                .putExtra("pagNamePath", new File(c.getFilesDir(), "none.pag").getAbsolutePath());
        // A missing local file with loadType 1 and an unknown loadType 7 both finish at setup and
        // leave the container width at -1 (MATCH_PARENT), unlike the splash case where it is set
        // to the screen width.
        Intent unknown = new Intent(c, PagActivity.class).putExtra("loadType", 7).putExtra("pagNamePath", "pag-log");
        for (Intent intent : new Intent[] {missing, unknown}) {
            PagActivity pag = play(intent);
            assertTrue(pag.isFinishing());
            assertEquals(-1, pag.findViewById(R.id.pag_container).getLayoutParams().width);
        }
    }
}
