// Stand-in for Bukkit's YamlConfiguration: a tree of maps that SnakeYAML reads and writes, read by
// dotted paths, with an optional defaults configuration behind it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Map<String, Object> root = new LinkedHashMap<String, Object>();
    private YamlConfiguration defaults;

    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return file.exists() ? load(new FileInputStream(file)) : new YamlConfiguration();
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load " + file, ex);
        }
    }

    public static YamlConfiguration load(InputStream in) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Map<String, Object> map = new Yaml().load(reader);
            if (map != null) {
                config.root = map;
            }
        }
        return config;
    }

    public void setDefaults(YamlConfiguration defaults) { this.defaults = defaults; }

    // The options of a configuration are kept on the configuration itself.
    public YamlConfiguration options() { return this; }

    // Copies the keys that only the defaults hold into this configuration, so that a save writes them.
    public YamlConfiguration copyDefaults(boolean copy) {
        if (copy && defaults != null) {
            copyMissing(defaults.root, root);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> into) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object have = into.get(entry.getKey());
            if (have == null) {
                into.put(entry.getKey(), entry.getValue());
            } else if (have instanceof Map && entry.getValue() instanceof Map) {
                copyMissing((Map<String, Object>) entry.getValue(), (Map<String, Object>) have);
            }
        }
    }

    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public boolean getBoolean(String path) { return Boolean.TRUE.equals(get(path)); }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // Every element, null and maps included, is turned into text here. Bukkit's
                // getStringList keeps only strings and primitive wrappers.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    // Sets a top-level key.
    public void set(String path, Object value) { root.put(path, value); }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        }
    }
}
