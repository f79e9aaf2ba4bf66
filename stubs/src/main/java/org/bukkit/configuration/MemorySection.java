/*
 * Stand-in for the Paper API: org.bukkit.configuration.MemorySection, a section held in memory.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** The root's defaults (used on the root only). */
    protected ConfigurationSection defaults;

    /** A root section. */
    protected MemorySection() {
        // Accepts any subclass as a root, where Bukkit throws IllegalStateException unless the
        // instance is a Configuration.
        root = this;
        path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private Object find(String path) {
        Object at = this;
        // Always splits on '.', where Bukkit takes the path separator from the root
        // configuration's options.
        for (String part : path.split("\\.", -1)) {
            if (!(at instanceof MemorySection s)) return null;
            at = s.map.get(part);
        }
        return at;
    }

    private Object getDefault(String path) {
        return root.defaults == null ? null : root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    /**
     * Leaves out the defaults' keys, which Bukkit also adds when the root's copyDefaults option is
     * on.
     */
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            out.put(key, value);
            if (deep && value instanceof MemorySection s) s.getValues(true).forEach((k, v) -> out.put(key + "." + k, v));
        });
        return out;
    }

    public boolean contains(String path) { return contains(path, false); }
    public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Object value = find(path);
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (s.map.get(parts[i]) instanceof MemorySection next) s = next;
            else if (value == null) return;
            else s = (MemorySection) s.createSection(parts[i]);
        }
        if (value == null) s.map.remove(parts[parts.length - 1]);
        else s.map.put(parts[parts.length - 1], value);
    }

    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        MemorySection s = this;
        for (int i = 0; i < parts.length; i++) {
            MemorySection next = i < parts.length - 1 && s.map.get(parts[i]) instanceof MemorySection m ? m : new MemorySection(s, parts[i]);
            s.map.put(parts[i], next);
            s = next;
        }
        return s;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0); }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    private List<?> list(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    /** Strings and the primitive wrappers as text. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        return numbers(path, Number::intValue, Integer::valueOf);
    }

    public List<Long> getLongList(String path) {
        return numbers(path, Number::longValue, Long::valueOf);
    }

    /** Numbers, characters as their code and number strings; anything else is skipped. */
    private <T> List<T> numbers(String path, Function<Number, T> number, Function<String, T> parse) {
        List<T> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number n) out.add(number.apply(n));
            else if (o instanceof Character c) out.add(number.apply((int) c));
            else if (o instanceof String s) try {
                out.add(parse.apply(s));
            } catch (NumberFormatException skipped) {}
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** The section at path; one that only the defaults have is created empty, reading through to them. */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isString(String path) { return get(path) instanceof String; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
