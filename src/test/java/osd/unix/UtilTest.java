package osd.unix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
	@Test
	void createRemoteDirMakesADirectoryWhoseNameHoldsAQuoteAndASpace(@TempDir Path parent) {
		Path dir = parent.resolve("it's a dir");
		Util.createRemoteDir("localhost", dir.toString());
		assertTrue(Files.isDirectory(dir));
	}
}
