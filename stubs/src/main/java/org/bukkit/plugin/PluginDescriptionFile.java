// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The contents of plugin.yml. */
public final class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader reader) {
        this.yaml = YamlConfiguration.loadConfiguration(reader);
    }

    public String getName() { return yaml.getString("name"); }

    public String getMain() { return yaml.getString("main"); }

    public String getVersion() { return yaml.getString("version"); }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>(yaml.getStringList("authors"));
        if (yaml.getString("author") != null) authors.add(0, yaml.getString("author"));
        return authors;
    }

    public List<String> getSoftDepend() { return yaml.getStringList("softdepend"); }

    /** Each command with its attributes (description, usage, aliases, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return sectionMap("commands");
    }

    /** Each permission node with its attributes (default, description, ...). */
    public Map<String, Map<String, Object>> getPermissionMap() {
        return sectionMap("permissions");
    }

    private Map<String, Map<String, Object>> sectionMap(String path) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        ConfigurationSection sec = yaml.getConfigurationSection(path);
        if (sec == null) return out;
        for (String key : sec.getKeys(false)) {
            Map<String, Object> attrs = new LinkedHashMap<>();
            ConfigurationSection child = sec.getConfigurationSection(key);
            if (child != null) for (String a : child.getKeys(false)) attrs.put(a, child.get(a));
            out.put(key, attrs);
        }
        return out;
    }
}
