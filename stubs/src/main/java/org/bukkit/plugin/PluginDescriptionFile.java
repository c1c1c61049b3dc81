// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of plugin.yml. */
public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Reader reader) {
        // Raw YAML: permission nodes are keys with dots
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        this.yaml = root instanceof Map<?, ?> m ? m : Map.of();
    }

    private String string(String key) {
        Object v = yaml.get(key);
        return v == null ? null : v.toString();
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return string("name"); }

    public String getMain() { return string("main"); }

    public String getVersion() { return string("version"); }

    public List<String> getAuthors() {
        List<String> authors = list("authors");
        if (string("author") != null) authors.add(0, string("author"));
        return authors;
    }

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
        if (!(yaml.get(path) instanceof Map<?, ?> sec)) return out;
        for (Map.Entry<?, ?> e : sec.entrySet()) {
            Map<String, Object> attrs = new LinkedHashMap<>();
            if (e.getValue() instanceof Map<?, ?> child) child.forEach((k, v) -> attrs.put(String.valueOf(k), v));
            out.put(String.valueOf(e.getKey()), attrs);
        }
        return out;
    }
}
