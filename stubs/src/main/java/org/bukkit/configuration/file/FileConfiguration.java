// Stand-in for Bukkit's YAML configuration: dotted paths are nested sections, defaults answer
// for what the file lacks, and SnakeYAML reads and writes the file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();
	private String header;
	private boolean copyDefaults;

	public FileConfiguration(File file) {
		if (!file.exists()) return;
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			Map<String, Object> loaded = new Yaml().load(reader);
			if (loaded != null) values = loaded;
		} catch (Exception e) {
			System.err.println("Cannot load " + file + ": " + e);
		}
	}

	public class Options {
		public Options header(String value) {
			header = value;
			return this;
		}

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public Options options() {
		return options;
	}

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	public Object get(String path) {
		Object value = find(path);
		return value != null ? value : defaults.get(path);
	}

	public String getString(String path) {
		Object value = get(path);
		return value != null ? value.toString() : null;
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	public void save(File file) throws IOException {
		if (copyDefaults) for (Map.Entry<String, Object> entry : defaults.entrySet()) if (find(entry.getKey()) == null) put(entry.getKey(), entry.getValue());
		DumperOptions dumperOptions = new DumperOptions();
		dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			// Only the first line of a multi-line header gets "# " here, whereas Bukkit prefixes
			// every header line.
			if (header != null) writer.write("# " + header + "\n\n");
			new Yaml(dumperOptions).dump(values, writer);
		}
	}

	@SuppressWarnings("unchecked")
	private Object find(String path) {
		Object value = values;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) return null;
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private void put(String path, Object value) {
		Map<String, Object> section = values;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
		section.put(keys[keys.length - 1], value);
	}
}
