/*
 * Tells each joining player who holds mineapt.checkupdate whether the running MineAPT is behind,
 * level with or ahead of the version published at config.update.url. onPlayerJoin reads only the
 * first line at that URL, trims it and passes it with the plug-in's own version to
 * compareVersions. The sign of the result picks one of three config messages. Any failure while
 * fetching or comparing sends the error message instead and prints the exception to standard
 * error.
 */
package com.daldelio.mineapt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class MineAPTListener implements Listener {
	
	private MineAPT plugin;
	
	public MineAPTListener(MineAPT plugin) {
		this.plugin = plugin;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		// Players without the permission get no message and cause no download.
		if(!plugin.permCheck(player,"mineapt.checkupdate")) return;
		player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("config.update.message.check"));
		try {
			// the first line of config.update.url is the newest published version
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(plugin.getConfig().getString("config.update.url")).openStream()));
			// An empty response gives null here, so the trim below throws NullPointerException and
			// the player gets the error message.
			String newest = reader.readLine();
			reader.close();
			int compare = compareVersions(newest.trim(), plugin.getDescription().getVersion());
			if(compare>0) player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("config.update.message.newupdate"));
			else if(compare==0) player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("config.update.message.noupdate"));
			else player.sendMessage(ChatColor.GREEN + plugin.getConfig().getString("config.update.message.developementbuild"));
			}
		catch(Exception e) {
			player.sendMessage(ChatColor.RED + plugin.getConfig().getString("config.update.message.error"));
			System.err.println(e);
			}
	}
	
	// compares two versions part by part as numbers; a missing part counts as 0
	private int compareVersions(String version, String other) {
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		for(int i=0;i<Math.max(parts.length,otherParts.length);i++) {
			// Parts are compared as whole numbers, so "1.0.1" against "1.0" gives 1 at the third
			// part, and "0.10" against "1.0" gives 0 - 1 = -1 at once. A part that is not a number
			// throws NumberFormatException, which the caller reports as an error.
			int difference = (i<parts.length ? Integer.parseInt(parts[i]) : 0) - (i<otherParts.length ? Integer.parseInt(otherParts[i]) : 0);
			if(difference!=0) return difference;
			}
		return 0;
	}
}
