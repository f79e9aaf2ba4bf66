/*
 * Downloads Minecraft's block textures from Mojang into the configured resource pack once the
 * operator has consented. start compares the wanted settings with the running download and with
 * what the cache folder remembers of the last finished one (version, date, pack path and size),
 * and either says why nothing is fetched or runs the download on a private daemon thread: the
 * version manifest, the version's JSON, the client jar, then the block assets
 * copied into the pack, which is written whole through Core's files. A failed attempt is retried
 * after a growing wait. A download replaced by a newer start or by close changes nothing.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The optional download of the vanilla block textures (rendering.vanilla-textures), for servers
 * that have no textures.zip of their own.
 */
final class VanillaTextures implements AutoCloseable {
    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /** The wait before the next attempt after 1, 2, 3 and more failures: 1 min, 5 min, 30 min, 1 h. */
    private static final long[] RETRY_MILLIS = {60_000L, 300_000L, 1_800_000L, 3_600_000L};
    /** The asset folders copied from the client jar into the pack. */
    private static final String[] FOLDERS = {"assets/minecraft/textures/block/",
            "assets/minecraft/models/block/", "assets/minecraft/blockstates/"};

    enum State { OFF, CONSENT, OWN_FILE, CHECKING, DOWNLOADING, DONE, FAILED }

    /** enabled: download switch and a pack path; version: "auto" or a Minecraft version. */
    record Settings(boolean enabled, boolean accepted, String version, String serverVersion, Path pack) {}

    /** percent and size while DOWNLOADING, date when DONE, retryAt (0 for none) and problem when FAILED. */
    record Status(State state, String version, int percent, long size, String date, long retryAt, String problem) {}

