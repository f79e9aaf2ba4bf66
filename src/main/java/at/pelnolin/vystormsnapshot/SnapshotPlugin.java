/*
 * Runs a camera plugin on behalf of a host JavaPlugin: clicks with a marked camera item become
 * PhotoJobs, and a one-tick worker renders them a few rows at a time. Finished pixels are cut into
 * 128x128 map tiles and given a locked renderer. The tiles are saved in the background, recorded
 * in the album, and handed out through the pickup store. The same instance also applies the
 * configuration and feature switches, and runs postcards, the gallery, contests, previews and the
 * /snapshot command tree. The job list, queue, timers, pending saves and cooldowns are shared
 * state, changed only in main-thread code such as event handlers and scheduler tasks. onEnable
 * must build the stores, register the language and run load() before commands, events and the
 * worker can use them.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiInteface;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Not a plugin class itself. It is a Listener that does everything through the JavaPlugin passed
 * to the constructor, and that host's lifecycle calls onEnable and onDisable.
 */
public final class SnapshotPlugin implements Listener {

    /**
     * The host supplies the data folder, configuration, logger, scheduler and namespace for every
     * NamespacedKey built here, so it must stay enabled while this object is used.
     */
    final JavaPlugin host;
    /**
     * Assigned in onEnable before the first load(), so load() can reload it and build the flags
     * from it.
     */
    private Lang lang;
    /**
     * Built in load() only when lang exists; onEnable assigns lang before calling load(), so every
     * flags.mayTakePhoto check in event and timer code runs after it is set.
     */
    private SnapshotFlags flags;
    /**
     * Stays null when panel creation throws, and then every openPanel call returns false so
     * callers fall back to chest inventories.
     */
    private SnapshotPanels panelMenus;
    /**
     * Holds the pixel files under the photos folder; attach, preview, storage, archive and
     * onDisable all read or close it.
     */
    private PhotoStore store;

    SnapshotPlugin(JavaPlugin host) {
        this.host = host;
    }

    /**
     * One shared palette instance: work passes it to every render step.
     */
    private final Palette palette = new Palette();
    /**
     * Marker key: an item is a camera only when its persistent data holds a BYTE under this key,
     * as checked in isCamera.
     */
    private NamespacedKey cameraKey;
    /**
     * Identifies the shaped camera recipe, which load removes and re-adds on every reload and
     * onDisable removes.
     */
    private NamespacedKey recipeKey;
    /**
     * Renders in progress, in start order; work steps them in this order and removes finished
     * ones. Its size plus the running timers counts against maxJobs.
     */
    private final List<PhotoJob> jobs = new ArrayList<>();
    /** Who wanted a photo while all capture slots are busy. */
    private final LinkedHashMap<UUID, UUID> queue = new LinkedHashMap<>();
    /**
     * A finished photo whose tile writes are still running; finish receives true only when every
     * write completed normally with true, and runs from finishWrites.
     */
    private record Saving(List<CompletableFuture<Boolean>> writes, Consumer<Boolean> finish) {}
    /**
     * Checked at the start of every worker tick, and once more during onDisable after the store
     * has closed.
     */
    private final List<Saving> saving = new ArrayList<>();
    /**
     * Jobs whose owner sees a developing percentage in the action bar; administrative captures are
     * never added, so they render without progress messages.
     */
    private final Map<PhotoJob, UUID> developingPlayers = new HashMap<>();
    /**
     * Milliseconds of each player's last accepted exposure. Cancelling a queued or timed photo
     * removes the entry, so that photo does not count towards the cooldown.
     */
    private final Map<UUID, Long> lastShot = new HashMap<>();
    /**
     * The format a player was last warned about. A repeated click with the same refused format
     * goes ahead with the fallback instead of warning again.
     */
    private final Map<UUID, String> formatWarnings = new HashMap<>();
    /**
     * Map ids that already carry this plugin's renderer, so attach never loads a file twice;
     * repair removes an entry to force a fresh load.
     */
    private final Map<Integer, Boolean> attached = new HashMap<>();
    /**
     * The per-tick developing task, cancelled on disable before the remaining saves are waited
     * for.
     */
    private BukkitTask worker;
    /**
     * Flushes the gallery every ten seconds; onDisable cancels it and then flushes once more.
     */
    private BukkitTask gallerySaver;

    /**
     * Every field from here to the caption limit is overwritten by load(); the initialisers only
     * cover the time before the first load.
     */
    private Material cameraMaterial = Material.SPYGLASS;
    /**
     * True unless camera.trigger is right-click; onUse compares it with the click action to decide
     * whether a click shoots.
     */
    private boolean leftClick = true;
    /**
     * Null makes every exposure and reprint free; load sets it to null when the film feature is
     * off or the film is named none.
     */
    private Material film = Material.PAPER;
    /**
     * Normal field of view, clamped to 20..120 by load; the telephoto zoom replaces it with
     * zoomFov.
     */
    private double fov = 70;
    /**
     * Render view distance, clamped to 16..256 by load.
     */
    private double distance = 96;
    /**
     * Row budget per worker tick, shared among all running jobs; clamped to 1..128.
     */
    private int rowsPerTick = 8;
    /**
     * Limit on concurrent work; running renders and running countdowns both count against it, in
     * shoot, work and capture.
     */
    private int maxJobs = 3;
    /**
     * Stored in milliseconds; load converts cooldown-seconds and turns negative values into zero.
     */
    private long cooldownMillis = 5000;
    /** FOV when zoomed with a spyglass. */
    private double zoomFov = 30;
    /** 0 disables flash illumination. */
    private double flashRange = 16;
    /**
     * Mirrors the SELFIE switch; when false, capture never turns the camera round and describe
     * drops the selfie hint.
     */
    private boolean selfie = true;
    /**
     * Mirrors SHOW_LOCATION; capture records an empty place string when it is off, and load copies
     * the value into the album.
     */
    private boolean showLocation = true;
    /**
     * Lowercase format names such as 2x1, checked with contains against the value stored on each
     * camera.
     */
    private List<String> formats = List.of("1x1", "2x1", "2x2", "3x2");
    /**
     * Persistent key for the camera's chosen format string.
     */
    private NamespacedKey formatKey;

    /**
     * The Vystorm Core API; onEnable throws when it is absent, so the rest of the class can assume
     * it.
     */
    private API core;
    private Album album;
    private Postcards postcards;
    private PhotoPickup pickup;
    private CollectionsMenu collections;
    private NamespacedKey styleKey;
    private NamespacedKey frameKey;
    private NamespacedKey timerKey;
    /** Quality setting stored on the camera. */
    private NamespacedKey qualityKey;
    /** Configured choices. */
    private List<Quality> qualities = List.of(Quality.FINE);
    /** Fallback when the item does not store a choice. */
    private Quality defaultQuality = Quality.FINE;
    /** Largest render one photo may cost. */
    private long maxSamples = 1 << 20;
    /** Milliseconds of rendering allowed per server tick. */
    private double tickBudgetMs = 5.0;
    /** Error diffusion (nicer gradients, more time); otherwise plain nearest colour. */
    private boolean dithering = true;
    /** Largest map photo a player without the bypass permission may pick. */
    private int maxMapsWithoutPermission = 16;
    /** Last finished renders for /snapshot status; newest first. */
    private final Deque<String[]> recentRenders = new ArrayDeque<>();
    /** Countdown choices on the camera menu (0 = none). */
    private List<Integer> timers = List.of(0, 3, 10);
    /** Who is waiting for their timed photo (to cancel on quit). */
    private final Map<UUID, Object> timerRunning = new HashMap<>();
    /** Look choices on the camera menu. */
    private List<Style> styles = List.of(Style.values());
    /** Frame choices on the camera menu. */
    private List<Style.Frame> frames = List.of(Style.Frame.values());
    /** Open the camera menu with the swap-hands key. */
    private boolean menuKey = true;
    /** Opt-in wall of fame. */
    private Gallery gallery;
    /** Likes not yet summarised: map to count since the timer started. */
    private final Map<Integer, Integer> pendingLikes = new HashMap<>();
    /** Opt-in photo contest. */
    private PhotoContest contest;
    /** Console senders must repeat the end command with confirm. */
    private final Map<String, Long> pendingContestEnds = new HashMap<>();
    /**
     * Mirrors the GALLERY switch; galleryOn also requires a readable gallery file and the gallery
     * permission.
     */
    private boolean galleryEnabled = true;
    /**
     * Mirrors PRINTS; galleryPrint returns early when it is false.
     */
    private boolean galleryPrints = true;
    /**
     * Zero means no per-player limit, because publish only checks the count when the value is
     * above zero.
     */
    private int galleryMax = 20;
    /** Maximum length of a picture caption. */
    private int captionMax = 80;

    /**
     * Loads player skins and also serves as the background runner for texture loads, previews and
     * storage totals.
     */
    private SkinCache assets;
    /**
     * Manages the optional texture download; loadTextures restarts or stops it through
     * startVanilla.
     */
    private VanillaTextures vanilla;
    /**
     * Volatile because the background texture loader replaces it while main-thread code passes it
     * to new PhotoJobs.
     */
    private volatile BlockTextures blockTextures = BlockTextures.EMPTY;
    /** Bumped on every load so a finished load never overwrites a newer configuration. */
    private volatile long assetGeneration;
    /**
     * Copied from the SKINS switch in loadTextures; when false, jobs get a null skin source and
     * players are not requested on join.
     */
    private boolean playerSkins = true;
    /** Feature switches; null only while onEnable initialises the plugin. */
    private Feature.Switches switches;
    /**
     * Set only at the end of onEnable, so the applyRankings call inside the first load() does
     * nothing until placeholders are registered.
     */
    private boolean rankingsReady;
    /**
     * False only before the first load; that first load applies the configuration even when a
     * problem was found, while later reloads keep the old settings.
     */
    private boolean configLoaded;

    /**
     * Whether {@code feature} is on for {@code plugin}. A plugin that does
     * not exist or has not loaded its configuration yet returns the
     * feature's default instead.
     */
    static boolean enabled(SnapshotPlugin plugin, Feature feature) {
        // The static form lets command visibility checks run with a plugin that is null or not
        // loaded yet, falling back to the feature's own default.
        Feature.Switches current = plugin == null ? null : plugin.switches;
        // Example: during onEnable before load(), switches is still null, so enabled(this,
        // Feature.TUTORIAL) returns the default of TUTORIAL.
        return current == null ? feature.defaultOn : current.on(feature);
    }

    /** Instance convenience over {@link #enabled(SnapshotPlugin, Feature)}. */
    private boolean on(Feature feature) { return enabled(this, feature); }

    /** Tells the sender when one of the features is off; true means stop. */
    private boolean off(CommandSender sender, Feature... features) {
        // Stops at the first switched-off feature and sends one message, so a sender never gets
        // duplicate feature-off lines.
        for (Feature feature : features) {
            if (!on(feature)) {
                lang.send(sender, "feature-off");
                return true;
            }
        }
        // All listed features are on, so the caller may continue.
        return false;
    }

    /** Tells the sender which switch must also be on; true means stop. */
    private boolean needs(CommandSender sender, Feature needed) {
        // Unlike off, this names the missing switch's configuration path and translated label, so
        // the reader knows what to enable.
        if (on(needed)) {
            return false;
        }
        lang.send(sender, "feature-needs", "switch", needed.path,
                "name", lang.plain(sender, needed.label()));
        return true;
    }

