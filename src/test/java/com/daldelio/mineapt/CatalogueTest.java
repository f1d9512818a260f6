/*
 * Runs MineAPT's apt search, desc and install commands through the stub server against a MariaDB
 * pluginlist table, then checks the console text and the table. Before each test the table is
 * emptied and refilled with known rows. A plug-in jar is built under the temporary folder, and its
 * SHA-256 is stored with it, so install can fetch the jar through a file URL.
 */
package com.daldelio.mineapt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the MariaDB database and user that the README sets up. */
class CatalogueTest {
	static final String URL = "jdbc:mysql://localhost:3306/mineapt";

	@TempDir
	Path folder;
	Host host;

	@BeforeEach
	void catalogue() throws Exception {
		host = new Host(folder);
		// Nothing here creates the file that the update URL names, so the check run when operator
		// alex joins ends in the update error message.
		Files.writeString(host.config(), "config:\n  database:\n    url: " + URL + "\n    user: mineapt\n    password: mineapt\n  update:\n    url: " + folder.resolve("none").toUri() + "\n");
		Path jar = folder.resolve("repo/Other.jar");
		Host.otherJar(jar);
		// This is the lowercase hex of the jar's bytes, the form stored in the sha256 column.
		String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
		try (Connection con = DriverManager.getConnection(URL, "mineapt", "mineapt")) {
			// Emptying the table first keeps rows and download counts from earlier tests out of
			// the assertions.
			con.createStatement().execute("TRUNCATE `pluginlist`");
			PreparedStatement insert = con.prepareStatement("INSERT INTO `pluginlist` (title, author, tag2, description, dl_url, sha256, approved) VALUES (?, ?, ?, ?, ?, ?, ?)");
			// Other and Tampered point at the same jar, but Tampered's checksum has every 'a'
			// turned into 'b', so it differs from the real hash whenever that hash contains an
			// 'a'.
			Object[][] rows = {
				{ "Builder", "ana", "build", "Edits the world.", "", "", true },
				{ "Guardian", "ana", "protect", "Guards the world.", "", "", true },
				{ "Hidden", "ana", "build", "Not approved.", "", "", false },
				{ "Other", "dana", "", "A small plug-in.", jar.toUri().toString(), sha256, true },
				{ "Tampered", "dana", "", "", jar.toUri().toString(), sha256.replace('a', 'b'), true } };
			for (Object[] row : rows) {
				// JDBC parameters count from 1, so value i of the row goes to parameter i + 1.
				for (int i = 0; i < row.length; i++) insert.setObject(i + 1, row[i]);
				insert.execute();
			}
		}
	}

	@Test
	void searchListsApprovedPluginsByTitleTagOrAuthor() throws Exception {
		// The first three searches match on author, on tag regardless of case and on title. The
		// last lines make alex an operator, so his results carry the "[alex]" prefix.
		String out = host.type("apt search ana", "apt search BUILD", "apt search guardian", "apt search nothing", "op alex", "join alex", "alex: apt search build");
		assertTrue(out.contains("1 - Builder - ana\n2 - Guardian - ana\n-----"));
		assertTrue(out.contains("-----\n1 - Builder - ana\n-----"));
		assertTrue(out.contains("-----\n1 - Guardian - ana\n-----"));
		assertTrue(out.contains("No matching plugins found.\n"));
		assertTrue(out.contains("[alex] 1 - Builder - ana\n"));
		assertFalse(out.contains("Hidden"));
	}

	@Test
	void descShowsTheDescription() throws Exception {
		assertTrue(host.type("apt desc builder").contains("Edits the world.\n"));
	}

	@Test
	void installDownloadsLoadsEnablesAndCountsThePlugin() throws Exception {
		// Tampered is tried first, and its checksum mismatch must stop the install before the jar
		// reaches plugins/ or is enabled.
		String out = host.type("apt install Tampered", "plugins");
		assertTrue(out.contains("There was an erroy while downloading the plugin.\n"));
		assertFalse(out.contains("Other enabled") || Files.exists(folder.resolve("plugins/Other.jar")));
		out = host.type("apt install Other", "plugins");
		assertTrue(out.contains("Other enabled\nThe plugin has been installed successfully.\nMineAPT (enabled)\nOther (enabled)\n"));
		assertTrue(Files.exists(folder.resolve("plugins/Other.jar")));
		try (Connection con = DriverManager.getConnection(URL, "mineapt", "mineapt")) {
			PreparedStatement select = con.prepareStatement("SELECT `dl_counter` FROM `pluginlist` WHERE `title` = ?");
			select.setString(1, "Other");
			ResultSet res = select.executeQuery();
			res.next();
			// Only the one successful install of Other is counted.
			assertEquals(1, res.getInt(1));
		}
	}

	@Test
	void installOfAnUnknownPluginFails() throws Exception {
		String out = host.type("apt install Nope");
		assertTrue(out.contains("The plugin was not found.\nThere was an erroy while installing the plugin.\n"));
	}
}
