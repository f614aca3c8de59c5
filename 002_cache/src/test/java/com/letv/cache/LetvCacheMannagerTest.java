/*
 * Runs the image cache manager under Robolectric against a local HTTP server that serves one 7x5
 * PNG and counts every request. Each test starts with no cache folder and ends by destroying the
 * singleton manager, stopping the server and deleting the folder, so no state carries into the
 * next test. The tests cover downloading to the SD-card folder and reading the file back,
 * memory-only caching without a card, video frames saved as PNG, size reporting, cleaning,
 * destroy, failed downloads and least-recently-used eviction in memory.
 */
package com.letv.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.letv.cache.view.LetvImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LetvCacheMannagerTest {
    /**
     * Shows whether a later load came from memory or disk rather than from the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Activity activity;
    private byte[] picture;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The unusual 7x5 size lets assertPicture recognise the decoded download.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        picture = png.toByteArray();
        // /missing answers 404; /chunked sends the picture without a Content-Length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // For HttpServer a length of 0 means chunked encoding with no Content-Length; any
                // other value is sent as the exact Content-Length.
                exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : picture.length);
                exchange.getResponseBody().write(picture);
            }
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Removes any folder left by an earlier run, so the existence checks start from nothing.
        deleteCacheFolder();
    }

    @After
    public void tearDown() {
        LetvCacheMannager.getInstance().destroy();
        server.stop(0);
        deleteCacheFolder();
    }

    /**
     * Only files one level deep are removed before the folder itself; the folder delete fails if
     * anything else is left in it.
     */
    private static void deleteCacheFolder() {
        File dir = new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private LetvImageView newView() {
        LetvImageView view = new LetvImageView(activity);
        // Attaching the view gives post() in update() a handler on the main looper, so the posted
        // Runnable runs when awaitDrawable idles that looper.
        activity.addContentView(view, new ViewGroup.LayoutParams(10, 10));
        return view;
    }

    /** Lets the loader threads work and the UI thread run what they post, until the view shows an image. */
    private static Drawable awaitDrawable(LetvImageView view) throws InterruptedException {
        // The loop runs at most 500 rounds of 20 ms, about ten seconds, and then returns null.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            // Robolectric's main looper runs queued tasks only when idled, so without this the
            // drawable set in update() would never appear.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return view.getDrawable();
    }

    private static void assertPicture(Drawable drawable) {
        assertNotNull(drawable);
        // This throws ClassCastException if the view holds anything other than a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }

    private static File cacheFile(String name) {
        return new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH, name);
    }

    @Test
    public void loadImageWithSdCardDownloadsIntoCacheFolderAndReadsItBack() throws Exception {
        // Tests that leave the state unset see no mounted card, which the memory-only test relies
        // on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = url("/picture.png");
        LetvImageView first = newView();
        LetvCacheMannager.getInstance().loadImage(url, first);
        assertPicture(awaitDrawable(first));
        // The file named by the MD5 of the URL holds exactly the served bytes.
        assertEquals(picture.length, cacheFile(LetvCacheTools.StringTool.createFileName(url)).length());

        LetvImageView second = newView();
        LetvCacheMannager.getInstance().loadImage(url, second);
        // The second load is checked without waiting, so the same Drawable must be set at once
        // from memory.
        assertSame(first.getDrawable(), second.getDrawable());

        // After destroy the memory is gone and the server is stopped, so the third view can only
        // be filled from the file. The request count therefore stays at 1.
        LetvCacheMannager.getInstance().destroy();
        server.stop(0);
        LetvImageView third = newView();
        LetvCacheMannager.getInstance().loadImage(url, third);
        assertPicture(awaitDrawable(third));
        assertEquals(1, requests.get());
    }

    @Test
    public void loadImageWithoutSdCardKeepsImageInMemoryOnly() throws Exception {
        LetvImageView view = newView();
        // An empty URL is bound first and then replaced; the final count of 1 shows it never
        // reached the server.
        LetvCacheMannager.getInstance().loadImage("", view);
        String url = url("/picture.png");
        LetvCacheMannager.getInstance().loadImage(url, view);
        assertPicture(awaitDrawable(view));
        // Without a card no cache folder is created.
        assertFalse(new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH).exists());
        assertEquals(1, requests.get());

        LetvImageView again = newView();
        LetvCacheMannager.getInstance().loadImage(url, again);
        assertSame(view.getDrawable(), again.getDrawable());
    }

    @Test
    public void loadVideoImageShowsFrameAndReadsItBackFromPng() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AtomicInteger frames = new AtomicInteger();
        // The stub counts how often a frame is made.
        LetvCacheMannager.getInstance().setLetvThumbnailUtils(new LetvThumbnailUtils() {
            @Override
            public Bitmap getThumbnailBitmap(String path) {
                frames.incrementAndGet();
                return Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
            }
        });
        String path = "/sdcard/movies/clip.mp4";
        LetvImageView view = newView();
        LetvCacheMannager.getInstance().loadVideoImage(path, view);
        assertPicture(awaitDrawable(view));
        // The frame is saved as a PNG under the name from createFileNameByPath.
        assertTrue(cacheFile(LetvCacheTools.StringTool.createFileNameByPath(path)).length() > 0);

        // The new manager has no LetvThumbnailUtils: the frame can only come from the PNG.
        LetvCacheMannager.getInstance().destroy();
        LetvImageView again = newView();
        LetvCacheMannager.getInstance().loadVideoImage(path, again);
        assertPicture(awaitDrawable(again));
        // Exactly one frame was made, so the second view was filled from the PNG.
        assertEquals(1, frames.get());
    }

    @Test
    public void getCacheSizeFollowsSdCardAndCacheFolder() throws Exception {
        // With no card the size is an empty string; with a card but no folder yet it is "（0M）".
        assertEquals("", LetvCacheMannager.getCacheSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("（0M）", LetvCacheMannager.getCacheSize());

        LetvCacheTools.SDCardTool.checkCacheDirectory(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH);
        // 1536 + (3 MiB − 1536) bytes makes exactly 3145728, so the folder reads "（3M）"; after b
        // is deleted, the 1536 bytes left read "（1.5K）".
        try (FileOutputStream out = new FileOutputStream(cacheFile("a"))) {
            out.write(new byte[1536]);
        }
        try (FileOutputStream out = new FileOutputStream(cacheFile("b"))) {
            out.write(new byte[3 * 1024 * 1024 - 1536]);
        }
        assertEquals("（3M）", LetvCacheMannager.getCacheSize());
        assertTrue(cacheFile("b").delete());
        assertEquals("（1.5K）", LetvCacheMannager.getCacheSize());
    }

    @Test
    public void cleanCacheDeletesFilesAndTellsListener() throws Exception {
        final List<String> heard = new ArrayList<String>();
        LetvCacheTools.SDCardTool.cleanCacheListener listener = new LetvCacheTools.SDCardTool.cleanCacheListener() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onErr() {
                heard.add("err");
            }
        };
        // With no card mounted, cleanCache reports onErr.
        LetvCacheMannager.cleanCache(listener);
        assertEquals("[err]", heard.toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LetvImageView view = newView();
        LetvCacheMannager.getInstance().loadImage(url("/picture.png"), view);
        assertNotNull(awaitDrawable(view));
        // Cleaning after one download deletes that file and reports success, but leaves the folder
        // itself in place.
        LetvCacheMannager.cleanCache(listener);
        assertEquals("[err, success]", heard.toString());
        assertEquals(0, new File(LetvCacheTools.ConstantTool.IMAGE_CACHE_PATH).list().length);
    }

    @Test
    public void destroyClearsMemoryStopsPoolsAndStartsAfresh() throws Exception {
        String url = url("/picture.png");
        LetvCacheMannager manager = LetvCacheMannager.getInstance();
        LetvImageView view = newView();
        manager.loadImage(url, view);
        assertPicture(awaitDrawable(view));

        manager.destroy();
        // destroy empties the memory cache of the old instance.
        assertNull(manager.getImageFromCache(url));
        // Waits up to about two seconds for the pool threads to exit.
        for (int i = 0; i < 100 && poolWorkers() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, poolWorkers());

        // getInstance after destroy builds a new manager.
        assertNotSame(manager, LetvCacheMannager.getInstance());
        LetvImageView again = newView();
        LetvCacheMannager.getInstance().loadImage(url, again);
        assertPicture(awaitDrawable(again));
        // No card is mounted here, so nothing went to disk and the new manager has to download
        // again.
        assertEquals(2, requests.get());
    }

    /**
     * Counts live threads that have any frame from a class whose name ends in
     * ThreadPool$ThreadUnit; the break counts each thread once.
     */
    private static int poolWorkers() {
        int workers = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ThreadPool$ThreadUnit")) {
                    workers++;
                    break;
                }
            }
        }
        return workers;
    }

    @Test
    public void failedDownloadsLeaveNoDrawableAndNoFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Neither the 404 nor the chunked answer, which carries the whole picture but no
        // Content-Length, may produce a drawable, a file or a memory entry.
        for (String path : new String[] {"/missing", "/chunked"}) {
            String url = url(path);
            // getImageWithUrl runs on the test thread, so its result is known when it returns.
            assertNull(LetvCacheMannager.getInstance().getImageWithUrl(url));
            assertFalse(cacheFile(LetvCacheTools.StringTool.createFileName(url)).exists());
            assertNull(LetvCacheMannager.getInstance().getImageFromCache(url));
        }
        // Each failing URL is fetched exactly once.
        assertEquals(2, requests.get());
    }

    @Test
    public void memoryCacheDropsLeastRecentlyUsedEntryWhenFull() {
        LetvCacheMannager manager = LetvCacheMannager.getInstance();
        List<Drawable> held = new ArrayList<Drawable>();
        // This fills cachePoolNum − 1 = 39 entries.
        for (int i = 0; i < LetvCacheTools.BasicParams.cachePoolNum - 1; i++) {
            held.add(new ColorDrawable(i));
            manager.updataCache("key" + i, held.get(i));
        }
        // Reading key0 makes it the most recently used, which leaves key1 as the oldest.
        assertNotNull(manager.getImageFromCache("key0"));
        // The 40th entry evicts only key1, the least recently used one.
        manager.updataCache("newest", new ColorDrawable(0));
        assertNotNull(manager.getImageFromCache("key0"));
        assertNull(manager.getImageFromCache("key1"));
        assertNotNull(manager.getImageFromCache("key2"));
    }
}
