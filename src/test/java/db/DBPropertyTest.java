/*
 * Checks DBProperty against a freshly made instance PROPS: the table appears on first use, and a
 * second set of the same key updates its row instead of adding another.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.jdbc.OracleDriver;

import org.junit.jupiter.api.Test;

/** Runs against the instance PROPS of the Oracle stand-in under the ORACLE_HOME that the pom sets. */
class DBPropertyTest {
	@Test
	void tableIsCreatedOnFirstUseAndAKeyIsInsertedThenUpdatedInPlace() throws Exception {
		Path dbs = Paths.get(System.getenv("ORACLE_HOME"), "dbs");
		Files.createDirectories(dbs);
		// Deleting the database file makes the instance, and therefore DBProperty's table, be
		// created afresh on every run.
		Files.deleteIfExists(dbs.resolve("PROPS.mv.db"));
		Files.write(dbs.resolve("initPROPS.ora"),
			("control_files = " + dbs.getParent().resolveSibling("props").resolve("control01.ctl") + "\n").getBytes());
		// The password file's trimmed contents are what the logon password is compared with.
		Files.write(dbs.resolve("orapwPROPS"), "manager\n".getBytes());
		DriverManager.registerDriver(new OracleDriver());

		try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:PROPS", "SYS", "manager")) {
			DBProperty property = new DBProperty(c, "T");
			property.setDBProperty("last_sent_seq", "7");
			assertEquals("7", property.getDBProperty("last_sent_seq"));

			// A new DBProperty on the same connection shows that an existing table is reused and
			// not recreated.
			property = new DBProperty(c, "T");
			property.setDBProperty("last_sent_seq", "8");
			assertEquals("8", property.getDBProperty("last_sent_seq"));
			ResultSet rows = c.createStatement().executeQuery("select count(*) from meien_T");
			rows.next();
			// Exactly one row means the second set updated the key in place.
			assertEquals(1, rows.getInt(1));
		}
	}
}
