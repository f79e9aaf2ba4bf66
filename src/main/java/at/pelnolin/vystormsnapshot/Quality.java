/*
 * Lists the quality levels from lowest to highest, each with an id, a sample count per axis and a
 * menu icon. Helpers parse ids, step down to a level whose sampling budget fits, and build a
 * distinct list from configured names.
 */
package at.pelnolin.vystormsnapshot;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

enum Quality {
	NORMAL("normal", 1, Material.PAPER),
	FINE("fine", 2, Material.MAP),
	FINER("finer", 3, Material.ITEM_FRAME),
	FINEST("finest", 4, Material.GLOW_ITEM_FRAME);

	final String id;
	final int samples;
	final Material icon;

	Quality(String id, int samples, Material icon) {
		this.id = id; this.samples = samples; this.icon = icon;
	}

	static Quality parse(String text) {
		if (text == null) return null;
		// For example " Finest " becomes "finest"; underscores become hyphens before the ids are
		// compared.
		String wanted = text.trim().toLowerCase(Locale.ROOT).replace('_', '-');
		for (Quality quality : values()) if (quality.id.equals(wanted)) return quality;
		return null;
	}

	static Quality fitting(Quality wanted, long pixels, long maxSamples) {
		Quality q = wanted == null ? NORMAL : wanted;
		while (q != NORMAL && pixels * q.samples * q.samples > maxSamples) q = values()[q.ordinal() - 1];
		return q;
	}

	static List<Quality> list(List<String> names) {
		LinkedHashSet<Quality> set = new LinkedHashSet<>();
		if (names != null) for (String name : names) {
			Quality q = parse(name); if (q != null) set.add(q);
		}
		// Falls back to NORMAL when no name is valid; duplicates keep their first position.
		if (set.isEmpty()) set.add(NORMAL);
		return List.copyOf(set);
	}
}
