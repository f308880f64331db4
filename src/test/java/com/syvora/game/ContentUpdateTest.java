/*
 * Drives ContentUpdateService through the NativeHttps plug-in of a launched game, against an
 * UpdateServer serving files from a temporary folder, and checks the JSON files the service leaves
 * under the app's pck-cache folder. Each test calls a plug-in method, then handStartedService to
 * deliver the start intent Android recorded to one service instance kept for the whole test. Then
 * it polls a job or catalog state file until its state leaves IN_FLIGHT. Pack bytes come from a
 * seeded Random, so each pack's content and SHA-256 repeat from run to run. tearDown destroys the
 * service and closes the server before the next test builds a new one.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import icu.jingqaq.pckhotupdatelab.NativeHttpsPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 3 to 6: a game script drives ContentUpdateService through the NativeHttps plug-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Every descriptor and catalog URL is built on this origin, the name UpdateServer's
     * certificate carries, so the plug-in's requests land on the local server.
     */
    private static final String ORIGIN = "https://updates.example";
    /**
     * awaitDone keeps waiting while a state is one of these; any other value, such as READY,
     * CANCELLED, FAILED_RETRYABLE or FAILED_FATAL, ends the wait, and so would an unlisted state
     * name.
     */
    private static final List<String> IN_FLIGHT = Arrays.asList("QUEUED", "CHECKING",
            "DOWNLOADING", "VERIFYING", "PUBLISHING", "FETCHING_INDEX", "FETCHING_CONTENT");

    @Rule public TemporaryFolder served = new TemporaryFolder();

    private UpdateServer server;
    private NativeHttpsPlugin plugin;
    private ServiceController<ContentUpdateService> service;
    /**
     * Pre-incremented before each onStartCommand, so deliveries get ids 1, 2, 3 and so on within
     * one test.
     */
    private int startId;
    /**
     * The folder the service is expected to use: jobs/<id>.json, <id>/<version>/<id>.pck and the
     * registry and sync-state files all sit under it.
     */
    private File cache;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(served.getRoot());
        // startGame runs the full launch path; the cast fails at once if the name NativeHttps is
        // bound to another plug-in type.
        plugin = (NativeHttpsPlugin) LaunchTest.startGame().getGodot().getPlugin("NativeHttps");
        cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pck-cache");
    }

    @After
    public void tearDown() {
        // Stays null when a test failed before any intent was delivered, so there is then nothing
        // to destroy.
        if (service != null) service.destroy();
        server.close();
    }

    @Test
    public void installsTwoPacks() throws Exception {
        byte[] forest = pack(3000, 1);
        byte[] desert = pack(5000, 2);
        serveDescriptor("forest", "1.0.0", forest);
        serveDescriptor("desert", "2.1.0", desert);

        // Each pack is waited on to READY before the next start, which fixes the installed
        // registry order as forest then desert.
        plugin.startContentUpdate("forest");
        handStartedService();
        assertEquals("READY", awaitDone(job("forest")).getString("state"));
        plugin.startContentUpdate("desert");
        handStartedService();
        assertEquals("READY", awaitDone(job("desert")).getString("state"));

        // Installed packs are expected at <id>/<version>/<id>.pck with exactly the served bytes.
        assertArrayEquals(forest, Files.readAllBytes(
                new File(cache, "forest/1.0.0/forest.pck").toPath()));
        assertArrayEquals(desert, Files.readAllBytes(
                new File(cache, "desert/2.1.0/desert.pck").toPath()));
        JSONArray installed = read(new File(cache, "installed-registry.json"))
                .getJSONArray("contents");
        assertEquals(2, installed.length());
        assertEquals("forest", installed.getJSONObject(0).getString("id"));
        assertEquals("desert", installed.getJSONObject(1).getString("id"));
    }

    @Test
    public void cancelEndsADownloadInProgress() throws Exception {
        // 256 KiB served at 4 KiB every 100 ms takes 64 steps, about 6.4 s, which leaves time to
        // cancel mid-download.
        byte[] bytes = pack(256 * 1024, 3);
        serveDescriptor("river", "1.0.0", bytes);
        server.slow("/pck-lab/packs/river/1.0.0/river.pck");
        File part = new File(cache, "river/1.0.0/river.pck.part");

        plugin.startContentUpdate("river");
        handStartedService();
        // One 20 s deadline covers both waits below, not 20 s each.
        long deadline = System.currentTimeMillis() + 20_000;
        // A non-empty .part file shows the body is being written, so the cancel below lands during
        // the download and not before it.
        while (part.length() == 0) {
            assertTrue("download started", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        plugin.cancelContentUpdate("river");
        // Cancel also goes through a start intent, delivered to the same service instance that
        // runs the download.
        handStartedService();
        // Removal of the .part file is taken as the sign the cancel took effect; only after it is
        // the job state read.
        while (part.exists()) {
            assertTrue("part file removed", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }

        assertEquals("CANCELLED", read(job("river")).getString("state"));
        assertFalse(new File(cache, "river/1.0.0/river.pck").exists());
    }

    @Test
    public void reconcileMarksRecordsOfAnEarlierProcessInterrupted() throws Exception {
        File jobs = new File(cache, "jobs");
        jobs.mkdirs();
        // A record left DOWNLOADING by an earlier process, with bytes_received 900 above
        // bytes_total 500; reconcile is expected to cap it at 500.
        write(new File(jobs, "lake.json"), new JSONObject().put("state", "DOWNLOADING")
                .put("content_id", "lake").put("version", "1.0.0")
                .put("bytes_received", 900).put("bytes_total", 500));
        // The catalog sync is also left mid-way, at 1 of 2 entries checked.
        write(new File(cache, "catalog-sync-state.json"), new JSONObject()
                .put("state", "FETCHING_CONTENT").put("sync_id", "catalog-old")
                .put("checked_count", 1).put("total_count", 2));

        // The files are read right after delivery, without awaitDone, so the test relies on
        // reconcile having rewritten them by the time onStartCommand returns.
        plugin.reconcileContentUpdates();
        handStartedService();

        JSONObject job = read(new File(jobs, "lake.json"));
        assertEquals("FAILED_RETRYABLE", job.getString("state"));
        assertEquals("INTERRUPTED", job.getString("error_code"));
        assertEquals(500, job.getLong("bytes_received"));
        JSONObject catalog = read(new File(cache, "catalog-sync-state.json"));
        assertEquals("FAILED_RETRYABLE", catalog.getString("state"));
        assertEquals("INTERRUPTED", catalog.getString("error_code"));
    }

    @Test
    public void reconcileFinishesACatalogPublishThatWasCommitted() throws Exception {
        cache.mkdirs();
        // The available registry already carries sync_id catalog-done, the same id as the
        // PUBLISHING state, so reconcile is expected to count the publish as done and report READY
        // rather than INTERRUPTED.
        write(new File(cache, "available-registry.json"), new JSONObject().put("format", 1)
                .put("sync_id", "catalog-done").put("contents", new JSONArray()));
        write(new File(cache, "catalog-sync-state.json"), new JSONObject()
                .put("state", "PUBLISHING").put("sync_id", "catalog-done"));

        plugin.reconcileContentUpdates();
        handStartedService();

        assertEquals("READY",
                read(new File(cache, "catalog-sync-state.json")).getString("state"));
    }

    @Test
    public void syncWritesTheAvailableRegistry() throws Exception {
        // Each index summary points catalog_url at a served descriptor; the available registry is
        // expected to join the index's title and description with the descriptor's version, sha256
        // and size_bytes, in index order.
        String sha = serveDescriptor("forest", "1.0.0", pack(100, 4));
        serveDescriptor("desert", "2.1.0", pack(200, 5));
        JSONArray contents = new JSONArray()
                .put(summary("forest", "Forest", "Tall trees"))
                .put(summary("desert", "Desert", ""));
        server.put("/pck-lab/catalog/v1/index.json", new JSONObject()
                .put("catalog_version", 1).put("contents", contents)
                .toString().getBytes(StandardCharsets.UTF_8));

        plugin.syncCatalog();
        handStartedService();

        JSONObject state = awaitDone(new File(cache, "catalog-sync-state.json"));
        assertEquals("READY", state.getString("state"));
        // One check per index entry: two entries give 2.
        assertEquals(2, state.getInt("checked_count"));
        JSONArray available = read(new File(cache, "available-registry.json"))
                .getJSONArray("contents");
        assertEquals(2, available.length());
        JSONObject forest = available.getJSONObject(0);
        assertEquals("forest", forest.getString("id"));
        assertEquals("1.0.0", forest.getString("version"));
        assertEquals("Forest", forest.getString("title"));
        assertEquals("Tall trees", forest.getString("description"));
        assertEquals(sha, forest.getString("sha256"));
        // Matches the 100 bytes made by pack(100, 4).
        assertEquals(100, forest.getLong("size_bytes"));
        assertEquals("desert", available.getJSONObject(1).getString("id"));
    }

    @Test
    public void installFailuresFollowTheRules() throws Exception {
        // A descriptor whose sha256 is not that of the served bytes.
        byte[] served = pack(1000, 6);
        // The descriptor records the SHA-256 of the seed-7 bytes, then the seed-6 bytes overwrite
        // the pack at the same path, so the download can never match it.
        serveDescriptor("cave", "1.0.0", pack(1000, 7));
        server.put("/pck-lab/packs/cave/1.0.0/cave.pck", served);
        plugin.startContentUpdate("cave");
        handStartedService();
        JSONObject rejected = awaitDone(job("cave"));
        assertEquals("FAILED_FATAL", rejected.getString("state"));
        assertEquals("SECURITY_REJECTED", rejected.getString("error_code"));
        // After rejection neither the final pack nor its .part file remains, and with nothing
        // installed earlier in this test no installed registry exists.
        assertFalse(new File(cache, "cave/1.0.0/cave.pck").exists());
        assertFalse(new File(cache, "cave/1.0.0/cave.pck.part").exists());
        assertFalse(new File(cache, "installed-registry.json").exists());

        // No descriptor on the server.
        plugin.startContentUpdate("ghost");
        // No descriptor was put for ghost, so its descriptor request gets a 404.
        handStartedService();
        JSONObject missing = awaitDone(job("ghost"));
        assertEquals("FAILED_RETRYABLE", missing.getString("state"));
        assertEquals("NETWORK_IO", missing.getString("error_code"));

        // An id outside the rules starts no job.
        plugin.startContentUpdate("Bad_Id");
        // handStartedService still asserts that an intent was sent, yet no job file may appear for
        // an id that fails isSafeContentId's rules on uppercase and underscore.
        handStartedService();
        assertFalse(job("Bad_Id").exists());
    }

    /** Hands the intent that Android recorded to the service, as the system would. */
    private void handStartedService() {
        // getNextStartedService removes the intent from the queue; the check after delivery then
        // proves each plug-in call started the service exactly once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ContentUpdateService.class.getName(), intent.getComponent().getClassName());
        // The service is built once per test, so every later intent, such as a cancel, reaches the
        // instance holding the earlier work.
        if (service == null) {
            service = Robolectric.buildService(ContentUpdateService.class, intent).create();
        }
        // Flags are 0, as for a plain start; the start id never repeats.
        service.get().onStartCommand(intent, 0, ++startId);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private File job(String id) {
        return new File(cache, "jobs/" + id + ".json");
    }

    /**
     * Polls every 20 ms for up to 20 s; a missing file counts as not done yet, not as a failure.
     */
    private static JSONObject awaitDone(File state) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            if (state.isFile()) {
                JSONObject value = read(state);
                if (!IN_FLIGHT.contains(value.getString("state"))) return value;
            }
            assertTrue("ends: " + state, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * The same size and seed always give the same bytes, so different seeds give distinct packs.
     */
    private static byte[] pack(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** Serves a pack and its descriptor; gives the pack's SHA-256. */
    private String serveDescriptor(String id, String version, byte[] bytes) throws Exception {
        String path = "/pck-lab/packs/" + id + "/" + version + "/" + id + ".pck";
        server.put(path, bytes);
        StringBuilder sha = new StringBuilder();
        // Lowercase hex with two digits per byte: a byte 0x0a gives "0a", and the 32-byte digest
        // gives 64 characters.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha.append(String.format("%02x", item));
        }
        JSONObject content = new JSONObject().put("id", id).put("version", version)
                .put("entry_scene", "res://packs/" + id + "/main.tscn")
                .put("size_bytes", bytes.length).put("sha256", sha.toString())
                .put("pck_url", ORIGIN + path);
        server.put("/pck-lab/catalog/v1/" + id + ".json", new JSONObject()
                .put("catalog_version", 1).put("content", content)
                .toString().getBytes(StandardCharsets.UTF_8));
        return sha.toString();
    }

    private static JSONObject summary(String id, String title, String description)
            throws Exception {
        // Index entries carry only display fields and the descriptor URL; version, size and hash
        // come from the descriptor.
        return new JSONObject().put("id", id).put("title", title)
                .put("description", description)
                .put("catalog_url", ORIGIN + "/pck-lab/catalog/v1/" + id + ".json");
    }

    private static JSONObject read(File file) throws Exception {
        // Both helpers use UTF-8, matching what the service is expected to write.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8));
    }

    private static void write(File file, JSONObject value) throws Exception {
        Files.write(file.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
