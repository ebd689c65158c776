// Stand-in for the Bukkit API: a plug-in's settings, read from a YAML file.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    /** Reads the file's top-level keys; a missing file gives an empty configuration. */
    public FileConfiguration(Path file) {
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, Object> loaded = new Yaml().load(reader);
            if (loaded != null) values.putAll(loaded);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Top-level keys only, no dotted paths; any non-null item is kept via toString, where
        // Bukkit keeps only strings and primitive wrappers.
        if (values.get(path) instanceof List<?> raw) {
            for (Object item : raw) {
                if (item != null) list.add(item.toString());
            }
        }
        return list;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }
}
