/*
 * Runs the three programs one after another, each in its own JVM, in a scratch tree beside
 * ORACLE_HOME, and checks what they leave in files and in the primary's property table. The
 * @BeforeAll step wipes that tree, writes the settings and the primary's init and password files,
 * and runs StandbyBuilder once. Its output is kept in builderOutput for the first test. The tests
 * depend on one another through the state each leaves behind, so the OrderAnnotation order
 * matters: the builder's shipped archives and scripts feed the standby test, and that test's log
 * switch is what the primary test waits to see archived.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import db.DBProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import oracle.jdbc.OracleDriver;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each program in its own JVM, as the README starts it, against the Oracle stand-in. The settings
 * are the shipped common/standby.properties and stubs/initPRIM.ora with /tmp/meien moved to the
 * parent of the ORACLE_HOME that the pom sets; the pom puts stubs/bin on PATH, and ssh and scp go
 * to localhost.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StandbyJobsTest {
	/**
	 * The working directory is taken as the project root, since target/classes, target/lib and the
	 * shipped settings files are all resolved from it.
	 */
	static final Path REPO = Paths.get("").toAbsolutePath();
	static final Path HOME = Paths.get(System.getenv("ORACLE_HOME"));
	/**
	 * Everything the run creates lives under this parent of ORACLE_HOME, and the whole tree is
	 * deleted at the start of each run.
	 */
	static final Path WORLD = HOME.getParent();
	static Properties settings = new Properties();
	static String builderOutput;

	@BeforeAll
	static void buildTheStandby() throws Exception {
		if (Files.exists(WORLD)) {
			try (Stream<Path> old = Files.walk(WORLD)) {
				// Deepest paths come first in reverse order, so each directory is already empty
				// when File::delete reaches it.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(HOME.resolve("dbs"));
		Files.createDirectories(WORLD.resolve("common"));
		Files.createDirectories(WORLD.resolve("run"));
		// The init file goes into ORACLE_HOME/dbs, so instance PRIM is made from it on the first
		// connection.
		Files.write(HOME.resolve("dbs/initPRIM.ora"), moved("stubs/initPRIM.ora").getBytes());
		settings.load(new StringReader(moved("common/standby.properties")));
		// Both settings are overridden to 1 before the file is stored, so the programs started
		// below read these values rather than the shipped ones.
		settings.setProperty("LogSwitch", "1");
		settings.setProperty("Delay", "1");
		try (FileOutputStream out = new FileOutputStream(WORLD.resolve("common/standby.properties").toFile())) {
			settings.store(out, null);
		}
		// The password file lets connect("PRIM") log on with "manager"; a non-zero exit from
		// orapwd stops the setup here.
		assertEquals(0, start(WORLD, "orapwd", "file=" + HOME.resolve("dbs/orapwPRIM"), "password=manager").waitFor());
		// Registered in this JVM only; the child JVMs find the driver on their own classpath.
		DriverManager.registerDriver(new OracleDriver());

		Process builder = java(WORLD.resolve("run"), "StandbyBuilder");
		// If the builder is still running after 180 seconds, the assertion fails before its output
		// is read.
		assertTrue(builder.waitFor(180, TimeUnit.SECONDS));
		// The output is read from the file because java() sends the child's stdout and stderr to
		// <program>.out in its directory.
		builderOutput = Files.readString(WORLD.resolve("run/StandbyBuilder.out"));
	}

	static String moved(String file) throws IOException {
		// Every occurrence of /tmp/meien is replaced, so /tmp/meien/primary/oradata becomes
		// <WORLD>/primary/oradata.
		return Files.readString(REPO.resolve(file)).replace("/tmp/meien", WORLD.toString());
	}

	static Process start(Path dir, String... command) throws IOException {
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	static Process java(Path dir, String program) throws IOException {
		Files.createDirectories(dir);
		// The classpath is target/classes plus every jar in target/lib, which the java launcher
		// expands from the trailing wildcard.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				REPO.resolve("target/classes") + File.pathSeparator + REPO.resolve("target/lib/*"), program)
			.directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve(program + ".out").toFile()).start();
	}

	static Connection connect(String sid) throws Exception {
		return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "SYS", "manager");
	}

	static int lastArchived(Connection primary) throws Exception {
		// MAX over no rows is SQL null, which getInt reads as 0.
		return number(primary, "select max(sequence#) from v$archived_log");
	}

	static int number(Connection connection, String query) throws Exception {
		// Only the first column of the first row is read.
		ResultSet r = connection.createStatement().executeQuery(query);
		r.next();
		return r.getInt(1);
	}

	static Path path(String key, String file) {
		// A key missing from settings gives a null first argument, which Paths.get rejects.
		return Paths.get(settings.getProperty(key), file);
	}

	/** Waits up to a minute for the condition; a condition that throws counts as not yet. */
	static void await(Callable<Boolean> condition) throws Exception {
		// 120 tries 500 ms apart make about a minute; the last call sits outside the catch, so a
		// final exception or false fails the test.
		for (int i = 0; i < 120; i++) {
			try {
				if (condition.call()) return;
			} catch (Exception notYet) {
				// the key is not there yet
			}
			Thread.sleep(500);
		}
		assertTrue(condition.call());
	}

	@Test
	@Order(1)
	void builderWritesAndShipsTheStandby() throws Exception {
		Path scripts = Paths.get(settings.getProperty("StandbyWorkingDir"));
		assertTrue(builderOutput.contains("standby database is successfully built"), builderOutput);
		// The builder's printed instructions must name the mount script as step 1.
		assertTrue(builderOutput.contains("1. run script " + scripts.resolve("localhost_STBY_mount.sh")));

		String init = Files.readString(HOME.resolve("dbs/initSTBY.ora"));
		Path primaryData = WORLD.resolve("primary/oradata");
		Path standbyData = WORLD.resolve("standby/oradata");
		// The trailing newline makes the check match the whole value, not just a prefix of a
		// longer name.
		assertTrue(init.contains("instance_name = STBY\n"), init);
		assertTrue(init.contains("log_archive_dest = " + settings.getProperty("StandbyArchDest") + "\n"));
		assertTrue(init.contains("control_files = " + standbyData.resolve("control01.ctl") + ","
			+ standbyData.resolve("control02.ctl") + "\n"));
		assertTrue(init.contains("\naq_tm_processes=0\n"));

		for (String script : new String[] { "mount", "recover", "startup", "shutdown", "activate" }) {
			assertTrue(Files.exists(scripts.resolve("localhost_STBY_" + script + ".sh")), script);
			assertTrue(Files.exists(scripts.resolve("localhost_STBY_" + script + ".sql")), script);
		}
		String mount = Files.readString(scripts.resolve("localhost_STBY_mount.sql"));
		for (String file : new String[] { "system01.dbf", "users01.dbf", "redo01.log", "redo02.log" }) {
			assertTrue(mount.contains("Rename File '" + primaryData.resolve(file) + "' To '" + standbyData.resolve(file) + "';"));
		}
		for (String file : new String[] { "system01.dbf", "users01.dbf", "control01.ctl", "control02.ctl" }) {
			assertTrue(Files.exists(standbyData.resolve(file)), file);
		}
		try (Connection primary = connect("PRIM")) {
			int last = lastArchived(primary);
			// At least three sequences must already be archived, and every one from 1 to the last
			// must have been shipped to StandbyArchDest.
			assertTrue(last >= 3);
			for (int sequence = 1; sequence <= last; sequence++) {
				assertTrue(Files.exists(path("StandbyArchDest", "arch_" + sequence + ".arc")), "arch_" + sequence);
			}
		}
	}

	@Test
	@Order(2)
	void standbyAgentRecoversWhatThePrimarySent() throws Exception {
		Path mountScript = path("StandbyWorkingDir", "localhost_STBY_mount.sh");
		Process mount = start(WORLD, "sh", mountScript.toString());
		// The password is fed on standard input, which is then closed so that any further read in
		// the script sees end of input.
		mount.getOutputStream().write("manager\n".getBytes());
		mount.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String mounted = new String(mount.getInputStream().readAllBytes());
		assertEquals(0, mount.waitFor(), mounted);

		try (Connection primary = connect("PRIM"); Statement statement = primary.createStatement()) {
			// The property table for key STBY on the primary; DBPropertyTest shows it stored as
			// meien_<key>.
			DBProperty property = new DBProperty(primary, "STBY");
			int sent = lastArchived(primary);
			// Tells the standby agent how far shipping has got; the agent must report the same
			// number back as standby_last_seq.
			property.setDBProperty("last_sent_seq", Integer.toString(sent));

			Path agentDir = WORLD.resolve("standby/agent");
			Process agent = java(agentDir, "StandbyAgent");
			await(() -> property.getDBProperty("standby_last_seq").equals(Integer.toString(sent)));

			statement.execute("alter system switch logfile");
			// The driver writes the archive file at the switch itself, so it can be copied at
			// once, playing the part of the primary agent; sent+1 is raised only after the copy.
			Files.copy(WORLD.resolve("primary/arch/arch_" + (sent + 1) + ".arc"), path("StandbyArchDest", "arch_" + (sent + 1) + ".arc"));
			property.setDBProperty("last_sent_seq", Integer.toString(sent + 1));
			await(() -> property.getDBProperty("standby_last_seq").equals(Integer.toString(sent + 1)));
			// Once the agent has applied the shipped archives, the destination directory must be
			// empty.
			await(() -> new File(settings.getProperty("StandbyArchDest")).list().length == 0);

			// The agent stops when a StopAgent file appears in its working directory.
			Files.createFile(agentDir.resolve("StopAgent"));
			assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
			assertEquals("stop", property.getDBProperty("standby_status"));
			assertTrue(Files.readString(agentDir.resolve("StandbyAgent.log")).contains("Standby Agent Stops"));
		}
	}

	@Test
	@Order(3)
	void primaryAgentShipsEachNewArchive() throws Exception {
		try (Connection primary = connect("PRIM")) {
			DBProperty property = new DBProperty(primary, "STBY");
			// Waits until the previous test's switch appears in v$archived_log, that is, until the
			// last archived sequence is one below the current one.
			await(() -> lastArchived(primary) == number(primary, "select sequence# from v$log where status='CURRENT'") - 1);
			int before = lastArchived(primary);
			Process agent = java(WORLD.resolve("run"), "PrimaryAgent");
			// At least two sequences beyond those already archived must be shipped before the test
			// checks them.
			await(() -> Integer.parseInt(property.getDBProperty("last_sent_seq")) >= before + 2);

			int sent = Integer.parseInt(property.getDBProperty("last_sent_seq"));
			for (int sequence = before + 1; sequence <= sent; sequence++) {
				assertTrue(Files.exists(path("StandbyArchDest", "arch_" + sequence + ".arc")), "arch_" + sequence);
			}
			// The primary agent's own reported sequence must be at least the last one it shipped.
			assertTrue(Integer.parseInt(property.getDBProperty("primary_last_seq")) >= sent);
			assertNotNull(property.getDBProperty("primary_last_heartbeat"));

			Files.createFile(WORLD.resolve("run/StopAgent"));
			assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, agent.exitValue());
			assertEquals("stop", property.getDBProperty("primary_status"));
		}
	}
}