    /**
     * Order matters: stores and language first, then load(), then listeners, menus, placeholders,
     * commands and the worker, and finally renderers for stored photos.
     */
    public void onEnable() {
        // Without Core the enable fails here, before any field is used.
        this.core = CoreApi.api().orElseThrow();
        core.admin().updates().spigot(host, 140051);
        // All keys live in the host's namespace, so data on items and players stays tied to this
        // plugin.
        cameraKey = new NamespacedKey(host, "camera");
        recipeKey = new NamespacedKey(host, "camera");
        formatKey = new NamespacedKey(host, "format");
        styleKey = new NamespacedKey(host, "style");
        frameKey = new NamespacedKey(host, "frame");
        timerKey = new NamespacedKey(host, "timer");
        qualityKey = new NamespacedKey(host, "quality");
        // The store writes through Core's file service; album, pickup, postcards, gallery and
        // contest use the same service below, each under its own path in the data folder.
        store = new PhotoStore(host.getDataFolder().toPath().resolve("photos"),
                core.data().files()::write);
        album = new Album(host.getDataFolder().toPath().resolve("photos").resolve("album.yml"),
                host.getLogger(), core.data().files(), core.compat().platform());
        pickup = new PhotoPickup(host.getDataFolder().toPath().resolve("pickup"),
                core.data().files()::write);
        postcards = new Postcards(host.getDataFolder().toPath().resolve("postcards.yml"),
                core.data().files());
        gallery = new Gallery(host.getDataFolder().toPath().resolve("photos").resolve("gallery.yml"),
                host.getLogger(), core.data().files(), core.compat().platform());
        contest = new PhotoContest(host.getDataFolder().toPath().resolve("photos").resolve("contest.yml"),
                core.data().files());
        // The default config must exist before the tutorial check, the language registration and
        // load() read it.
        host.saveDefaultConfig();
        // Assigned before load() so the first load can reload the language and build the flags.
        lang = core.lang().register(host);
        // Runs before load(), while switches is still null; registerTutorial therefore reads the
        // configuration path directly.
        registerTutorial();
        collections = new CollectionsMenu(this, core, new PhotoCollections(host.getDataFolder()
                .toPath().resolve("photos/collections.yml"), host.getLogger(),
                core.data().files()), lang);
        assets = new SkinCache(core.compat().platform(), host.getLogger());
        vanilla = new VanillaTextures(host.getDataFolder().toPath().resolve("cache"),
                core.data().files(), host.getLogger());
        // The first load applies the configuration even if it reports a problem, so the fields
        // below always hold usable values.
        load();
        // Covers a plugin reload while players are already online, since their joins happened
        // earlier.
        if (playerSkins) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                assets.request(player);
            }
        }
        // Registers the annotated handlers here, such as map loading, quits and the swap-hands
        // key.
        host.getServer().getPluginManager().registerEvents(this, host);
        // Interaction, held-item and crafting events arrive through Core's shared event stages.
        handleSharedEvents(core.priority().stages());
        host.getServer().getPluginManager().registerEvents(
                new Album.Clicks(this, core.compat().inventory()), host);
        host.getServer().getPluginManager().registerEvents(collections, host);
        host.getServer().getPluginManager().registerEvents(
                new CameraMenu.Clicks(this, core.compat().inventory()), host);
        host.getServer().getPluginManager().registerEvents(
                new Gallery.Clicks(this, core.compat().inventory()), host);
        host.getServer().getPluginManager().registerEvents(
                new ContestMenu.Clicks(this, core.compat().inventory()), host);
        // Runs once a minute after a one-minute delay (20 ticks times 60), so an expired contest
        // is settled within about a minute.
        Bukkit.getScheduler().runTaskTimer(host, this::contestTick, 20 * 60L, 20 * 60L);
        // Panels are registered before the menus below, whose callbacks prefer a panel when one
        // can open.
        registerPanels();
        // Every menu registration sits in one try block, so a Core without the main menu only logs
        // at fine level and the plugin still starts.
        try {
            GuiInteface gui = core.gui();
            String group = MenuCategory.COMMUNITY.group();
            gui.registerMenu(host, "album", lang.ref("menu-album"), Material.BOOK,
                    p -> on(Feature.ALBUM) && p.hasPermission("vystormsnapshot.use"),
                    p -> openAlbum(p, 0), group, lang.ref("menu-album-desc"));
            gui.registerMenu(host, "collections", lang.ref("collections.title"),
                    Material.WRITABLE_BOOK, p -> on(Feature.COLLECTIONS)
                    && p.hasPermission("vystormsnapshot.use"), p -> collections.list(p, 0),
                    group, lang.ref("collections.description"));
            gui.registerMenu(host, "gallery", lang.ref("menu-gallery"), Material.PAINTING,
                    this::galleryOn, p -> openGallery(p, 0,
                            preference(p, "gallery-top", false), null, null),
                    group, lang.ref("menu-gallery-desc"));
            try {
                // Newer Core accepts a function for the label, so the entry shows the live contest
                // theme and remaining time.
                gui.registerMenu(host, "contest", this::contestTitle, Material.GOLD_INGOT,
                        p -> activeContest() && p.hasPermission("vystormsnapshot.use"),
                        this::openContest, group, this::contestTitle);
            } catch (NoSuchMethodError olderCore) {
                // Older Core: a fixed label instead of the live contest title.
                gui.registerMenu(host, "contest",
                        lang.ref("commands.snapshot.sub.contest.description"),
                        Material.GOLD_INGOT,
                        p -> activeContest() && p.hasPermission("vystormsnapshot.use"),
                        this::openContest, group);
            }
        } catch (RuntimeException noMainMenu) {
            host.getLogger().fine("Vystorm Core main menu not available: " + noMainMenu);
        }

        // The player menu entries stay outside the try above, so a failure here is not caught by
        // it.
        GalleryMenuEntries.register(this, core.gui().playerMenu(), gallery, lang);

        // Core calls load() again whenever config.yml changes in its settings editor; load()
        // returns a problem string instead of throwing.
        core.settings().config().register(host, "config.yml", this::load);
        declareSwitches();
        // Placeholder failures are only logged, so a missing placeholder service does not stop the
        // plugin.
        try {
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException e) {
            host.getLogger().log(Level.WARNING, "Placeholders not registered", e);
        }
        // Only now may applyRankings run; the call inside the first load() returned early.
        rankingsReady = true;
        applyRankings();
        registerCommands();
        String admin = "vystormsnapshot.admin";
        // The capture action opens the capture form, and the give action asks for a PLAYER
        // argument.
        core.admin().register(host, new AdminModule("snapshot", "Vystorm Snapshot", host.getName(),
                "snapshot", admin, "snapshot capture-form", List.of(
                new AdminAction("capture", lang.ref("qol.capture"), admin,
                        "capture-form", "", "", false),
                new AdminAction("give", lang.ref("commands.snapshot.sub.give.description"), admin,
                        "give", "PLAYER", "Steve", true))));
        // Runs every tick from tick 1: it finishes saves, starts one queued photo and steps the
        // running jobs.
        worker = core.tasks()
                .of(host, "photo-developing").timer(1L, 1L, this::work);
        // Every 200 ticks, about ten seconds, the gallery changes are written out.
        gallerySaver = core.tasks()
                .of(host, "gallery-save").timer(10 * 20L, 10 * 20L, gallery::flush);
        // Maps whose ids have a stored file get this plugin's renderer right away; maps loaded
        // later are covered by onMapLoad.
        try {
            for (int id : store.ids()) {
                // Bukkit.getMap may return null for an id; attach ignores null.
                attach(Bukkit.getMap(id));
            }
        } catch (IOException e) {
            host.getLogger().log(Level.WARNING, "Could not list stored photos", e);
        }
    }

    /**
     * Each field is null-checked because onEnable may have stopped part way, for example when Core
     * was absent.
     */
    public void onDisable() {
        if (core != null) {
            core.admin().unregister(host);
        }
        // Raising the generation means a texture load still running in the background will not
        // install its result.
        assetGeneration++;
        if (assets != null) {
            assets.close();
        }
        if (vanilla != null) {
            vanilla.close();
        }
        if (worker != null) {
            worker.cancel();
        }
        if (gallerySaver != null) {
            gallerySaver.cancel();
        }
        if (gallery != null) {
            gallery.flush();
        }
        // Unfinished renders are dropped here and never reach deliver.
        jobs.clear();
        // Waits up to 30 000 ms for queued writes before giving up with a warning.
        if (store != null && !store.close(30_000)) {
            host.getLogger().warning(
                    "Some photos could not be written to plugins/VystormSnapshot/photos in 30 s.");
        }
        // After the store has closed, completed writes can run their finish callbacks, which
        // record album entries and hand out pickups.
        finishWrites();
        if (recipeKey != null) {
            Bukkit.removeRecipe(recipeKey);
        }
    }

    /** Registers the Core tutorial unless it is switched off in the configuration. */
    void registerTutorial() {
        // Uses the raw configuration path with a default of true, because this runs from onEnable
        // before switches are read.
        if (!host.getConfig().getBoolean(Feature.TUTORIAL.path, true)) {
            return;
        }
        try {
            // Older Core versions may throw here; that is logged at fine level and does not stop
            // the plugin.
            core.registerTutorial(host);
        } catch (RuntimeException noTutorial) {
            host.getLogger().fine("Tutorial not registered: " + noTutorial);
        }
    }

    /** Make the feature switches visible to the settings branch. */
    private void declareSwitches() {
        declareSwitches(core.settings().config(), host, lang);
    }

    /** Registers every switch for {@code owner}. */
    static void declareSwitches(ConfigEditorInterface config,
                                Plugin owner, Lang messages) {
        // Declares one editor entry per Feature constant, with translated label and description
        // references.
        for (Feature feature : Feature.values()) {
            config.feature(owner, feature.path,
                    messages.ref(feature.label()),
                    messages.ref(feature.description()));
        }
    }

    /** The /snapshot command tree, gated by the feature switches. */
    private void registerCommands() {
        core.command().register(host, lang, commandSpec(this));
    }

    /** Placeholders over this plugin's photo, collection and contest counts. */
    void registerPlaceholders(PlaceholderInterface registry) {
        // The anonymous source reads live fields on every request, so reloads and new data show up
        // without registering again.
        SnapshotPlaceholders.register(registry, host, new SnapshotPlaceholders.Source() {
            public boolean on(Feature feature) { return SnapshotPlugin.this.on(feature); }

            public int photos(UUID player) {
                // Passing null for both filters counts every album photo of the player, in any
                // world and for any query.
                return album == null ? 0 : album.of(player, null, null).size();
            }

            public Gallery gallery() { return gallery; }
            public int galleryMax() { return galleryMax; }

            public long collections(UUID player) {
                // Counts only collections the player owns, not the ones others merely share with
                // them.
                return collections == null ? 0 : collections.data.visible(player).stream()
                        .filter(c -> c.owner().equals(player)).count();
            }

            public PhotoContest contest() { return contest; }

            public long cooldownLeft(UUID player, long now) {
                Long last = lastShot.get(player);
                // Example: with a 5000 ms cooldown and a last shot 2000 ms ago, 3000 ms remain;
                // after 6000 ms the value is clamped to 0.
                return last == null ? 0
                        : Math.max(0, cooldownMillis - (now - last));
            }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /** Rankings alongside the other placeholders; skipped without the capability. */
    private void applyRankings() {
        // Skipped until onEnable has registered the placeholders and while Core is missing; load()
        // calls this on every reload.
        if (!rankingsReady || core == null) {
            return;
        }
        boolean has;
        try {
            // LinkageError is caught as well, so a Core without the capability method counts as
            // not having it.
            has = CoreApi.has("placeholder-rankings");
        } catch (RuntimeException | LinkageError old) {
            has = false;
        }
        // The rankings get live suppliers, so they follow album and gallery changes without
        // registering again.
        SnapshotPlaceholders.rankings(core.placeholders(), host, has, this::on,
                new SnapshotPlaceholders.RankingData() {
                    public Collection<Album.Entry> albumEntries() {
                        return album == null ? List.of() : album.all();
                    }

                    public Collection<Gallery.Exhibit> exhibits() {
                        // A gallery whose file failed to read reports no exhibits instead of
                        // partial data.
                        return gallery == null || gallery.broken() != null
                                ? List.of() : gallery.all();
                    }
                }, key -> lang == null ? key : lang.ref(key),
                host.getLogger());
    }

    /** The generated command panels, present when Vystorm Menus runs. */
    private void registerPanels() {
        // Building the panels throws when the menus service is missing; panelMenus then stays null
        // and chest views are used.
        try {
            SnapshotPanels created = new SnapshotPanels(this, core, lang, album, gallery,
                    contest, collections);
            created.register();
            panelMenus = created;
        } catch (RuntimeException noPanels) {
            host.getLogger().fine("Snapshot panels unavailable: " + noPanels);
        }
    }

    /** Open a generated panel; false sends the caller to the inventory view. */
    boolean openPanel(Player player, String panel, int page, String world, String query,
                      UUID otherPhotographer, String otherName, boolean topRated) {
        // Every false return sends the caller to its chest fallback, including a panel that threw
        // while opening.
        if (panelMenus == null) {
            return false;
        }
        try {
            return panelMenus.open(player, panel, page, world, query, otherPhotographer,
                    otherName, topRated);
        } catch (RuntimeException e) {
            host.getLogger().fine("Snapshot panel could not open: " + e);
            return false;
        }
    }

    /**
     * Clears the panel state kept for the leaving player, so nothing about them lingers between
     * sessions.
     */
    @EventHandler
    public void onPanelQuit(PlayerQuitEvent event) {
        if (panelMenus != null) {
            panelMenus.forget(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Shared check for the startup load and every reload: reads the
     * configuration, adds a missing caption limit and returns the problem,
     * or null.
     */
    static String readConfig(JavaPlugin plugin, boolean reload) {
        // The caption default is added and saved only when the file parsed cleanly, so a broken
        // file is never overwritten.
        String problem = YamlCheck.readConfig(plugin, reload);
        if (problem == null && captionDefaults(plugin.getConfig())) {
            plugin.saveConfig();
        }
        return problem;
    }

    /** Apply a fully parsed configuration, or refuse it and keep the old one. */
    private String load() {
        // Passes whether this is a reload, so the first start and later reloads can be checked
        // differently.
        String problem = readConfig(host, configLoaded);
        // On reload a faulty file is refused and every current field stays as it was.
        if (problem != null && configLoaded) {
            return problem;
        }
        configLoaded = true;
        // The previous switches decide whether to toggle the tutorial, refresh held camera lore
        // and resend the command list.
        Feature.Switches before = switches;
        switches = Feature.Switches.read(host.getConfig());
        // Only a change made during a reload registers or removes the tutorial; onEnable handles
        // the first start.
        if (before != null && before.on(Feature.TUTORIAL) != switches.on(Feature.TUTORIAL)) {
            if (switches.on(Feature.TUTORIAL)) {
                registerTutorial();
            } else {
                try {
                    // Older Core versions lack unregisterMenu, so the tutorial entry stays until a
                    // restart.
                    core.gui().unregisterMenu(host, "tutorial");
                } catch (NoSuchMethodError olderCore) {
                    host.getLogger().info(
                            "Restart to hide the tutorial on this Core version.");
                }
            }
        }
        // Runs after the new switches are in place, since it reads TEXTURES, SKINS and
        // VANILLA_TEXTURES.
        loadTextures();
        // Example: a configured 500 becomes 200 and 0 becomes 1; captionDefaults has already added
        // 80 where the key was missing.
        captionMax = Math.clamp(host.getConfig().getInt("captions.max-length", 80), 1, 200);
        if (lang != null) {
            lang.reload();
            // The flags are rebuilt from the freshly reloaded language on every load.
            flags = SnapshotFlags.register(core, host, lang);
        }
        String cameraName = host.getConfig().getString("camera.material", "SPYGLASS");
        Material material = core.compat().server().material(cameraName, null);
        // A spelled-out SPYGLASS that resolves badly falls back quietly; only other names get a
        // warning.
        if ((material == null || !material.isItem()) && !cameraName.equalsIgnoreCase("SPYGLASS")) {
            host.getLogger().warning("camera.material=" + cameraName + " is unavailable; using SPYGLASS.");
        }
        // Any name that does not resolve to an item becomes a spyglass, so cameraMaterial is
        // always an item.
        cameraMaterial = material != null && material.isItem() ? material : Material.SPYGLASS;
        // Any value other than right-click, including a misspelling, keeps left-click as the
        // trigger; the next lines only warn about it.
        leftClick = !"right-click".equalsIgnoreCase(host.getConfig().getString("camera.trigger", "left-click"));
        String trigger = host.getConfig().getString("camera.trigger", "left-click");
        if (!List.of("left-click", "right-click").contains(trigger.toLowerCase(Locale.ROOT))) {
            host.getLogger().warning("camera.trigger=" + trigger + " is invalid; using left-click.");
        }
        String filmName = host.getConfig().getString("film", "PAPER");
        // Resolves the film material only when the film feature is on and film is not none;
        // otherwise film is null and photos are free.
        film = on(Feature.FILM)
                && !"none".equalsIgnoreCase(filmName)
                ? core.compat().server().material(filmName, null) : null;
        // An unknown or non-item film name falls back to PAPER, with a warning unless the name
        // already was PAPER.
        if (on(Feature.FILM) && !"none".equalsIgnoreCase(filmName)
                && (film == null || !film.isItem())) {
            if (!filmName.equalsIgnoreCase("PAPER")) {
                host.getLogger().warning("film=" + filmName + " is unavailable; using PAPER.");
            }
            film = Material.PAPER;
        }
        // Example: field-of-view 200 becomes 120 and 10 becomes 20; the other clamps work the same
        // way with their own ranges.
        fov = Math.clamp(host.getConfig().getDouble("field-of-view", 70), 20, 120);
        distance = Math.clamp(host.getConfig().getDouble("view-distance", 96), 16, 256);
        rowsPerTick = Math.clamp(host.getConfig().getInt("rows-per-tick", 8), 1, 128);
        maxJobs = Math.clamp(host.getConfig().getInt("max-parallel-photos", 3), 1, 32);
        // Seconds become milliseconds; a negative value becomes zero, which turns the cooldown
        // off.
        cooldownMillis = Math.max(0, host.getConfig().getInt("cooldown-seconds", 5)) * 1000L;
        zoomFov = Math.clamp(host.getConfig().getDouble("zoom-field-of-view", 30), 5, 120);
        // A zero range means capture never fires the flash, even in darkness.
        flashRange = on(Feature.FLASH)
                ? Math.clamp(host.getConfig().getDouble("flash.range", 16), 2, 64) : 0;
        selfie = on(Feature.SELFIE);
        showLocation = on(Feature.SHOW_LOCATION);
        // The album is told directly, since it decides on its own whether to show locations.
        if (album != null) {
            album.showLocation = showLocation;
        }
        List<String> wanted = new ArrayList<>();
        // Only names Format.parse accepts are kept, stored in lowercase to match camera data and
        // commands.
        for (String format : host.getConfig().getStringList("formats")) {
            if (Format.parse(format) != null) {
                wanted.add(format.toLowerCase(Locale.ROOT));
            }
        }
        // Without any valid format, or with BIG_PHOTOS off, only 1x1 is offered.
        formats = !wanted.isEmpty() && on(Feature.BIG_PHOTOS) ? List.copyOf(wanted) : List.of("1x1");
        // Photos above this many maps need the vystormsnapshot.format.large permission; clamped to
        // 1..64.
        maxMapsWithoutPermission = Math.clamp(
                host.getConfig().getInt("big-photos.max-maps", 16), 1, 64);
        // The level list comes from the configuration when present and otherwise from the built-in
        // four names; with PHOTO_QUALITY off only NORMAL is offered.
        qualities = on(Feature.PHOTO_QUALITY)
                ? Quality.list(host.getConfig().isList("photo-quality.levels")
                        ? host.getConfig().getStringList("photo-quality.levels")
                        : List.of("normal", "fine", "finer", "finest"))
                : List.of(Quality.NORMAL);
        Quality configured = Quality.parse(host.getConfig().getString("photo-quality.default", "fine"));
        // A default that is not offered falls back to the first offered level, so defaultQuality
        // is always one of qualities.
        defaultQuality = configured != null && qualities.contains(configured)
                ? configured : qualities.getFirst();
        // Bounded to 16 384 .. 67 108 864. The lower bound equals one 128x128 map, so a single map
        // photo always fits.
        maxSamples = Math.clamp(
                host.getConfig().getLong("photo-quality.max-samples-per-photo", 1 << 20),
                16 * 1024L, 64 * 1024 * 1024L);
        // Milliseconds of render time per tick, clamped to 0.5..40; work turns it into a
        // nanosecond deadline.
        tickBudgetMs = Math.clamp(
                host.getConfig().getDouble("render-milliseconds-per-tick", 5.0), 0.5, 40.0);
        dithering = host.getConfig().getBoolean("photo-quality.dithering", true);
        // The swap-hands shortcut opens the camera menu, so it also needs CAMERA_MENU.
        menuKey = on(Feature.MENU_KEY) && on(Feature.CAMERA_MENU);
        List<Style> wantedStyles = new ArrayList<>();
        // Unknown and repeated names are skipped, keeping the first mention's order.
        for (String name : host.getConfig().getStringList("styles")) {
            Style style = Style.parse(name);
            if (style != null && !wantedStyles.contains(style)) {
                wantedStyles.add(style);
            }
        }
        // An empty list or the STYLES switch being off leaves COLOR as the only look.
        styles = !wantedStyles.isEmpty() && on(Feature.STYLES)
                ? List.copyOf(wantedStyles) : List.of(Style.COLOR);
        List<Style.Frame> wantedFrames = new ArrayList<>();
        // Same dedup and fallback as styles, with NONE as the only frame when the list is empty or
        // FRAMES is off.
        for (String name : host.getConfig().getStringList("frames")) {
            Style.Frame frame = Style.Frame.parse(name);
            if (frame != null && !wantedFrames.contains(frame)) {
                wantedFrames.add(frame);
            }
        }
        frames = !wantedFrames.isEmpty() && on(Feature.FRAMES)
                ? List.copyOf(wantedFrames) : List.of(Style.Frame.NONE);
        // With TIMER off only 0 is offered, which timerOf treats as no countdown.
        timers = on(Feature.TIMER)
                ? Format.timers(host.getConfig().isList("timers")
                        ? host.getConfig().getIntegerList("timers") : List.of(0, 3, 10))
                : List.of(0);
        // The chest menu has room for only 3 timers and 18 formats.
        if (timers.size() > 3 || formats.size() > 18) {
            host.getLogger().warning("The chest camera menu shows only the first 3 timers "
                    + "and 18 formats.");
        }
        galleryEnabled = on(Feature.GALLERY);
        galleryPrints = on(Feature.PRINTS);
        // Negative values become 0, which publish treats as no limit.
        galleryMax = Math.max(0, host.getConfig().getInt("gallery.max-per-player", 20));
        // Removed first so a reload never adds the same key twice and switching CRAFTABLE off
        // takes the recipe away.
        Bukkit.removeRecipe(recipeKey);
        if (on(Feature.CRAFTABLE)) {
            // The result is a camera described with no viewer; onCraft fills in the crafter's
            // language while the grid is prepared.
            ShapedRecipe recipe = new ShapedRecipe(recipeKey, camera(null));
            // Iron ingots on all sides except the bottom middle, which is redstone, with a glass
            // pane in the centre.
            recipe.shape("III", "IGI", "IRI");
            recipe.setIngredient('I', Material.IRON_INGOT);
            recipe.setIngredient('G', Material.GLASS_PANE);
            recipe.setIngredient('R', Material.REDSTONE);
            Bukkit.addRecipe(recipe);
            // Players already online learn the recipe at once; later joiners get it in onJoin.
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.discoverRecipe(recipeKey);
            }
        }
        // On a reload, cameras in main hands get fresh lore, since limits, formats and prices may
        // have changed.
        if (before != null) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                ItemStack held = online.getInventory().getItemInMainHand();
                if (isCamera(held)) {
                    describe(held, online);
                }
            }
        }
        // Modules switched on later must appear in tab completion and the
        // registry without reconnecting; every command body also checks its
        // own switches, so this never adds a capability by itself.
        if (before != null && !before.equals(switches)) {
            try {
                core.command().refresh();
            } catch (RuntimeException e) {
                host.getLogger().log(Level.WARNING, "Command list not sent again", e);
            }
        }
        // Rankings may depend on switches that just changed.
        applyRankings();
        return problem;
    }

    /**
     * State of the camera texture pack, loaded in the background after a
     * load; photos keep the previous textures while a new pack cannot be
     * parsed.
     */
    enum TextureState { OFF, MISSING, LOADING, LOADED, FAILED }

    /**
     * Volatile because the background loader sets it while status reads it on the main thread.
     */
    private volatile TextureState textureState = TextureState.OFF;
    /**
     * Empty unless the last load failed; status shows it beside the FAILED state.
     */
    private volatile String textureProblem = "";
    /**
     * The last configured pack path; status falls back to textures.zip in the data folder while
     * this is null.
     */
    private volatile Path texturePack;
    /**
     * Players already given the missing-pack hint. Concurrent because it is cleared on load and
     * changed on quit.
     */
    private final Set<UUID> textureHinted =
            ConcurrentHashMap.newKeySet();

    /**
     * Starts a texture load for the current configuration; photos keep the previous textures until
     * a newer load finishes successfully.
     */
    private void loadTextures() {
        playerSkins = on(Feature.SKINS);
        // Captured by the background task, which installs its result only if no later load or
        // disable has raised the counter.
        long generation = ++assetGeneration;
        // Administrators get the hint again after a reload, since the pack state may have changed.
        textureHinted.clear();
        if (!on(Feature.TEXTURES)) {
            blockTextures = BlockTextures.EMPTY;
            textureState = TextureState.OFF;
            // Also switches off a download that may still be running.
            startVanilla(null);
            return;
        }
        // The path is relative to the data folder; for example the default resolves to
        // textures.zip there.
        Path pack = host.getDataFolder().toPath().resolve(
                host.getConfig().getString("rendering.resource-pack", "textures.zip"));
        texturePack = pack;
        // Started before the file check, so a missing pack can be downloaded and reported as such.
        boolean fetching = startVanilla(pack);
        if (!Files.isRegularFile(pack)) {
            blockTextures = BlockTextures.EMPTY;
            textureState = TextureState.MISSING;
            if (fetching) {
                host.getLogger().info("Camera texture pack missing: " + pack
                        + ". Photos use flat map colours until the download from Mojang"
                        + " (rendering.vanilla-textures) has written it.");
            } else {
                host.getLogger().warning("Camera texture pack missing: " + pack
                        + ". Photos use flat map colours until you put a textures.zip "
                        + "(assets/minecraft/textures/block, models/block, blockstates "
                        + "from a Minecraft client jar) there and run /snapshot reload, "
                        + "or set rendering.vanilla-textures.download and "
                        + "rendering.vanilla-textures.accept-download to true to let "
                        + "the plugin download them from Mojang.");
            }
            return;
        }
        // During a reload a previously loaded pack keeps reporting LOADED until the new result
        // arrives.
        if (textureState != TextureState.LOADED) {
            textureState = TextureState.LOADING;
        }
        // background returns false when the loader is occupied; in that case nothing runs and
        // FAILED asks for another reload.
        if (!assets.background(() -> {
            try {
                BlockTextures loaded = BlockTextures.load(pack);
                // Another load or a disable happened meanwhile, so this older result is dropped.
                if (generation == assetGeneration) {
                    blockTextures = loaded;
                    // A pack that opens but contains no block textures counts as FAILED and
                    // renders with map colours.
                    textureState = loaded.size() > 0
                            ? TextureState.LOADED : TextureState.FAILED;
                    textureProblem = loaded.size() > 0 ? ""
                            : "no block textures inside (assets/minecraft/textures/block)";
                    if (loaded.size() > 0) {
                        host.getLogger().info("Camera textures loaded: " + loaded.size());
                    } else {
                        host.getLogger().warning("Camera texture pack " + pack
                                + " has no block textures in assets/minecraft/textures/block;"
                                + " photos use map colours.");
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Only the newest load may change the state, but every failure is logged.
                if (generation == assetGeneration) {
                    textureState = TextureState.FAILED;
                    textureProblem = String.valueOf(
                            e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                }
                host.getLogger().log(Level.WARNING,
                        "Could not load camera textures; previous textures remain active", e);
            }
        })) {
            // Already-loaded textures stay in use; only the reported state changes.
            textureState = TextureState.FAILED;
            textureProblem = "the loader is busy, run /snapshot reload again";
        }
    }

    /**
     * Starts or switches off the Mojang download to match the current
     * configuration; a finished download loads the textures again.
     *
     * @return whether a download will (still) write the configured pack file
     */
    private boolean startVanilla(Path pack) {
        // During onEnable, before vanilla exists, no download can be started.
        if (vanilla == null) {
            return false;
        }
        FileConfiguration config = host.getConfig();
        // The download is enabled only while a pack path is set and VANILLA_TEXTURES is on;
        // acceptance, version and the server version come from the configuration and server.
        VanillaTextures.Settings settings = new VanillaTextures.Settings(
                pack != null && on(Feature.VANILLA_TEXTURES),
                config.getBoolean("rendering.vanilla-textures.accept-download", false),
                config.getString("rendering.vanilla-textures.version", "auto"),
                VanillaTextures.serverMinecraftVersion(),
                pack);
        // The completion callback hops to the main thread, because loadTextures changes fields the
        // main thread reads.
        return vanilla.start(settings, () -> {
            try {
                Bukkit.getScheduler().runTask(host, () -> {
                    // A download that finishes after disable does not start another load.
                    if (host.isEnabled()) {
                        loadTextures();
                    }
                });
            } catch (RuntimeException ignored) {
                // The scheduler refuses new tasks while the plugin shuts down.
            }
        });
    }

    /** Why the Mojang pack is unavailable, where that needs explaining. */
    private void vanillaStatus(CommandSender sender, String path) {
        // Without a download manager there is nothing to explain.
        if (vanilla == null) {
            return;
        }
        VanillaTextures.Status state = vanilla.status();
        String version = String.valueOf(state.version());
        switch (state.state()) {
            case OFF -> lang.send(sender, "status.vanilla-off");
            case CONSENT -> lang.send(sender, "status.vanilla-consent");
            case OWN_FILE -> lang.send(sender, "status.vanilla-own-file", "path", path);
            case CHECKING -> lang.send(sender, "status.vanilla-checking");
            case DOWNLOADING -> lang.send(sender, "status.vanilla-downloading",
                    "version", version,
                    "percent", Integer.toString(state.percent()),
                    "size", VanillaTextures.mb(state.size()));
            case DONE -> lang.send(sender, "status.vanilla-done",
                    "version", version,
                    "date", state.date() == null ? "?" :
                            state.date().substring(0, Math.min(10, state.date().length())));
            case FAILED -> {
                // A positive retry time means another attempt is planned, so the remaining wait is
                // shown instead of a final failure.
                if (state.retryAt() > 0) {
                    lang.send(sender, "status.vanilla-retrying",
                            "problem", String.valueOf(state.problem()),
                            "time", SkinCache.duration(
                                    Math.max(0, state.retryAt() - System.currentTimeMillis())));
                } else {
                    lang.send(sender, "status.vanilla-failed",
                            "problem", String.valueOf(state.problem()));
                }
            }
            default -> { }
        }
    }

    /** Report the loaded texture pack. */
    void status(CommandSender sender) {
        // Reports textures, download, render figures and skins in that order.
        lang.send(sender, "status.title");
        // Shows where the pack is expected even before any load has recorded a path.
        String path = String.valueOf(
                texturePack == null ? host.getDataFolder().toPath().resolve("textures.zip")
                        : texturePack);
        switch (textureState) {
            case OFF -> lang.send(sender, "status.textures-off");
            case MISSING -> lang.send(sender, "status.textures-missing", "path", path);
            case LOADING -> lang.send(sender, "status.textures-loading", "path", path);
            case LOADED -> lang.send(sender, "status.textures-loaded",
                    "count", Integer.toString(blockTextures.size()), "path", path);
            case FAILED -> lang.send(sender, "status.textures-failed",
                    "path", path, "problem", textureProblem,
                    "count", Integer.toString(blockTextures.size()));
        }
        vanillaStatus(sender, path);
        renderStatus(sender);
        // The skin line depends on the SKINS switch as last applied by loadTextures.
        if (playerSkins && assets != null) {
            SkinCache.Status skins = assets.status();
            if (skins.lastFailure() == null) {
                lang.send(sender, "status.skins-on", "count", Integer.toString(skins.cached()));
            } else {
                lang.send(sender, "status.skins-failure",
                        "count", Integer.toString(skins.cached()),
                        "waiting", Integer.toString(skins.waiting()),
                        "problem", skins.lastFailure(),
                        "ago", SkinCache.duration(
                                System.currentTimeMillis() - skins.lastFailureAt()));
            }
        } else {
            lang.send(sender, "status.skins-off");
        }
    }

    /** How photos are rendered on this server, with the latest render figures. */
    private void renderStatus(CommandSender sender) {
        // The null guards let status run before the first load.
        Quality shown = defaultQuality == null ? Quality.NORMAL : defaultQuality;
        List<Quality> levels = qualities == null ? List.of(shown) : qualities;
        lang.send(sender, "status.quality",
                "quality", lang.plain(sender, "quality-" + shown.id),
                "levels", String.join(", ", levels.stream().map(q -> q.id).toList()),
                "budget", String.format(Locale.ROOT, "%.1f", tickBudgetMs),
                "jobs", Integer.toString(jobs == null ? 0 : jobs.size()));
        if (recentRenders != null) {
            // The indexes follow the order remember builds each entry in, newest first.
            for (String[] r : recentRenders) {
                lang.send(sender, "status.render",
                        "format", r[0], "quality", r[1], "rays", r[2],
                        "ms", r[3], "ticks", r[4], "seconds", r[5],
                        "per-tick", r[6], "save", r[7]);
            }
        }
    }

    /** First-run path hint for administrators, once per session. */
    private void textureHint(Player player) {
        // add returns false for players already told, so each administrator gets the hint once per
        // session and pack state.
        if (textureState == TextureState.MISSING
                && player.hasPermission("vystormsnapshot.admin")
                && textureHinted.add(player.getUniqueId())) {
            lang.send(player, "status.textures-hint", "path", String.valueOf(texturePack));
        }
    }

    /**
     * Brings the caption limit into a config that lacks it, without
     * overwriting a deliberate choice.
     */
    static boolean captionDefaults(FileConfiguration config) {
        // Passing true ignores default values, so only a value really present in the file counts
        // as a choice.
        if (config.contains("captions.max-length", true)) {
            return false;
        }
        config.set("captions.max-length", 80);
        return true;
    }

    /** The outcome of an action and the key of its feedback. */
    record Msg(boolean ok, String key, Object... args) {}

    /** Sends the message to the reader; shared by the buttons and the command. */
    void send(CommandSender sender, Msg msg) {
        // Every message produced through Msg goes through this one method, whichever view started
        // the action.
        lang.send(sender, msg.key(), msg.args());
    }

    /** Write a picture caption and refresh the map preview. */
    void caption(Player player, String text) {
        // The command path: it works on the map in the main hand and then refreshes that item.
        if (off(player, Feature.CAPTIONS)) {
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // Only a filled map item with a map view can carry a caption.
        if (!(held.getItemMeta() instanceof MapMeta meta
                && meta.hasMapView() && meta.getMapView() != null)) {
            lang.send(player, "caption-missing");
            return;
        }
        int map = meta.getMapView().getId();
        Msg result = caption(player, map, text);
        // The item's lore is rebuilt from Album.icon, so the new caption shows on the held map
        // immediately.
        if (result.ok()) {
            core.compat().platform().lore(meta, core.compat().platform().lore(
                    Album.icon(core.compat().platform(), meta.getMapView(),
                            album.entry(map), lang, player)));
            // The edited meta is written back; without this the item would keep its old lore.
            held.setItemMeta(meta);
        }
        send(player, result);
    }

    /** Whether captions are enabled. */
    boolean captionsOn() { return on(Feature.CAPTIONS); }

    /**
     * Decides a caption change; shared by the command and the menus. The
     * feedback is a {@link Msg} so every view can show it.
     */
    Msg caption(Player player, int map, String text) {
        // Also checked here because menus call this method directly, without the command gate.
        if (!on(Feature.CAPTIONS)) {
            return new Msg(false, "feature-off");
        }
        Album.Caption result = album.caption(map, player.getUniqueId(), text, captionMax);
        // The album result name becomes the message key; a constant such as X_Y maps to
        // caption-x-y, with the limit available as max.
        if (result != Album.Caption.SAVED) {
            return new Msg(false,
                    "caption-" + result.name().toLowerCase(Locale.ROOT).replace('_', '-'),
                    "max", Integer.toString(captionMax));
        }
        // Saving an empty text reports the caption as cleared rather than saved.
        return new Msg(true, album.entry(map).caption().isEmpty()
                ? "caption-cleared" : "caption-saved");
    }

    /** The configured caption limit. */
    int captionMax() { return captionMax; }

    /**
     * forLanguage may be null, as for the recipe result; describe then uses the default language.
     */
    ItemStack camera(Player forLanguage) {
        ItemStack item = new ItemStack(cameraMaterial);
        ItemMeta meta = item.getItemMeta();
        // The marker byte is what isCamera looks for; the material alone does not make a camera.
        meta.getPersistentDataContainer().set(cameraKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        describe(item, forLanguage);
        return item;
    }

    /** Name and lore of a camera, in the viewer's language. */
    private void describe(ItemStack camera, Player viewer) {
        // Rebuilds the whole lore from the item's stored settings, so it also corrects lore
        // written under an older configuration.
        List<Component> lore = new ArrayList<>();
        // Uses the effective format, so a stored format the viewer may not use shows as 1x1 with a
        // price of one film.
        String format = effectiveFormat(viewer, camera);
        int[] dimensions = Format.parse(format);
        // Example: a 3x2 camera shows a price of 6 film, since the width times the height of the
        // format is the number of maps used.
        lore.add(lang.component(viewer, leftClick
                ? "camera-lore-left" : "camera-lore-right").append(Component.text(" · ")).append(price(viewer, dimensions[0] * dimensions[1])));
        lore.add(lang.component(viewer, "camera-lore-settings",
                "style", lang.plain(viewer, "style-" + styleOf(camera).id),
                "format", format,
                "frame", lang.plain(viewer, "frame-" + frameOf(camera).id)));
        // The quality line is omitted when there is nothing to choose, and it shows the level that
        // will really be used after the sample limit.
        if (qualities.size() > 1) {
            lore.add(lang.component(viewer, "camera-lore-quality",
                    "quality", lang.plain(viewer,
                            "quality-" + effectiveQuality(format, qualityOf(camera)).id)));
        }
        int timer = timerOf(camera);
        // The selfie hint is a plain command, not translated.
        if (selfie && on(Feature.CAMERA_MENU)) {
            lore.add(Component.text("/snapshot camera selfie-mode"));
        }
        if (timer > 0) {
            lore.add(lang.component(viewer, "camera-lore-timer",
                    "seconds", Integer.toString(timer)));
        }
        if (on(Feature.CAMERA_MENU)) {
            lore.add(lang.component(viewer, "camera-lore-sneak-menu"));
        }
        // Shown only when the key is enabled and the player has not switched the swap-menu
        // preference off.
        if (menuKey && preference(viewer, "swap-menu", true)) {
            lore.add(lang.component(viewer, "camera-lore-menu"));
        }
        // Italic is removed explicitly, since item names and lore are otherwise shown in italics.
        core.compat().platform().editMeta(camera, meta -> {
            core.compat().platform().displayName(meta, lang
                    .component(viewer, "camera-name")
                    .decoration(TextDecoration.ITALIC, false));
            core.compat().platform().lore(meta, lore.stream()
                    .map(line -> line.decoration(TextDecoration.ITALIC, false))
                    .toList());
        });
    }

    /**
     * Switching to a camera refreshes its lore, so a camera passed between players shows the
     * holder's language and limits.
     */
    public void onEquip(PlayerItemHeldEvent event) {
        ItemStack camera = event.getPlayer().getInventory().getItem(event.getNewSlot());
        if (isCamera(camera)) {
            describe(camera, event.getPlayer());
        }
    }

    /**
     * The result is re-described for the first viewer and set again, so the crafting preview shows
     * that player's language.
     */
    public void onCraft(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        if (isCamera(result) && !event.getViewers().isEmpty()
                && event.getViewers().getFirst() instanceof Player player) {
            describe(result, player);
            event.getInventory().setResult(result);
        }
    }

    /** A per-player switch that stays uniform while the player holds cameras. */
    boolean preference(Player player, String key, boolean fallback) {
        // Preferences live in the player's persistent data, one BYTE per key in the host's
        // namespace, so they survive restarts.
        if (player == null || player.getPersistentDataContainer() == null) {
            return fallback;
        }
        Byte setting = player.getPersistentDataContainer().get(
                new NamespacedKey(host, key), PersistentDataType.BYTE);
        // Any non-zero byte counts as on.
        return setting == null ? fallback : setting != 0;
    }

    void preference(Player player, String key, boolean value, boolean notify) {
        // Stored as 1 or 0.
        player.getPersistentDataContainer().set(new NamespacedKey(host, key),
                PersistentDataType.BYTE, (byte) (value ? 1 : 0));
        // Sends the raw key with a tick or cross, without translation.
        if (notify) {
            player.sendMessage(key + " " + (value ? "✓" : "✗"));
        }
    }

    /** An opt-in behaviour chosen on the camera menu by its storage key. */
    private void cameraOption(Player player, String key) {
        // No option opens the menu, pickup collects waiting prints, location toggles where a photo
        // was taken, and the known preference keys are toggled.
        if (key == null) {
            openCameraMenu(player);
        } else if (key.equals("pickup")) {
            collectPrints(player);
        } else if (key.equals("location")) {
            // Switches whether the held photo shows where it was taken, after a confirmation.
            ItemStack held = player.getInventory().getItemInMainHand();
            // Needs a map in the main hand that has a map view.
            if (!(held.getItemMeta() instanceof MapMeta meta)
                    || meta.getMapView() == null) {
                lang.send(player, "postcard.no-photo");
                return;
            }
            int map = meta.getMapView().getId();
            Album.Entry photo = album.entry(map);
            // Only the photographer may change this, and only for photos that recorded a place.
            if (photo == null || !photo.photographer().equals(player.getUniqueId())
                    || photo.where().isEmpty()) {
                lang.send(player, "denied");
                return;
            }
            // The dialog stays valid only while location display is on; it shows the place and the
            // state that the switch would set.
            core.dialogs().confirm(host, player, lang.ref("panel.location"),
                    photo.where() + " · " + (photo.sharedLocation() ? "✗" : "✓"),
                    () -> {
                        // Flips the stored sharing flag and reports a storage error when it cannot
                        // be saved.
                        if (!album.shareLocation(player.getUniqueId(), map,
                                !photo.sharedLocation())) {
                            lang.send(player, "storage-error");
                        }
                    }, () -> { }, who -> showLocation);
        } else if (List.of("swap-menu", "sneak-selfie", "selfie-mode",
                "like-alerts", "contest-news").contains(key)) {
            // selfie-mode and contest-news default to off, every other key to on. Example: a
            // player who never set like-alerts reads true, so the first toggle stores false.
            boolean fallback = !key.equals("selfie-mode") && !key.equals("contest-news");
            preference(player, key, !preference(player, key, fallback), true);
            // Refresh the held camera's lore without reopening the menu.
            ItemStack held = player.getInventory().getItemInMainHand();
            if (isCamera(held)) {
                // The held camera's lore refers to these preferences, so it is rebuilt at once.
                describe(held, player);
            }
        } else {
            lang.send(player, "hold-camera");
        }
    }

    /** Look choices. */
    List<Style> styles() {
        return styles;
    }

    /** The camera's format when offered and allowed to this player, else 1x1. */
    String effectiveFormat(Player player, ItemStack camera) {
        // Example: a camera storing 4x4 on a server that offers only 1x1 and 2x2 yields 1x1, as
        // does a format over the map limit without the large-format permission.
        String requested = formatOf(camera);
        return formats.contains(requested) && mayUse(player, requested)
                ? requested : "1x1";
    }

    /** Cheaper when a chosen quality would exceed the server-wide work limit. */
    Quality effectiveQuality(String format, Quality requested) {
        int[] size = Format.parse(format);
        // An unparsable format counts as one map.
        int maps = size == null ? 1 : size[0] * size[1];
        // Each map has 128 x 128 pixels; example: 2x2 asks Quality.fitting about 65 536 pixels
        // under the maxSamples limit.
        return Quality.fitting(requested, maps * 128L * 128L, maxSamples);
    }

    /** What one exposure costs; free without film or in creative mode. */
    Component price(Player player, int units) {
        // The price shows as the film item's translated name times the count, while a null player
        // still pays.
        if (film != null && (player == null || player.getGameMode() != GameMode.CREATIVE)) {
            return Component.text(units + " × ").append(Component.translatable(film.getTranslationKey()));
        }
        return Component.text("0");
    }

    /** Keeps the independently localised pattern but fills in this price. */
    private void shortage(Player player, int units) {
        // The placeholder is filled with plain text first and then swapped for the price
        // component, so the translated message keeps its own word order.
        Component line = lang.component(player, "no-film", "film", "◊")
                .replaceText(change -> change.matchLiteral("◊").replacement(price(player, units)));
        core.compat().platform().sendActionBar(player, line);
    }

    /** Offered formats, for help and the camera menu. */
    List<String> formats() {
        return formats;
    }

    /** Formats this player may use. */
    List<String> formats(Player player) {
        // Same order as formats, without the ones this player may not pick.
        return formats.stream().filter(format -> mayUse(player, format)).toList();
    }

    /** Whether this player may pick this format now. */
    boolean mayUse(Player player, String format) {
        int[] size = Format.parse(format);
        // Example: with a limit of 16, 4x4 (16 maps) is allowed, while 5x4 (20 maps) needs
        // vystormsnapshot.format.large. A null player, as used for console checks, passes and
        // unparsable names fail.
        return size != null && (size[0] * size[1] <= maxMapsWithoutPermission
                || player == null
                || player.hasPermission("vystormsnapshot.format.large"));
    }

    /** Frame choices. */
    List<Style.Frame> frames() {
        return frames;
    }

    /** Countdown choices. */
    List<Integer> timers() {
        return timers;
    }

    /** The countdown stored on this camera (0 when unset or not offered). */
    int timerOf(ItemStack camera) {
        // A countdown removed from the configuration reads as 0, so old cameras simply shoot at
        // once.
        Integer seconds = camera == null || !camera.hasItemMeta() ? null
                : camera.getItemMeta().getPersistentDataContainer()
                .get(timerKey, PersistentDataType.INTEGER);
        return seconds != null && timers.contains(seconds) ? seconds : 0;
    }

    /** The look stored on this camera (configured default when unset). */
    Style styleOf(ItemStack camera) {
        String id = camera == null || !camera.hasItemMeta() ? null
                : camera.getItemMeta().getPersistentDataContainer()
                .get(styleKey, PersistentDataType.STRING);
        // No stored look counts as color, which falls back to COLOR or the first offered look when
        // it is not offered.
        Style style = Style.parse(id == null ? "color" : id);
        return style != null && styles.contains(style) ? style
                : styles.contains(Style.COLOR) ? Style.COLOR : styles.getFirst();
    }

    /** The frame stored on this camera (configured default when unset). */
    Style.Frame frameOf(ItemStack camera) {
        String id = camera == null || !camera.hasItemMeta() ? null
                : camera.getItemMeta().getPersistentDataContainer()
                .get(frameKey, PersistentDataType.STRING);
        // Same fallback chain as styleOf, with NONE in place of COLOR.
        Style.Frame frame = Style.Frame.parse(id == null ? "none" : id);
        return frame != null && frames.contains(frame) ? frame
                : frames.contains(Style.Frame.NONE) ? Style.Frame.NONE : frames.getFirst();
    }

    /** Quality choices. */
    List<Quality> qualities() {
        return qualities;
    }

    /** The quality chosen on this camera (configured default when unset). */
    Quality qualityOf(ItemStack camera) {
        String id = camera == null || !camera.hasItemMeta() ? null
                : camera.getItemMeta().getPersistentDataContainer()
                .get(qualityKey, PersistentDataType.STRING);
        // Unlike styles and frames, a missing or unknown id goes straight to the configured
        // default.
        Quality quality = Quality.parse(id);
        return quality != null && qualities.contains(quality) ? quality : defaultQuality;
    }

    /** Opens the camera menu for the held camera. */
    void openCameraMenu(Player player) {
        // Checked before either view, so neither the panel nor the chest opens while the menu is
        // off.
        if (off(player, Feature.CAMERA_MENU)) {
            return;
        }
        // Prefer the generated panel; fall back to the chest view without it.
        if (openPanel(player, "camera", 0, null, null, null, null, false)) {
            return;
        }
        openCameraChest(player);
    }

    /** The chest variant, backing the command and the no-menus equivalent. */
    void openCameraChest(Player player) {
        // The chest needs a camera in hand, while the panel path may work without one.
        ItemStack camera = player.getInventory().getItemInMainHand();
        if (!isCamera(camera)) {
            lang.send(player, "hold-camera");
            return;
        }
        // The chest reflects the camera's current settings when opened.
        player.openInventory(CameraMenu.open(core.compat().platform(), this, lang, player, camera));
    }

    /**
     * One camera-menu choice. Album and gallery open their views; every
     * other choice needs a camera in hand and is stored on it.
     */
    void cameraSetting(Player player, String setting) {
        // Called from menus, so the menu opens again after the change.
        cameraSetting(player, setting, true);
    }

    void cameraSetting(Player player, String setting, boolean reopen) {
        // The camera is always the main-hand item on this path.
        cameraSetting(player, player.getInventory().getItemInMainHand(), setting, reopen);
    }

    void cameraSetting(Player player, ItemStack camera, String setting, boolean reopen) {
        // Album and gallery choices open views and work without a camera in hand.
        if (setting.equals("album")) {
            openAlbum(player, 0);
            return;
        }
        if (setting.equals("gallery")) {
            if (galleryOn(player)) {
                openGallery(player, 0, preference(player, "gallery-top", false), null, null);
            }
            return;
        }
        // Closing the inventory first keeps the menu from staying open without a camera.
        if (!isCamera(camera)) {
            player.closeInventory();
            lang.send(player, "hold-camera");
            return;
        }
        // Settings have the form key:value, split at the first colon; for example format:2x1 gives
        // format and 2x1.
        String[] parts = setting.split(":", 2);
        if (parts[0].equals("timer")) {
            int seconds;
            try {
                // A value that is not a number is ignored silently, as if nothing was clicked.
                seconds = Integer.parseInt(parts[1]);
            } catch (NumberFormatException wrong) {
                return;
            }
            // Only offered countdowns are stored, so menu data from an older configuration cannot
            // set another value.
            if (!timers.contains(seconds)) {
                return;
            }
            core.compat().platform().editMeta(camera, meta -> meta.getPersistentDataContainer().set(timerKey, PersistentDataType.INTEGER, seconds));
        } else {
            // Every kind of setting is checked against the current offer; a refused value maps to
            // null and nothing is stored.
            NamespacedKey key = switch (parts[0]) {
                case "style" -> Style.parse(parts[1]) != null && styles.contains(Style.parse(parts[1]))
                        ? styleKey : null;
                case "frame" -> Style.Frame.parse(parts[1]) != null
                        && frames.contains(Style.Frame.parse(parts[1])) ? frameKey : null;
                // A format must be offered and allowed to this player, the same test
                // effectiveFormat applies when shooting.
                case "format" -> formats.contains(parts[1]) && mayUse(player, parts[1])
                        ? formatKey : null;
                case "quality" -> Quality.parse(parts[1]) != null
                        && qualities.contains(Quality.parse(parts[1])) ? qualityKey : null;
                default -> null;
            };
            if (key == null) {
                return;
            }
            // Stores the value exactly as received, which is safe only because the switch above
            // has just checked it.
            core.compat().platform().editMeta(camera, meta -> meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, parts[1]));
        }
        // Lore, a click sound and optionally the reopened menu confirm the change to the player.
        describe(camera, player);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
        if (reopen) {
            openCameraMenu(player);
        }
    }

    /** The configured swap-hands shortcut for opening the camera menu. */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        // Cancelled events are ignored, and the shortcut needs the server setting, the player's
        // swap-menu preference and a camera in the main hand.
        if (!menuKey || !preference(event.getPlayer(), "swap-menu", true)
                || !isCamera(event.getPlayer().getInventory().getItemInMainHand())) {
            return;
        }
        if (!event.getPlayer().hasPermission("vystormsnapshot.use")) {
            return;
        }
        // Cancelling keeps the items where they are, since the key only opens the menu here.
        event.setCancelled(true);
        openCameraMenu(event.getPlayer());
    }

    /** Whether the item is a camera of this plugin. */
    boolean isCamera(ItemStack item) {
        // Only the marker byte counts, so renaming the item or changing its material does not
        // change the result.
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer()
                .has(cameraKey, PersistentDataType.BYTE);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The recipe book lists the camera only while crafting is switched on.
        if (on(Feature.CRAFTABLE)) {
            event.getPlayer().discoverRecipe(recipeKey);
        }
        if (playerSkins) {
            assets.request(event.getPlayer());
        }
        Player joined = event.getPlayer();
        // The flag survives quits, so a countdown cut short by leaving is reported on the next
        // join and cleared.
        if (preference(joined, "timer-pending", false)) {
            preference(joined, "timer-pending", false, false);
            lang.send(joined, "timer-cancelled");
        }
        // Prints and film refunds left for the player, for example by finished deliveries while
        // offline, are handed over at once.
        collectPrints(joined);
        // Contest experience won while offline is paid out once here.
        int prize = contest.claimXp(joined.getUniqueId());
        if (prize > 0) {
            joined.giveExp(prize);
        }
        // Hand over waiting postcards a few seconds after joining.
        if (postcards != null && postcardsEnabled() && !postcards.inboxOnly(joined.getUniqueId())
                && postcards.pending(joined.getUniqueId()) > 0) {
            // Waits 60 ticks, about three seconds, and checks the player is still online before
            // delivering.
            Bukkit.getScheduler().runTaskLater(host, () -> {
                if (joined.isOnline()) {
                    collectPostcards(joined, false);
                }
            }, 60L);
        }
    }

    /** Whether the postcard feature is available at all. */
    private boolean postcardsEnabled() {
        // Needs both the switch and the raw configuration path, each defaulting to on.
        return on(Feature.POSTCARDS) && host.getConfig().getBoolean(Feature.POSTCARDS.path, true);
    }

    /** Send a photo, from text chat (optional free text). */
    void postcard(Player sender, String to, String greeting) {
        if (!postcardsEnabled()) {
            lang.send(sender, "feature-off");
            return;
        }
        ItemStack held = sender.getInventory().getItemInMainHand();
        // The held item must be a map this plugin recorded in the album.
        if (!(held.getItemMeta() instanceof MapMeta meta
                && meta.hasMapView() && meta.getMapView() != null
                && album.entry(meta.getMapView().getId()) != null)) {
            lang.send(sender, "postcard.no-photo");
            return;
        }
        send(sender, postcard(sender, meta.getMapView().getId(), byName(to), to, greeting));
    }

    /** Resolves a name (chat path); null for blank input. */
    OfflinePlayer byName(String name) {
        // Only names the server has cached resolve, so no lookup is made for unknown names.
        return name == null || name.isBlank() ? null
                : core.compat().platform().getOfflinePlayerIfCached(name.strip());
    }

    /** Resolves a runtime player identity without using names as keys. */
    OfflinePlayer byId(UUID id) {
        // A UUID always resolves to an OfflinePlayer object, even one that never joined.
        return id == null ? null : Bukkit.getOfflinePlayer(id);
    }

    /** Whether this sender may send a photo at all. */
    boolean postcardsOn(Player player) {
        return postcardsEnabled()
                && player.hasPermission("vystormsnapshot.postcard");
    }

    /**
     * Sends a photo to an already resolved player; shared by the chat command,
     * the chest menu and the panels.
     */
    Msg postcard(Player sender, int map, OfflinePlayer target, String to, String greeting) {
        // Checks run from cheap to costly and stop at the first failure, so nothing is stored for
        // a refused card.
        if (!postcardsEnabled()) {
            return new Msg(false, "feature-off");
        }
        if (album.entry(map) == null) {
            return new Msg(false, "postcard.no-photo");
        }
        // Resolves to unknown when the target has never played here and is not online, which also
        // catches mistyped names.
        if (target == null || !target.hasPlayedBefore() && !target.isOnline()) {
            return new Msg(false, "postcard.unknown", "player", to == null ? "?" : to);
        }
        if (target.getUniqueId().equals(sender.getUniqueId())) {
            return new Msg(false, "postcard.self");
        }
        if (postcards.blocked(target.getUniqueId(), sender.getUniqueId())) {
            return new Msg(false, "postcard-blocked");
        }
        // clean returns null for text that is too long, reported with the MAX_TEXT limit.
        String text = Postcards.clean(greeting);
        if (text == null) {
            return new Msg(false, "postcard.too-long", "max", Postcards.MAX_TEXT);
        }
        long now = System.currentTimeMillis();
        // The daily limit is clamped to 1..1000; administrators are not limited.
        int perDay = Math.clamp(host.getConfig().getInt("postcards.per-day", 10), 1, 1000);
        if (!sender.hasPermission("vystormsnapshot.admin")
                && !postcards.mayBeSent(sender.getUniqueId(), now, perDay)) {
            return new Msg(false, "postcard-limit-time", "max", perDay,
                    "minutes", postcards.minutesUntilAllowed(sender.getUniqueId(), now, perDay));
        }
        // The card refers to the first map of the photo's set, so multi-map photos travel as a
        // whole.
        Postcards.Card card = new Postcards.Card(album.set(map).getFirst(), sender.getUniqueId(),
                sender.getName(), text, now);
        Player online = target.getPlayer();
        // A mailbox already holding MAX_PENDING waiting cards refuses more.
        if (postcards.pending(target.getUniqueId()) >= Postcards.MAX_PENDING) {
            return new Msg(false, "postcard.mailbox-full", "player", target.getName());
        }
        // The card is stored before any delivery attempt, so a failed hand-over still leaves it
        // waiting.
        if (!postcards.keep(target.getUniqueId(), card, true)) {
            return new Msg(false, "storage-error");
        }
        // Online recipients with automatic delivery get it at once and announced; otherwise they
        // see the waiting count, and offline players get a Core inbox message.
        if (online == null || postcards.inboxOnly(target.getUniqueId())
                || !deliver(online, card, true, true)) {
            if (online != null) {
                // The card stays waiting in the mailbox.
                lang.send(online, "postcard.waiting", "count",
                        postcards.pending(online.getUniqueId()));
            } else {
                try {
                    core.message().inbox().send(host, target.getUniqueId(),
                            "postcard.inbox", "player", sender.getName());
                } catch (RuntimeException noInbox) {
                    host.getLogger().fine("Inbox unavailable: " + noInbox);
                }
            }
        }
        // The target's current name is preferred over what was typed.
        return new Msg(true, "postcard.sent",
                "player", target.getName() == null ? to : target.getName());
    }

    /** Whether the Core player picker can be used for this menu action. */
    boolean playerPicker() {
        return CoreApi.has("player-picker");
    }

    /**
     * From the album chest: close it and ask for the recipient -- a candidate
     * list when the picker capability is available, plain names otherwise.
     * {@code back} reopens the chest view after the action or a cancelled flow.
     */
    void postcardFromChest(Player player, int map, Runnable back) {
        Album.Entry photo = album.entry(map);
        // Only the photographer may send their own photo, and only with the postcard permission
        // and feature.
        if (!postcardsOn(player) || photo == null
                || !photo.photographer().equals(player.getUniqueId())) {
            lang.send(player, "denied");
            return;
        }
        // The chest is closed first, since both the picker and the prompt need the player's
        // screen.
        player.closeInventory();
        if (playerPicker()) {
            // LinkageError covers a Core that reports the capability but lacks the classes; the
            // name prompt is then used.
            try {
                SnapshotPicks.postcardFromChest(core, this, lang, player, map, back);
                return;
            } catch (LinkageError olderCore) {
                // Picker classes missing on this Core: ask for a name instead.
                host.getLogger().fine("Player picker not available: " + olderCore);
            }
        }
        postcardByName(player, map, null, back);
    }

    /** Prompt for a recipient name (fallback path, {@code greeting} decides). */
    void postcardByName(Player player, int map, String greeting, Runnable back) {
        prompt(player, "panel.postcard-player-prompt", "",
                "/snapshot postcard PLAYER [TEXT]", name -> {
                    // A blank answer counts as backing out and reopens the caller's view.
                    if (name.isBlank()) {
                        back.run();
                    } else if (greeting == null) {
                        greetingThenSend(player, map, byName(name), name.strip(), back);
                    } else {
                        send(player, postcard(player, map, byName(name), name.strip(), greeting));
                        back.run();
                    }
                }, back);
    }

    /** Second prompt for the optional free text after a fallback recipient. */
    void greetingThenSend(Player player, int map, OfflinePlayer target, String name, Runnable back) {
        prompt(player, "panel.postcard-text-prompt", "",
                "/snapshot postcard PLAYER [TEXT]", text -> {
                    // Sends even with blank text; postcard treats the greeting through
                    // Postcards.clean.
                    send(player, postcard(player, map, target, name, text));
                    back.run();
                }, back);
    }

    /** Asks for a new caption of the player's own photo, then reopens the chest view. */
    void captionFromChest(Player player, int map, Runnable back) {
        Album.Entry photo = album.entry(map);
        // Only the photographer may recaption, and only while captions are on.
        if (!captionsOn() || photo == null
                || !photo.photographer().equals(player.getUniqueId())) {
            lang.send(player, "denied");
            return;
        }
        player.closeInventory();
        // The prompt starts with the current caption, so small edits do not need retyping.
        prompt(player, "panel.caption-prompt", photo.caption(),
                "/snapshot caption TEXT", text -> {
                    send(player, caption(player, map, text));
                    back.run();
                }, back);
    }

    /** Shared text prompt: a dialog where supported, otherwise the equivalent command is named. */
    private void prompt(Player player, String questionKey, String initial, String command,
                        Consumer<String> submit, Runnable cancel) {
        try {
            core.dialogs().prompt(host, player, lang.ref("menu-album"),
                    lang.ref(questionKey), initial == null ? "" : initial,
                    text -> {
                        // Answers may arrive after the player left or the plugin was disabled, so
                        // both callbacks check before acting.
                        if (player.isOnline() && host.isEnabled()) {
                            // A null answer becomes an empty string, so submit handlers never see
                            // null.
                            submit.accept(text == null ? "" : text);
                        }
                    }, () -> {
                        if (player.isOnline() && host.isEnabled()) {
                            cancel.run();
                        }
                    }, OfflinePlayer::isOnline);
        } catch (RuntimeException | LinkageError noDialog) {
            host.getLogger().fine("Text prompt not available: " + noDialog);
            lang.send(player, "panel.prompt-failed", "command", command);
        }
    }

    /**
     * Hands waiting postcards into free slots; silent when there are none,
     * with a clear answer when {@code manual}.
     */
    void collectPostcards(Player player, boolean manual) {
        // Automatic calls stay silent; the manual command explains why nothing happened.
        if (!postcardsEnabled()) {
            if (manual) {
                lang.send(player, "feature-off");
            }
            return;
        }
        int waiting = postcards.pending(player.getUniqueId());
        if (waiting == 0) {
            if (manual) {
                lang.send(player, "postcard.none");
            }
            return;
        }
        for (Postcards.Card card : postcards.waiting(player.getUniqueId())) {
            // Stops at the first full inventory, leaving the remaining cards waiting.
            if (player.getInventory().firstEmpty() < 0) {
                break;
            }
            deliver(player, card, true);
        }
        // Recounted after delivery. Example: 5 waiting and room for 2 gives left 3, collected 2
        // and a remaining count of 3.
        int left = waitingPostcards(player);
        if (waiting > left) {
            player.playSound(player.getLocation(), "minecraft:item.book.page_turn", 0.8f, 1.1f);
            lang.send(player, "postcard-collected", "count", waiting - left);
        }
        // The remaining count is shown when asked for, or when cards are still waiting.
        if (manual || left > 0) {
            lang.send(player, "qol.remaining", "count", left);
        }
    }

    /** Sets mailbox behaviour or a single sender block. */
    private void postcardMode(Player player, String option, String name) {
        // Needs the postcard permission as well as the feature.
        if (!postcardsOn(player)) {
            lang.send(player, "feature-off");
            return;
        }
        boolean saved;
        switch (option.toLowerCase(Locale.ROOT)) {
            // auto and inbox pick the delivery mode; inbox makes every card wait instead of being
            // handed over.
            case "auto", "inbox" ->
                saved = postcards.deliveryMode(player.getUniqueId(),
                            option.equalsIgnoreCase("inbox"));
            case "block", "unblock" -> {
                // Only cached names resolve, the same as when sending.
                OfflinePlayer target = name == null ? null
                        : core.compat().platform().getOfflinePlayerIfCached(name);
                if (target == null) {
                    lang.send(player, "unknown-player");
                    return;
                }
                saved = postcards.block(player.getUniqueId(),
                        target.getUniqueId(), option.equalsIgnoreCase("block"));
            }
            default -> {
                // Unknown options get the command usage as plain text.
                player.sendMessage("/snapshot postcards auto|inbox|block PLAYER|unblock PLAYER");
                return;
            }
        }
        if (saved) {
            // Plain confirmation with the option and the name when one was given.
            player.sendMessage("✓ " + option + (name == null ? "" : " " + name));
        } else {
            lang.send(player, "storage-error");
        }
    }

    /** Photos waiting for this player (dialog button text, panel badge). */
    int waitingPostcards(Player player) {
        return postcards.pending(player.getUniqueId());
    }

    /** Hands one player a photo as a map item carrying the message. */
    private boolean deliver(Player player, Postcards.Card card, boolean queued) {
        // Queued deliveries are acknowledged but not announced, because the collecting caller
        // sends one summary instead.
        return deliver(player, card, queued, !queued);
    }

    private boolean deliver(Player player, Postcards.Card card, boolean queued, boolean announce) {
        // No free slot means the card stays waiting.
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            return false;
        }
        // A map missing from the server cannot be delivered, so the card is left waiting.
        MapView view = Bukkit.getMap(card.map());
        if (view == null) {
            return false;
        }
        // The album icon supplies the map item and its normal lore; the sender line goes first.
        ItemStack item = Album.icon(core.compat().platform(), view, album.entry(card.map()), lang, player);
        List<Component> lore = new ArrayList<>(Optional.ofNullable(
                core.compat().platform().lore(item)).orElse(List.of()));
        lore.addFirst(lang.component(player, "postcard.lore",
                "player", card.fromName()).decoration(TextDecoration.ITALIC, false));
        if (!card.text().isEmpty()) {
            // The greeting follows directly under the sender line, in italics and quotation marks.
            lore.add(1, Component.text("„" + card.text() + "“")
                    .decoration(TextDecoration.ITALIC, true));
        }
        // Multi-map sets get a hint that the whole picture can be previewed.
        if (album.set(card.map()).size() > 1) {
            lore.add(lang.component(player, "postcard-preview"));
        }
        core.compat().platform().lore(item, lore);
        // This marker is what onUse checks before offering the sneak-right-click preview.
        core.compat().platform().editMeta(item, meta -> meta.getPersistentDataContainer().set(new NamespacedKey(host, "postcard"), PersistentDataType.BYTE, (byte) 1));
        player.getInventory().setItem(slot, item);
        // The acknowledgement must be stored; otherwise the item is removed again so the card is
        // neither lost nor doubled.
        if (queued && !postcards.acknowledge(player.getUniqueId(), card)) {
            // Not recorded as delivered: take the item back so the card stays waiting.
            player.getInventory().setItem(slot, null);
            return false;
        }
        if (!announce) {
            return true;
        }
        lang.send(player, card.text().isEmpty() ? "postcard.received" : "postcard.received-text",
                "player", card.fromName(), "text", card.text());
        player.playSound(player.getLocation(), "minecraft:item.book.page_turn", 0.8f, 1.1f);
        return true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A queued photo is dropped on quit, so the queue never holds players who left.
        queue.remove(event.getPlayer().getUniqueId());
        formatWarnings.remove(event.getPlayer().getUniqueId());
        // Removing the reservation makes a running countdown cancel itself on its next tick; the
        // timer-pending flag stays for the join message.
        timerRunning.remove(event.getPlayer().getUniqueId());
        assets.forget(event.getPlayer().getUniqueId());
        textureHinted.remove(event.getPlayer().getUniqueId());
    }

    /** Subscribes the camera handlers to Core's shared event stages. */
    void handleSharedEvents(EventStages stages) {
        // Camera clicks, slot changes and crafting previews come through Core's ACT stage rather
        // than Bukkit's own registration.
        stages.handle(host, PlayerInteractEvent.class, EventStage.ACT, true, this::onUse);
        stages.handle(host, PlayerItemHeldEvent.class, EventStage.ACT, this::onEquip);
        stages.handle(host, PrepareItemCraftEvent.class, EventStage.ACT, this::onCraft);
    }

    /** Camera clicks, and sneak-right-click previews of postcards. */
    public void onUse(PlayerInteractEvent event) {
        // With the camera feature off, cameras and postcard previews both do nothing.
        if (!on(Feature.CAMERA)) {
            return;
        }
        // The interact event also fires for the off hand; only the main-hand call is handled, so
        // one click acts once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        // Sneak-right-clicking a map marked as a postcard opens the preview instead of the normal
        // map action.
        if (held != null && held.getType() == Material.FILLED_MAP
                && event.getPlayer().isSneaking()
                && (event.getAction() == Action.RIGHT_CLICK_AIR
                        || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && held.getItemMeta() instanceof MapMeta meta
                && (meta.getMapView() != null && meta.getPersistentDataContainer().has(new NamespacedKey(host, "postcard"), PersistentDataType.BYTE))) {
            event.setCancelled(true);
            preview(event.getPlayer(), meta.getMapView().getId(),
                    who -> who.isOnline() && postcardsEnabled(), () -> { });
            return;
        }
        if (!isCamera(held)) {
            return;
        }
        Action action = event.getAction();
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean right = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        // With the menu on, sneak-right-click always opens it, so on a right-click trigger a
        // sneaking player never shoots.
        if (right && event.getPlayer().isSneaking() && on(Feature.CAMERA_MENU)) {
            event.setCancelled(true);
            if (!event.getPlayer().hasPermission("vystormsnapshot.use")) {
                lang.send(event.getPlayer(), "denied");
                return;
            }
            openCameraMenu(event.getPlayer());
            return;
        }
        // Only the configured trigger shoots; other clicks keep their normal game effect.
        if (leftClick ? !left : !right) {
            return;
        }
        // The flags decide whether photos are allowed at this place; a refusal leaves the event
        // untouched.
        if (!flags.mayTakePhoto(event.getPlayer())) {
            return;
        }
        // The click is cancelled so the camera item's own use does not also happen.
        event.setCancelled(true);
        shoot(event.getPlayer());
    }

    /** One click starts exactly one exposure; long work continues off the click handler. */
    private void shoot(Player player) {
        // Normal clicks never accept a temporary photo without asking first.
        shoot(player, false);
    }

    private void shoot(Player player, boolean acceptsTemporary) {
        if (!player.hasPermission("vystormsnapshot.use")) {
            lang.send(player, "denied");
            return;
        }
        // A click while queued or counting down ends that photo. Short-circuiting means the timer
        // is only checked when the player was not queued.
        if (queue.remove(player.getUniqueId()) == null
                && timerRunning.remove(player.getUniqueId()) == null) {
            long now = System.currentTimeMillis();
            Long last = lastShot.get(player.getUniqueId());
            // Example: 1200 ms left shows (1200 + 999) / 1000 = 2 seconds, rounding up so the
            // player never sees 0.
            if (last != null && now - last < cooldownMillis) {
                core.compat().platform().sendActionBar(player, lang
                        .component(player, "cooldown",
                                "seconds", Long.toString(
                                        (cooldownMillis - (now - last) + 999) / 1000)));
                return;
            }
            // All slots busy: queue the click with the player's world; it only
            // runs later if the player is still in that world.
            if (jobs.size() + timerRunning.size() >= maxJobs) {
                // At most four waiters per slot; example: with three slots the twelfth waiter is
                // the last accepted.
                if (queue.size() >= maxJobs * 4) {
                    lang.send(player, "busy");
                    return;
                }
                queue.put(player.getUniqueId(), player.getWorld().getUID());
                lang.send(player, "photo-queued", "position", queue.size());
                return;
            }
            // Validate before recording the cooldown: a refused camera option must not
            // lock the player out of their next photo.
            ItemStack held = player.getInventory().getItemInMainHand();
            String effective = effectiveFormat(player, held);
            String requested = formatOf(held);
            // put returns the previous warning. Example: requesting 3x3 without permission warns
            // the first time; the next click finds 3x3 already stored and shoots as 1x1.
            if (!effective.equals(requested) && !requested.equals(
                    formatWarnings.put(player.getUniqueId(), requested))) {
                describe(held, player);
                lang.send(player, "format-fallback", "format", effective);
                return;
            }
            // A camera that is allowed again clears the warning, so a later refusal warns afresh.
            if (effective.equals(requested)) {
                formatWarnings.remove(player.getUniqueId());
            }
            int[] format = Format.parse(effective);
            // One film per map; example 2x1 costs 2.
            int cost = format[0] * format[1];
            boolean free = film == null || player.getGameMode() == GameMode.CREATIVE;
            // Checks film before anything is recorded, so a player without film keeps no cooldown.
            if (!free && !player.getInventory().containsAtLeast(new ItemStack(film), cost)) {
                shortage(player, cost);
                return;
            }
            // Without saved photos, a paid exposure would be lost on restart, so the player
            // confirms first; creative or film-free shots skip this.
            if (!on(Feature.SAVED_PHOTOS) && !acceptsTemporary && !free) {
                core.dialogs().confirm(host, player,
                        lang.ref("photo-name"),
                        lang.plain(player, "temporary-photo"), () -> {
                            // The camera and the flags are checked again because the player may
                            // have moved or switched items while the dialog was open.
                            if (isCamera(player.getInventory()
                                    .getItemInMainHand())
                                    && flags.mayTakePhoto(player)) {
                                shoot(player, true);
                            }
                        }, () -> { }, who -> who.isOnline() && on(Feature.CAMERA));
                return;
            }
            // Recorded only after every refusal above, so the cooldown starts only for photos that
            // actually start.
            lastShot.put(player.getUniqueId(), now);
            int timer = timerOf(player.getInventory().getItemInMainHand());
            if (timer > 0) {
                // The countdown keeps its own copy of the camera and position, and captures when
                // it ends.
                startTimer(player, timer, format);
                return;
            }
            capture(player, player.getEyeLocation(),
                    player.getInventory().getItemInMainHand(), format, false);
        } else {
            // A click while queued or counting down cancels that photo.
            preference(player, "timer-pending", false, false);
            lang.send(player, "timer-cancelled");
            // The cancelled photo does not count towards the cooldown.
            lastShot.remove(player.getUniqueId());
        }
    }

    /**
     * Counts down and then shoots from the eye position where the timer
     * started; leaving that world or going offline cancels.
     */
    private void startTimer(Player player, int seconds, int[] format) {
        // Each countdown is owned by a fresh reservation object; a newer timer or a cancel
        // replaces or removes it, and the running task notices on its next tick.
        UUID id = player.getUniqueId();
        Location eye = player.getEyeLocation();
        // A clone, so the settings at start are used even if the player changes or drops the item.
        ItemStack camera = player.getInventory().getItemInMainHand().clone();
        Object reservation = new Object();
        timerRunning.put(id, reservation);
        // Persisted so a quit mid-countdown is reported on the next join.
        preference(player, "timer-pending", true, false);
        // A one-element array, because the lambda must change the remaining count.
        int[] left = {seconds};
        core.compat().platform().sendActionBar(player, lang
                .component(player, "timer-countdown",
                        "seconds", Integer.toString(left[0])));
        player.playSound(eye, Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, 1.6f);
        // Ticks every 20 game ticks, about once a second, starting one second after the first
        // beep.
        Bukkit.getScheduler().runTaskTimer(host, task -> {
            // Cancelled, or replaced by a newer timer.
            if (timerRunning.get(id) != reservation) {
                task.cancel();
                return;
            }
            // Example: a 3-second timer shows 3, then 2 and 1 with the higher final beeps, and
            // captures when the count reaches 0.
            left[0]--;
            Player now = Bukkit.getPlayer(id);
            // Leaving the server or the starting world cancels the photo.
            if (now == null || !now.getWorld().equals(eye.getWorld())) {
                timerRunning.remove(id);
                task.cancel();
                if (now != null) {
                    preference(now, "timer-pending", false, false);
                    lang.send(now, "timer-cancelled");
                }
                return;
            }
            if (left[0] > 0) {
                core.compat().platform().sendActionBar(now, lang
                        .component(now, "timer-countdown",
                                "seconds", Integer.toString(left[0])));
                now.playSound(eye, Sound.BLOCK_NOTE_BLOCK_HAT,
                        0.8f, left[0] <= 2 ? 2.0f : 1.6f);
                return;
            }
            // The slot is freed before capture, which then adds the job to jobs.
            timerRunning.remove(id);
            task.cancel();
            preference(now, "timer-pending", false, false);
            // Switches, permission and flags are checked again, since any of them may have changed
            // during the countdown.
            if (!on(Feature.CAMERA) || !now.hasPermission("vystormsnapshot.use")
                    || !flags.mayTakePhoto(now)) {
                lang.send(now, "timer-cancelled");
                return;
            }
            // Shoots from the eye position where the countdown began, with the cloned camera.
            capture(now, eye, camera, format, true);
        }, 20L, 20L);
    }

    /**
     * Pays, picks lens and lighting, and queues the render; the finished pixels go to deliver.
     */
    private void capture(Player player, Location eye, ItemStack camera, int[] format, boolean timed) {
        int cost = format[0] * format[1];
        UUID ticket;
        // Film is checked again because a countdown may have passed since shoot looked.
        if (film != null && player.getGameMode() != GameMode.CREATIVE) {
            ItemStack payment = new ItemStack(film, cost);
            if (!player.getInventory().containsAtLeast(payment, cost)) {
                shortage(player, cost);
                return;
            }
            try {
                // A pickup ticket is reserved before film is removed; if reserving fails, nothing
                // has been taken.
                ticket = pickup.reserve(player.getUniqueId(), film.name(), cost);
            } catch (IOException failure) {
                pickupError(player, failure);
                return;
            }
            // The reserved ticket lets finishDelivery refund the film through pickup when saving
            // fails.
            player.getInventory().removeItem(payment);
        } else {
            ticket = null;
        }
        boolean zoomed = false;
        // Timed shots never zoom, since the player no longer holds the camera to the eye.
        if (!timed && on(Feature.TELEPHOTO)) {
            // Zoomed while looking through a spyglass; older APIs lack these methods.
            try {
                ItemStack active = player.getItemInUse();
                // Zoomed only while the hand is raised with a spyglass in use.
                zoomed = player.isHandRaised() && active != null && active.getType() == Material.SPYGLASS;
            } catch (LinkageError olderApi) {
                zoomed = false;
            }
        }
        double angle = zoomed ? zoomFov : fov;
        // A selfie needs the feature and either the selfie-mode preference or sneaking with
        // sneak-selfie on; timed shots never turn.
        boolean turned = !timed && selfie && (preference(player, "selfie-mode", false)
                || player.isSneaking() && preference(player, "sneak-selfie", true));
        Location cameraAt = eye.clone();
        if (turned) {
            cameraAt = Format.selfie(eye);
        }
        // The block the camera is *in*: low light reads straight off it,
        // without a ray trace.
        boolean dark = eye.getBlock().getLightLevel() < 8;
        // The flash only lights the scene in darkness; flashRange is 0 when the feature is off.
        double flashUsed = dark ? flashRange : 0;
        if (on(Feature.SHUTTER_SOUND)) {
            eye.getWorld().playSound(eye, Sound.BLOCK_IRON_TRAPDOOR_CLOSE, 0.8f, 1.8f);
        }
        // Just in front of the lens; coloured FLASH where supported, plain FLASH otherwise.
        Location flash = eye.clone().add(eye.getDirection().multiply(0.6));
        if (flashUsed > 0) {
            try {
                // Versions that refuse a colour for FLASH throw IllegalArgumentException, and the
                // plain particle is used instead.
                eye.getWorld().spawnParticle(Particle.FLASH, flash, 1, 0, 0, 0, 0, Color.WHITE);
            } catch (IllegalArgumentException noColour) {
                eye.getWorld().spawnParticle(Particle.FLASH, flash, 1, 0, 0, 0, 0);
            }
        }
        // Identity, name and world are copied now, because the player may be offline when the
        // render finishes.
        UUID photographer = player.getUniqueId();
        String name = player.getName();
        String world = eye.getWorld().getName();
        // Block coordinates and facing, when location display is on.
        String where = showLocation ? eye.getBlockX() + " " + eye.getBlockY()
                + " " + eye.getBlockZ() + " · " + Format.facing(eye.getYaw()) : "";
        int tilesX = format[0];
        int tilesY = format[1];
        Quality chosen = qualityOf(camera);
        // Example: a 2x2 photo asks for 4 x 16 384 = 65 536 pixels; if the chosen level exceeds
        // maxSamples, fitting returns a cheaper one.
        Quality quality = Quality.fitting(chosen,
                (long) tilesX * tilesY * 128L * 128L, maxSamples);
        // Selfies and timed shots pass null instead of the player as the second argument;
        // everything else comes from the camera and the current configuration.
        PhotoJob job = dithered(new PhotoJob(cameraAt, turned || timed ? null : player,
                player, angle, distance, tilesX, tilesY, flashUsed,
                styleOf(camera), frameOf(camera), blockTextures,
                playerSkins ? assets : null, quality,
                pixels -> deliver(ticket, photographer, name, world, where,
                        pixels, tilesX, tilesY)));
        jobs.add(job);
        // Registers the job for progress messages in the action bar.
        developingPlayers.put(job, photographer);
        // When the quality was lowered, the message names the level actually used.
        core.compat().platform().sendActionBar(player, quality == chosen
                ? lang.component(player, "developing")
                : lang.component(player, "developing-lowered",
                        "quality", lang.plain(player, "quality-" + quality.id)));
        // Photos still develop on missing textures; say where the pack belongs.
        textureHint(player);
    }

    /** The larger-photo format stored on the camera. */
    String formatOf(ItemStack camera) {
        // Non-camera items and cameras without a stored format count as 1x1.
        if (camera == null || !camera.hasItemMeta()) {
            return "1x1";
        }
        return camera.getItemMeta().getPersistentDataContainer()
                .getOrDefault(formatKey, PersistentDataType.STRING, "1x1");
    }

    /** Sets the held camera's format; without a valid one lists the options. */
    void setFormat(Player player, String[] args) {
        // Changing the format needs BIG_PHOTOS, since otherwise only 1x1 is offered.
        if (off(player, Feature.BIG_PHOTOS)) {
            return;
        }
        ItemStack camera = player.getInventory().getItemInMainHand();
        if (!isCamera(camera)) {
            lang.send(player, "hold-camera");
            return;
        }
        // Missing or refused formats list the allowed ones instead.
        if (args.length < 2 || !formats(player).contains(args[1].toLowerCase(Locale.ROOT))) {
            lang.send(player, "usage-format", "formats", String.join(", ", formats(player)));
            return;
        }
        // Lowercased so it matches the names in formats.
        String chosen = args[1].toLowerCase(Locale.ROOT);
        core.compat().platform().editMeta(camera,
                meta -> meta.getPersistentDataContainer()
                        .set(formatKey, PersistentDataType.STRING, chosen));
        describe(camera, player);
        int[] size = Format.parse(chosen);
        // The confirmation tells how many maps the format uses, which is also its film cost.
        lang.send(player, "format-set", "format", chosen, "maps", Integer.toString(size[0] * size[1]));
    }

    /** The album menu; hands over waiting prints first. */
    void openAlbum(Player player, int page) {
        // Collecting prints first means new ones appear in the player's inventory as the album
        // opens.
        if (on(Feature.ALBUM)) {
            collectPrints(player);
        }
        openAlbum(player, page, null);
    }

    /** The album narrowed to one world. */
    void openAlbum(Player player, int page, String world) {
        openAlbum(player, page, world, null);
    }

    /** The album narrowed by world and/or a search query. */
    void openAlbum(Player player, int page, String world, String query) {
        // Searching also needs the album itself.
        if (query != null ? off(player, Feature.SEARCH) || needs(player, Feature.ALBUM)
                : off(player, Feature.ALBUM)) {
            return;
        }
        if (openPanel(player, "album", page, world, query, null, null, false)) {
            return;
        }
        openAlbumChest(player, page, world, query);
    }

    /** The reader's own exposures, for the shot history. */
    List<Album.Entry> ownShots(Player player) {
        // Null filters return every shot of the reader.
        return album.shots(player.getUniqueId(), null, null);
    }

    /**
     * Shows a photo set as coloured text in a dialog; {@code back} reopens
     * the caller's menu.
     */
    void preview(Player player, int map, Predicate<Player> access,
                 Runnable back) {
        // The access test runs now and again before the dialog opens, since the preview is built
        // off the main thread.
        if (!access.test(player)) {
            return;
        }
        Album.Entry photo = album.entry(map);
        List<Integer> ids = album.set(map);
        // The set is laid out width maps across when that divides the count evenly; example 6 maps
        // of width 3 gives 3 across, otherwise all maps form one row.
        int across = photo != null && photo.width() > 0
                && ids.size() % photo.width() == 0 ? photo.width() : ids.size();
        // The image is built on the background runner; false means it is busy and the player is
        // told so.
        if (!assets.background(() -> {
            try {
                int[][] image = store.preview(ids, across);
                TextComponent.Builder body = Component.text();
                // Each pixel becomes one coloured block character, and rows are separated by
                // newlines.
                for (int y = 0; y < image.length; y++) {
                    if (y > 0) {
                        body.append(Component.newline());
                    }
                    for (int rgb : image[y]) {
                        body.append(Component.text("█", TextColor.color(rgb)));
                    }
                }
                // Dialogs are opened on the main thread.
                Bukkit.getScheduler().runTask(host, () -> {
                    if (player.isOnline() && access.test(player)) {
                        DialogButton button = new DialogButton(
                                lang.component(player, "collections.back"),
                                (who, response) -> back.run());
                        core.dialogs().open(host, player, new DialogRequest(
                                lang.component(player, "photo-name"),
                                List.of(DialogBody.plainMessage(body.build(), 400)),
                                List.of(), List.of(button), access, back));
                    }
                });
            } catch (IOException failure) {
                // A missing or unreadable tile file is reported with the requested map id.
                Bukkit.getScheduler().runTask(host, () -> {
                    if (player.isOnline()) {
                        lang.send(player, "missing-tile", "map", map);
                    }
                });
            }
        })) {
            lang.send(player, "busy");
        }
    }

    /** Reopens the tile selector behind a details view. */
    void tiles(Player player, int map, int page, Runnable back) {
        album.tiles(this, lang, player, map, page, back);
    }

    void openAlbumChest(Player player, int page, String world, String query) {
        // Gallery, postcard and caption actions appear only when available to this reader; prices
        // use the same film formula as cameras.
        Inventory inventory = album.menu(lang, player, page,
                galleryOn(player) ? gallery : null, world, query, postcardsOn(player), captionsOn(),
                amount -> price(player, amount));
        album.footer(inventory, this, lang, player);
        player.openInventory(inventory);
    }

    /** The hub on a current Core, the community directory on an older one. */
    void openHub(Player player) {
        // An older Core without the hub opens the community directory instead.
        try {
            core.gui().hub().open(player, null);
        } catch (LinkageError olderCore) {
            community(player);
        }
    }

    /** Photos, postcards, contests: the community corner menu. */
    void community(Player player) {
        core.gui().openDirectory(player, 0, MenuCategory.COMMUNITY.group());
    }

    /** The world picker for chest viewers. */
    void pickAlbumWorld(Player player, String query, Runnable back) {
        // Shown only while the album is on.
        if (!off(player, Feature.ALBUM)) {
            album.worldPicker(this, lang, player, query, back, 0);
        }
    }

    /**
     * One prompt, one search: the entered text becomes the query of the next
     * album view. Without the dialog capability the player gets the typed
     * command to use the search by hand.
     */
    void searchAlbum(Player player, String world, String query, Runnable back) {
        if (off(player, Feature.SEARCH)) {
            return;
        }
        // The prompt starts with the current query; a blank answer clears the search and opens
        // page 0.
        prompt(player, "panel.search", query, "/snapshot search TEXT",
                text -> openAlbum(player, 0, world,
                        text.isBlank() ? null : text.strip()), back);
    }

    /** Worlds the reader has photos in. */
    List<String> albumWorlds(Player player) {
        return album.worlds(player.getUniqueId());
    }

    /** Whether the gallery is switched on and readable for this reader. */
    boolean galleryOn(Player player) {
        // A gallery whose file failed to read counts as off.
        return galleryEnabled && gallery.broken() == null
                && player.hasPermission("vystormsnapshot.gallery");
    }

    /** Whether the gallery's own print option is enabled. */
    boolean galleryPrints() { return galleryPrints; }

    /** An album entry by its map id. */
    Album.Entry albumEntry(int map) { return album.entry(map); }

    /** The whole set a map belongs to. */
    List<Integer> photoSet(int map) { return album.set(map); }

    /** The wall of fame, as a panel when available. */
    void openGallery(Player player, int page, boolean topRated, UUID onlyPhotographer,
                     String onlyName) {
        // The panel gets the same filters as the chest.
        if (openPanel(player, "gallery", page, null, null, onlyPhotographer, onlyName, topRated)) {
            return;
        }
        openGalleryChest(player, page, topRated, onlyPhotographer, onlyName);
    }

    /** The chest variant; a broken gallery file is reported instead. */
    void openGalleryChest(Player player, int page, boolean topRated, UUID onlyPhotographer,
                          String onlyName) {
        // A broken file is reported before the disabled and permission checks, and moderators see
        // the file name variant.
        if (galleryEnabled && gallery.broken() != null
                && player.hasPermission("vystormsnapshot.gallery")) {
            lang.send(player, player.hasPermission("vystormsnapshot.gallery.moderate")
                    ? "gallery-broken-admin" : "gallery-broken", "file", gallery.broken());
            return;
        }
        if (!galleryEnabled) {
            lang.send(player, "feature-off");
            return;
        }
        if (!galleryOn(player)) {
            lang.send(player, "denied");
            return;
        }
        player.openInventory(gallery.menu(this, lang, player, page, topRated,
                onlyPhotographer, onlyName));
    }

    /** Publishes the player's own photo set in the gallery. */
    void publish(Player player, int map) {
        // Publishing works on the first map of the set, so any tile of a multi-map photo publishes
        // the whole.
        int first = album.set(map).getFirst();
        Album.Entry entry = album.entry(first);
        // Only the photographer may publish, and only while the gallery is readable for them.
        if (entry == null || !entry.photographer().equals(player.getUniqueId())
                || !galleryOn(player)) {
            return;
        }
        // Publishing twice changes nothing.
        if (gallery.shown(first)) {
            return;
        }
        // A held photo stays unpublished, and the player is told the reason.
        if (gallery.hold(first) != null) {
            lang.send(player, "gallery-held", "reason", gallery.hold(first));
            return;
        }
        // With a limit of 20 the twenty-first photo is refused; a limit of 0 never refuses.
        if (galleryMax > 0 && gallery.count(player.getUniqueId()) >= galleryMax) {
            core.compat().platform().sendActionBar(player, lang
                    .component(player, "gallery-full", "max", Integer.toString(galleryMax)));
            return;
        }
        // Records the date as an ISO date and the time in milliseconds.
        gallery.publish(first, player.getUniqueId(), player.getName(),
                LocalDate.now().toString(), System.currentTimeMillis());
        core.compat().platform().sendActionBar(player,
                lang.component(player, "gallery-published"));
        player.playSound(player.getLocation(),
                Sound.ENTITY_ITEM_FRAME_ADD_ITEM, 0.8f, 1.2f);
    }

    /** Album chest switch: publish when absent, and confirm only destructive removal. */
    void chestPublish(Player player, int map, Runnable back) {
        int first = album.set(map).getFirst();
        // Removal always goes through confirmation, while publishing happens at once.
        if (gallery.shown(first)) {
            confirmUnpublish(player, first, back);
        } else {
            publish(player, first);
            back.run();
        }
    }

    /** Removal from the gallery loses its likes and is never one click. */
    void confirmUnpublish(Player player, int map, Runnable back) {
        Gallery.Exhibit shown = gallery.exhibit(map);
        // Only the photographer or a gallery moderator may remove an exhibit.
        if (shown == null || !galleryOn(player)
                || !shown.photographer.equals(player.getUniqueId())
                        && !player.hasPermission("vystormsnapshot.gallery.moderate")) {
            return;
        }
        // The like count is shown in the question and compared again on confirm.
        int likes = shown.likes.size();
        core.dialogs().confirm(host, player, lang.ref("panel.unpublish"),
                lang.plain(player, "qol.lose-likes", "count", likes), () -> {
                    // Cancels silently when the exhibit was replaced or removed meanwhile;
                    // identity comparison catches re-publishing.
                    if (!galleryOn(player) || gallery.exhibit(map) != shown) {
                        back.run();
                        return;
                    }
                    // New likes arrived while the dialog was open, so the question is asked again
                    // with the new count.
                    if (shown.likes.size() != likes) {
                        confirmUnpublish(player, map, back);
                        return;
                    }
                    unpublish(player, map);
                    back.run();
                }, back, this::galleryOn);
    }

    void unpublish(Player player, int map) {
        Gallery.Exhibit exhibit = gallery.exhibit(map);
        if (exhibit == null) {
            return;
        }
        // Moderators removing someone else's photo must give a reason.
        if (!exhibit.photographer.equals(player.getUniqueId())) {
            if (!player.hasPermission("vystormsnapshot.gallery.moderate")) {
                return;
            }
            // Taking down someone else's photo needs a stated reason.
            prompt(player, "moderation-reason", "", "",
                    reason -> {
                        // The reason must be valid text of up to 120 characters; exhibit identity
                        // and permission are checked again when the answer arrives.
                        if (PhotoCollections.validText(reason, 120)
                                && gallery.exhibit(map) == exhibit
                                && player.hasPermission("vystormsnapshot.gallery.moderate")) {
                            // The contest entry is withdrawn before the moderation is recorded;
                            // the photographer then gets an inbox note with the map id.
                            if (contest.withdraw(map)
                                    && gallery.moderate(map, reason.strip())) {
                                core.message().inbox().send(host, exhibit.photographer,
                                        "photo-removed", "map", map);
                                lang.send(player, "gallery-taken-down");
                            } else {
                                lang.send(player, "storage-error");
                            }
                        }
                    }, () -> { });
            return;
        }
        // Own removals also withdraw a contest entry for this map, and stop if that fails.
        boolean entered = contest != null && contest.entries().stream()
                .anyMatch(e -> e.map == map);
        if (entered && !contest.withdraw(map)) {
            lang.send(player, "storage-error");
            return;
        }
        // The exhibit and its likes are dropped.
        gallery.remove(map);
        if (entered) {
            lang.send(player, "entry-withdrawn", "map", map);
        }
        core.compat().platform().sendActionBar(player,
                lang.component(player, "gallery-taken-down"));
    }

    /** Whether the contest is switched on. */
    boolean contestEnabled() {
        // Needs both the switch and the raw configuration path, each defaulting to on.
        return on(Feature.CONTEST) && host.getConfig().getBoolean(Feature.CONTEST.path, true);
    }

    /** Whether a contest is currently running. */
    boolean activeContest() {
        // The contest must be switched on and running at the current time.
        return contestEnabled() && contest.running(System.currentTimeMillis());
    }

    /** The command description, or the running round's theme and remaining time. */
    String contestTitle(CommandSender sender) {
        // Without a theme there is no contest, and the command description is shown.
        if (contest.theme() == null) {
            return lang.plain(sender, "commands.snapshot.sub.contest.description");
        }
        // Rounds up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2.
        long minutes = Math.max(0, (contest.ends() - System.currentTimeMillis() + 59_999) / 60_000);
        return lang.plain(sender, "contest.title",
                "theme", contest.theme(), "time", duration(minutes));
    }

    /** A short duration for labels and announcements. */
    static String duration(long minutes) {
        // Example: 125 gives 2 h 5 min, 120 gives 2 h, and 45 gives 45 min.
        long h = minutes / 60;
        long m = minutes % 60;
        return h > 0 ? h + " h" + (m > 0 ? " " + m + " min" : "") : m + " min";
    }

    /** Opens the entry voting menu through Vystorm Menus when available. */
    void openContest(Player player) {
        // The chest fallback also handles the no-contest messages.
        if (openPanel(player, "contest", 0, null, null, null, null, false)) {
            return;
        }
        openContestChest(player);
    }

    /** The chest voting menu, backing the no-menus path. */
    void openContestChest(Player player) {
        openContestChest(player, 0);
    }

    /** The chest voting menu at a given page. */
    void openContestChest(Player player, int page) {
        // Without a running contest the last winner is shown if there was one.
        if (!contestEnabled()) {
            lang.send(player, "feature-off");
            return;
        }
        long now = System.currentTimeMillis();
        if (!contest.running(now)) {
            Optional<PhotoContest.Result> last = contest.last();
            // A negative map means the last round ended without a winner.
            if (last.isPresent() && last.get().map() >= 0) {
                lang.send(player, "contest.none-last", "theme", last.get().theme(),
                        "player", last.get().name(), "votes", last.get().votes());
            } else {
                lang.send(player, "contest.none");
            }
            return;
        }
        player.openInventory(ContestMenu.entries(core.compat().platform(), this, lang, player,
                contest, page));
    }

    /** Opens the picker of the player's own gallery photos for a contest entry. */
    void openContestPicker(Player player) {
        // Entries come from the gallery, so the picker needs gallery access.
        if (!galleryOn(player)) {
            lang.send(player, "gallery-required");
            return;
        }
        if (openPanel(player, "contest-picker", 0, null, null, null, null, false)) {
            return;
        }
        openContestPickerChest(player);
    }

    /** The chest picker, backing the no-menus path. */
    void openContestPickerChest(Player player) {
        openContestPickerChest(player, 0);
    }

    /** The chest picker at a given page. */
    void openContestPickerChest(Player player, int page) {
        if (!galleryOn(player)) {
            lang.send(player, "gallery-required");
            return;
        }
        // Without a running contest the contest view explains why.
        if (!activeContest()) {
            openContest(player);
            return;
        }
        List<Integer> own = new ArrayList<>();
        // Only the player's own exhibits can be entered.
        for (Gallery.Exhibit e : gallery.order(false, player.getUniqueId())) {
            own.add(e.map);
        }
        if (own.isEmpty()) {
            player.closeInventory();
            lang.send(player, "contest.no-photos");
            return;
        }
        player.openInventory(ContestMenu.picker(core.compat().platform(), this, lang,
                player, own, page));
    }

    /** Enters a published photo through the menu picker. */
    void contestEnter(Player player, int map) {
        contestEnter(player, map, true);
    }

    /** Enters a photo; replacing an earlier entry asks first. */
    String contestEnter(Player player, int map, boolean reopen) {
        // Returns closed, taken, pending or the result code from saveEntry, so callers can react
        // to the outcome.
        if (!galleryOn(player) || !activeContest()) {
            lang.send(player, "contest.enter-closed");
            return "closed";
        }
        Gallery.Exhibit exhibit = gallery.exhibit(map);
        // Only the photographer of a published photo may enter it.
        if (exhibit == null || !exhibit.photographer.equals(player.getUniqueId())) {
            return "taken";
        }
        // Each photographer has at most one entry, so any existing one is found first.
        PhotoContest.Entry old = contest.entries().stream()
                .filter(e -> e.photographer.equals(player.getUniqueId()))
                .findFirst().orElse(null);
        // Replacing an entry drops its votes, so the player confirms first.
        if (old != null && old.map != map) {
            // Replacing drops the old entry's votes: confirm, then recheck that
            // round, exhibit and entry are unchanged.
            long round = contest.round();
            // The vote count is shown and compared again on confirm.
            int votes = old.votes.size();
            core.dialogs().confirm(host, player, lang.ref("contest.enter-button"),
                    lang.plain(player, "replace-entry",
                            "map", old.map, "votes", votes), () -> {
                        // Silently stops if the contest closed, gallery access ended, the exhibit
                        // changed or a new round started.
                        if (!activeContest() || !galleryOn(player)
                                || gallery.exhibit(map) != exhibit
                                || contest.round() != round) {
                            return;
                        }
                        // An unchanged old entry is replaced; otherwise the whole check runs
                        // again, possibly asking anew.
                        if (contest.entries().contains(old) && old.votes.size() == votes) {
                            saveEntry(player, map, true);
                        } else {
                            contestEnter(player, map, true);
                        }
                    }, () -> openContestPicker(player), this::galleryOn);
            return "pending";
        }
        return saveEntry(player, map, reopen);
    }

    /** Records the entry and reports the result. */
    private String saveEntry(Player player, int map, boolean reopen) {
        // The contest returns a result code that names the message key.
        String result = contest.enter(map, player.getUniqueId(), player.getName(),
                System.currentTimeMillis());
        // unavailable means a storage failure; every other code has its own message.
        lang.send(player, result.equals("unavailable")
                ? "storage-error" : "contest.enter-" + result);
        if (reopen) {
            openContest(player);
        }
        return result;
    }

    /** A vote for another reader's entry. */
    String contestVote(Player player, int map) {
        // A successful vote only plays a sound; refusals say why in the action bar.
        String result = contest.vote(map, player.getUniqueId(), System.currentTimeMillis());
        if (result.equals("voted")) {
            player.playSound(player.getLocation(),
                    Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
        } else {
            core.compat().platform().sendActionBar(player,
                    lang.component(player, result.equals("unavailable")
                            ? "storage-error" : "contest.vote-" + result));
        }
        return result;
    }

    /** Starts or finishes the contest (admin). */
    void contestAdmin(CommandSender sender, String action, String hours, String theme) {
        if (!contestEnabled()) {
            lang.send(sender, "feature-off");
            return;
        }
        // Ending takes the confirmation word in the hours position.
        if ("end".equals(action)) {
            requestContestEnd(sender, hours);
            return;
        }
        double h;
        try {
            // Accepts a comma as decimal separator: 1,5 gives 1.5 hours. Unreadable input becomes
            // -1 and is refused below.
            h = Double.parseDouble(hours == null ? "" : hours.replace(',', '.'));
        } catch (NumberFormatException bad) {
            h = -1;
        }
        // Section signs become ampersands, so the theme cannot carry raw formatting codes.
        String clean = theme == null ? "" : theme.replace('§', '&').strip();
        // The duration must lie between 0.25 h (15 minutes) and 336 h (14 days), and the theme
        // between 1 and 48 characters.
        if (h < 0.25 || h > 14 * 24 || clean.isEmpty() || clean.length() > 48) {
            lang.send(sender, "contest.start-usage");
            return;
        }
        // Entries come from the gallery, so the contest needs a readable gallery.
        if (!galleryEnabled || gallery.broken() != null) {
            lang.send(sender, "gallery-required");
            return;
        }
        // Hours are converted to milliseconds; a refusal means storage failed, or another contest
        // is running when a theme exists.
        if (!contest.start(clean, System.currentTimeMillis(), (long) (h * 3_600_000))) {
            lang.send(sender, contest.theme() == null ? "storage-error" : "contest.already");
            return;
        }
        // Everyone online with the use permission hears about the start.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("vystormsnapshot.use")) {
                lang.send(online, "contest.started", "theme", clean,
                        "time", duration(Math.round(h * 60)));
            }
        }
        // A console sender gets the same line, since the broadcast above reaches only players.
        if (!(sender instanceof Player)) {
            lang.send(sender, "contest.started", "theme", clean,
                    "time", duration(Math.round(h * 60)));
        }
    }

    /** Confirmation before an administrator ends the contest and publishes the winner. */
    private void requestContestEnd(CommandSender sender, String confirmation) {
        if (contest.theme() == null) {
            lang.send(sender, "contest.none");
            return;
        }
        // The current round is captured, so a confirmation only ends that round.
        long round = contest.round();
        // Players confirm through a dialog that stays valid while they keep admin rights and the
        // contest stays on.
        if (sender instanceof Player player) {
            core.dialogs().confirm(host, player, lang.ref("qol.end"),
                    contestTitle(sender), () -> settleConfirmedContest(player, round),
                    () -> { }, who -> who.hasPermission("vystormsnapshot.admin")
                            && contestEnabled());
            return;
        }
        // The console needs two commands; the second, with confirm, settles only when the
        // remembered round is still current.
        if ("confirm".equalsIgnoreCase(confirmation)
                && Objects.equals(pendingContestEnds.remove(sender.getName()), round)) {
            settleConfirmedContest(sender, round);
            return;
        }
        // The first console call remembers the round and explains how to confirm.
        pendingContestEnds.put(sender.getName(), round);
        lang.send(sender, "qol.end-console", "contest", contestTitle(sender));
    }

    /** Rechecks the active round; a newer round is never settled accidentally. */
    private void settleConfirmedContest(CommandSender sender, long round) {
        // Rechecks permission, the switch and the round when the confirmation arrives.
        if (!sender.hasPermission("vystormsnapshot.admin") || !contestEnabled()
                || contest.round() != round) {
            return;
        }
        PhotoContest.Result result = finishContest();
        if (result == null) {
            lang.send(sender, "storage-error");
        } else if (!(sender instanceof Player)) {
            lang.send(sender, result.map() < 0 ? "contest.ended-empty"
                    : "contest.winner", "theme", result.theme(),
                    "player", result.name(), "votes", result.votes());
        }
    }

    /** Settles a contest whose time ran out. */
    private void contestTick() {
        // Settles once the contest reports it is due; closing it ends the round.
        if (contest != null && contestEnabled() && contest.due(System.currentTimeMillis())) {
            finishContest();
        }
    }

    /**
     * Settles an ended contest, announces the winner and awards it. Shared
     * by the timer and the end command.
     */
    private PhotoContest.Result finishContest() {
        // Any console confirmation waiting for this round becomes void.
        pendingContestEnds.clear();
        // No entries means no reward; otherwise experience is clamped to 0..100000.
        int award = contest.entries().isEmpty() ? 0
                : Math.clamp(host.getConfig().getInt("contest.reward-xp", 100), 0, 100000);
        // Entrants are collected before closing, since close may clear the entries.
        Set<UUID> entrants = contest.entries().stream()
                .map(e -> e.photographer).collect(Collectors.toSet());
        // A null result means saving failed.
        PhotoContest.Result result = contest.close(award);
        if (result == null) {
            return null;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Entrants and contest-news subscribers always hear the result; others only when there
            // is a winner, public results are on and they may use the plugin.
            if (!entrants.contains(online.getUniqueId())
                    && !preference(online, "contest-news", false)
                    && (result.map() < 0 || !on(Feature.PUBLIC_RESULTS)
                            || !online.hasPermission("vystormsnapshot.use"))) {
                continue;
            }
            if (result.map() < 0) {
                lang.send(online, "contest.ended-empty", "theme", result.theme());
            } else {
                lang.send(online, "contest.winner", "theme", result.theme(),
                        "player", result.name(), "votes", result.votes());
            }
        }
        if (result.map() < 0) {
            return result;
        }
        // Public results also become a Core news post in the console's language; failures only
        // log.
        if (on(Feature.PUBLIC_RESULTS)) {
            try {
                core.message().news().post(host,
                        lang.plain(Bukkit.getConsoleSender(), "contest.news-title",
                                "theme", result.theme()),
                        lang.plain(Bukkit.getConsoleSender(), "contest.news-text",
                                "player", result.name(), "votes", result.votes()));
            } catch (RuntimeException noNews) {
                host.getLogger().fine("Contest news not posted: " + noNews);
            }
        }
        // An online winner claims the experience now; otherwise onJoin pays it later.
        Player winner = Bukkit.getPlayer(result.photographer());
        if (winner != null) {
            int xp = contest.claimXp(winner.getUniqueId());
            if (xp > 0) {
                winner.giveExp(xp);
            }
        }
        for (String command : host.getConfig().getStringList("contest.reward-commands")) {
            // {player} becomes the winner's name, and a leading slash is dropped so /give and give
            // work alike.
            String line = command.replace("{player}", result.name()).strip();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (!line.isEmpty()) {
                // Runs as the console, so the commands run with full rights.
                host.getServer().dispatchCommand(host.getServer().getConsoleSender(), line);
            }
        }
        // An offline winner also gets an inbox note.
        if (winner == null) {
            core.message().inbox().send(host, result.photographer(),
                    "contest.won-inbox", "theme", result.theme(),
                    "votes", result.votes());
        }
        return result;
    }

    /** Likes a photograph once; the photographer gets a summary a few seconds later. */
    void like(Player player, int map) {
        // Only a new like counts; repeats return other results and play nothing.
        Gallery.Like result = gallery.like(map, player.getUniqueId());
        if (result == Gallery.Like.LIKED) {
            player.playSound(player.getLocation(),
                    Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);
            Gallery.Exhibit exhibit = gallery.exhibit(map);
            // The photographer hears about each reader once, even if that reader unlikes and likes
            // again.
            if (!exhibit.notified.add(player.getUniqueId())) {
                // The photographer was already told about this reader's like.
                return;
            }
            // The first like of a batch schedules one summary 100 ticks (about five seconds)
            // later; later likes only raise the count.
            if (pendingLikes.merge(map, 1, Integer::sum) == 1) {
                Bukkit.getScheduler().runTaskLater(host, () -> {
                    // Removing the counter starts a new batch for the next like.
                    int count = pendingLikes.remove(map);
                    Player photographer = Bukkit.getPlayer(exhibit.photographer);
                    // Skipped when the exhibit changed, the photographer is offline or has
                    // like-alerts off.
                    if (gallery.exhibit(map) == exhibit && photographer != null
                            && preference(photographer, "like-alerts", true)) {
                        core.compat().platform().sendActionBar(photographer,
                                lang.component(photographer, "likes-summary",
                                        "count", count, "map", map));
                    }
                }, 100L);
            }
        } else if (result == Gallery.Like.OWN) {
            core.compat().platform().sendActionBar(player,
                    lang.component(player, "gallery-own"));
        }
    }

    /** Prints the whole set of a gallery photo. */
    void galleryPrint(Player player, int map) {
        // Prints need the gallery print option and a shown photo.
        if (!galleryPrints || !gallery.shown(map)) {
            return;
        }
        reprint(player, map, true);
    }

    /** Copies a photo, or its whole set, as plain maps. */
    void reprint(Player player, int mapId, boolean whole) {
        planReprint(player, mapId, whole, null);
    }

    /**
     * approved is the list of tiles the player already agreed to print when parts are missing.
     */
    private void planReprint(Player player, int mapId, boolean whole, List<Integer> approved) {
        Album.Entry source = album.entry(mapId);
        if (source == null) {
            lang.send(player, "missing-tile", "map", mapId);
            return;
        }
        int[] tile = whole ? source.tileNumbers() : null;
        // tileNumbers gives the position and the total; example: map 105 as part 3 of 4 gives
        // first 103 and checks 103 to 106.
        int first = tile == null ? mapId : mapId - tile[0] + 1;
        int total = tile == null ? 1 : tile[1];
        List<Integer> copies = new ArrayList<>();
        List<Integer> missing = new ArrayList<>();
        for (int part = 0; part < total; part++) {
            int id = first + part;
            Album.Entry entry = album.entry(id);
            // A tile counts only if it belongs to the same photographer, has the expected part
            // label, exists as a map and has a stored file.
            if (entry == null || !entry.photographer().equals(source.photographer())
                    || (tile != null && !entry.part().equals((part + 1) + "/" + total))
                    || Bukkit.getMap(id) == null || !Files.isRegularFile(store.file(id))) {
                missing.add(id);
            } else {
                copies.add(id);
            }
        }
        // With missing tiles, printing waits for the player to confirm the partial set, unless
        // this call is that confirmation.
        if (!missing.isEmpty() && !copies.equals(approved)) {
            lang.send(player, "missing-tile", "map", missing.toString());
            if (!copies.isEmpty()) {
                core.dialogs().confirm(host, player, lang.ref("panel.print"),
                        lang.plain(player, "partial-print", "count", copies.size(), "total", total),
                        () -> {
                            // Access is checked again on confirm: own photo, a shown gallery photo
                            // with prints on, or a visible collection containing the first map.
                            boolean allowed = source.photographer().equals(player.getUniqueId())
                                    || galleryOn(player) && galleryPrints && gallery.shown(first)
                                    || on(Feature.COLLECTIONS) && collections.data
                                            .visible(player.getUniqueId()).stream()
                                            .anyMatch(c -> c.photos().contains(first));
                            if (allowed) {
                                planReprint(player, mapId, whole, copies);
                            }
                        }, () -> { }, OfflinePlayer::isOnline);
            }
            return;
        }
        // The set changed since the confirmation, so the whole plan starts over.
        if (approved != null && !approved.equals(copies)) {
            reprint(player, mapId, whole);
            return;
        }
        if (copies.isEmpty()) {
            return;
        }
        // One film per printed map.
        int cost = copies.size();
        boolean free = film == null || player.getGameMode() == GameMode.CREATIVE;
        if (!free && !player.getInventory().containsAtLeast(new ItemStack(film), cost)) {
            shortage(player, cost);
            return;
        }
        try {
            // Prints are recorded in pickup before film is removed, so a storage failure takes
            // nothing.
            pickup.finish(player.getUniqueId(), null, copies);
        } catch (IOException failure) {
            pickupError(player, failure);
            return;
        }
        if (!free) {
            player.getInventory().removeItem(new ItemStack(film, cost));
        }
        // Hands the prints over immediately if there is room.
        collectPrints(player);
        player.playSound(player.getLocation(),
                Sound.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.8f, 1.2f);
    }

    private void pickupError(Player player, IOException failure) {
        host.getLogger().log(Level.WARNING, "Could not update photo pickup", failure);
        // Admin captures pass null, so only the log gets the error.
        if (player != null) {
            lang.send(player, "storage-error");
        }
    }

    /** Hands over waiting prints and film refunds that fit into the inventory. */
    private void collectPrints(Player player) {
        try {
            // Maps that no longer exist yield null, and pickup decides what to do with them.
            PhotoPickup.Claim claim = pickup.collect(player, id -> {
                MapView view = Bukkit.getMap(id);
                return view == null ? null : Album.icon(core.compat().platform(), view, album.entry(id), lang, player);
            });
            // Refunds come from interrupted photos; the counts tell what was handed over and what
            // still waits.
            if (claim.film() > 0) {
                lang.send(player, "film-refund", "count", claim.film());
            }
            if (claim.remainingFilm() > 0) {
                lang.send(player, "film-waiting", "count", claim.remainingFilm());
            }
            if (claim.waiting() > 0) {
                lang.send(player, "prints-waiting", "count", claim.waiting());
            }
        } catch (IOException failure) {
            pickupError(player, failure);
        }
    }

    /** Releases finished saves in the order they were started. */
    private void finishWrites() {
        Iterator<Saving> iterator = saving.iterator();
        while (iterator.hasNext()) {
            Saving photo = iterator.next();
            // Sets still writing are skipped and checked again next tick; finished ones are
            // released in list order.
            if (photo.writes().stream().anyMatch(write -> !write.isDone())) {
                continue;
            }
            iterator.remove();
            // Success needs every write to complete normally with true; an empty list counts as
            // success.
            photo.finish().accept(photo.writes().stream().allMatch(
                    write -> !write.isCompletedExceptionally() && write.getNow(false)));
        }
    }

    private void work() {
        // Saves are finished before new work starts, so a photo's album entry appears as soon as
        // its files are written.
        finishWrites();
        // At most one queued photo starts per tick, and only while a slot is free.
        if (!queue.isEmpty() && jobs.size() + timerRunning.size() < maxJobs) {
            Map.Entry<UUID, UUID> next = queue.pollFirstEntry();
            Player player = Bukkit.getPlayer(next.getKey());
            // The queued player must still be online, in the same world, holding a camera and
            // allowed by the flags; otherwise the entry is dropped.
            if (player != null && player.getWorld().getUID().equals(next.getValue())
                    && on(Feature.CAMERA) && isCamera(player.getInventory().getItemInMainHand())
                    && flags.mayTakePhoto(player)) {
                // The entry was already polled, so shoot treats this as a fresh click with
                // cooldown and film checks.
                shoot(player);
            }
        }
        if (jobs.isEmpty()) {
            return;
        }
        // The row budget and the time deadline are shared among all jobs each tick.
        int budget = rowsPerTick;
        long deadline = System.nanoTime() + (long) (tickBudgetMs * 1_000_000.0);
        int left = jobs.size();
        Iterator<PhotoJob> iterator = jobs.iterator();
        while (iterator.hasNext() && budget > 0) {
            PhotoJob job = iterator.next();
            long now = System.nanoTime();
            if (now >= deadline) {
                break;
            }
            // Example: 8 rows and 3 jobs give 2, then 3, then 3 rows, because each job gets the
            // remaining budget divided by the jobs still waiting.
            int rows = Math.max(1, budget / left);
            // Each job gets an equal share of the remaining time as its own deadline, and rows
            // times width as its pixel budget.
            boolean finished = job.step(now + (deadline - now) / left,
                    (long) rows * job.width(), palette);
            budget -= rows;
            left = Math.max(1, left - 1);
            // Progress reuses the clock reading taken before the step.
            if (!finished && developingPlayers.containsKey(job)) {
                int percent = job.progress(now);
                if (percent >= 0) {
                    Player owner = Bukkit.getPlayer(developingPlayers.get(job));
                    if (owner != null) {
                        core.compat().platform().sendActionBar(owner, lang
                                .component(owner, "developing")
                                .append(Component.text(" " + percent + "%")));
                    }
                }
            }
            // Finished jobs leave both maps and their figures are kept for status.
            if (finished) {
                developingPlayers.remove(job);
                iterator.remove();
                remember(job);
            }
        }
    }

    /** Applies the configured dithering switch to a job. */
    private PhotoJob dithered(PhotoJob job) {
        // Off dithering makes a copy of the job without it.
        return dithering ? job : job.withoutDithering();
    }

    /**
     * Keeps the figures of the last five photos: size, quality, ray count,
     * render time, steps, wall time (x.x s), time per step and save time.
     */
    private void remember(PhotoJob job) {
        // Tenths of a second since the start; example 23 456 ms gives 234, shown as 23.4.
        long seconds10 = (System.nanoTime() - job.started()) / 100_000_000L;
        // Entries are newest first; renderStatus reads the fields by position.
        recentRenders.addFirst(new String[] {
                job.width() / 128 + "x" + job.height() / 128,
                job.quality().id,
                String.format(Locale.ROOT, "%,d", job.rays()),
                String.format(Locale.ROOT, "%.1f", job.nanos() / 1_000_000.0),
                Integer.toString(job.steps()),
                (seconds10 / 10) + "." + (seconds10 % 10),
                String.format(Locale.ROOT, "%.2f",
                        job.nanos() / 1_000_000.0 / Math.max(1, job.steps())),
                String.format(Locale.ROOT, "%.1f", job.deliverNanos() / 1_000_000.0)
        });
        // Keeps the five newest.
        while (recentRenders.size() > 5) {
            recentRenders.removeLast();
        }
    }

    /**
     * Creates the maps of a finished photo and records them in the album
     * once saved. Maps and pixels are only touched in the main thread; the
     * writes run in the background.
     */
    private void deliver(UUID ticket, UUID photographer, String name, String worldName, String where,
                         byte[] pixels, int tilesX, int tilesY) {
        ArrayList<CompletableFuture<Boolean>> writes = new ArrayList<>();
        Player player = Bukkit.getPlayer(photographer);
        // The photographer's current world, then the photo's world by name, then the first world.
        World world = player != null ? player.getWorld() : Bukkit.getWorld(worldName);
        if (world == null) {
            world = Bukkit.getWorlds().getFirst();
        }
        List<Integer> photos = new ArrayList<>();
        List<Album.Entry> entries = new ArrayList<>();
        // Every tile of a photo gets the same date.
        String date = LocalDate.now().toString();
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                // Tiles are cut from an image tilesX times 128 pixels wide, going left to right,
                // top to bottom.
                MapView view = develop(world, Format.tile(pixels, tilesX * 128, tx, ty), writes);
                // Example: in a 2x2 photo the tile at tx 1, ty 1 is 1 * 2 + 1 + 1 = 4, labelled
                // 4/4; single maps get no label.
                String part = tilesX * tilesY == 1 ? "" : ty * tilesX + tx + 1 + "/" + tilesX * tilesY;
                Album.Entry entry = new Album.Entry(view.getId(), photographer, name,
                        worldName, where, date, part, "", tilesX, false);
                entries.add(entry);
                photos.add(view.getId());
            }
        }
        // No writes means saved photos are off, so the photo is temporary and skips the album.
        saving.add(new Saving(writes, success -> finishDelivery(photographer, ticket, photos,
                entries, tilesX, tilesY, writes.isEmpty(), success)));
    }

    /** Hands over only complete and durable outputs; failed input remains restorable. */
    private void finishDelivery(UUID photographer, UUID ticket, List<Integer> photos,
                                List<Album.Entry> entries, int tilesX, int tilesY, boolean temporary,
                                boolean success) {
        Player player = Bukkit.getPlayer(photographer);
        // Failed writes, or a saved photo the album refused, hand the ticket back so the film can
        // be refunded.
        if (!success || !temporary && !album.addAll(entries)) {
            pickup.interrupted(ticket);
            if (player != null) {
                lang.send(player, "storage-error");
                collectPrints(player);
            }
            return;
        }
        try {
            // Recording the finished maps in pickup hands them to the photographer, now or at the
            // next collect.
            pickup.finish(photographer, ticket, photos);
        } catch (IOException failure) {
            pickupError(player, failure);
            return;
        }
        if (player == null) {
            return;
        }
        collectPrints(player);
        // Temporary photos are given out but the player is reminded they will not survive a
        // restart.
        if (temporary) {
            lang.send(player, "temporary-photo");
            return;
        }
        core.compat().platform().sendActionBar(player, lang.component(player,
                tilesX * tilesY == 1 ? "done" : "done-big",
                "maps", Integer.toString(tilesX * tilesY), "format", tilesX + "x" + tilesY));
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.8f, 1.2f);
    }

    private MapView develop(World world, byte[] pixels, List<CompletableFuture<Boolean>> writes) {
        MapView view = Bukkit.createMap(world);
        // The tile is copied so the save and the renderer share a buffer nobody else changes.
        byte[] copy = pixels.clone();
        int id = view.getId();
        // Persist each colour exactly as displayed, so the photo can be shown
        // again after a restart.
        if (on(Feature.SAVED_PHOTOS)) {
            // Saved as RGB through the palette, so a later palette change cannot alter the stored
            // colours.
            writes.add(store.saveLater(id, copy, index -> Palette.color((byte) index).getRGB() & 0xFFFFFF,
                    failure -> host.getLogger().log(Level.WARNING, "Could not save photo " + id, failure)));
        }
        // The renderer is attached even if the save later fails.
        prepare(view, copy);
        return view;
    }

    /** A coordinate argument that suggests the sender's eye position. */
    private static Arg<String> captureCoordinate(String key, Function<Location, Number> coordinate) {
        // Suggests the sender's current eye coordinate, or 0 for the console.
        return Arg.word(key).suggests((ctx, prefix) -> {
            CommandSender sender = ctx.sender();
            return List.of(sender instanceof Player p
                    ? coordinate.apply(p.getEyeLocation()).toString() : "0");
        });
    }

    /** Whether the player may use the administrative capture form. */
    boolean mayOpenCapture(Player player) {
        // Needs both the use and admin permissions, plus ADMIN_PHOTOS.
        return player.hasPermission("vystormsnapshot.use")
                && player.hasPermission("vystormsnapshot.admin") && on(Feature.ADMIN_PHOTOS);
    }

    void captureForm(Player player) {
        if (!mayOpenCapture(player)) {
            lang.send(player, "denied");
            return;
        }
        Location eye = player.getEyeLocation();
        // Keys and defaults line up with the capture arguments; defaults are the player's current
        // eye position, 1x1 and the default quality.
        List<String> keys = List.of("world", "x", "y", "z", "yaw", "pitch", "format", "quality");
        List<String> defaults = List.of(eye.getWorld().getName(), Double.toString(eye.getX()),
                Double.toString(eye.getY()), Double.toString(eye.getZ()), Float.toString(eye.getYaw()),
                Float.toString(eye.getPitch()), "1x1", defaultQuality.id);
        List<DialogInput> inputs = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            inputs.add(DialogInput.text(key, lang.component(player, "commands.snapshot.sub.capture.args." + key))
                    .initial(defaults.get(i)).maxLength(128).build());
        }
        DialogButton submit = new DialogButton(lang.component(player, "qol.capture"),
                (viewer, response) -> {
                    // Checked again on submit, since rights may have changed while the form was
                    // open.
                    if (!mayOpenCapture(viewer)) {
                        lang.send(viewer, "denied");
                        return;
                    }
                    // Starts with capture so the indexes match the command form read by capture.
                    List<String> args = new ArrayList<>(List.of("capture"));
                    for (String key : keys) {
                        // Empty fields become empty strings, which the parsing below refuses.
                        args.add(Objects.requireNonNullElse(response.getText(key), "").strip());
                    }
                    capture(viewer, args.toArray(String[]::new));
                });
        // Closing the form does nothing.
        core.dialogs().open(host, player, new DialogRequest(lang.component(player, "qol.capture"),
                List.of(), inputs, List.of(submit), this::mayOpenCapture, () -> { }));
    }

    /** Administrative photo from any position: /snapshot capture WORLD X Y Z YAW PITCH [FORMAT] [QUALITY] [PLAYER]. */
    void capture(CommandSender sender, String[] args) {
        if (off(sender, Feature.ADMIN_PHOTOS)) {
            return;
        }
        // Players also need the flags to allow a photo here; the console is not checked.
        if (sender instanceof Player player && !flags.mayTakePhoto(player)) {
            return;
        }
        // World, three coordinates, yaw and pitch are required.
        if (args.length < 7) {
            lang.send(sender, "usage-capture");
            return;
        }
        // Uses the same capacity as camera clicks, but refuses instead of queueing.
        if (jobs.size() + timerRunning.size() >= maxJobs) {
            lang.send(sender, "busy");
            return;
        }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            lang.send(sender, "unknown-world", "world", args[1]);
            return;
        }
        try {
            Location eye = new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                    Double.parseDouble(args[4]), Float.parseFloat(args[5]), Float.parseFloat(args[6]));
            // NaN or infinite values are refused like unparsable numbers.
            if (!Double.isFinite(eye.getX()) || !Double.isFinite(eye.getY())
                    || !Double.isFinite(eye.getZ()) || !Float.isFinite(eye.getYaw())
                    || !Float.isFinite(eye.getPitch())) {
                throw new NumberFormatException("Non-finite camera position");
            }
            // The chunk index is the block coordinate shifted right by four; example block 100
            // lies in chunk 6.
            if (!world.isChunkLoaded(eye.getBlockX() >> 4, eye.getBlockZ() >> 4)) {
                // Only photograph from a loaded chunk.
                lang.send(sender, "capture-unloaded");
                return;
            }
            int[] size = args.length > 7 ? Format.parse(args[7]) : new int[]{1, 1};
            // An invalid format or quality lists the options.
            if (size == null || args.length > 8 && Quality.parse(args[8]) == null) {
                lang.send(sender, "capture-options");
                return;
            }
            // The optional recipient must be online by exact name.
            Player recipient = args.length > 9 ? Bukkit.getPlayerExact(args[9]) : null;
            if (args.length > 9 && recipient == null) {
                lang.send(sender, "unknown-player");
                return;
            }
            UUID destination = recipient == null ? null : recipient.getUniqueId();
            // A quality is honoured only while PHOTO_QUALITY is on; otherwise the default applies.
            Quality wanted = args.length > 8 && Quality.parse(args[8]) != null
                    && on(Feature.PHOTO_QUALITY) ? Quality.parse(args[8]) : defaultQuality;
            Quality quality = Quality.fitting(wanted,
                    (long) size[0] * size[1] * 128L * 128L, maxSamples);
            // Administrative shots use the normal field of view, no flash, colour and no frame,
            // with no viewer or owner, so no film is paid and no progress is shown.
            jobs.add(dithered(new PhotoJob(eye, null, null, fov, distance, size[0], size[1], 0, Style.COLOR,
                    Style.Frame.NONE, blockTextures, playerSkins ? assets : null, quality, pixels -> {
                ArrayList<CompletableFuture<Boolean>> writes = new ArrayList<>();
                List<Integer> ids = new ArrayList<>();
                for (int ty = 0; ty < size[1]; ty++) {
                    for (int tx = 0; tx < size[0]; tx++) {
                        ids.add(develop(world, Format.tile(pixels, size[0] * 128, tx, ty), writes).getId());
                    }
                }
                // Nothing is added to the album; the ids only go to the recipient, if any.
                saving.add(new Saving(writes, ok -> {
                    if (!ok) {
                        lang.send(sender, "storage-error");
                        return;
                    }
                    if (destination != null) {
                        // The prints are recorded for the recipient and collected at once if they
                        // are online.
                        try {
                            pickup.finish(destination, null, ids);
                        } catch (IOException failure) {
                            pickupError(null, failure);
                            lang.send(sender, "storage-error");
                            return;
                        }
                        Player online = Bukkit.getPlayer(destination);
                        if (online != null) {
                            collectPrints(online);
                        }
                    }
                    // Reports the first id and the full list.
                    lang.send(sender, "captured", "id", ids.getFirst(),
                            "ids", String.join(", ", ids.stream().map(Object::toString).toList()));
                }));
            })));
        } catch (NumberFormatException wrong) {
            lang.send(sender, "usage-capture");
        }
    }

    /** Plugin-owned renderer shared by live and administrative developing. */
    private void prepare(MapView view, byte[] pixels) {
        prepare(view, new PhotoRenderer(pixels));
    }

    private void prepare(MapView view, PhotoRenderer photo) {
        // Iterates over a copy, since removing renderers changes the view's own list.
        for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(renderer);
        }
        // The map shows no position markers and is locked, so only this plugin's renderer draws
        // it.
        view.setTrackingPosition(false);
        view.setUnlimitedTracking(false);
        view.setLocked(true);
        view.addRenderer(photo);
        // Marks the map so attach does not load it again.
        attached.put(view.getId(), true);
    }

    /** Starts loading a stored photo in the background, then shows it. */
    private void attach(MapView view) {
        // Null views and maps already handled are skipped.
        if (view == null || attached.containsKey(view.getId())) {
            return;
        }
        int id = view.getId();
        // A missing photo leaves the map untouched: an empty slot or another
        // plugin's map.
        if (!Files.isRegularFile(store.file(id))) {
            return;
        }
        // Loads the file lazily, converting each stored RGB back to its exact map colour; failures
        // are logged.
        prepare(view, new PhotoRenderer(store.later(id,
                rgb -> MapPalette.matchColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff),
                failure -> host.getLogger().log(Level.WARNING, "Could not load photo " + id, failure))));
    }

    @EventHandler
    public void onMapLoad(MapInitializeEvent event) {
        attach(event.getMap());
    }

    /** Builds the /snapshot command tree; a null plugin leaves every subcommand ungated. */
    static CommandSpec commandSpec(SnapshotPlugin p) {
        // Every subcommand is gated on its feature so tab completion hides switched-off modules.
        return CommandSpec.command("snapshot").aliases("vsnapshot")
                .permission("vystormsnapshot.use")
                .executes(ctx -> {
                    CommandSender sender = ctx.sender();
                    if (sender instanceof Player player) {
                        // The bare command opens the album for players and points the console to
                        // help.
                        p.openAlbum(player, 0);
                    } else {
                        ctx.sender().sendMessage("/snapshot help");
                    }
                })
                .sub("albums", s -> SnapshotPlugin.gate(s, p, Feature.COLLECTIONS).playerOnly()
                                .arg(Arg.greedy("action").optional()
                                        .suggests((ctx, prefix) -> CollectionsMenu.suggestActions(prefix)))
                                .executes(ctx -> {
                                    // The body checks again, since the visibility gate does not
                                    // stop a typed command.
                                    if (!p.off(ctx.player(), Feature.COLLECTIONS)) {
                                        p.collections.command(ctx.player(), ctx.get("action"));
                                    }
                                }))
                .sub("search", s -> SnapshotPlugin.gate(s, p, Feature.SEARCH).playerOnly()
                                .arg(Arg.greedy("text"))
                                .executes(ctx -> p.openAlbum(ctx.player(), 0, null, ctx.get("text"))))
                .sub("album", s -> SnapshotPlugin.gate(s, p, Feature.ALBUM).playerOnly()
                                .arg(Arg.word("world").optional()
                                        .suggests((ctx, prefix) -> p.albumWorlds(ctx.player())))
                                .executes(ctx -> {
                                    // With a world the album is filtered, without one prints are
                                    // collected first.
                                    String world = ctx.get("world");
                                    if (world == null) {
                                        p.openAlbum(ctx.player(), 0);
                                    } else {
                                        p.openAlbum(ctx.player(), 0, world);
                                    }
                                }))
                .sub("camera", s -> SnapshotPlugin.gate(s, p, Feature.CAMERA_MENU).playerOnly()
                                .arg(Arg.word("option").optional()
                                        .suggests((ctx, prefix) -> List.of(
                                                "swap-menu", "sneak-selfie", "selfie-mode",
                                                "like-alerts", "contest-news", "location",
                                                "pickup")))
                                .executes(ctx -> {
                                    // No option opens the menu; any option goes to cameraOption.
                                    if (ctx.get("option") == null) {
                                        p.openCameraMenu(ctx.player());
                                    } else {
                                        p.cameraOption(ctx.player(), ctx.get("option"));
                                    }
                                }))
                .sub("contest", s -> SnapshotPlugin.gate(s, p, Feature.CONTEST)
                                .executes(ctx -> {
                                    CommandSender sender = ctx.sender();
                                    if (sender instanceof Player viewer) {
                                        p.openContest(viewer);
                                    } else {
                                        p.lang.send(ctx.sender(), "contest.start-usage");
                                    }
                                })
                                .sub("start", c -> c
                                        .permission("vystormsnapshot.admin")
                                        .arg(Arg.word("hours"))
                                        .arg(Arg.greedy("theme"))
                                        .executes(ctx -> p.contestAdmin(ctx.sender(),
                                                "start", ctx.get("hours"), ctx.get("theme"))))
                                .sub("end", c -> c
                                        .permission("vystormsnapshot.admin")
                                        .arg(Arg.word("confirm").optional()
                                                .suggests((ctx, prefix) -> List.of("confirm")))
                                        .executes(ctx -> p.contestAdmin(ctx.sender(),
                                                "end", ctx.get("confirm"), null))))
                .sub("gallery", s -> SnapshotPlugin.gate(s, p, Feature.GALLERY).playerOnly()
                                .arg(Arg.playerName("player").optional())
                                .executes(ctx -> p.gallery(ctx.player(), ctx.get("player")))
                                .sub("release",
                                        c -> c.permission("vystormsnapshot.gallery.moderate")
                                                .arg(Arg.word("map")).executes(ctx -> {
                                                    try {
                                                        // A map id that is not a number is reported as no
                                                        // photo.
                                                        int map = Integer.parseInt(ctx.get("map"));
                                                        p.lang.send(ctx.sender(), p.gallery
                                                                .release(map)
                                                                ? "gallery-released" : "storage-error");
                                                    } catch (NumberFormatException invalid) {
                                                        p.lang.send(ctx.sender(),
                                                                "postcard.no-photo");
                                                    }
                                                })))
                .sub("format", s -> SnapshotPlugin.gate(s, p, Feature.BIG_PHOTOS).playerOnly()
                                .arg(Arg.word("format").optional()
                                        .suggests((ctx, prefix) -> p.formats(ctx.player())))
                                .executes(ctx -> {
                                    String format = ctx.get("format");
                                    // The array mimics the older argument form, with the
                                    // subcommand name first.
                                    p.setFormat(ctx.player(),
                                            format == null ? new String[]{"format"}
                                                    : new String[]{"format", format});
                                }))
                .sub("postcard", s -> SnapshotPlugin.gate(s, p, Feature.POSTCARDS)
                                .permission("vystormsnapshot.postcard").playerOnly()
                                .arg(Arg.playerName("player"))
                                .arg(Arg.greedy("text").optional())
                                .executes(ctx -> p.postcard(ctx.player(),
                                        ctx.get("player"), ctx.get("text"))))
                .sub("postcards", s -> SnapshotPlugin.gate(s, p, Feature.POSTCARDS)
                                .permission("vystormsnapshot.postcard").playerOnly()
                                .arg(Arg.word("mode").optional()
                                        .suggests((ctx, prefix) -> List.of(
                                                "auto", "inbox", "block", "unblock")))
                                .arg(Arg.playerName("sender").optional())
                                .executes(ctx -> {
                                    // No mode collects waiting cards; a mode changes mailbox
                                    // settings.
                                    if (ctx.get("mode") == null) {
                                        p.collectPostcards(ctx.player(), true);
                                    } else {
                                        p.postcardMode(ctx.player(),
                                                ctx.get("mode"), ctx.get("sender"));
                                    }
                                }))
                .sub("caption", s -> SnapshotPlugin.gate(s, p, Feature.CAPTIONS).playerOnly()
                                .arg(Arg.greedy("text").optional())
                                .executes(ctx -> p.caption(ctx.player(), ctx.get("text"))))
                .sub("give", s -> SnapshotPlugin.gate(s, p, Feature.ADMIN_PHOTOS)
                                .permission("vystormsnapshot.admin")
                                .arg(Arg.playerName("player").optional())
                                .executes(ctx -> p.give(ctx.sender(), ctx.get("player"))))
                .sub("capture-form", s -> SnapshotPlugin.gate(s, p, Feature.ADMIN_PHOTOS)
                                .permission("vystormsnapshot.admin").playerOnly()
                                .executes(ctx -> p.captureForm(ctx.player())))
                .sub("capture", s -> SnapshotPlugin.gate(s, p, Feature.ADMIN_PHOTOS)
                                .permission("vystormsnapshot.admin")
                                .arg(Arg.word("world")
                                        .suggests((ctx, prefix) -> p.worldNames()))
                                .arg(SnapshotPlugin.captureCoordinate("x", Location::getX))
                                .arg(SnapshotPlugin.captureCoordinate("y", Location::getY))
                                .arg(SnapshotPlugin.captureCoordinate("z", Location::getZ))
                                .arg(SnapshotPlugin.captureCoordinate("yaw", Location::getYaw))
                                .arg(SnapshotPlugin.captureCoordinate("pitch", Location::getPitch))
                                .arg(Arg.word("format").optional()
                                        .suggests((ctx, prefix) -> p.formats()))
                                .arg(Arg.word("quality").optional()
                                        .suggests((ctx, prefix) -> p.qualities().stream()
                                                .map(q -> q.id).toList()))
                                .arg(Arg.playerName("recipient").optional())
                                .executes(ctx -> {
                                    // Rebuilds the positional array capture expects.
                                    List<String> args = new ArrayList<>(List.of("capture",
                                            ctx.get("world"), ctx.get("x"), ctx.get("y"),
                                            ctx.get("z"), ctx.get("yaw"), ctx.get("pitch")));
                                    if (ctx.get("format") != null) {
                                        args.add(ctx.get("format"));
                                    }
                                    // A quality is only passed together with a format, so the
                                    // quality lands at index 8.
                                    if (ctx.get("format") != null && ctx.get("quality") != null) {
                                        args.add(ctx.get("quality"));
                                    }
                                    // The recipient is appended last.
                                    if (ctx.get("recipient") != null) {
                                        args.add(ctx.get("recipient"));
                                    }
                                    p.capture(ctx.sender(), args.toArray(String[]::new));
                                }))
                .sub("status", s -> s.permission("vystormsnapshot.admin")
                                .arg(Arg.word("detail").optional()
                                        .suggests((ctx, prefix) -> List.of("storage")))
                                .arg(Arg.word("map").optional())
                                .arg(Arg.word("action").optional()
                                        .suggests((ctx, prefix) -> List.of("archive")))
                                .executes(ctx -> {
                                    // No detail shows the general status; storage shows file
                                    // figures or one set.
                                    if (ctx.get("detail") == null) {
                                        p.status(ctx.sender());
                                    } else if ("storage".equals(ctx.get("detail"))) {
                                        p.storage(ctx.sender(), ctx.get("map"), ctx.get("action"));
                                    } else {
                                        ctx.sender().sendMessage(
                                                "/snapshot status storage [ID] [archive]");
                                    }
                                }))
                .sub("reload", s -> s.permission("vystormsnapshot.admin")
                                .arg(Arg.word("store").optional()
                                        .suggests((ctx, prefix) -> List.of("album", "gallery", "map")))
                                .arg(Arg.word("id").optional())
                                .executes(ctx -> {
                                    // No store reloads the configuration; otherwise album, gallery
                                    // or a map is reloaded from disk.
                                    if (ctx.get("store") == null) {
                                        p.reload(ctx.sender());
                                    } else {
                                        p.repair(ctx.sender(), ctx.get("store"), ctx.get("id"));
                                    }
                                }))
                .build();
    }

    /** Visibility gate for a subcommand; a null plugin means ungated. */
    static CommandSpec.Builder gate(CommandSpec.Builder sub, SnapshotPlugin p, Feature feature) {
        // A null plugin leaves the subcommand always visible.
        return p == null ? sub : sub.visibleWhen(() -> enabled(p, feature));
    }

    /** Reloads the configuration and refreshes the skins of online players. */
    void reload(CommandSender sender) {
        // Skins are refreshed even when the configuration was refused.
        String problem = load();
        if (playerSkins && assets != null) {
            assets.refresh(Bukkit.getOnlinePlayers());
        }
        if (problem != null) {
            lang.send(sender, "config-error", "problem", problem);
        } else {
            lang.send(sender, "reloaded");
        }
    }

    private void repair(CommandSender sender, String target, String id) {
        // Parse errors of the id and file problems share one error message.
        try {
            switch (target.toLowerCase(Locale.ROOT)) {
                case "album" -> album.reloadRepaired();
                case "gallery" -> gallery.reloadRepaired();
                case "map" -> {
                    int map = Integer.parseInt(id);
                    MapView view = Bukkit.getMap(map);
                    if (view == null || !Files.isRegularFile(store.file(map))) {
                        lang.send(sender, "missing-tile", "map", map);
                        return;
                    }
                    // Forgets the map so attach loads its file again.
                    attached.remove(map);
                    attach(view);
                }
                default -> {
                    sender.sendMessage("/snapshot reload album|gallery|map ID");
                    return;
                }
            }
            lang.send(sender, "reloaded");
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException invalid) {
            lang.send(sender, "config-error", "problem", YamlCheck.describe(invalid));
        }
    }

    /** Reports photo file usage, or the details and archiving of one photo set. */
    private void storage(CommandSender sender, String rawMap, String action) {
        // Without an id the total size of all stored files is computed in the background.
        if (rawMap == null) {
            if (!assets.background(() -> {
                try {
                    List<Integer> allIds = store.ids();
                    long bytes = 0;
                    // Sums the size of each stored file.
                    for (int id : allIds) {
                        bytes += Files.size(store.file(id));
                    }
                    long total = bytes;
                    // Results are sent back on the main thread.
                    Bukkit.getScheduler().runTask(host, () -> lang.send(sender,
                            "storage-summary", "maps", allIds.size(), "bytes", total));
                } catch (IOException failure) {
                    Bukkit.getScheduler().runTask(host, () -> lang.send(sender, "storage-error"));
                }
            })) {
                lang.send(sender, "busy");
            }
            return;
        }
        int map;
        try {
            map = Integer.parseInt(rawMap);
        } catch (NumberFormatException invalid) {
            lang.send(sender, "missing-tile", "map", rawMap);
            return;
        }
        if (!Files.isRegularFile(store.file(map))) {
            lang.send(sender, "missing-tile", "map", map);
            return;
        }
        // Works on the whole set containing the map.
        List<Integer> ids = album.set(map);
        int first = ids.getFirst();
        boolean exhibited = gallery.shown(first);
        boolean entered = contest.entries().stream().anyMatch(e -> e.map == first);
        List<String> albums = collections.data.referencing(ids);
        // The preview lists the maps, gallery and contest use, and referencing collections.
        String details = lang.plain(sender, "archive-preview",
                "maps", ids, "gallery", exhibited ? "✓" : "✗",
                "contest", entered ? "✓" : "✗", "albums", albums);
        // Without archive only the preview is shown.
        if (!"archive".equalsIgnoreCase(action)) {
            sender.sendMessage(details);
            return;
        }
        Runnable archive = () -> {
            // Permission is checked again when the confirmation arrives.
            if (!sender.hasPermission("vystormsnapshot.admin")) {
                return;
            }
            try {
                store.archive(ids);
                lang.send(sender, "archived", "maps", ids);
            } catch (IOException failure) {
                host.getLogger().log(Level.WARNING, "Could not archive maps " + ids, failure);
                lang.send(sender, "storage-error");
            }
        };
        // Players confirm through a dialog; the console archives at once.
        if (sender instanceof Player p) {
            core.dialogs().confirm(host, p,
                    lang.ref("preview-photo"), details,
                    archive, () -> { },
                    who -> who.hasPermission("vystormsnapshot.admin"));
        } else {
            archive.run();
        }
    }

    /** /snapshot gallery [player]: the whole gallery or one photographer's photos. */
    void gallery(Player player, String name) {
        if (off(player, Feature.GALLERY)) {
            return;
        }
        // Without a name the whole gallery opens, sorted by the player's gallery-top preference.
        if (name == null) {
            openGallery(player, 0, preference(player, "gallery-top", false), null, null);
            return;
        }
        // Only cached names resolve.
        OfflinePlayer target = core.compat().platform().getOfflinePlayerIfCached(name);
        if (target == null) {
            lang.send(player, "unknown-player");
            return;
        }
        openGallery(player, 0, preference(player, "gallery-top", false),
                target.getUniqueId(), target.getName() == null ? name : target.getName());
    }

    /** A camera for the named player or the sender; full inventories refuse it. */
    void give(CommandSender sender, String name) {
        if (off(sender, Feature.ADMIN_PHOTOS)) {
            return;
        }
        // Without a name the sender receives the camera, if the sender is a player.
        Player target = name != null ? Bukkit.getPlayerExact(name)
                : (sender instanceof Player self ? self : null);
        if (target == null) {
            lang.send(sender, "unknown-player");
            return;
        }
        // addItem returns what did not fit; anything left means the camera was not given.
        if (!target.getInventory().addItem(camera(target)).isEmpty()) {
            lang.send(sender, "camera-full", "player", target.getName());
            return;
        }
        lang.send(sender, "given", "player", target.getName());
    }

    /** World names for tab completion. */
    List<String> worldNames() {
        List<String> out = new ArrayList<>();
        // Lists the worlds in server order.
        for (World world : Bukkit.getWorlds()) {
            out.add(world.getName());
        }
        return out;
    }
}
