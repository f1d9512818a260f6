/*
 * Checks the update message an operator gets at join when the published version is above, equal to
 * or below the running 1.0. It also checks that a non-operator gets none and that an unreadable
 * URL gives the failure text.
 */
package com.daldelio.mineapt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MineAPTListenerTest {
	@TempDir
	Path folder;

	@Test
	void joiningOperatorIsToldHowTheRunningVersionCompares() throws Exception {
		Host host = new Host(folder);
		Path version = folder.resolve("version.txt");
		Files.writeString(host.config(), "config:\n  update:\n    url: " + version.toUri() + "\n");
		String check = "[alex] Check for updates ... \n[alex] ";
		// Versions are compared part by part: 1.0.1 beats 1.0 at its third part, while 0.10 loses
		// at its first part, 0 against 1.
		String[][] cases = { { "1.0.1\n", "A newer Version is available." }, { "1.0\n", "MineAPT is up to date." }, { "0.10\n", "You are using a developementbuild." } };
		for (String[] published : cases) {
			Files.writeString(version, published[0]);
			String out = host.type("op alex", "join alex", "join bo");
			assertTrue(out.contains(check + published[1] + "\n"), published[0]);
			assertFalse(out.contains("[bo]"));
		}
		Files.delete(version);
		assertTrue(host.type("op alex", "join alex").contains(check + "Check for updates failed.\n"));
	}
}
