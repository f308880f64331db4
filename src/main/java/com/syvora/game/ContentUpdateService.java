/*
 * Runs background installs of downloadable content packs and refreshes of the content catalog on
 * one worker thread, reporting every step by rewriting small JSON state files under the app's
 * files directory. The intent action picks the work: install queues a job for a content id, cancel
 * flags a running job, catalog sync fetches the index and every descriptor before writing an
 * available-content registry, and reconcile rewrites state files left in an in-progress state as
 * interrupted. An install job fetches its descriptor, checks it against fixed URL and format
 * rules, streams the pack into a part file while hashing it, verifies size and SHA-256, moves it
 * into place and records it in the installed registry. The activeJobs count covers queued and
 * running work and is changed together with the stop check under lifecycleLock, so the service
 * stops itself only when the count reaches zero. JobControl lets cancel and beginPublishing race
 * for one flag, so only one of them can win for a job.
 */
package com.syvora.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentUpdateService extends Service {
    /**
     * Intent actions read by onStartCommand; an intent with any other action and a valid content
     * id only triggers the idle check.
     */
    public static final String ACTION_INSTALL = "com.syvora.game.action.INSTALL_CONTENT";
    public static final String ACTION_CANCEL = "example.updates.pckhotupdatelab.action.CANCEL_CONTENT";
    public static final String ACTION_RECONCILE = "example.updates.pckhotupdatelab.action.RECONCILE_CONTENT";
    public static final String ACTION_SYNC_CATALOG = "example.updates.pckhotupdatelab.action.SYNC_CATALOG";
    /**
     * Required by install and cancel; if the id fails isSafeContentId, the intent is dropped
     * before its action is looked at.
     */
    public static final String EXTRA_CONTENT_ID = "content_id";

    /**
     * Every remote URL is built from this origin, and openAllowed rejects any URL that is not
     * HTTPS to this host on the default port.
     */
    private static final String ORIGIN = "https://updates.example";
    /**
     * Limit on each buffered JSON response body, checked before a chunk is appended so the buffer
     * never grows past it.
     */
    private static final int MAX_DESCRIPTOR_BYTES = 256 * 1024;
    /**
     * Upper bound shared by the descriptor's size_bytes, the response Content-Length and the bytes
     * actually read during a download.
     */
    private static final long MAX_PCK_BYTES = 16L * 1024L * 1024L;
    /**
     * A DOWNLOADING state file is rewritten after this many new bytes or after
     * PROGRESS_INTERVAL_NS, whichever comes first; the time interval is also the window used for
     * speed sampling.
     */
    private static final long PROGRESS_BYTE_INTERVAL = 256L * 1024L;
    private static final long PROGRESS_INTERVAL_NS = 250_000_000L;
    /**
     * Bound on the generated catalog registry and on every local state file that reconcile or
     * isCommittedCatalogSync reads back.
     */
    private static final int MAX_REGISTRY_BYTES = 256 * 1024;
    /**
     * Static, so every service instance in the process shares it for the read-modify-write of the
     * installed registry.
     */
    private static final Object REGISTRY_LOCK = new Object();
    private static final int MAX_CATALOG_CONTENTS = 128;

    /**
     * One thread, so install jobs and catalog syncs run one after another in submission order;
     * shutdownNow in onDestroy interrupts whichever task is running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds at most one JobControl per content id; runJob removes its own entry with remove(key,
     * job), which leaves a replacement registered later in place.
     */
    private final Map<String, JobControl> jobs = new ConcurrentHashMap<>();
    /**
     * Counts submitted install jobs plus an active catalog sync; each is counted before submission
     * and uncounted in its task's finally block under lifecycleLock.
     */
    private final AtomicInteger activeJobs = new AtomicInteger();
    /**
     * Set while a catalog sync is queued or running, so only one sync exists at a time.
     */
    private final AtomicBoolean catalogSyncActive = new AtomicBoolean(false);
    /**
     * Taken by onStartCommand and by each task's final decrement, so an arriving start and a
     * finishing task cannot interleave between reading the count and calling stopSelfResult.
     */
    private final Object lifecycleLock = new Object();
    /**
     * The in-flight catalog request, volatile so onDestroy on another thread can disconnect it and
     * unblock the worker.
     */
    private volatile HttpsURLConnection catalogConnection;
    /**
     * Highest start id seen; stopSelfResult only stops the service when this is the most recent
     * start request, so a request that arrives later keeps it alive.
     */
    private int latestStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY returned on every path, the system does not restart the service
        // with a null intent after killing it, so there is nothing to handle here.
        if (intent == null) return START_NOT_STICKY;
        synchronized (lifecycleLock) {
            latestStartId = Math.max(latestStartId, startId);
            String action = intent.getAction();
            // Rewrites leftover in-progress state files as interrupted, then stops right away
            // unless work is running, since reconcile queues nothing.
            if (ACTION_RECONCILE.equals(action)) {
                reconcileInterruptedJobs();
                reconcileInterruptedCatalogSync();
                stopIfIdleLocked();
                return START_NOT_STICKY;
            }
            // No idle check here: startCatalogSync either counts the new sync or undoes its own
            // count and runs the idle check itself.
            if (ACTION_SYNC_CATALOG.equals(action)) {
                startCatalogSync();
                return START_NOT_STICKY;
            }
            String contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
            if (!DescriptorRules.isSafeContentId(contentId)) {
                stopIfIdleLocked();
                return START_NOT_STICKY;
            }
            if (ACTION_CANCEL.equals(action)) {
                cancel(contentId);
                stopIfIdleLocked();
            } else if (ACTION_INSTALL.equals(action)) {
                // No idle check after install: start either registers a counted job or finds a
                // live one that is already counted.
                start(contentId, startId);
            } else {
                stopIfIdleLocked();
            }
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancelling disconnects each job's connection so a blocked read fails; shutdownNow then
        // interrupts the worker and drops queued tasks, whose state files keep QUEUED until a
        // later reconcile marks them interrupted.
        for (JobControl job : jobs.values()) job.cancel();
        HttpsURLConnection connection = catalogConnection;
        if (connection != null) connection.disconnect();
        executor.shutdownNow();
        super.onDestroy();
    }

    private void start(String contentId, int startId) {
        // Each attempt gets a fresh JobControl with its own random jobId, even when it loses to a
        // live job below.
        JobControl job = new JobControl(contentId);
        // A cancelled job still registered for this id is replaced; a live one is left running.
        while (true) {
            // The loop repeats only after the cancelled entry was removed; if remove fails because
            // the map changed, the request is dropped. The old job stays counted until its own
            // finally runs, and its remove(key, itself) then leaves this new job in place.
            JobControl existing = jobs.putIfAbsent(contentId, job);
            if (existing == null) {
                activeJobs.incrementAndGet();
                // QUEUED is written before submission, so a state file exists while the job waits
                // behind earlier work.
                publish(job, "", "QUEUED", 0, 0, false, "", "等待后台更新");
                executor.submit(() -> runJob(job));
                return;
            }
            if (!existing.isCancelled() || !jobs.remove(contentId, existing)) return;
        }
    }

    /**
     * Callers must hold lifecycleLock so the count and latestStartId are read together.
     */
    private void stopIfIdleLocked() {
        if (activeJobs.get() == 0) stopSelfResult(latestStartId);
    }

    private void startCatalogSync() {
        // A second request while a sync is queued or running returns without queuing anything.
        if (!catalogSyncActive.compareAndSet(false, true)) return;
        activeJobs.incrementAndGet();
        // The random sync id goes into both the state file and the registry, which lets reconcile
        // tell whether this sync's registry was actually written.
        String syncId = "catalog-" + UUID.randomUUID();
        publishCatalogState(syncId, "QUEUED", 0, 0, false, "", "等待检查内容更新");
        try {
            // If the executor refuses the task, for example after shutdown, the flag and the count
            // are undone so the service can still stop.
            executor.submit(() -> runCatalogSync(syncId));
        } catch (RuntimeException error) {
            publishCatalogState(syncId, "FAILED_RETRYABLE", 0, 0, true,
                    "SERVICE_UNAVAILABLE", safeDetail(error));
            catalogSyncActive.set(false);
            activeJobs.decrementAndGet();
            stopIfIdleLocked();
        }
    }

    /**
     * Every index entry and every descriptor is validated before anything is written, so any
     * failure aborts the whole sync and the earlier registry stays as it was. The counter checked
     * counts fully validated entries and is reported in every failure state.
     */
    private void runCatalogSync(String syncId) {
        int checked = 0;
        int total = 0;
        try {
            publishCatalogState(syncId, "FETCHING_INDEX", 0, 0, false, "", "正在获取内容目录");
            JSONObject index = new JSONObject(readRemoteText(ORIGIN + "/pck-lab/catalog/v1/index.json"));
            // A missing field throws JSONException, which is reported as a security rejection just
            // like a wrong version.
            if (index.getInt("catalog_version") != 1) throw new SecurityException("不支持的总目录版本");
            JSONArray summaries = index.getJSONArray("contents");
            total = summaries.length();
            // An oversized index is rejected before any descriptor is fetched, which caps a sync
            // at 128 descriptor requests.
            if (total > MAX_CATALOG_CONTENTS) throw new SecurityException("总目录条目过多");
            JSONArray registryEntries = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < total; ++i) {
                // shutdownNow interrupts the worker; checking once per entry stops the sync
                // between descriptor fetches.
                if (Thread.currentThread().isInterrupted()) throw new IOException("目录同步已中断");
                JSONObject summary = summaries.getJSONObject(i);
                String id = summary.getString("id");
                String title = summary.getString("title");
                String description = summary.getString("description");
                String catalogUrl = summary.getString("catalog_url");
                // seen.add rejects a repeated id, and the catalog URL must be the exact canonical
                // one, e.g. id forest must point to ORIGIN + "/pck-lab/catalog/v1/forest.json".
                if (!DescriptorRules.isSafeContentId(id) || !seen.add(id)
                        || !DescriptorRules.isSafeDisplayText(title, 80, false)
                        || !DescriptorRules.isSafeDisplayText(description, 240, true)
                        || !catalogUrl.equals(ORIGIN + "/pck-lab/catalog/v1/" + id + ".json")) {
                    throw new SecurityException("总目录条目不符合安全规则");
                }
                publishCatalogState(syncId, "FETCHING_CONTENT", checked, total,
                        false, "", "正在检查 " + title);
                JSONObject descriptor = new JSONObject(readRemoteText(catalogUrl));
                JSONObject content = descriptor.getJSONObject("content");
                String version = content.getString("version");
                String entryScene = content.getString("entry_scene");
                long sizeBytes = content.getLong("size_bytes");
                String sha256 = content.getString("sha256");
                String pckUrl = content.getString("pck_url");
                // The descriptor's own id must equal the index id, so one entry cannot carry
                // another content's descriptor.
                validateDescriptor(id, descriptor, content, version, sizeBytes, sha256, pckUrl, entryScene);
                // Each registry entry joins the validated descriptor fields with the title and
                // description from the index.
                JSONObject entry = new JSONObject();
                entry.put("id", id);
                entry.put("version", version);
                entry.put("entry_scene", entryScene);
                entry.put("size_bytes", sizeBytes);
                entry.put("sha256", sha256);
                entry.put("pck_url", pckUrl);
                entry.put("title", title);
                entry.put("description", description);
                registryEntries.put(entry);
                checked++;
            }
            // Unlike the other state writes, a failure here aborts the sync, so the registry is
            // never written unless PUBLISHING was recorded first, which is the state reconcile
            // checks against the registry's sync id.
            publishCatalogStateCritical(syncId, "PUBLISHING", checked, total,
                    false, "", "正在安全更新目录");
            JSONObject registry = new JSONObject();
            registry.put("format", 1);
            registry.put("sync_id", syncId);
            // Stored in whole seconds since the epoch.
            registry.put("synced_at_epoch", System.currentTimeMillis() / 1000L);
            registry.put("contents", registryEntries);
            String registryText = registry.toString();
            // Measured in UTF-8 bytes with the same limit isCommittedCatalogSync applies when it
            // reads the registry back, so a written registry can always be read again.
            if (registryText.getBytes(StandardCharsets.UTF_8).length > MAX_REGISTRY_BYTES) {
                throw new SecurityException("目录注册表过大");
            }
            File registryFile = new File(getFilesDir(), "pck-cache/available-registry.json");
            File registryPart = new File(getFilesDir(), "pck-cache/available-registry.json.part");
            File registryDirectory = registryFile.getParentFile();
            if (registryDirectory == null || (!registryDirectory.isDirectory() && !registryDirectory.mkdirs())) {
                throw new StorageException("cannot create registry directory");
            }
            // The text is written and synced to the part file before being moved onto the registry
            // name, so an interrupted write leaves a stray part file instead of a truncated
            // registry.
            writeSynced(registryPart, registryText);
            atomicMove(registryPart, registryFile);
            publishCatalogState(syncId, "READY", checked, total, false, "", "内容目录已更新");
        } catch (SecurityException | JSONException error) {
            publishCatalogState(syncId, "FAILED_FATAL", checked, total, false,
                    "SECURITY_REJECTED", "目录数据未通过安全校验");
        } catch (StorageException error) {
            publishCatalogState(syncId, "FAILED_RETRYABLE", checked, total, true,
                    "STORAGE_IO", "本地存储写入失败");
        } catch (Exception error) {
            publishCatalogState(syncId, "FAILED_RETRYABLE", checked, total, true,
                    "NETWORK_IO", safeDetail(error));
        } finally {
            // Disconnects a connection left open by a thrown exception, then releases the sync
            // flag and count under the lock so a new sync can start and the service can stop.
            HttpsURLConnection connection = catalogConnection;
            if (connection != null) connection.disconnect();
            catalogConnection = null;
            synchronized (lifecycleLock) {
                catalogSyncActive.set(false);
                activeJobs.decrementAndGet();
                stopIfIdleLocked();
            }
        }
    }

    /**
     * cancel returns false once the job is already cancelled or has begun publishing; in that case
     * nothing is written and the job goes on to finish.
     */
    private void cancel(String contentId) {
        JobControl job = jobs.get(contentId);
        if (job == null) return;
        if (job.cancel()) {
            // Written on the caller's thread with the last recorded progress; the worker writes
            // CANCELLED again when it exits, and publish lets both through.
            publish(job, "", "CANCELLED", job.bytesReceived, job.bytesTotal,
                    false, "CANCELLED", "已取消");
        }
    }

    /**
     * States advance CHECKING, DOWNLOADING, VERIFYING, PUBLISHING, READY, skipping the download
     * when a verified final file is already present. Each exit path writes exactly one terminal
     * state, and the finally block always releases the connection, the part file and the count.
     */
    private void runJob(JobControl job) {
        File part = null;
        String version = "";
        long completed = 0;
        long total = 0;
        try {
            // A job cancelled while still queued leaves here through CancelledException without
            // any network access.
            requireActive(job);
            publish(job, "", "CHECKING", 0, 0, false, "", "正在检查内容");
            JSONObject descriptor = fetchDescriptor(job);
            JSONObject content = descriptor.getJSONObject("content");
            version = content.getString("version");
            total = content.getLong("size_bytes");
            String sha256 = content.getString("sha256");
            String pckUrl = content.getString("pck_url");
            String entryScene = content.getString("entry_scene");
            validateDescriptor(job.contentId, descriptor, content, version, total, sha256, pckUrl, entryScene);
            File cacheRoot = new File(getFilesDir(), "pck-cache");
            File finalFile = DescriptorRules.resolveInside(cacheRoot, job.contentId, version,
                    job.contentId + ".pck");
            part = DescriptorRules.resolveInside(cacheRoot, job.contentId, version,
                    job.contentId + ".pck.part");
            // The part file is only written after the final file's parent directory exists.
            File parent = finalFile.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                throw new StorageException("cannot create cache directory");
            }
            // An existing final file that matches the declared size and hash is reused without
            // downloading.
            if (!isVerified(finalFile, total, sha256)) {
                // A stale part file from an earlier attempt is removed before the new download
                // writes one.
                StorageGuard.deleteIfExists(part.toPath());
                completed = download(job, version, pckUrl, part, total, sha256);
                requireActive(job);
                publish(job, version, "VERIFYING", completed, total, false, "", "正在验证内容");
                // The download already hashed the stream; hashing the stored part file again
                // checks the bytes that actually reached disk.
                if (!isVerified(part, total, sha256)) throw new SecurityException("大小或 SHA-256 校验失败");
                // Once beginPublishing wins, a later cancel returns false and cannot stop the
                // move; if cancel won first, the job ends as cancelled.
                if (job.beginPublishing()) {
                    publish(job, version, "PUBLISHING", completed, total,
                            false, "", "正在安全写入");
                    atomicMove(part, finalFile);
                } else {
                    throw new CancelledException();
                }
            } else {
                // Reported as complete because the verified file already holds every byte.
                completed = total;
                requireActive(job);
                if (job.beginPublishing()) {
                    publish(job, version, "PUBLISHING", total, total,
                            false, "", "正在安全写入");
                } else {
                    throw new CancelledException();
                }
            }
            // The descriptor's whole content object is recorded in the installed registry before
            // READY is written.
            publishInstalled(content);
            publish(job, version, "READY", completed, total, false, "", "内容已安装");
        } catch (CancelledException error) {
            // The local completed value is only set after download returns, so job.bytesReceived
            // supplies progress from mid-download; cancelled at 3 MiB, completed is 0 and 3 MiB is
            // reported.
            publish(job, version, "CANCELLED", Math.max(completed, job.bytesReceived),
                    Math.max(total, job.bytesTotal), false, "", "已取消");
        } catch (SecurityException error) {
            publish(job, version, "FAILED_FATAL", completed, total,
                    false, "SECURITY_REJECTED", safeDetail(error));
        } catch (StorageException error) {
            publish(job, version, "FAILED_RETRYABLE", completed, total,
                    true, "STORAGE_IO", "本地存储写入失败");
        } catch (Exception error) {
            // A cancel that disconnects the connection makes the blocked read throw a plain
            // IOException, not CancelledException, so the flag decides which state is written.
            if (job.isCancelled()) {
                publish(job, version, "CANCELLED", Math.max(completed, job.bytesReceived),
                        Math.max(total, job.bytesTotal), false, "", "已取消");
            } else {
                publish(job, version, "FAILED_RETRYABLE", completed, total,
                        true, "NETWORK_IO", safeDetail(error));
            }
        } finally {
            // deletePartial removes the part file only if it still exists, e.g. after a failed or
            // cancelled download.
            HttpsURLConnection connection = job.connection;
            if (connection != null) connection.disconnect();
            deletePartial(part);
            synchronized (lifecycleLock) {
                // The lock is held while the entry is removed, the count drops and the idle check
                // runs, as in runCatalogSync.
                jobs.remove(job.contentId, job);
                activeJobs.decrementAndGet();
                stopIfIdleLocked();
            }
        }
    }

    /**
     * Only files still in an in-progress state and with no live job in this instance are
     * rewritten, as FAILED_RETRYABLE with a new jobId. A stored received count above the total is
     * clamped, e.g. 1500 of 1000 becomes 1000, and an unsafe version becomes empty.
     */
    private void reconcileInterruptedJobs() {
        File[] files = new File(getFilesDir(), "pck-cache/jobs")
                .listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
            try {
                if (file.length() <= 0 || file.length() > MAX_REGISTRY_BYTES) continue;
                JSONObject job = new JSONObject(readLocalText(file));
                String state = job.optString("state", "");
                if (!"QUEUED".equals(state)
                        && !"CHECKING".equals(state)
                        && !"CONNECTING".equals(state)
                        && !"DOWNLOADING".equals(state)
                        && !"VERIFYING".equals(state)
                        && !"PUBLISHING".equals(state)) {
                    continue;
                }
                String contentId = job.optString("content_id", "");
                if (!DescriptorRules.isSafeContentId(contentId) || jobs.containsKey(contentId)) continue;
                String version = job.optString("version", "");
                if (!version.isEmpty() && !DescriptorRules.isSafeVersion(version)) version = "";
                long total = Math.max(0, job.optLong("bytes_total", 0));
                long received = Math.max(0, job.optLong("bytes_received", 0));
                if (total > 0) received = Math.min(received, total);
                publish(new JobControl(contentId), version, "FAILED_RETRYABLE",
                        received, total, true, "INTERRUPTED",
                        "后台更新任务已中断，请重试");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Skipped while a sync is active, because that sync owns the state file.
     */
    private void reconcileInterruptedCatalogSync() {
        File file = new File(getFilesDir(), "pck-cache/catalog-sync-state.json");
        if (!file.isFile() || catalogSyncActive.get()) return;
        try {
            if (file.length() <= 0 || file.length() > MAX_REGISTRY_BYTES) return;
            JSONObject state = new JSONObject(readLocalText(file));
            String oldState = state.optString("state", "");
            if (!"QUEUED".equals(oldState)
                    && !"FETCHING_INDEX".equals(oldState)
                    && !"FETCHING_CONTENT".equals(oldState)
                    && !"PUBLISHING".equals(oldState)) return;
            String syncId = state.getString("sync_id");
            int checked = Math.max(0, state.optInt("checked_count", 0));
            int total = Math.max(0, state.optInt("total_count", 0));
            // PUBLISHING with a registry carrying the same sync id means the registry was moved
            // into place but READY was never written, so the sync is reported as finished.
            if ("PUBLISHING".equals(oldState) && isCommittedCatalogSync(syncId)) {
                publishCatalogState(syncId, "READY", checked, total,
                        false, "", "内容目录已更新");
            } else {
                publishCatalogState(syncId, "FAILED_RETRYABLE", checked, total,
                        true, "INTERRUPTED", "目录检查已中断，请重试");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the registry exists, fits the size limit, has format 1 and carries this sync
     * id; any read or parse error counts as not committed.
     */
    private boolean isCommittedCatalogSync(String syncId) {
        File registry = new File(getFilesDir(), "pck-cache/available-registry.json");
        try {
            if (!registry.isFile() || registry.length() <= 0
                    || registry.length() > MAX_REGISTRY_BYTES) return false;
            JSONObject value = new JSONObject(readLocalText(registry));
            return value.getInt("format") == 1
                    && syncId.equals(value.getString("sync_id"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private String readRemoteText(String url) throws Exception {
        HttpsURLConnection connection = openAllowed(url);
        // Exposed so onDestroy can disconnect it; the finally block clears it only if it still
        // refers to this connection.
        catalogConnection = connection;
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("目录同步已中断");
                    // Checked before writing, e.g. 256,000 bytes buffered plus an 8,192-byte chunk
                    // gives 264,192, over the 262,144 limit, so the response is rejected.
                    if (data.size() + read > MAX_DESCRIPTOR_BYTES) {
                        throw new SecurityException("目录响应过大");
                    }
                    data.write(chunk, 0, read);
                }
                return data.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
            if (catalogConnection == connection) catalogConnection = null;
        }
    }

    /**
     * Works like readRemoteText, but the URL is fixed by the content id, the connection is exposed
     * through the job, and cancellation is checked per chunk.
     */
    private JSONObject fetchDescriptor(JobControl job) throws Exception {
        HttpsURLConnection connection = openAllowed(
                ORIGIN + "/pck-lab/catalog/v1/" + job.contentId + ".json");
        job.connection = connection;
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    requireActive(job);
                    if (data.size() + read > MAX_DESCRIPTOR_BYTES) {
                        throw new SecurityException("目录响应过大");
                    }
                    data.write(chunk, 0, read);
                }
                return new JSONObject(data.toString(StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
            job.connection = null;
        }
    }

    /**
     * Streams the pack into the part file while hashing it, and returns the byte count only when
     * it equals total and the digest matches sha256. Progress and speed are stored on the job for
     * the cancel paths and for publish.
     */
    private long download(JobControl job, String version, String url, File part, long total,
            String sha256) throws Exception {
        HttpsURLConnection connection = openAllowed(url);
        job.connection = connection;
        long progressStartNs = System.nanoTime();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode);
            }
            // A value of -1 means the server sent no length and is accepted; any declared length
            // must equal the descriptor size.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_PCK_BYTES || (declared >= 0 && declared != total)) {
                throw new SecurityException("Content-Length 不符合目录声明");
            }
            publish(job, version, "DOWNLOADING", 0, total, false, "", "正在下载");
            long done = 0;
            try (InputStream input = connection.getInputStream()) {
                try (StorageGuard.StoredOutput output = StorageGuard.open(part)) {
                    byte[] chunk = new byte[64 * 1024];
                    long speedOriginNs = progressStartNs;
                    long speedBytes = 0;
                    long lastPublishNs = progressStartNs;
                    long lastPublishBytes = 0;
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        requireActive(job);
                        done += read;
                        // Checked before writing, so no bytes beyond the declared size reach the
                        // part file.
                        if (done > total || done > MAX_PCK_BYTES) throw new SecurityException("下载超过声明大小");
                        output.write(chunk, 0, read);
                        digest.update(chunk, 0, read);
                        long now = System.nanoTime();
                        long elapsed = now - speedOriginNs;
                        if (elapsed >= PROGRESS_INTERVAL_NS) {
                            // Example: 524,288 bytes in 0.5 s gives 1,048,576 B/s; with a previous
                            // rate of 2,000,000 the new rate is 1,500,000 + 262,144 = 1,762,144,
                            // and 4,000,000 bytes remaining gives an ETA of ceil(2.27) = 3 s.
                            long instant = Math.max(1L, Math.round((done - speedBytes) * 1_000_000_000D
                                    / elapsed));
                            // Exponential smoothing of the transfer rate.
                            job.bytesPerSecond = job.bytesPerSecond == 0
                                    ? instant
                                    : Math.round(job.bytesPerSecond * 0.75D + instant * 0.25D);
                            job.etaSeconds = job.bytesPerSecond > 0
                                    ? (long) Math.ceil((double) (total - done) / job.bytesPerSecond)
                                    : -1;
                            speedBytes = done;
                            speedOriginNs = now;
                        }
                        // Updated for every chunk, so a cancel at any point reports the latest
                        // count.
                        job.bytesReceived = done;
                        job.bytesTotal = total;
                        if (done - lastPublishBytes >= PROGRESS_BYTE_INTERVAL
                                || now - lastPublishNs >= PROGRESS_INTERVAL_NS) {
                            publish(job, version, "DOWNLOADING", done, total, false, "", "正在下载");
                            lastPublishNs = now;
                            lastPublishBytes = done;
                        }
                    }
                    // Flushed to storage before the stream closes, so the verify step reads
                    // complete data.
                    output.sync();
                }
            }
            // done != total catches a body that ended early; the digest is compared as lowercase
            // hex, the only form validateDescriptor accepts.
            if (done != total || !hex(digest.digest()).equals(sha256)) throw new SecurityException("大小或 SHA-256 校验失败");
            job.bytesReceived = done;
            job.bytesTotal = total;
            job.etaSeconds = 0;
            publish(job, version, "DOWNLOADING", done, total, false, "", "下载完成");
            return done;
        } finally {
            connection.disconnect();
            job.connection = null;
        }
    }

    /**
     * Throws SecurityException when any fixed rule fails; a missing field throws JSONException
     * instead. The pack URL must be canonical, e.g. id forest and version 2 require ORIGIN +
     * "/pck-lab/packs/forest/2/forest.pck", and the size must be between 1 byte and MAX_PCK_BYTES.
     */
    private void validateDescriptor(String contentId, JSONObject root, JSONObject content,
            String version, long bytes, String sha256, String pckUrl, String entryScene)
            throws Exception {
        String id = content.getString("id");
        String expectedUrl = ORIGIN + "/pck-lab/packs/" + id + "/" + version + "/" + id + ".pck";
        if (root.getInt("catalog_version") != 1 || !contentId.equals(id)
                || !DescriptorRules.isSafeContentId(id)
                || !DescriptorRules.isSafeVersion(version)
                || !DescriptorRules.isSafeEntryScene(entryScene)
                || !pckUrl.equals(expectedUrl)
                || bytes < 1 || bytes > MAX_PCK_BYTES
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("内容目录不符合固定安全规则");
        }
    }

    /**
     * Entries with the same id and version are replaced and others are kept, including other
     * versions of the same id; e.g. [forest 1, forest 2] plus forest 2 gives [forest 1, new forest
     * 2]. Null entries are dropped, and the file is rewritten as format 2.
     */
    private void publishInstalled(JSONObject descriptorContent) throws Exception {
        synchronized (REGISTRY_LOCK) {
            File installed = new File(getFilesDir(), "pck-cache/installed-registry.json");
            File part = new File(installed.getPath() + ".part");
            File registryDirectory = installed.getParentFile();
            if (registryDirectory == null || (!registryDirectory.isDirectory()
                    && !registryDirectory.mkdirs())) {
                throw new StorageException("cannot create registry directory");
            }
            JSONObject registry;
            if (installed.isFile()) {
                registry = new JSONObject(readLocalText(installed));
            } else {
                registry = new JSONObject();
            }
            JSONArray oldContents = registry.optJSONArray("contents");
            JSONArray contents = new JSONArray();
            String contentId = descriptorContent.getString("id");
            String version = descriptorContent.getString("version");
            for (int index = 0; oldContents != null && index < oldContents.length(); ++index) {
                JSONObject item = oldContents.optJSONObject(index);
                if (item != null && (!contentId.equals(item.optString("id"))
                        || !version.equals(item.optString("version")))) {
                    contents.put(item);
                }
            }
            contents.put(descriptorContent);
            registry.put("format", 2);
            registry.put("contents", contents);
            writeSynced(part, registry.toString());
            atomicMove(part, installed);
        }
    }

    /**
     * Synchronizing on the job serializes writes from the caller and worker threads; once
     * cancelled, only CANCELLED may be written, so a late progress write cannot overwrite it.
     * Failures are swallowed so reporting never fails a job.
     */
    private void publish(JobControl job, String version, String state, long received, long total,
            boolean retryable, String errorCode, String detail) {
        synchronized (job) {
            if (job.cancelled.get() && !"CANCELLED".equals(state)) return;
            try {
                File jobsDirectory = new File(getFilesDir(), "pck-cache/jobs");
                if (!jobsDirectory.isDirectory() && !jobsDirectory.mkdirs()) return;
                File target = DescriptorRules.resolveInside(jobsDirectory, job.contentId + ".json");
                File part = DescriptorRules.resolveInside(jobsDirectory, job.contentId + ".json.part");
                JSONObject data = new JSONObject();
                data.put("format", 1);
                data.put("job_id", job.jobId);
                data.put("content_id", job.contentId);
                data.put("version", version);
                data.put("state", state);
                data.put("bytes_received", Math.max(0, received));
                data.put("bytes_total", Math.max(0, total));
                boolean downloading = "DOWNLOADING".equals(state);
                // Speed and ETA are only meaningful while downloading; every other state writes 0
                // and -1.
                data.put("bytes_per_second", downloading ? Math.max(0, job.bytesPerSecond) : 0);
                data.put("eta_seconds", downloading ? job.etaSeconds : -1);
                data.put("retryable", retryable);
                data.put("error_code", errorCode);
                data.put("detail", detail == null ? "" : detail);
                writeSynced(part, data.toString());
                atomicMove(part, target);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Best-effort variant: a failed state write is ignored so the sync goes on.
     */
    private void publishCatalogState(String syncId, String state, int checked, int total,
            boolean retryable, String errorCode, String detail) {
        try {
            writeCatalogState(syncId, state, checked, total, retryable, errorCode, detail);
        } catch (Exception ignored) {
        }
    }

    /**
     * Throwing variant, used where the sync must stop if the state cannot be recorded.
     */
    private void publishCatalogStateCritical(String syncId, String state, int checked, int total,
            boolean retryable, String errorCode, String detail) throws Exception {
        writeCatalogState(syncId, state, checked, total, retryable, errorCode, detail);
    }

    /**
     * One state file serves every sync, so each write replaces the last one, using the same
     * part-then-move order as the registry.
     */
    private void writeCatalogState(String syncId, String state, int checked, int total,
            boolean retryable, String errorCode, String detail) throws Exception {
        File directory = new File(getFilesDir(), "pck-cache");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new StorageException("cannot create catalog state directory");
        }
        File target = DescriptorRules.resolveInside(directory, "catalog-sync-state.json");
        File part = DescriptorRules.resolveInside(directory, "catalog-sync-state.json.part");
        JSONObject data = new JSONObject();
        data.put("format", 1);
        data.put("sync_id", syncId);
        data.put("state", state);
        data.put("checked_count", Math.max(0, checked));
        data.put("total_count", Math.max(0, total));
        data.put("retryable", retryable);
        data.put("error_code", errorCode == null ? "" : errorCode);
        data.put("detail", detail == null ? "" : detail);
        writeSynced(part, data.toString());
        atomicMove(part, target);
    }

    private static void deletePartial(File part) {
        // If deletion fails, the file is queued for deletion when the process exits.
        if (part != null && part.exists() && !part.delete()) part.deleteOnExit();
    }

    /**
     * openConnection does not connect yet; the request is sent by the first getResponseCode call.
     * Scheme, host and port are checked first, and an explicit port, even 443, is rejected because
     * getPort is then not -1.
     */
    private HttpsURLConnection openAllowed(String text) throws Exception {
        URL url = new URL(text);
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())
                || url.getPort() != -1) {
            throw new SecurityException("不受信任的 URL");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // A redirect comes back as a non-200 code and fails instead of being followed to another
        // location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json, application/octet-stream");
        return connection;
    }

    private void requireActive(JobControl job) throws CancelledException {
        if (job.isCancelled()) throw new CancelledException();
    }

    /**
     * The length is compared first, so a file of the wrong size is never read for hashing.
     */
    private boolean isVerified(File file, long bytes, String sha256) throws Exception {
        return file.isFile() && file.length() == bytes && sha256(file).equals(sha256);
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) digest.update(chunk, 0, read);
        }
        return hex(digest.digest());
    }

    private String readLocalText(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * StoredOutput is closed by try-with-resources after the data is synced.
     */
    private void writeSynced(File file, String text) throws StorageException {
        try (StorageGuard.StoredOutput output = StorageGuard.open(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.sync();
        }
    }

    private void atomicMove(File source, File target) throws StorageException {
        StorageGuard.atomicMove(source, target);
    }

    private String safeDetail(Exception error) {
        String value = error.getMessage();
        // Falls back to the exception's class name, e.g. SocketTimeoutException, when the message
        // is null or blank.
        return value == null || value.isBlank() ? error.getClass().getSimpleName() : value;
    }

    private String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Formatter treats a negative byte as its unsigned value for %x, so (byte) 0xAB becomes
        // "ab" and each byte gives exactly two digits.
        for (byte item : bytes) value.append(String.format("%02x", item));
        return value.toString();
    }

    /**
     * Extends IOException so it passes through methods that declare IOException; runJob catches it
     * before the generic handler.
     */
    private static final class CancelledException extends IOException {
        CancelledException() { super("cancelled"); }
    }

    /**
     * Shared between the worker and the thread that handles cancel, so every field written after
     * construction is atomic or volatile.
     */
    private static final class JobControl {
        final String contentId;
        final String jobId;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Claimed exactly once, either by cancel or by beginPublishing, and whichever wins decides
         * the outcome.
         */
        final AtomicBoolean acceptsCancellation = new AtomicBoolean(true);
        volatile HttpsURLConnection connection;
        volatile long bytesReceived;
        volatile long bytesTotal;
        volatile long bytesPerSecond;
        volatile long etaSeconds = -1;

        JobControl(String contentId) {
            this.contentId = contentId;
            this.jobId = contentId + "-" + UUID.randomUUID();
        }

        /**
         * Also true when the worker thread is interrupted by shutdownNow; isInterrupted leaves the
         * flag set, so later checks see it too.
         */
        boolean isCancelled() {
            return cancelled.get() || Thread.currentThread().isInterrupted();
        }

        /**
         * Disconnecting the current connection makes a blocked read on the worker thread fail at
         * once.
         */
        boolean cancel() {
            if (!acceptsCancellation.compareAndSet(true, false)) return false;
            cancelled.set(true);
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
            return true;
        }

        boolean beginPublishing() {
            return acceptsCancellation.compareAndSet(true, false) && !cancelled.get();
        }
    }
}