    /** Remembers the last finished download. */
    private final Path record;
    private final AtomicFilesInterface files;
    private final Logger logger;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "snapshot-vanilla");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Status status = new Status(State.OFF, null, 0, 0, null, 0, null);
    /**
     * The settings of the download that is running or waiting for its retry, compared by identity
     * in the download; null when none is. Changed only while holding this object's lock.
     */
    private Settings running;
    private Future<?> task;
    private int failures;
    private boolean closed;

    VanillaTextures(Path cache, AtomicFilesInterface files, Logger logger) {
        this.record = cache.resolve("vanilla-textures.yml");
        this.files = files;
        this.logger = logger;
    }

    /** The server's Minecraft version, e.g. "1.21.4". */
    static String serverMinecraftVersion() {
        return Bukkit.getMinecraftVersion();
    }

    /** A byte count in megabytes with two decimals, e.g. "27.35 MB". */
    static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.2f MB", bytes / 1_048_576.0);
    }

    Status status() {
        return status;
    }

    /**
     * Applies the settings: stops a download that no longer matches and starts one where needed.
     * onDone runs on the download thread after the pack was written.
     *
     * @return whether a download will (still) write the pack
     */
    synchronized boolean start(Settings settings, Runnable onDone) {
        if (closed) return false;
        // The same settings keep their download, except one waiting for its retry, which a reload
        // starts at once.
        if (settings.equals(running) && status.state() != State.FAILED) return true;
        if (task != null) task.cancel(true);
        running = null;
        failures = 0;
        if (!settings.enabled() || !settings.accepted()) {
            status = new Status(settings.enabled() ? State.CONSENT : State.OFF, null, 0, 0, null, 0, null);
            return false;
        }
        String version = "auto".equalsIgnoreCase(settings.version()) ? settings.serverVersion() : settings.version();
        Path pack = settings.pack();
        YamlConfiguration done = Files.exists(record) ? files.readYaml(record, logger) : null;
        // The remembered size tells a pack written here from one put in its place later.
        if (Files.exists(pack) && (done == null || !path(pack).equals(done.getString("pack"))
                || pack.toFile().length() != done.getLong("size"))) {
            status = new Status(State.OWN_FILE, null, 0, 0, null, 0, null);
            return false;
        }
        if (Files.exists(pack) && version.equals(done.getString("version"))) {
            status = new Status(State.DONE, version, 100, done.getLong("size"), done.getString("date"), 0, null);
            return false;
        }
        running = settings;
        status = new Status(State.CHECKING, version, 0, 0, null, 0, null);
        task = executor.submit(() -> download(settings, version, onDone));
        return true;
    }

    /** One attempt; runs on the download thread. */
    private void download(Settings owner, String version, Runnable onDone) {
        try {
            String url = null;
            for (JsonElement entry : json(MANIFEST).getAsJsonArray("versions")) {
                if (version.equals(entry.getAsJsonObject().get("id").getAsString())) {
                    url = entry.getAsJsonObject().get("url").getAsString();
                }
            }
            if (url == null) {
                failed(owner, version, "Mojang lists no Minecraft version " + version
                        + " (rendering.vanilla-textures.version)", null);
                return;
            }
            JsonObject client = json(url).getAsJsonObject("downloads").getAsJsonObject("client");
            long size = client.get("size").getAsLong();
            byte[] jar;
            HttpURLConnection connection = open(client.get("url").getAsString());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                    update(owner, new Status(State.DOWNLOADING, version, (int) (out.size() * 100 / size), size, null, 0, null));
                }
                jar = out.toByteArray();
            } finally {
                connection.disconnect();
            }
            byte[] pack = blockAssets(jar);
            String date = Instant.now().toString();
            synchronized (this) {
                if (running != owner) return;
                files.write(owner.pack(), pack);
                YamlConfiguration done = new YamlConfiguration();
                done.set("version", version);
                done.set("date", date);
                done.set("pack", path(owner.pack()));
                done.set("size", pack.length);
                files.write(record, done);
                running = null;
                status = new Status(State.DONE, version, 100, pack.length, date, 0, null);
            }
            logger.info("Minecraft " + version + " block textures downloaded from Mojang into " + owner.pack());
            onDone.run();
        } catch (IOException | RuntimeException e) {
            // The messages thrown above stand alone; others keep their exception's name.
            failed(owner, version, e.getClass() == IOException.class ? e.getMessage()
                    : e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), onDone);
        }
    }

    /** The pack: every entry of the client jar in FOLDERS, e.g. assets/minecraft/blockstates/stone.json. */
    private static byte[] blockAssets(byte[] jar) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int copied = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                String name = entry.getName();
                boolean wanted = false;
                for (String folder : FOLDERS) wanted |= name.startsWith(folder) && !entry.isDirectory();
                if (!wanted) continue;
                out.putNextEntry(new ZipEntry(name));
                in.transferTo(out);
                out.closeEntry();
                copied++;
            }
        }
        if (copied == 0) throw new IOException("the client jar holds no block assets");
        return bytes.toByteArray();
    }

    private static JsonObject json(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }

    /** An open connection that answered 200; any other status is an IOException naming the host. */
    private static HttpURLConnection open(String url) throws IOException {
        URI uri = URI.create(url);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(uri.getHost() + " answered HTTP " + code);
        }
        return connection;
    }

    private synchronized void update(Settings owner, Status next) {
        if (running == owner) status = next;
    }

    /**
     * Reports a failed attempt and, unless onDone is null (a failure that a retry cannot mend),
     * plans the next attempt after a growing wait.
     */
    private synchronized void failed(Settings owner, String version, String problem, Runnable onDone) {
        if (running != owner) return;
        long wait = RETRY_MILLIS[Math.min(++failures, RETRY_MILLIS.length) - 1];
        status = new Status(State.FAILED, version, 0, 0, null,
                onDone == null ? 0 : System.currentTimeMillis() + wait, problem);
        if (onDone == null) {
            running = null;
        } else {
            task = executor.schedule(() -> download(owner, version, onDone), wait, TimeUnit.MILLISECONDS);
        }
        logger.warning("Block textures not downloaded from Mojang: " + problem
                + (onDone == null ? "." : ". Trying again in " + SkinCache.duration(wait) + "."));
    }

    private static String path(Path pack) {
        return pack.toAbsolutePath().normalize().toString();
    }

    /** Stops the download; a write already under way finishes, but nothing starts afterwards. */
    @Override
    public synchronized void close() {
        closed = true;
        running = null;
        executor.shutdownNow();
    }
}
