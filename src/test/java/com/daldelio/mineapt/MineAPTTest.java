/*
 * Starts the stub server with MineAPT and checks what it prints. The tests cover the default
 * config it writes and then rereads after editing, the info, help and perms texts, and the
 * operator-only rule. They also cover switching another plug-in off, on and through a reload, and
 * the error messages for bad arguments or unknown names.
 */
package com.daldelio.mineapt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MineAPTTest {
	@TempDir
	Path folder;

	@Test
	void startWritesTheDefaultConfigAndReadsEditedValues() throws Exception {
		Host host = new Host(folder);
		// With no lines the server only starts and stops, which is enough for MineAPT to write its
		// default config.
		assertTrue(host.type().contains("PluginMetrics enabled."));
		String config = Files.readString(host.config());
		assertTrue(config.startsWith("# MINEAPT CONFIGURATION"));
		assertTrue(config.contains("nopermission: You don't have the required permissons."));
		// The second start must read these edited values from the file rather than fall back to
		// the defaults.
		Files.writeString(host.config(), config.replace("allowpluginmetrics: true", "allowpluginmetrics: false").replace("Wrong syntax. Usage:", "Usage is"));
		String out = host.type("apt bogus");
		assertTrue(out.contains("PluginMetrics disabled."));
		assertTrue(out.contains("\nUsage is /apt\n"));
	}

	@Test
	void showsInfoHelpAndPermissions() throws Exception {
		String out = new Host(folder).type("apt", "apt help", "apt perms");
		assertTrue(out.contains("\nMineAPT v1.0 by [daldelio]\n"));
		assertTrue(out.contains("\nInstall plugins: /apt install <pluginname>\n"));
		assertTrue(out.contains("\nCheck for updates at join: mineapt.checkupdate\n"));
	}

	@Test
	void onlyOperatorsMayUseTheCommands() throws Exception {
		Host host = new Host(folder);
		// The server sorts jar files by path, so plugins/MineAPT.jar loads before
		// plugins/Other.jar and the plugins listing shows MineAPT first.
		Host.otherJar(folder.resolve("plugins/Other.jar"));
		// bo is refused before being made an operator and passes afterwards with the same player
		// object, because isOp reads the operator set at each call.
		String out = host.type("join bo", "bo: apt disable Other", "plugins", "op bo", "bo: apt disable Other");
		assertTrue(out.contains("[bo] You don't have the required permissons.\nMineAPT (enabled)\nOther (enabled)\n"));
		assertTrue(out.contains("Other disabled\n[bo] The plugin has been disabled successfully.\n"));
	}

	@Test
	void enableDisableAndReloadChangeAnotherPlugin() throws Exception {
		Host host = new Host(folder);
		Host.otherJar(folder.resolve("plugins/Other.jar"));
		String out = host.type("apt disable Other", "plugins", "apt enable Other", "plugins", "apt reload Other");
		assertTrue(out.contains("Other disabled\nThe plugin has been disabled successfully.\nMineAPT (enabled)\nOther (disabled)\n"));
		assertTrue(out.contains("Other enabled\nThe plugin has been enabled successfully .\nMineAPT (enabled)\nOther (enabled)\n"));
		// A reload shows as a disable followed by an enable of Other.
		assertTrue(out.contains("Other disabled\nOther enabled\nThe plugin has been reloaded successfully.\n"));
	}

	@Test
	void wrongArgumentsAndUnknownPluginsGetTheErrorMessages() throws Exception {
		String out = new Host(folder).type("apt enable", "apt desc a b", "apt enable Nope", "apt disable Nope", "apt reload Nope");
		assertTrue(out.contains("\nWrong syntax. Usage: /apt enable <pluginname>\nWrong syntax. Usage: /apt desc <pluginname>\n"));
		assertTrue(out.contains("\nThere was an erroy while enable the plugin.\nThere was an erroy while disable the plugin.\nAn error occured while downloading the plugin.\n"));
		assertFalse(out.contains("successfully"));
	}
}
