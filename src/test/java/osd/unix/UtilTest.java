/*
 * Checks that the remote-shell helpers, aimed at localhost, keep paths whose names hold quotes and
 * spaces intact.
 */
package osd.unix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
	@Test
	void createRemoteDirMakesADirectoryWhoseNameHoldsAQuoteAndASpace(@TempDir Path parent) {
		Path dir = parent.resolve("it's a dir");
		// The quote and the space must survive the helper's shell quoting for the directory to be
		// made under exactly this name.
		Util.createRemoteDir("localhost", dir.toString());
		assertTrue(Files.isDirectory(dir));
	}

	@Test
	void pushFileCopiesAFileWhoseNameAndTargetHoldSpaces(@TempDir Path parent) throws Exception {
		Path file = Files.writeString(parent.resolve("arch 1.arc"), "redo");
		Path dir = Files.createDirectory(parent.resolve("arch dest"));
		// pushFile must exit with 0 and keep the file's name in the target directory.
		assertEquals(0, Util.pushFile(file.toString(), "localhost", dir.toString()));
		assertEquals("redo", Files.readString(dir.resolve("arch 1.arc")));
	}
}
