/*
 * Stand-in for Oracle's JDBC thin driver and for the Oracle instance behind it, for this project's
 * try on one machine and its tests, where no Oracle server can be had. It is not Oracle's code.
 * Each instance (SID) is the H2 file database $ORACLE_HOME/dbs/<SID>, made on first use from
 * $ORACLE_HOME/dbs/init<SID>.ora, with tables that stand for the v$ and dba_ views the programs
 * read. SQL goes to H2 as it is, except for the few Oracle statements handled in oracleOnly.
 * As with Oracle's archiver, a switched log shows in v$archived_log a little after the switch.
 */
package oracle.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
	static final String PREFIX = "jdbc:oracle:thin:@";
	static final Pattern STANDBY_CONTROLFILE =
		Pattern.compile("alter database create standby controlfile as '(.*)'( reuse)?", Pattern.CASE_INSENSITIVE);

	static {
		// H2 shares an instance between processes through a server of its own: keep it on loopback.
		if (System.getProperty("h2.bindAddress") == null) System.setProperty("h2.bindAddress", "127.0.0.1");
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	/** Logs on when the password is the one in $ORACLE_HOME/dbs/orapw<SID>, else ORA-01017. */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		// The SID is whatever follows the last ':' or '/', and the host and port are never used,
		// whereas the real thin driver connects to the listener at that host and port.
		String sid = url.substring(Math.max(url.lastIndexOf(':'), url.lastIndexOf('/')) + 1);
		String stored = null;
		try {
			stored = new String(Files.readAllBytes(dbs("orapw" + sid))).trim();
		} catch (IOException e) {
			// no password file: nobody logs on with a password
		}
		// Only the password is compared, so any user name logs on, unlike Oracle, which checks the
		// user as well.
		if (stored == null || !stored.equals(info.getProperty("password")))
			throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
		return open(sid);
	}

	static Path dbs(String name) {
		return Paths.get(System.getenv("ORACLE_HOME"), "dbs", name);
	}

	/** Opens the instance with no password, as an operating-system login does; makes it on first use. */
	static Connection open(String sid) throws SQLException {
		boolean exists = Files.exists(dbs(sid + ".mv.db"));
		List<String[]> parameters = exists ? null : readInit(sid);
		Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + dbs(sid)
			+ ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE;AUTO_SERVER=TRUE", "sa", "");
		if (!exists) create(h2, parameters);
		return (Connection) wrap(h2, Connection.class, h2);
	}

	/** init<SID>.ora: "name = value" lines, "#" starts a comment. */
	static List<String[]> readInit(String sid) throws SQLException {
		List<String[]> parameters = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(dbs("init" + sid + ".ora"))) {
				if (line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#'));
				int eq = line.indexOf('=');
				if (eq > 0) parameters.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() });
			}
		} catch (IOException e) {
			throw new SQLException("ORA-01078: failure in processing system parameters: " + e, "72000", 1078);
		}
		return parameters;
	}

	static void create(Connection h2, List<String[]> parameters) throws SQLException {
		Statement s = h2.createStatement();
		s.execute("create table v$parameter (name varchar2(80), value varchar2(4000), isdefault varchar2(5))");
		s.execute("create table v$datafile (name varchar2(513))");
		s.execute("create table v$logfile (member varchar2(513))");
		s.execute("create table v$log (sequence# integer, status varchar2(16))");
		s.execute("create table archive$ (sequence# integer, name varchar2(513), completed timestamp)");
		s.execute("create view v$archived_log as select sequence#, name from archive$ where completed <= localtimestamp");
		s.execute("create table v$log_history (sequence# integer)");
		s.execute("create table dba_tablespaces (tablespace_name varchar2(30), contents varchar2(9))");
		s.execute("create table dba_data_files (file_name varchar2(513), tablespace_name varchar2(30))");
		s.execute("insert into dba_tablespaces values ('SYSTEM','PERMANENT'),('USERS','PERMANENT'),('TEMP','TEMPORARY')");
		s.execute("insert into v$log values (1,'CURRENT'),(0,'UNUSED')");
		PreparedStatement insert = h2.prepareStatement("insert into v$parameter values (?,?,'FALSE')");
		for (String[] parameter : parameters) {
			insert.setString(1, parameter[0]);
			insert.setString(2, parameter[1]);
			insert.execute();
		}
		String[] controlFiles = first(h2, "select value from v$parameter where name='control_files'").split(",");
		Path dir = Paths.get(controlFiles[0].trim()).getParent();
		List<Path> files = new ArrayList<>();
		for (String tablespace : new String[] { "SYSTEM", "USERS" }) {
			Path datafile = dir.resolve(tablespace.toLowerCase() + "01.dbf");
			update(h2, "insert into v$datafile values (?)", datafile);
			update(h2, "insert into dba_data_files values (?,?)", datafile, tablespace);
			files.add(datafile);
		}
		for (int group = 1; group <= 2; group++) {
			Path member = dir.resolve("redo0" + group + ".log");
			update(h2, "insert into v$logfile values (?)", member);
			files.add(member);
		}
		for (String controlFile : controlFiles) files.add(Paths.get(controlFile.trim()));
		try {
			for (Path file : files) {
				Files.createDirectories(file.getParent());
				if (!Files.exists(file)) Files.write(file, (file.getFileName() + "\n").getBytes());
			}
		} catch (IOException e) {
			throw new SQLException("ORA-01157: cannot identify/lock data file: " + e, "72000", 1157);
		}
	}

	/** Connections and the statements they create go through here, to run what H2 lacks. */
	static Object wrap(Object target, Class<?> type, Connection h2) {
		// Only execute(String) on a Statement is intercepted, so the same Oracle-only SQL sent
		// through executeUpdate or a prepared statement reaches H2 unchanged, where Oracle would
		// run it.
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("execute") && args != null && args.length == 1
					&& oracleOnly(h2, (String) args[0])) return false;
			try {
				Object result = method.invoke(target, args);
				return method.getName().equals("createStatement") ? wrap(result, Statement.class, h2) : result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof SQLException && ((SQLException) cause).getErrorCode() >= 42102
						&& ((SQLException) cause).getErrorCode() <= 42104)
					throw new SQLException("ORA-00942: table or view does not exist: " + cause.getMessage(), "42000", 942, cause);
				throw cause;
			}
		});
	}

	static boolean oracleOnly(Connection h2, String sql) throws SQLException, IOException {
		sql = sql.trim();
		if (sql.equalsIgnoreCase("alter system switch logfile")) {
			int sequence = Integer.parseInt(first(h2, "select sequence# from v$log where status='CURRENT'"));
			Path archive = Paths.get(first(h2, "select value from v$parameter where name='log_archive_dest'"),
				"arch_" + sequence + ".arc");
			Files.createDirectories(archive.getParent());
			Files.write(archive, ("redo of sequence " + sequence + "\n").getBytes());
			update(h2, "insert into archive$ values (?,?,dateadd(second, 3, localtimestamp))", sequence, archive);
			update(h2, "update v$log set sequence#=? where status='CURRENT'", sequence + 1);
			return true;
		}
		// Begin and end backup are accepted and do nothing, where Oracle puts the tablespace into
		// or out of backup mode.
		if (sql.toLowerCase().matches("alter tablespace \\S+ (begin|end) backup")) return true;
		Matcher standbyControlfile = STANDBY_CONTROLFILE.matcher(sql);
		if (standbyControlfile.matches()) {
			List<String> files = column(h2, "select name from v$datafile");
			files.addAll(column(h2, "select member from v$logfile"));
			Files.write(Paths.get(standbyControlfile.group(1)), files);
			return true;
		}
		return false;
	}

	static String first(Connection h2, String sql) throws SQLException {
		List<String> values = column(h2, sql);
		return values.isEmpty() ? null : values.get(0);
	}

	static List<String> column(Connection h2, String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Statement s = h2.createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next()) values.add(r.getString(1));
		}
		return values;
	}

	static void update(Connection h2, String sql, Object... values) throws SQLException {
		try (PreparedStatement s = h2.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) s.setString(i + 1, String.valueOf(values[i]));
			s.executeUpdate();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		// A fixed 9.2, whereas Oracle's driver reports its own release.
		return 9;
	}

	public int getMinorVersion() {
		return 2;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
