/*
 * Checks the Core version on enable and, only if it is new enough, creates SnapshotPlugin, keeps
 * it as delegate and forwards enable and disable to it; otherwise it logs and disables itself.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.CoreApi;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thin JavaPlugin boundary: the full implementation only loads after the
 * Core version check.
 */
public final class SnapshotEntry extends JavaPlugin {
    static final String MIN_CORE = "0.66.0";
    private Object delegate;
    private Runnable stop;

    /**
     * null before enable, after disable, or when the version check failed.
     */
    public Object fullPlugin() { return delegate; }

    @Override public void onEnable() {
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        SnapshotPlugin full = new SnapshotPlugin(this);
        delegate = full;
        stop = full::onDisable;
        full.onEnable();
    }

    @Override public void onDisable() {
        delegate = null;
        // stop is null when enable returned early, so disabling then does nothing.
        if (stop != null) stop.run();
        stop = null;
    }
}
