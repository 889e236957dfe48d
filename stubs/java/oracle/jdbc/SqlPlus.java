/*
 * Stand-in for Oracle's sqlplus, started by stubs/bin/sqlplus as "sqlplus /nolog [@file]". It is
 * not Oracle's code. It reads commands from the file, then from standard input, until exit, and
 * prints each one. It works on the instance of the OracleDriver stand-in that ORACLE_SID names,
 * logged on by the operating system. Only media recovery does real work; startup, mount, rename,
 * open, cancel, shutdown, spool and the rest are accepted as they come.
 */
package oracle.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SqlPlus {
	public static void main(String[] args) throws Exception {
		List<String> script = new ArrayList<>();
		for (String arg : args) {
			if (arg.startsWith("@")) script.addAll(Files.readAllLines(Paths.get(arg.substring(1))));
		}
		Iterator<String> fromFile = script.iterator();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = fromFile.hasNext() ? fromFile.next() : in.readLine()) != null) {
			// Only a trailing semicolon is dropped and each line is its own command, unlike
			// sqlplus, which joins SQL lines until the semicolon.
			String command = line.trim().replaceAll(";$", "").trim().toLowerCase();
			if (command.isEmpty()) continue;
			System.out.println("SQL> " + line.trim());
			if (command.startsWith("exit")) break;
			if (command.matches("alter database recover automatic standby database.*")) recover(System.getenv("ORACLE_SID"));
		}
	}

	/**
	 * Applies arch_<seq>.arc from log_archive_dest in order, from the sequence after the last one
	 * applied (or from the lowest present on the first recovery) for as long as the next one is there.
	 */
	static void recover(String sid) throws Exception {
		try (Connection c = OracleDriver.open(sid)) {
			File dest = new File(OracleDriver.first(c, "select value from v$parameter where name='log_archive_dest'"));
			String last = OracleDriver.first(c, "select max(sequence#) from v$log_history");
			String[] names = dest.list();
			int sequence = Integer.MAX_VALUE;
			if (last != null) {
				sequence = Integer.parseInt(last) + 1;
			} else if (names != null) {
				for (String name : names) {
					if (name.matches("arch_\\d+\\.arc")) sequence = Math.min(sequence, Integer.parseInt(name.replaceAll("\\D", "")));
				}
			}
			for (; new File(dest, "arch_" + sequence + ".arc").exists(); sequence++) {
				System.out.println("Media recovery applied " + new File(dest, "arch_" + sequence + ".arc"));
				OracleDriver.update(c, "insert into v$log_history values (?)", sequence);
			}
			System.out.println("Media recovery waits for sequence " + sequence);
		}
	}
}
