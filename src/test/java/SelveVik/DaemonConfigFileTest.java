package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The daemon's configuration file (-f), read as RemotingDaemon2 reads it: sections, keys, quoting, escapes. */
class DaemonConfigFileTest {

	@TempDir
	Path dir;

	@Test
	void sectionsAndEntriesReadWithoutRegardToCase() throws Exception {
		Path file = dir.resolve("daemon.ini");
		Files.writeString(file, "; daemon settings\n[Common]\nProtocol = TDS\n[tdsd]\nport = 1433\n# comment\n"
				+ "\"max connections\" : 25\nlogfile = C:\\\\logs\\\\d.log\nnote = 'a \\= b \\; c'\nport = 1434\n");
		ValueUnescaper config = ValueUnescaper.loadFile(file.toString());
		assertTrue(config.hasSection("common"));
		assertTrue(config.hasSection("TDSD"));
		assertFalse(config.hasSection("mysqld"));
		assertEquals("TDS", config.getValue("COMMON", "protocol"));
		assertEquals("1434", config.getValue("tdsd", "Port"));
		assertEquals("25", config.getValue("tdsd", "max connections"));
		assertEquals("C:\\logs\\d.log", config.getValue("tdsd", "logfile"));
		assertEquals("a = b ; c", config.getValue("tdsd", "note"));
		assertNull(config.getValue("tdsd", "missing"));
	}
}
