// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final String name;
	private final String version;
	private final String main;
	private final List<String> authors = new ArrayList<>();
	private final Set<String> commands = new HashSet<>();

	public PluginDescriptionFile(InputStream in) {
		Map<String, Object> yaml = new Yaml().load(in);
		// A missing name, version or main becomes the text "null" here, whereas Bukkit rejects
		// such a plugin.yml with InvalidDescriptionException.
		name = String.valueOf(yaml.get("name"));
		version = String.valueOf(yaml.get("version"));
		main = String.valueOf(yaml.get("main"));
		if (yaml.get("author") != null) authors.add(yaml.get("author").toString());
		if (yaml.get("commands") instanceof Map<?, ?> map) for (Object command : map.keySet()) commands.add(command.toString().toLowerCase());
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getFullName() {
		return name + " v" + version;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public String getMain() {
		return main;
	}

	public Set<String> getCommands() {
		return commands;
	}
}
