// Stand-in for the Bukkit server and its console, not a game server: it loads and enables every
// plugins/*.jar, then reads the lines that README.md lists until "stop" or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class Server {
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, Player> players = new HashMap<>();
	private final Set<String> operators = new HashSet<>();

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public static void main(String[] args) throws IOException {
		new Server().run(new BufferedReader(new InputStreamReader(System.in)));
	}

	private void run(BufferedReader in) throws IOException {
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		if (jars == null) jars = new File[0];
		Arrays.sort(jars);
		for (File jar : jars) {
			try {
				pluginManager.loadPlugin(jar);
			} catch (Exception e) {
				System.err.println("Could not load " + jar + ": " + e);
			}
		}
		for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
		CommandSender console = new Sender("CONSOLE");
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) continue;
			if (words[0].equals("join") && words.length == 2) {
				Player player = new OnlinePlayer(words[1]);
				players.put(words[1].toLowerCase(), player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			} else if (words[0].equals("op") && words.length == 2) {
				operators.add(words[1].toLowerCase());
			} else if (words[0].equals("plugins") && words.length == 1) {
				for (Plugin plugin : pluginManager.getPlugins()) System.out.println(plugin.getDescription().getName() + (plugin.isEnabled() ? " (enabled)" : " (disabled)"));
			} else if (words[0].endsWith(":") && words.length > 1) {
				Player player = players.get(words[0].substring(0, words[0].length() - 1).toLowerCase());
				if (player == null) System.out.println("That player is not online.");
				else dispatch(player, Arrays.copyOfRange(words, 1, words.length));
			} else dispatch(console, words);
		}
		for (Plugin plugin : pluginManager.getPlugins()) pluginManager.disablePlugin(plugin);
	}

	private void dispatch(CommandSender sender, String[] words) {
		String label = words[0];
		for (Plugin plugin : pluginManager.getPlugins()) {
			if (plugin.isEnabled() && plugin.getDescription().getCommands().contains(label.toLowerCase())) {
				// The result of onCommand is dropped here, whereas Bukkit sends the command's
				// plugin.yml usage text when it returns false.
				plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		sender.sendMessage("Unknown command: " + label);
	}

	private static class Sender implements CommandSender {
		private final String name;

		Sender(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void sendMessage(String message) {
			System.out.println(message.replaceAll("\u00A7.", ""));
		}
	}

	private class OnlinePlayer extends Sender implements Player {
		OnlinePlayer(String name) {
			super(name);
		}

		@Override
		public void sendMessage(String message) {
			super.sendMessage("[" + getName() + "] " + message);
		}

		@Override
		public boolean isOp() {
			return operators.contains(getName().toLowerCase());
		}

		@Override
		public boolean hasPermission(String permission) {
			// In this stub a permission goes to operators only, whatever the permission; Bukkit
			// also honours plugin.yml permission defaults and permission attachments.
			return isOp();
		}
	}
}
