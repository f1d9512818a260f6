// Stand-in for Bukkit's PluginManager: loads plug-in jars, enables and disables them and calls their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final Server server;
	private final List<Plugin> plugins = new ArrayList<>();
	private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();

	public PluginManager(Server server) {
		this.server = server;
	}

	public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
		PluginDescriptionFile description;
		try (JarFile jar = new JarFile(file)) {
			try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
				description = new PluginDescriptionFile(in);
			}
		}
		ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		// No onLoad is called after construction, unlike Bukkit's loadPlugin.
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
		plugin.init(server, description, new File(file.getAbsoluteFile().getParentFile(), description.getName()));
		plugins.add(plugin);
		return plugin;
	}

	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) if (plugin.getDescription().getName().equals(name)) return plugin;
		return null;
	}

	public List<Plugin> getPlugins() {
		return new ArrayList<>(plugins);
	}

	public void enablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(true);
	}

	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
		listeners.values().removeIf(owner -> owner == plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.put(listener, plugin);
	}

	public void callEvent(Object event) {
		for (Listener listener : new ArrayList<>(listeners.keySet())) {
			// Only public @EventHandler methods are found here, whereas Bukkit also registers the
			// listener class's own non-public ones.
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
