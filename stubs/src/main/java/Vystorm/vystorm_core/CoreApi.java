/*
 * Stand-in for the Vystorm Core API: the static entry point to Core's services.
 */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    private static volatile API api;

    private CoreApi() {}

    /** Present while the Core plug-in is enabled. */
    public static Optional<API> api() { return Optional.ofNullable(api); }

    /** Set by the Core plug-in on enable, cleared (null) on disable. */
    public static void set(API value) { api = value; }

    /** Whether Core's version, as the server started it, is the given dotted version or newer. */
    public static boolean atLeast(String version) {
        String[] have = System.getProperty("standin.core.version", "1.0.0").split("\\."), want = version.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int a = number(have, i), b = number(want, i);
            if (a != b) return a > b;
        }
        return true;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static boolean has(String capability) {
        return Set.of("area-flags", "player-picker", "placeholder-rankings").contains(capability);
    }
}
