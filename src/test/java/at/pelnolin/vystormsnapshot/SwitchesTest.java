/*
 * Tests the feature switches in two ways. On a running server, each switch set through the core
 * editor must hide its subcommands from tab completion and its entry from the main menu.
 * Feature.Switches.read is also called directly on a YAML section. The server test also opens each
 * menu entry and checks that the contest entry appears only once a contest runs.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: switches, the main menu and the tutorial; the Feature switch rules. */
class SwitchesTest {
    @TempDir Path dir;

    @Test void switchesHideModulesAndTheMenuOpensThem() {
        try (Boot s = new Boot(dir)) {
            String out = s.run("join Steve op", "menu Steve");
            assertTrue(out.contains("[menu Steve] tutorial (book)") && out.contains("[menu Steve] album (book)")
                    && out.contains("[menu Steve] collections (writable_book)") && out.contains("[menu Steve] gallery (painting)"), out);
            // No contest is running yet, so the menu leaves it out.
            assertFalse(out.contains("contest ("), out);
            out = s.run("Steve /snapshot contest start 1 Trees", "menu Steve", "menu Steve open contest");
            assertTrue(out.contains("[menu Steve] contest (gold_ingot)") && out.contains("[panel Steve] contest: Photo contest"), out);
            assertTrue(s.run("menu Steve open album").contains("[panel Steve] album: Photo album"));
            assertTrue(s.run("menu Steve open gallery").contains("[panel Steve] gallery: Photo gallery"));
            assertTrue(s.run("menu Steve open collections").contains("[panel Steve] collections: Photo collections"));
            assertTrue(s.run("menu Steve open tutorial").contains("[chat Steve] /snapshot help:"));
            // Each switch hides its subcommands.
            Map<String, String> gates = Map.of("collections.enabled", "albums", "caption-search.enabled", "search",
                    "album.enabled", "album", "camera-menu.enabled", "camera", "contest.enabled", "contest",
                    "gallery.enabled", "gallery", "big-photos.enabled", "format", "postcards.enabled", "postcard postcards",
                    "captions.enabled", "caption", "admin-photos.enabled", "give capture-form capture");
            for (var gate : gates.entrySet()) {
                // The regex keeps the text after [tab] up to the line end and appends a space.
                // Each subcommand is then matched with a space on both sides, so album is not
                // found inside albums.
                String tab = s.run("core set VystormSnapshot " + gate.getKey() + " false", "tab Steve /snapshot ")
                        .replaceAll("(?s).*\\[tab](.*?)\n.*", "$1 ");
                for (String sub : gate.getValue().split(" ")) assertFalse(tab.contains(" " + sub + " "), gate + tab);
                // The switch is turned back on so that each pass tests one switch alone.
                s.run("core set VystormSnapshot " + gate.getKey() + " true");
            }
            out = s.run("core set VystormSnapshot album.enabled false", "Steve /snapshot", "menu Steve");
            assertTrue(out.contains("[chat Steve] This feature is turned off.") && !out.contains("album (book)"), out);
            out = s.run("core set VystormSnapshot tutorial.enabled false", "menu Steve");
            assertFalse(out.contains("tutorial ("), out);
            out = s.run("core set VystormSnapshot tutorial.enabled true", "menu Steve");
            assertTrue(out.contains("tutorial ("), out);
            // The camera switch turns off every module.
            out = s.run("core set VystormSnapshot camera.enabled false", "tab Steve /snapshot ", "menu Steve");
            // Only status, reload and help remain in tab completion, and the menu is empty.
            assertTrue(out.contains("[tab] status reload help\n") && out.contains(": empty"), out);
        }
    }

    @Test void missingKeysKeepTheirDefaults() {
        // With no section at all, only the vanilla texture download is off by default.
        assertEquals(EnumSet.of(Feature.VANILLA_TEXTURES), Feature.Switches.read(null).off());
        // Missing keys keep their defaults; the camera switch is a master switch.
        YamlConfiguration some = new YamlConfiguration();
        some.set("gallery.enabled", false);
        some.set("rendering.vanilla-textures.download", true);
        Feature.Switches read = Feature.Switches.read(some);
        assertTrue(!read.on(Feature.GALLERY) && read.on(Feature.ALBUM) && read.on(Feature.VANILLA_TEXTURES));
        some.set("camera.enabled", false);
        read = Feature.Switches.read(some);
        assertTrue(!read.on(Feature.ALBUM) && !read.on(Feature.CAMERA) && !read.on(Feature.VANILLA_TEXTURES));
        // off() lists only the features switched off in the section, while on() also applies the
        // camera master switch.
        assertEquals(EnumSet.of(Feature.CAMERA, Feature.GALLERY), read.off());
    }
}
