/*
 * Plug-in packed into Other.jar by Host.otherJar; its printed lines show when it is enabled or
 * disabled.
 */
package com.daldelio.mineapt;

import org.bukkit.plugin.java.JavaPlugin;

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
