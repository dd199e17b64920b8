/*
 * Checks the audio cache service under Robolectric. Each test starts the service and takes it from
 * its binder. The IntentServices it starts (AudioCacheLoader, AudioCacheSaver, FileDownloader) are
 * taken from the application's started-service queue and run by hand, one at a time, so each test
 * decides when loading, saving and downloading happen. ERROR and ALREADY_IN_CACHE broadcasts are
 * collected into a list, which the tests read once the main looper has idled. A loopback HTTP
 * server on a free port serves one audio body and one HTML page, so the downloader gets one
 * response it keeps and one it refuses.
 */
package com.mivorio.dev711371.app835458;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix from which every action and extra name is built, e.g. P +
     * ".AudioCache.broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev711371.app835458";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * EPISODE and OTHER serve only as map keys and are never fetched; the HTTP server listens on a
     * different, random port.
     */
    private static final String EPISODE = "http://127.0.0.1/feed/episode1.mp3";
    private static final String OTHER = "http://127.0.0.1/feed/episode2.mp3";
    /**
     * Body of /episode.mp3; its length is also sent as the content length, and the downloaded file
     * must match it byte for byte.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Matching broadcasts in arrival order; openCache clears the list, so index 0 is the first
     * broadcast of the test's own steps.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** LocalBroadcastManager outlives a test: services left running would receive the next test's broadcasts. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric report external storage as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test uses the same file name, so the map registered under it is dropped first; the
        // restart test makes the same call to act like a new process.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // The DEFAULT category is added because an intent matches only if the filter holds every
        // category the intent carries.
        IntentFilter filter = new IntentFilter(P + ".AudioCache.broadcast.ERROR");
        filter.addAction(P + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 binds whatever port is free and backlog 0 takes the system default; base is built
        // from the bound port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The length given to sendResponseHeaders must equal the bytes written, here AUDIO.length.
        server.createContext("/episode.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Returns HTML, which the mime-type test expects the downloader to refuse by its content
        // type.
        server.createContext("/login", exchange -> {
            byte[] page = "<html>Please log in</html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Starts the service as the screens do and takes it from its binder. */
    private AudioCacheService startService() {
        // Built with the START action and the service as component; the same intent is passed on
        // to onBind.
        Intent intent = new Intent(P + ".AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        // The binder holds the service in serviceReference, so reading it back gives the instance
        // this controller created.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(intent);
        return (AudioCacheService) binder.serviceReference.get();
    }

    /** A started service on the shared cache file, loaded (first run: not found, an ERROR). */
    private AudioCacheService openCache() {
        AudioCacheService service = startService();
        // Setting the current file starts an AudioCacheLoader, which runNext takes from the queue
        // and runs.
        service.setCurrentFile(CACHE_FILE);
        runNext(AudioCacheLoader.class);
        // On the first load the file does not exist, so an ERROR is broadcast; clearing the list
        // hides it from the tests.
        broadcasts.clear();
        return service;
    }

    /** Runs the next service the app started, which must be of the given class. */
    private void runNext(Class<? extends IntentService> serviceClass) {
        // getNextStartedService removes the intent from the queue, so successive calls handle
        // services in the order they were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildIntentService(serviceClass, intent).create().get();
        try {
            // onHandleIntent is protected, so it is called by reflection on the subclass that
            // declares it; this runs the work synchronously on the test thread.
            Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Lookup failures, and exceptions thrown inside onHandleIntent (which arrive as
            // InvocationTargetException), become test failures.
            throw new AssertionError(e);
        }
        // Delivers anything the handled work posted to the main looper, such as broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Cache state, kept-file flag and play position come back in a new run. */
    @Test
    public void cacheStateAndPositionComeBackAfterRestart() {
        AudioCacheService first = openCache();
        first.setStatus(EPISODE, CacheItem.CacheState.PAUSED);
        first.setEntryFlag(EPISODE, true);
        first.setProgress2(EPISODE, 42000);
        // requestSave starts an AudioCacheSaver, which runNext runs to write the file.
        AudioCacheService.requestSave(app, first);
        runNext(AudioCacheSaver.class);
        // The first controller is index 0; removing it means tearDown does not destroy it a second
        // time.
        services.remove(0).destroy();
        // a new process holds no map in memory
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // Clears the queue, so the next runNext finds the second service's loader.
        shadowOf(app).clearStartedServices();

        AudioCacheService second = startService();
        second.setCurrentFile(CACHE_FILE);
        // a change made while the file loads is merged into the loaded map
        second.setStatus(OTHER, CacheItem.CacheState.STREAMING);
        runNext(AudioCacheLoader.class);

        assertEquals(CacheItem.CacheState.PAUSED, second.getStatus(EPISODE));
        assertTrue(second.hasEntry(EPISODE));
        assertEquals(42000, second.getProgress(EPISODE));
        assertEquals(CacheItem.CacheState.STREAMING, second.getStatus(OTHER));
    }

    /** An older cache file is merged into the current map once, then deleted and never read again. */
    @Test
    public void olderCacheFileIsMergedOnceAndDeleted() throws Exception {
        File oldFile = app.getFileStreamPath("Podcast33427_cache.dat");
        // A map built directly (capacity 16) and saved under the older name holds the entry flag,
        // progress 5000 and DOWNLOADED.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setEntryFlag(EPISODE, true);
        old.setProgressAndStatus(EPISODE, 5000, CacheItem.CacheState.DOWNLOADED);
        old.save(oldFile);
        // Runs AsyncTasks inline on the calling thread, so their work is done before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = openCache();
        service.setStatus(EPISODE, CacheItem.CacheState.PLAYING);

        service.mergeCacheFile("Podcast33427_cache.dat");
        runNext(AudioCacheLoader.class);

        // After the merge the status is still the current PLAYING, while the flag and the progress
        // 5000 are taken from the older file.
        assertEquals(CacheItem.CacheState.PLAYING, service.getStatus(EPISODE));
        assertTrue(service.hasEntry(EPISODE));
        assertEquals(5000, service.getProgress(EPISODE));
        assertFalse(oldFile.exists());
        // Merging the deleted file again starts no loader, which the peek below checks.
        service.mergeCacheFile("Podcast33427_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** A download runs through FileDownloader; asking again finds it cached, leaving no notification up. */
    @Test
    public void downloadIsCachedAndNotFetchedAgain() throws Exception {
        AudioCacheService service = openCache();
        String url = base + "/episode.mp3";

        // startDownload returns true and marks the URL QUEUED before FileDownloader has run.
        assertTrue(service.startDownload(url, false, false, null));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(url));
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        assertTrue(service.hasEntry(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // Foreground mode has ended by the time the download finishes, so no notification stays
        // up.
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class); // saved once no download is left

        // For a URL already cached the call still returns true, but it starts no downloader;
        // idling the looper delivers ALREADY_IN_CACHE.
        assertTrue(service.startDownload(url, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + ".AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(0).getAction());
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A page instead of audio is refused; the error broadcast carries the downloader's message. */
    @Test
    public void unacceptableMimeTypeEndsInErrorWithMessage() {
        AudioCacheService service = openCache();
        String url = base + "/login";

        service.startDownload(url, false, false, null);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        Intent error = broadcasts.get(0);
        assertEquals(P + ".AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(url, error.getStringExtra(P + ".extra.FILE"));
        // The message must name the refused content type taken from the server's header.
        assertTrue(error.getStringExtra(P + ".extra.ERROR_MESSAGE").contains("text/html"));
        // No file is left at the path the download would have written.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
