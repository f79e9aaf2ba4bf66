/*
 * Keeps a per-player map of prepared skin surfaces that is filled asynchronously. request obtains
 * the server's profile, falls back to an asynchronous name lookup when that profile has no skin
 * URL, and hands the URL to download, which runs the fetcher on the executor and stores the
 * result. While a load runs or waits out its cooldown, the player has an Attempt in attempts. A
 * successful download removes that entry, failed sets the next retryAt, and forget or close drop
 * everything. The closed flag is checked at each step, so work that finishes after close stores
 * nothing and logs nothing.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Loads the official skin surface of online players so photos can show their
 * skin instead of a plain figure.
 *
 * <p>Profiles come from the server, with a name lookup as fallback; the skin
 * file itself is fetched from textures.minecraft.net on a small private pool.
 * A player whose load failed is retried only after a growing cooldown, and the
 * console warning is limited to one per failure kind per hour.
 */
final class SkinCache implements AutoCloseable {
    /** A failed load's retry cooldown: 30 s, 2 min, 10 min, 30 min, then one hour. */
    static final long[] BACKOFF_MILLIS = {30_000L, 120_000L, 600_000L, 1_800_000L, 3_600_000L};
    /** At most one console warning per failure kind per hour. */
    static final long WARN_INTERVAL_MILLIS = 3_600_000L;
    /** Upper bound on tracked attempts for players not yet known. */
    private static final int MAX_PLAYERS = 256;

    /**
     * Filled by the download task on an executor thread and read by get on other threads; forget
     * removes entries and close clears them.
     */
    private final Map<UUID, PlayerFigure.Skin> skins = new ConcurrentHashMap<>();
    /**
     * Holds an entry only while a load runs or a failed player waits for its retry. A successful
     * download removes the entry, so a cached skin with no entry means the player is done.
     */
    private final Map<UUID, Attempt> attempts = new ConcurrentHashMap<>();
    /**
     * Clock time of the last console warning for each Cause; refresh clears it.
     */
    private final Map<Cause, Long> warned = new ConcurrentHashMap<>();
    private final Function<Player, PlayerProfile> profiles;
    private final Function<String, ? extends CompletableFuture<? extends PlayerProfile>> lookup;
    private final Fetcher fetcher;
    private final Executor executor;
    private final LongSupplier clock;
    private final Consumer<String> warn;
    /**
     * Volatile because executor threads and lookup callbacks read it after close runs on another
     * thread.
     */
    private volatile boolean closed;
    /**
     * Set by failed and reset by refresh; status hands both values out unchanged.
     */
    private volatile String lastFailure;
    private volatile long lastFailureAt;

