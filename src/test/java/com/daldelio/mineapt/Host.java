/*
 * Runs the stub server jar as a separate Java process inside a test's temporary folder, with the
 * built MineAPT.jar in its plugins folder. It feeds the process console lines and returns
 * everything it printed. otherJar packs OtherPlugin into a jar that the server loads as a second
 * plug-in.
 */
package com.daldelio.mineapt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

class Host {
	final Path folder;

	Host(Path folder) throws IOException {
		this.folder = folder;
		Files.createDirectories(folder.resolve("plugins/MineAPT"));
		// target/MineAPT.jar must be built beforehand. Files.copy throws if the target already
		// exists, so one folder takes only one Host.
		Files.copy(Path.of("target/MineAPT.jar"), folder.resolve("plugins/MineAPT.jar"));
	}

	Path config() {
		return folder.resolve("plugins/MineAPT/config.yml");
	}

	String type(String... lines) throws IOException, InterruptedException {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Standard error is merged into the returned text, so stack traces and load failures show
		// up in it too.
		Process process = new ProcessBuilder(java, "-jar", Path.of("stubs/target/server.jar").toAbsolutePath().toString()).directory(folder.toFile()).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			// Closing standard input ends the server's read loop, so it disables its plug-ins and
			// exits, and readAllBytes below can then return.
			in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	static void otherJar(Path jar) throws IOException {
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("plugin.yml"));
			out.write("name: Other\nmain: com.daldelio.mineapt.OtherPlugin\nversion: '1.0'\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("com/daldelio/mineapt/OtherPlugin.class"));
			out.write(OtherPlugin.class.getResourceAsStream("OtherPlugin.class").readAllBytes());
		}
	}
}
