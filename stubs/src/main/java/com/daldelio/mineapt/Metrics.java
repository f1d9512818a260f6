// Stand-in for the plugin-metrics client: its statistics service can't be reached here, so it sends nothing.
package com.daldelio.mineapt;

import org.bukkit.plugin.Plugin;

public class Metrics {
	public Metrics(Plugin plugin) {
	}

	public void start() {
	}
}