    /** Production wiring: the configured compat impl, a bounded private pool. */
    SkinCache(PlatformCompatInterface compat, Logger logger) {
        // The name fallback builds a profile and calls update, which yields the future the lookup
        // type requires. In the pool, ThreadPoolExecutor adds the second thread only once the
        // 64-slot queue is full. Beyond that, execute throws RejectedExecutionException, which
        // background turns into BUSY.
        this(compat::getPlayerProfile,
                name -> Bukkit.createPlayerProfile(name).update(),
                SkinCache::fetch,
                new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), runnable -> {
                    // Daemon threads keep a pending download from holding the JVM open at
                    // shutdown.
                    Thread thread = new Thread(runnable, "snapshot-assets");
                    thread.setDaemon(true);
                    return thread;
                }),
                System::currentTimeMillis,
                logger::warning);
    }

    /** Injectable dependencies; production goes through the constructor above. */
    SkinCache(Function<Player, PlayerProfile> profiles,
              Function<String, ? extends CompletableFuture<? extends PlayerProfile>> lookup,
              Fetcher fetcher, Executor executor, LongSupplier clock, Consumer<String> warn) {
        this.profiles = profiles;
        this.lookup = lookup;
        this.fetcher = fetcher;
        this.executor = executor;
        this.clock = clock;
        this.warn = warn;
    }

    /** Downloads the skin itself; the production fetcher additionally checks URL, size and dimensions. */
    @FunctionalInterface interface Fetcher {
        /**
         * Throw Failure to report a specific Cause. download treats any other IOException as
         * NETWORK and a RuntimeException as IMAGE.
         */
        SurfaceTexture fetch(URL url) throws IOException;
    }

    /** Why a skin could not be prepared; names the stage, not the player. */
    enum Cause {
        /** Downloading the skin file from Mojang failed. */
        NETWORK,
        /** Mojang answered, but with an error status. */
        HTTP,
        /** The file is too large, unreadable, or not a 64 × 32 or 64 × 64 skin image. */
        IMAGE,
        /** The skin address is not on Mojang's official texture host. */
        URL,
        /** The profile came back without a skin (for example on an offline-mode server). */
        NO_SKIN,
        /** The profile or Mojang's name lookup failed or was not received in time. */
        LOOKUP,
        /** The private download pool is saturated. */
        BUSY
    }

    /** An expected failure kind with a predictable user-facing explanation. */
    static final class Failure extends IOException {
        /**
         * Selects which per-cause warning throttle in failed applies.
         */
        final Cause cause;

        Failure(Cause cause, String message) {
            super(message);
            this.cause = cause;
        }
    }

    /** State of one player's last load, for the status line. */
    private record Attempt(boolean running, int failures, long retryAt) {}

    /** Loaded skins, status and a plain-words cause of the last failure. */
    record Status(int cached, int waiting, String lastFailure, long lastFailureAt) {}

    /** The player's current skin surface, if one was prepared. */
    PlayerFigure.Skin get(UUID uuid) { return skins.get(uuid); }

    /** Drops a player's skin and retry state. */
    void forget(UUID uuid) {
        // Removing the attempt also makes an in-flight download discard its image, because the
        // task stores a skin only after it succeeds in removing the attempt.
        skins.remove(uuid);
        attempts.remove(uuid);
    }

    /** Loaded skins plus the retry state of players whose skin could not be prepared. */
    Status status() {
        int waiting = 0;
        for (Attempt attempt : attempts.values()) {
            // Only idle entries with at least one failure count; a running load, including a first
            // attempt, is not waiting.
            if (!attempt.running() && attempt.failures() > 0) {
                waiting++;
            }
        }
        return new Status(skins.size(), waiting, lastFailure, lastFailureAt);
    }

    /** Starts loading a player's skin unless it is cached, already loading or waiting for its retry. */
    void request(Player player) {
        request(player, false);
    }

    /**
     * Reloads every online skin, including successful ones, and resets the
     * failure state.
     */
    void refresh(Collection<? extends Player> online) {
        if (closed) return;
        // Running attempts are kept; only idle retry state is dropped so its
        // cooldown is bypassed for this reload.
        attempts.entrySet().removeIf(entry -> !entry.getValue().running());
        // With warned empty, the first failure of each kind after a refresh warns again, even
        // within the hour.
        warned.clear(); lastFailure = null; lastFailureAt = 0;
        for (Player player : online) request(player, true);
    }

    /**
     * The start decision is made inside compute, so two concurrent calls for one player cannot
     * both start a load. The one-element array carries that decision out of the lambda.
     */
    private void request(Player player, boolean force) {
        if (closed) return;
        UUID uuid = player.getUniqueId();
        long now = clock.getAsLong();
        boolean[] start = {false};
        attempts.compute(uuid, (id, current) -> {
            if (current == null) {
                // Without force, a cached skin needs no reload; new entries are capped.
                if (!force && skins.containsKey(id)) return null;
                // The cap counts every tracked entry, running or waiting. Returning null from
                // compute for an absent key stores nothing, so once 256 entries exist a new player
                // gets no load until some entry is removed.
                if (attempts.size() >= MAX_PLAYERS) return null;
                start[0] = true;
                return new Attempt(true, 0, 0);
            }
            // An idle entry restarts when forced or once its cooldown has passed. The failure
            // count is kept, so the next failure lengthens the backoff. Example: with
            // Attempt(false, 2, 150000) and now 150000, it becomes Attempt(true, 2, 0).
            if (!current.running() && (force || now >= current.retryAt())) {
                start[0] = true;
                return new Attempt(true, current.failures(), 0);
            }
            // A running load, or one still cooling down, stays unchanged and start stays false.
            return current;
        });
        if (!start[0]) return;

        String name = player.getName();
        PlayerProfile profile;
        try {
            profile = profiles.apply(player);
        } catch (RuntimeException failure) {
            failed(uuid, name, Cause.LOOKUP, "the server did not hand out the player's profile (" + failure + ")");
            return;
        }
        // A null profile, or one without a skin URL, falls through to the name lookup.
        if (profile != null && profile.getTextures().getSkin() != null) {
            download(uuid, name, profile);
            return;
        }
        // The server's profile may lack textures; ask Mojang by name as a
        // second step. On offline-mode servers there is no skin to find.
        CompletableFuture<? extends PlayerProfile> asked;
        try {
            asked = lookup.apply(name);
        } catch (RuntimeException failure) {
            failed(uuid, name, Cause.LOOKUP, "the name lookup failed (" + failure + ")");
            return;
        }
        // orTimeout fails the future with a TimeoutException after 10 s. The callback runs on
        // whichever thread completes the future, so download may start from there.
        asked.orTimeout(10, TimeUnit.SECONDS).whenComplete((updated, failure) -> {
            if (failure != null) {
                failed(uuid, name, Cause.LOOKUP, "the name lookup at Mojang failed (" + unwrap(failure) + ")");
            } else if (updated != null && updated.getTextures().getSkin() != null) {
                download(uuid, name, updated);
            } else {
                failed(uuid, name, Cause.NO_SKIN, "the player's profile has no skin (on an offline-mode server players have no official skin)");
            }
        });
    }

    /**
     * A failure seen by a dependent stage can arrive wrapped in CompletionException; reporting its
     * cause keeps the message readable, and any other throwable is returned as is.
     */
    private static Throwable unwrap(Throwable failure) {
        return failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
    }

    private void download(UUID uuid, String name, PlayerProfile profile) {
        PlayerTextures textures = profile.getTextures();
        URL url = textures.getSkin();
        if (url == null || closed) return;
        // Only the SLIM model gives slim arms; any other model value is treated as classic.
        boolean slim = textures.getSkinModel() == PlayerTextures.SkinModel.SLIM;
        // The download runs on the executor; only the URL and skin model go along.
        boolean queued = background(() -> {
            // A Failure keeps the cause the fetcher chose. Any other IOException counts as
            // NETWORK, and a RuntimeException, for example from decoding, counts as IMAGE.
            try {
                SurfaceTexture image = fetcher.fetch(url);
                if (closed) return;
                if (attempts.remove(uuid) == null) return; // forgotten meanwhile
                skins.put(uuid, new PlayerFigure.Skin(image, slim));
            } catch (Failure failure) {
                failed(uuid, name, failure.cause, failure.getMessage());
            } catch (IOException failure) {
                failed(uuid, name, Cause.NETWORK, "textures.minecraft.net could not be reached (" + failure.getClass().getSimpleName()
                        + (failure.getMessage() == null ? "" : ": " + failure.getMessage()) + ")");
            } catch (RuntimeException failure) {
                failed(uuid, name, Cause.IMAGE, "the skin image could not be read (" + failure + ")");
            }
        });
        // background returns false when the executor rejects the task or the cache is closed. In
        // the closed case, failed returns at once.
        if (!queued) failed(uuid, name, Cause.BUSY, "the download queue is full");
    }

    private void failed(UUID uuid, String name, Cause cause, String reason) {
        if (closed) return;
        long now = clock.getAsLong();
        // computeIfPresent updates only a tracked player. For a player forgotten meanwhile, no
        // cooldown is stored, but lastFailure is still set and a warning may still be logged.
        Attempt after = attempts.computeIfPresent(uuid, (id, current) -> {
            int failures = current.failures() + 1;
            // failures 1 uses slot 0 (30 s) and failures 3 uses slot 2 (600 s). Any count from 5
            // up stays at slot 4, one hour, because min keeps the index inside the array.
            int index = Math.min(failures, BACKOFF_MILLIS.length) - 1;
            return new Attempt(false, failures, now + BACKOFF_MILLIS[index]);
        });
        lastFailure = name + ": " + reason;
        lastFailureAt = now;
        Long last = warned.get(cause);
        // The throttle is per cause. A NETWORK warning at time 0 silences NETWORK warnings until
        // 3_600_000 ms later, but a first HTTP failure in that hour still warns.
        if (last != null && now - last < WARN_INTERVAL_MILLIS) return;
        warned.put(cause, now);
        // Without a stored attempt, the message names the first cooldown.
        long wait = after == null ? BACKOFF_MILLIS[0] : after.retryAt() - now;
        warn.accept("Player skin of " + name + " not loaded: " + reason
                + ". Photos show a plain figure until it works; trying again in " + duration(wait)
                + ". /snapshot status shows the state. Further failures of this kind stay quiet for an hour.");
    }

    /** A readable duration in seconds, minutes or hours. */
    static String duration(long millis) {
        // Integer division truncates, and anything under one second shows as 1 s. Example: 119_999
        // ms is 119 s; 120_000 ms is 2 min; 3_600_000 ms is 60 min; 7_200_000 ms is 2 h.
        long seconds = Math.max(1, millis / 1000);
        if (seconds < 120) return seconds + " s";
        if (seconds < 7_200) return (seconds / 60) + " min";
        return (seconds / 3_600) + " h";
    }

    /**
     * Reports rejection as false instead of throwing, so download can record BUSY.
     */
    boolean background(Runnable action) {
        if (closed) return false;
        try {
            executor.execute(action);
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    /** Accepts only Mojang's official texture host and rewrites the address to https. */
    static URI skinUri(URL url) throws IOException {
        // Both http and https pass here; the returned URI always uses https.
        boolean webScheme = "https".equals(url.getProtocol()) || "http".equals(url.getProtocol());
        // A port of -1 means the URL names no port.
        boolean official = "textures.minecraft.net".equalsIgnoreCase(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443);
        // The path must be /texture/ followed by 32 to 128 hex digits. Only that path goes into
        // the rebuilt URI, so the request always goes to the fixed host over https.
        boolean exact = url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null
                && url.getPath().matches("/texture/[0-9a-fA-F]{32,128}");
        if (!webScheme || !official || !exact) {
            throw new Failure(Cause.URL, "the profile's skin address is not an official one on textures.minecraft.net");
        }
        return URI.create("https://textures.minecraft.net" + url.getPath());
    }

    /** The production fetcher — straight from Mojang's texture host, capped in size and checked for skin dimensions. */
    static SurfaceTexture fetch(URL url) throws IOException {
        // skinUri runs first and throws Failure(URL) before any connection is opened for a
        // rejected address.
        HttpURLConnection connection = (HttpURLConnection) skinUri(url).toURL().openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        // With redirects off, a 3xx answer reaches the status check and fails as HTTP instead of
        // being followed elsewhere.
        connection.setInstanceFollowRedirects(false);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Failure(Cause.HTTP, "textures.minecraft.net answered HTTP " + code);
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                // Reading one byte past the 128 KiB limit detects an oversized body without
                // reading all of it: 131073 bytes means too large.
                bytes = in.readNBytes(128 * 1024 + 1);
            }
            if (bytes.length > 128 * 1024) {
                throw new Failure(Cause.IMAGE, "the skin file is larger than 128 KB");
            }
            SurfaceTexture image;
            try {
                image = SurfaceTexture.read(bytes, 64);
            } catch (IOException unreadable) {
                throw new Failure(Cause.IMAGE, "the skin image could not be read (" + unreadable.getMessage() + ")");
            }
            // Accepts the 64×32 and 64×64 skin layouts; any other size is IMAGE.
            if (image.width != 64 || (image.height != 32 && image.height != 64)) {
                throw new Failure(Cause.IMAGE, "the skin is " + image.width + "x" + image.height
                        + " instead of 64x64 or 64x32");
            }
            return image;
        } finally {
            // Runs on every path, including thrown Failures, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * closed is set first, so tasks that finish later discard their result and failed stays
     * silent. shutdownNow interrupts running downloads only when the executor is an
     * ExecutorService, as the production pool is.
     */
    @Override
    public void close() {
        closed = true;
        if (executor instanceof ExecutorService pool) pool.shutdownNow();
        skins.clear();
        attempts.clear();
    }
}
