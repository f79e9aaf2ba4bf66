/*
 * Stand-in server: the console's output. Every message, action bar, sound, view and log line that
 * the stand-ins show goes through line(), which prints it and keeps it for whoever drives the
 * console (the console program or a test) to read back with take().
 */
package standin;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Log {
    /** Plain text as a client shows it in English: Minecraft's item and block names come from their keys. */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder()
                    .mapper(TranslatableComponent.class, t -> english(t.key())).build()).build();
    private static final StringBuilder kept = new StringBuilder();

    private Log() {}

    /** Prints one line of output and keeps it. */
    public static synchronized void line(String text) {
        System.out.println(text);
        kept.append(text).append('\n');
    }

    /** The output kept since the last call, which is then forgotten. */
    public static synchronized String take() {
        String out = kept.toString();
        kept.setLength(0);
        return out;
    }

    /** A component as plain text, with translations in English. */
    public static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    /** "item.minecraft.glass_pane" reads "Glass Pane"; other keys stay as they are. */
    private static String english(String key) {
        if (!key.startsWith("item.minecraft.") && !key.startsWith("block.minecraft.")) return key;
        return Arrays.stream(key.substring(key.lastIndexOf('.') + 1).split("_"))
                .map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).collect(Collectors.joining(" "));
    }
}
