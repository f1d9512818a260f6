package com.daldelio.mineapt;

import org.bukkit.plugin.java.JavaPlugin;

/** A small second plug-in that the tests pack into a jar. */
public class OtherPlugin extends JavaPlugin {
	@Override
	public void onEnable() {
		System.out.println("Other enabled");
	}

	@Override
	public void onDisable() {
		System.out.println("Other disabled");
	}
}
