/*
 * Keeps, in one YAML file, each player's queue of pending postcards, their inbox-only flag, the
 * senders they block and the send times of the last 24 hours. The constructor loads the file and
 * silently drops malformed entries. Each mutator changes memory, rewrites the whole file through
 * save(), and undoes its change if the write fails, so memory matches what was last written.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class Postcards {
	/**
	 * keep refuses new cards once a recipient already has this many queued.
	 */
	static final int MAX_PENDING = 27;
	static final int MAX_TEXT = 80;

	record Card(int map, UUID from, String fromName, String text, long sent) {}

	private final Path file;
	private final AtomicFilesInterface files;
	private final Map<UUID, List<Card>> pending = new HashMap<>();
	private final Set<UUID> inboxOnly = new HashSet<>();
	private final Map<UUID, Set<UUID>> blocked = new HashMap<>();
	private final Map<UUID, List<Long>> sent = new HashMap<>();
	private boolean writeFailed;

	Postcards(Path file, AtomicFilesInterface files) {
		this.file = file;
		this.files = files;
		// A missing or unreadable file leaves every collection empty.
		if (!Files.exists(file)) return;
		YamlConfiguration yaml = files.readYaml(file, Logger.getLogger("VystormSnapshot"));
		if (yaml == null) return;
		for (String id : yaml.getStringList("inbox-only"))
			try { inboxOnly.add(UUID.fromString(id)); } catch (IllegalArgumentException ignored) {}
		ConfigurationSection filters = yaml.getConfigurationSection("blocked");
		if (filters != null)
			for (String id : filters.getKeys(false))
				try {
					Set<UUID> ids = new HashSet<>();
					for (String sender : filters.getStringList(id)) ids.add(UUID.fromString(sender));
					blocked.put(UUID.fromString(id), ids);
				} catch (IllegalArgumentException ignored) {}
		ConfigurationSection history = yaml.getConfigurationSection("sent");
		if (history != null)
			for (String id : history.getKeys(false))
				try {
					ArrayList<Long> times = new ArrayList<>(history.getLongList(id));
					// Send times older than 24 hours are dropped on load, and senders with none
					// left are omitted.
					times.removeIf(time -> System.currentTimeMillis() - time >= 86_400_000L);
					if (!times.isEmpty()) sent.put(UUID.fromString(id), times);
				} catch (IllegalArgumentException ignored) {}
		ConfigurationSection all = yaml.getConfigurationSection("pending");
		if (all == null) return;
		for (String key : all.getKeys(false)) try {
			List<Card> cards = new ArrayList<>();
			for (Map<?, ?> raw : all.getMapList(key)) {
				Object map = raw.get("map"), from = raw.get("from"), name = raw.get("name");
				Object text = raw.get("text"), sentValue = raw.get("sent");
				// Entries with a missing or mistyped field are skipped, but a malformed sender
				// UUID or recipient key throws and discards that recipient's whole queue.
				if (map instanceof Number m && from instanceof String f && name instanceof String n
						&& text instanceof String t && sentValue instanceof Number s)
					cards.add(new Card(m.intValue(), UUID.fromString(f), n, t, s.longValue()));
			}
			if (!cards.isEmpty()) pending.put(UUID.fromString(key), cards);
		} catch (IllegalArgumentException ignored) {}
	}

	/** Strips formatting codes and control characters; null when the text is longer than MAX_TEXT. */
	static String clean(String raw) {
		if (raw == null) return "";
		// Removes "§" together with the character after it, turns control characters and line or
		// paragraph separators into spaces, and collapses whitespace runs. Length is counted in
		// code points, so 81 of them give null, and a null input gives "".
		String text = raw.replaceAll("\\u00a7.?", "")
				.replaceAll("[\\p{Cntrl}\\u2028\\u2029]", " ").replaceAll("\\s{2,}", " ").strip();
		return text.codePointCount(0, text.length()) > MAX_TEXT ? null : text;
	}

	static boolean allowed(List<Long> times, long now, int perDay) {
		// Counts only times within the last 24 hours; a perDay of 0 never allows a send.
		return times.stream().filter(t -> now - t < 86_400_000L).count() < perDay;
	}

	boolean mayBeSent(UUID sender, long now, int perDay) {
		return allowed(sent.getOrDefault(sender, List.of()), now, perDay);
	}

	boolean inboxOnly(UUID owner) {
		return inboxOnly.contains(owner);
	}

	boolean blocked(UUID owner, UUID sender) {
		return blocked.getOrDefault(owner, Set.of()).contains(sender);
	}

	boolean deliveryMode(UUID owner, boolean inbox) {
		// Applies the new mode, and if saving fails restores whatever the owner had before.
		boolean before = inboxOnly(owner); if (inbox) inboxOnly.add(owner); else inboxOnly.remove(owner);
		if (save()) return true; if (before) inboxOnly.add(owner); else inboxOnly.remove(owner); return false;
	}

	boolean block(UUID owner, UUID sender, boolean block) {
		// Unblocking still creates an empty set for the owner, which is then saved as an empty
		// list.
		Set<UUID> ids = blocked.computeIfAbsent(owner, k -> new HashSet<>());
		boolean before = ids.contains(sender); if (block) ids.add(sender); else ids.remove(sender);
		if (save()) return true; if (before) ids.add(sender); else ids.remove(sender); return false;
	}

	long minutesUntilAllowed(UUID owner, long now, int limit) {
		List<Long> times = sent.getOrDefault(owner, List.of()).stream()
				.filter(t -> now - t < 86_400_000L).sorted().toList();
		// The count drops below the limit once the entry limit places from the newest expires.
		// Rounding is up to whole minutes, so 90,000 ms gives 2.
		return times.size() < limit ? 0
				: (times.get(times.size() - limit) + 86_400_000L - now + 59_999) / 60_000;
	}

	int pending(UUID player) {
		return pending.getOrDefault(player, List.of()).size();
	}

	boolean keep(UUID to, Card card) {
		return keep(to, card, false);
	}

	boolean keep(UUID to, Card card, boolean recordSend) {
		List<Card> cards = pending.computeIfAbsent(to, k -> new ArrayList<>());
		if (cards.size() >= MAX_PENDING) return false;
		cards.add(card);
		// With recordSend the card also counts against the sender's daily limit, and the rollback
		// below removes that timestamp again.
		if (recordSend) sent.computeIfAbsent(card.from(), key -> new ArrayList<>()).add(card.sent());
		if (save()) return true;
		// Long.valueOf selects remove(Object) rather than remove(int index).
		if (recordSend) sent.getOrDefault(card.from(), new ArrayList<>()).remove(Long.valueOf(card.sent()));
		cards.remove(card);
		if (cards.isEmpty()) pending.remove(to);
		return false;
	}

	List<Card> waiting(UUID to) {
		// Returns a copy, so callers cannot change the stored queue.
		return List.copyOf(pending.getOrDefault(to, List.of()));
	}

	boolean acknowledge(UUID to, Card card) {
		List<Card> cards = pending.get(to);
		// Records compare by value, so a card obtained from waiting() finds its match.
		int index = cards == null ? -1 : cards.indexOf(card);
		if (index < 0) return false;
		cards.remove(index);
		if (save()) {
			// The emptied list is dropped only after a successful write; on failure the card goes
			// back at its old index.
			if (cards.isEmpty()) pending.remove(to);
			return true;
		}
		cards.add(index, card);
		return false;
	}

	private boolean save() {
		YamlConfiguration y = new YamlConfiguration();
		long now = System.currentTimeMillis();
		// Pruning here also changes the in-memory history, not just the written file.
		sent.values().forEach(times -> times.removeIf(time -> now - time >= 86_400_000L));
		sent.values().removeIf(List::isEmpty);
		sent.forEach((id, times) -> y.set("sent." + id, times));
		y.set("inbox-only", inboxOnly.stream().map(UUID::toString).toList());
		blocked.forEach((id, senders) -> y.set("blocked." + id,
				senders.stream().map(UUID::toString).toList()));
		// Creates the section so "pending" exists in the file even when no cards are queued.
		y.createSection("pending");
		pending.forEach((to, cards) -> y.set("pending." + to,
			cards.stream().map(c -> Map.of("map", c.map(), "from", c.from().toString(),
				"name", c.fromName(), "text", c.text(), "sent", c.sent())).toList()));
		try {
			files.write(file, y);
			writeFailed = false;
			return true;
		} catch (IOException | RuntimeException failure) {
			// Only the first failure in a run is logged; a successful write resets the flag.
			if (!writeFailed)
				Logger.getLogger("VystormSnapshot").warning("Could not save postcards.yml: " + failure);
			writeFailed = true;
			return false;
		}
	}
}
