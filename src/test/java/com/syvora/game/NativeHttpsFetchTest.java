/*
 * Calls the NativeHttps plug-in's fetchText and fetchFile against UpdateServer and reads back the
 * signals that the Godot records from emitSignal. awaitSignals polls with a 20 s limit until
 * enough signals exist. From the assertions, text_completed carries id, HTTP status, body and
 * error text, while file_completed carries id, status and error. Status 0 with a non-empty error
 * marks a request that produced no response, and an empty error marks one that got any HTTP
 * status.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import icu.jingqaq.pckhotupdatelab.NativeHttpsPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: a game script's fetches reach the game as signals. */
@RunWith(RobolectricTestRunner.class)
public class NativeHttpsFetchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private UpdateServer server;
    private Godot godot;
    private NativeHttpsPlugin plugin;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(folder.newFolder("served"));
        godot = LaunchTest.startGame().getGodot();
        plugin = (NativeHttpsPlugin) godot.getPlugin("NativeHttps");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void fetchTextSignalsEachRequestInOrder() throws Exception {
        server.put("/pck-lab/catalog/v1/index.json",
                "{\"catalog_version\":1}".getBytes(StandardCharsets.UTF_8));

        // The two calls are made back to back, and their signals are expected in the order of the
        // calls; the second path was never put, so it gets a 404.
        plugin.fetchText("first", "https://updates.example/pck-lab/catalog/v1/index.json");
        plugin.fetchText("second", "https://updates.example/pck-lab/catalog/v1/none.json");

        List<Godot.Signal> signals = awaitSignals(2);
        assertEquals("text_completed", signals.get(0).name);
        assertEquals(Arrays.asList("first", 200, "{\"catalog_version\":1}", ""),
                signals.get(0).arguments);
        assertEquals("text_completed", signals.get(1).name);
        assertEquals("second", signals.get(1).arguments.get(0));
        // A 404 still counts as a response: its status is reported, and the error stays empty.
        assertEquals(404, signals.get(1).arguments.get(1));
        assertEquals("", signals.get(1).arguments.get(3));
    }

    @Test
    public void fetchFileWritesTheServedBytes() throws Exception {
        // The bytes 0 and 0xff check that the file is written as raw bytes, not as text.
        byte[] pack = {0, 1, 2, (byte) 0xff, 42};
        server.put("/pck-lab/packs/forest/1.0.0/forest.pck", pack);
        File destination = new File(folder.getRoot(), "downloads/forest/forest.pck");

        // The downloads/forest folders do not exist beforehand, so fetchFile is expected to create
        // them.
        plugin.fetchFile("pack", "https://updates.example/pck-lab/packs/forest/1.0.0/forest.pck",
                destination.getPath());

        List<Godot.Signal> signals = awaitSignals(1);
        assertEquals("file_completed", signals.get(0).name);
        assertEquals(Arrays.asList("pack", 200, ""), signals.get(0).arguments);
        assertArrayEquals(pack, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void aDroppedConnectionReportsNoStatusAndWritesNoFile() throws Exception {
        String path = "/pck-lab/packs/forest/1.0.0/forest.pck";
        // broken() makes the server send the body in 4096-byte chunks and then close the socket,
        // so neither request gets a complete body.
        server.put(path, new byte[256 * 1024]);
        server.broken(path);
        File destination = new File(folder.getRoot(), "downloads/forest.pck");

        plugin.fetchText("text", "https://updates.example" + path);
        plugin.fetchFile("file", "https://updates.example" + path, destination.getPath());

        for (Godot.Signal signal : awaitSignals(2)) {
            assertEquals(0, signal.arguments.get(1));
            String error = (String) signal.arguments.get(signal.arguments.size() - 1);
            assertFalse(error.isEmpty());
        }
        // The downloads folder is expected to exist but hold nothing, not even a partial file;
        // list() on a missing folder would give null and fail this check.
        assertArrayEquals(new String[0], destination.getParentFile().list());
    }

    @Test
    public void untrustedUrlsAreRefusedWithoutARequest() throws Exception {
        // Refused are: plain http, another host, and an explicit :443, even though it names the
        // same host and port as the accepted form.
        List<String> refused = Arrays.asList(
                "http://updates.example/pck-lab/catalog/v1/index.json",
                "https://other.example/pck-lab/catalog/v1/index.json",
                "https://updates.example:443/pck-lab/catalog/v1/index.json");
        File destination = new File(folder.getRoot(), "refused.pck");
        for (String url : refused) {
            plugin.fetchText("text", url);
            plugin.fetchFile("file", url, destination.getPath());
        }

        // Each URL yields two signals, and each must carry status 0 and an error mentioning
        // "untrusted URL".
        List<Godot.Signal> signals = awaitSignals(2 * refused.size());
        for (Godot.Signal signal : signals) {
            assertEquals(0, signal.arguments.get(1));
            String error = (String) signal.arguments.get(signal.arguments.size() - 1);
            assertTrue(error, error.contains("untrusted URL"));
        }
        // A request count of zero shows that the refusal happens before any connection is made.
        assertEquals(0, server.requests());
        assertFalse(destination.exists());
    }

    /**
     * Returns a copy of every recorded signal once at least count exist, so more than count may
     * come back.
     */
    private List<Godot.Signal> awaitSignals(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (godot.getSignals().size() < count) {
            assertTrue("signals reach the game", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return godot.getSignals();
    }
}
