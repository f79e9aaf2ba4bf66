/*
 * Stand-in for the Paper API: org.bukkit.plugin.PluginDescriptionFile, a plug-in's plugin.yml
 * (name, version, main, depend, and each permission's default: true, false, op or not op).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> depend;
    private final Map<String, String> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.of();
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yml = new Yaml().load(stream);
        name = String.valueOf(yml.get("name"));
        version = String.valueOf(yml.get("version"));
        main = String.valueOf(yml.get("main"));
        depend = yml.get("depend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, body) -> permissions.put(String.valueOf(node),
                    body instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    /** Permission node to its default ("true", "false", "op" or "not op"). */
    public Map<String, String> getPermissionDefaults() { return permissions; }
}
