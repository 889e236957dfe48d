/*
 * Prepares an Oracle standby database from a running primary over a JDBC thin connection.
 * getProperties loads every setting from ../common/standby.properties into static fields, and main
 * opens the shared primaryConn connection, so both must happen before any other method runs. The
 * generators then write the standby init file and five sqlplus/shell script pairs into
 * primaryWorkingDir, and each file is handed to Util.pushFile for standbyHost. pushOraFiles runs
 * last: it copies data files in backup mode, calls createStandbyControlfile between log switches,
 * and ships the archived logs of that window. doFilenameConvert turns every primary path into its
 * standby path.
 */
import PBE.Password;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import osd.RunCmd;
import osd.unix.Util;

/**
 * Has only static members; one run of main fills the fields once and every method reads them.
 */
public class StandbyBuilder {

    /**
     * Appended directly after "jdbc:oracle:thin:@", so it must be a thin-driver connect string.
     */
    static String primaryDB;
    /**
     * Local staging directory for every generated file before it is handed to Util.pushFile; main
     * creates it with mkdirs.
     */
    static String primaryWorkingDir;
    /**
     * Directory on the standby host that the generated scripts refer to in their spool and @
     * paths, so those paths are valid only if the files actually land there.
     */
    static String standbyWorkingDir;
    /**
     * Part of every generated file name (<standbyHost>_<standbySID>_...), of init<SID>.ora and
     * orapw<SID>, and the ORACLE_SID each shell script exports.
     */
    static String standbySID;
    /**
     * Written as log_archive_dest in the init file, and also the target directory for the archived
     * logs that pushOraFiles ships.
     */
    static String standbyArchDest;
    static String standbyHost;
    static String user;
    static String password;
    /**
     * Only used to build <standbyOraHome>/dbs, where the init file is placed; the generated shell
     * scripts use the standby's own $ORACLE_HOME instead.
     */
    static String standbyOraHome;
    /**
     * Null or blank turns path conversion off, so standby paths then equal primary paths.
     */
    static String filenameConvert;
    /**
     * Opened once in main and shared by every method that queries or alters the primary.
     */
    static Connection primaryConn;

    // FilenameConvert holds "pattern,replacement"; the first match of pattern in the path is replaced
    static String doFilenameConvert(String filename) {
        // Example: with FilenameConvert "/u01/oradata,/u02/oradata",
        // "/u01/oradata/PROD/users01.dbf" becomes "/u02/oradata/PROD/users01.dbf".
        String convertedFilename;
        if (filenameConvert != null && filenameConvert.trim().length()>0) {
            // Only the first two comma-separated pieces are used; a value without a comma throws
            // ArrayIndexOutOfBoundsException at rep[1]. replaceFirst treats rep[0] as a regular
            // expression and gives '$' and '\' in rep[1] special meaning.
            String[] rep = filenameConvert.split(",");
            convertedFilename = filename.replaceFirst(rep[0], rep[1]);
        } else {
            convertedFilename = filename;
        }
        // The trim matters for multi-valued parameters: in a value like "/a/c1.ctl, /a/c2.ctl",
        // split(",") leaves a leading space on the second entry, and the trim removes it.
        return convertedFilename.trim();
    }

    static void getProperties() throws Exception {
        Properties props = new Properties();
        try {
            // The path is relative to the process's current directory, so the program must be
            // started from a sibling of the common directory.
            FileInputStream in =
               new FileInputStream(
                     new StringBuffer("..").
                       append(File.separator).append("common").
                       append(File.separator).append("standby.properties").toString()
               );
            props.load(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        // This fixed character array is the passcode Password.decrypt gets with the stored
        // Password property. The returned text becomes the JDBC password.
        char[] passcode = { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };
        // getProperty returns null for an absent key; a missing User fails with a
        // NullPointerException in main's equalsIgnoreCase.
        user = props.getProperty("User");
        password = Password.decrypt(props.getProperty("Password"),passcode);
        primaryDB = props.getProperty("PrimaryDB");
        standbySID = props.getProperty("StandbySID");
        standbyHost = props.getProperty("StandbyHost");
        primaryWorkingDir = props.getProperty("PrimaryWorkingDir");
        standbyWorkingDir = props.getProperty("StandbyWorkingDir");
        standbyArchDest = props.getProperty("StandbyArchDest");
        standbyOraHome = props.getProperty("StandbyOraHome");
        // Optional; see doFilenameConvert for how null or blank is handled.
        filenameConvert = props.getProperty("FilenameConvert");
    }

    public static void main(String[] args) throws Exception {
        // Must come first, since every later step reads the static fields it sets.
        getProperties();

        DriverManager.registerDriver(new OracleDriver());
       
        Properties info = new Properties();
        info.put("user",user);
        info.put("password", password);
        // For user sys, the Oracle thin driver property internal_logon=sysdba logs in with SYSDBA
        // privilege; any other user connects as an ordinary session.
        if (user.equalsIgnoreCase("sys")) {
            info.put("internal_logon","sysdba");
        }

        primaryConn =
            DriverManager.getConnection(
                    new StringBuffer("jdbc:oracle:thin:@").append(primaryDB).toString(), info);

        // mkdirs also creates missing parents; its boolean result is ignored, so an existing
        // directory is not an error.
        new File(primaryWorkingDir).mkdirs();
        // The remote working directory must exist before any generated file is handed to
        // Util.pushFile for it; the properties file is sent first.
        Util.createRemoteDir(standbyHost, standbyWorkingDir);
        Util.pushFile(new StringBuffer("..")
                              .append(File.separator).append("common")
                              .append(File.separator).append("standby.properties").toString(),
                          standbyHost,standbyWorkingDir);

        // Order: the init file and five script pairs are generated first, then pushOraFiles does
        // the long data copy. The mount script reads v$datafile and v$logfile while generating, so
        // its rename commands reflect the file list at this moment.
        createOraParameterFile();
        createMountScript();
        createRecoverScript();
        createActivateScript();
        createStartupScript();
        createShutdownScript();
        pushOraFiles();

        // Reached only when no step threw; any exception leaves main without printing this banner.
        System.out.println("****************************************");
        System.out.println("standby database is successfully built");
        System.out.println("****************************************");
        System.out.println("tasks to do after standby database is built:");
        System.out.println("\n");
        // The mount script is the first thing to run on the standby; this is the name
        // createMountScript writes.
        System.out.println(
              new StringBuffer("1. run script ").
                       append(standbyWorkingDir).
                       append(File.separator).
                       append(standbyHost).
                       append("_").
                       append(standbySID).
                       append("_mount.sh").toString());
        System.out.println("2. startup primary agent at primary server");
        System.out.println("3. startup standby agent at standby server");
    }

    /**
     * The CREATE STANDBY CONTROLFILE statement makes the database server write the file into
     * primaryWorkingDir, and RunCmd then reads it from that same path. So the database and this
     * process must share that directory. REUSE lets a file left by an earlier run be overwritten.
     */
    static void createStandbyControlfile() throws SQLException {
        Statement stmt = primaryConn.createStatement();
        stmt.execute(new StringBuffer("alter database create standby controlfile as '")
                        .append(primaryWorkingDir)
                        .append(File.separator)
                        .append(standbyHost)
                        .append("_")
                        .append(standbySID)
                        .append("_CONTROL.ctl'")
                        .append(" reuse").toString()
                        );

        ResultSet rset = stmt.executeQuery(
                   "select value from v$parameter "
                   +"where name='control_files'");
        // Expects exactly one row; the return value of next() is not checked.
        rset.next();
        String control_files = rset.getString(1);
        rset.close();
        stmt.close();

        // Each entry of control_files becomes one copy under its own base name. Example:
        // "/u01/oradata/PROD/control01.ctl, /u01/oradata/PROD/control02.ctl" yields control01.ctl
        // and control02.ctl in primaryWorkingDir. With FilenameConvert "/u01,/u02", both go to
        // /u02/oradata/PROD on the standby, matching the converted control_files list that
        // createOraParameterFile writes.
        String[] controlFiles = control_files.split(",");
        for (int i=0;i<controlFiles.length;i++) {
            // Runs cp through RunCmd.runThis, from the single standby controlfile to the base name
            // of the current entry, so every listed control file gets identical contents.
            RunCmd.runThis("cp", new StringBuffer(primaryWorkingDir)
                              .append(File.separator)
                              .append(standbyHost)
                              .append("_")
                              .append(standbySID)
                              .append("_CONTROL.ctl").toString(),
                           new StringBuffer(primaryWorkingDir)
                              .append(File.separator)
                              .append(controlFiles[i]
                                                .substring(
                                                    controlFiles[i]
                                                              .lastIndexOf(File.separator)+1))
                              .toString());
            // The target directory is the converted path up to its last separator. A path with no
            // separator makes lastIndexOf return -1, and substring(0,-1) throws
            // StringIndexOutOfBoundsException.
            Util.createRemoteDir(standbyHost,doFilenameConvert(controlFiles[i]).
                          substring(0,doFilenameConvert(controlFiles[i]).lastIndexOf(File.separator)));
            Util.pushFile(new StringBuffer(primaryWorkingDir)
                              .append(File.separator)
                              .append(controlFiles[i]
                                                .substring(
                                                    controlFiles[i]
                                                              .lastIndexOf(File.separator)+1))
                              .toString(),
                          standbyHost,
                          doFilenameConvert(controlFiles[i])
                          .substring(0,
                                     doFilenameConvert(controlFiles[i]).
                                                 lastIndexOf(File.separator)));

        }
    }

    /**
     * Builds init<standbySID>.ora locally from the primary's explicitly set parameters, with
     * standby-specific overrides, then sends it to <standbyOraHome>/dbs.
     */
    static void createOraParameterFile() throws SQLException, IOException {
        FileOutputStream out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append("init").
                                                 append(standbySID).
                                                 append(".ora")
                                                 .toString());
        PrintStream p = new PrintStream(out);

        // These three standby-specific values are written first. The query below excludes them,
        // and also every parameter written further down, so each name appears only once in the
        // file.
        p.println(new StringBuffer("instance_name = ").
                     append(standbySID).toString());
        p.println(new StringBuffer("log_archive_dest = ").
                     append(standbyArchDest).toString());
        p.println(new StringBuffer("lock_name_space = ").
                     append(standbySID).toString());

        Statement stmt = primaryConn.createStatement();
        // isdefault='FALSE' limits the copy to parameters set explicitly on the primary.
        ResultSet rset = stmt.executeQuery(
                "select name, value from v$parameter where isdefault='FALSE'"
                +" and name not in ('control_files','instance_name','lock_name_space','ifile',"
                +"'log_archive_dest','log_archive_duplex_dest','dispatchers',"
                +"'aq_tm_processes','job_queue_processes',"
                +"'user_dump_dest','core_dump_dest','background_dump_dest')");
        while (rset.next()) {
            String parameter = rset.getString(1);
            String value = rset.getString(2);
            p.print(new StringBuffer(parameter).
                        append(" = ").toString());
            // A null value is written as an empty quoted string, so the line still has the form
            // name = value.
            if (value==null) {
                p.println("\"\"");
            } else {
                p.println(value);
            }
        }
        rset.close();
        
        rset = stmt.executeQuery(
                "select value from v$parameter "
                +"where name='control_files'");
        rset.next();
        String control_files = rset.getString(1);
        rset.close();
        // Rewritten with converted paths. Example: "/u01/a/c1.ctl, /u01/a/c2.ctl" with
        // FilenameConvert "/u01,/u02" gives "control_files = /u02/a/c1.ctl,/u02/a/c2.ctl".
        String[] controlFiles = control_files.split(",");
        p.print(new StringBuffer("control_files = ")
                    .append(doFilenameConvert(controlFiles[0]))
                    .toString());
        // Starting at index 1 puts a comma only between entries, never before the first or after
        // the last.
        for (int i=1;i<controlFiles.length;i++) {
            p.print(new StringBuffer(",")
                        .append(doFilenameConvert(controlFiles[i]))
                        .toString());
        }
        p.println();

        rset = stmt.executeQuery(
                "select value from v$parameter "
                +"where name='user_dump_dest'");
        rset.next();
        String filename = rset.getString(1);
        rset.close();
        // Each dump destination is converted and also created on the standby host, so the path
        // written here exists there.
        p.println(new StringBuffer("user_dump_dest=")
                      .append(doFilenameConvert(filename)).toString());
        Util.createRemoteDir(standbyHost,doFilenameConvert(filename));

        rset = stmt.executeQuery(
                "select value from v$parameter "
                +"where name='core_dump_dest'");
        rset.next();
        filename = rset.getString(1);
        rset.close();
        p.println(new StringBuffer("core_dump_dest=")
                    .append(doFilenameConvert(filename)).toString());
        Util.createRemoteDir(standbyHost,doFilenameConvert(filename));

        rset = stmt.executeQuery(
                "select value from v$parameter "
                +"where name='background_dump_dest'");
        rset.next();
        filename = rset.getString(1);
        rset.close();
        p.println(new StringBuffer("background_dump_dest=")
                    .append(doFilenameConvert(filename)).toString());
        Util.createRemoteDir(standbyHost,doFilenameConvert(filename));

        rset = stmt.executeQuery(
                "select value from v$parameter "
                +"where name='aq_tm_processes'");
        rset.next();
        String pvalue = rset.getString(1);
        rset.close();
        // The primary's value survives only as a commented line; the active setting on the standby
        // is 0. job_queue_processes is handled the same way below.
        p.println(new StringBuffer("#aq_tm_processes=")
                    .append(pvalue).toString());
        p.println("aq_tm_processes=0");

        rset = stmt.executeQuery(
                "select value from v$parameter "
                +"where name='job_queue_processes'");
        rset.next();
        pvalue = rset.getString(1);
        rset.close();
        // The statement is closed only after the last query; all the queries above reuse it.
        stmt.close();
        p.println(new StringBuffer("#job_queue_processes=")
                    .append(pvalue).toString());
        p.println("job_queue_processes=0");

        p.close();

        // String.valueOf turns a null standbyOraHome into the text "null" instead of throwing.
        Util.createRemoteDir(standbyHost,
                  new StringBuffer(String.valueOf(standbyOraHome)).
                                   append(File.separator).
                                   append("dbs").toString());
        // The file name init<standbySID>.ora placed in dbs is the name an instance started with
        // that ORACLE_SID looks for by default.
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                                   append(File.separator).
                                   append("init").
                                   append(standbySID).
                                   append(".ora").toString(),
                      standbyHost,
                      new StringBuffer(String.valueOf(standbyOraHome)).
                                   append(File.separator).
                                   append("dbs").toString());
        
    }


    /**
     * Writes a SQL script that force-restarts the standby in nomount and mounts it as a standby.
     * It then applies the available archived logs until cancel and opens read only. A shell
     * wrapper sets ORACLE_SID and runs the SQL script; both files go to standbyWorkingDir.
     */
    static void createStartupScript() throws FileNotFoundException {

        FileOutputStream out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_startup.sql")
                                                 .toString());
        PrintStream p = new PrintStream(out);
        // The spool path is on the standby host, so the listing of each run is written next to the
        // scripts there.
        p.println(new StringBuffer("Spool ").
                          append(standbyWorkingDir).
                          append(File.separator).
                          append(standbyHost).
                          append("_").
                          append(standbySID).
                          append("_start.lst").toString());
        // With sqlplus /nolog, this connect uses OS authentication, so the wrapper must run as an
        // OS user allowed to connect as SYSDBA.
        p.println("Connect / As SysDBA");
        p.println("Set Echo On");
        p.println("Startup Force Nomount ");
        p.println("Alter Database Mount Standby Database;");
        p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
        p.println("Alter Database Recover Cancel;");
        p.println("Alter Database Open Read Only;");
        p.println("Select Open_Mode From V$Database;");
        p.println("Spool Off");
        p.println("Exit;");
        p.close();
        
        out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_startup.sh")
                                                 .toString());
        p = new PrintStream(out);
        // println adds a second newline after the embedded one, leaving a blank line after the
        // interpreter line.
        p.println("#! /bin/sh\n");
        p.println(new StringBuffer("ORACLE_SID=").append(standbySID).toString());
        p.println("export ORACLE_SID");
        // The @ path must match where Util.pushFile places the .sql file, which is
        // standbyWorkingDir.
        p.println(new StringBuffer(
                      "sqlplus /nolog @").
                            append(standbyWorkingDir).
                            append(File.separator).
                            append(standbyHost).
                            append("_").
                            append(standbySID).
                            append("_startup.sql").toString());
        p.close();
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_startup.sh").toString(),
                      standbyHost,
                      standbyWorkingDir);
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_startup.sql").toString(),
                      standbyHost,
                      standbyWorkingDir);
    }

    /**
     * Same recovery steps as the startup script, but ends with SHUTDOWN IMMEDIATE instead of
     * opening. So the standby applies available logs and then stops.
     */
    static void createShutdownScript() throws FileNotFoundException {

        FileOutputStream out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_shutdown.sql")
                                                 .toString());
        PrintStream p = new PrintStream(out);
        p.println(new StringBuffer("Spool ").
                          append(standbyWorkingDir).
                          append(File.separator).
                          append(standbyHost).
                          append("_").
                          append(standbySID).
                          append("_shutdown.lst").toString());
        p.println("Connect / As SysDBA");
        p.println("Set Echo On");
        p.println("Startup Force Nomount ");
        p.println("Alter Database Mount Standby Database;");
        p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
        p.println("Alter Database Recover Cancel;");
        p.println("shutdown immediate;");
        p.println("Spool Off");
        p.println("Exit;");
        p.close();

        out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_shutdown.sh")
                                                 .toString());
        p = new PrintStream(out);
        p.println("#! /bin/sh\n");
        p.println(new StringBuffer("ORACLE_SID=").append(standbySID).toString());
        p.println("export ORACLE_SID");
        p.println(new StringBuffer(
                      "sqlplus /nolog @").
                            append(standbyWorkingDir).
                            append(File.separator).
                            append(standbyHost).
                            append("_").
                            append(standbySID).
                            append("_shutdown.sql").toString());
        p.close();
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_shutdown.sh").toString(),
                      standbyHost,
                      standbyWorkingDir);
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_shutdown.sql").toString(),
                      standbyHost,
                      standbyWorkingDir);
    }


    /**
     * Unlike the startup script, it first aborts any running instance and reconnects before the
     * force startup, recovery and read-only open.
     */
    static void createRecoverScript() throws FileNotFoundException {

        FileOutputStream out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_recover.sql")
                                                 .toString());
        PrintStream p = new PrintStream(out);

        // Echo is set before spooling here, so the spool itself is echoed, unlike the startup and
        // shutdown scripts.
        p.println("Set Echo On");
        p.println(new StringBuffer("spool ").
                          append(standbyWorkingDir).
                          append(File.separator).
                          append(standbyHost).
                          append("_").
                          append(standbySID).
                          append("_recover.lst").toString());
        p.println("Connect / As SysDBA");
        p.println("shutdown abort");
        p.println("Disconnect");
        p.println("connect / as sysdba");
        p.println("startup force nomount ");
        p.println("alter database mount standby database;");
        p.println("alter database recover automatic standby database until cancel;");
        p.println("alter database recover cancel;");
        p.println("alter database open read only;");
        p.println("select open_mode from v$database;");
        p.println("spool off");
        p.println("exit");
        p.close();
        
        out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_recover.sh")
                                                 .toString());
        p = new PrintStream(out);
        p.println("#! /bin/sh\n");
        p.println(new StringBuffer("ORACLE_SID=").append(standbySID).toString());
        p.println("export ORACLE_SID");
        p.println(new StringBuffer(
                      "sqlplus /nolog @").
                            append(standbyWorkingDir).
                            append(File.separator).
                            append(standbyHost).
                            append("_").
                            append(standbySID).
                            append("_recover.sql").toString());
        p.close();
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_recover.sh").toString(),
                      standbyHost,
                      standbyWorkingDir);
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_recover.sql").toString(),
                      standbyHost,
                      standbyWorkingDir);
    }

    /**
     * The first script to run on the standby. It mounts the copied standby controlfile and renames
     * each data file and online log member from its primary path to its converted path. It then
     * recovers and opens read only. The shell wrapper first recreates the password file.
     */
    static void createMountScript() throws SQLException, FileNotFoundException {
        FileOutputStream out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_mount.sql")
                                                 .toString());

        PrintStream p = new PrintStream(out);
        p.println("Set Echo On");
        p.println(new StringBuffer("spool ").
                          append(standbyWorkingDir).
                          append(File.separator).
                          append(standbyHost).
                          append("_").
                          append(standbySID).
                          append("_mount.lst").toString());
        p.println("Connect / As Sysdba");
        p.println("Startup Force Nomount");
        p.println("Alter Database Mount Standby Database;");
        Statement stmt = primaryConn.createStatement();
        ResultSet rset = stmt.executeQuery(
                            "select name from v$datafile");
        // One rename per data file. Example with FilenameConvert "/u01,/u02": Alter Database
        // Rename File '/u01/oradata/PROD/users01.dbf' To '/u02/oradata/PROD/users01.dbf'; without
        // conversion, both names are the same.
        while (rset.next()) {
            String fileName = rset.getString(1);
            p.println(new StringBuffer("Alter Database Rename File '")
                            .append(fileName)
                            .append("' To '")
                            .append(doFilenameConvert(fileName))
                            .append("';")
                            .toString());
        }
        rset.close();

        // Online log members are renamed the same way; pushOraFiles only creates their directories
        // on the standby and does not copy the logs.
        rset = stmt.executeQuery(
                             "select member from v$logfile");
        while (rset.next()) {
            String fileName = rset.getString(1);
            p.println(new StringBuffer("Alter Database Rename File '")
                            .append(fileName)
                            .append("' To '")
                            .append(doFilenameConvert(fileName))
                            .append("';")
                            .toString());
        }
        rset.close();
        stmt.close();
        p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
        p.println("Alter Database Recover Cancel;");
        p.println("Alter Database Open Read Only;");
        p.println("Select Open_Mode From V$Database;");
        p.println("Spool Off");
        p.println("Exit;");
        p.close();

        out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_mount.sh")
                                                 .toString());
        p = new PrintStream(out);
        p.println("#! /bin/sh\n");
        // Reads the password interactively, so this wrapper needs a terminal and cannot run
        // unattended.
        p.println("echo Password for OraPWD file?");
        p.println("read FILEPASS");
        // $ORACLE_HOME is expanded by the standby's shell at run time, not filled in from
        // standbyOraHome. The old password file is removed first so orapwd writes a new one.
        p.println(new StringBuffer("rm $ORACLE_HOME/dbs/orapw").append(standbySID).toString());
        p.println(new StringBuffer("orapwd file=$ORACLE_HOME/dbs/orapw").
                                      append(standbySID).
                                      append(" password=$FILEPASS").toString());
        p.println(new StringBuffer("ORACLE_SID=").append(standbySID).toString());
        p.println("export ORACLE_SID");
        p.println(new StringBuffer(
                      "sqlplus /nolog @").
                            append(standbyWorkingDir).
                            append(File.separator).
                            append(standbyHost).
                            append("_").
                            append(standbySID).
                            append("_mount.sql").toString());
        p.close();
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_mount.sh").toString(),
                      standbyHost,
                      standbyWorkingDir);
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_mount.sql").toString(),
                      standbyHost,
                      standbyWorkingDir);
    }

    /**
     * Builds the failover script: after recovery until cancel, ACTIVATE STANDBY DATABASE turns the
     * standby into a primary, and STARTUP FORCE restarts it before the final open_mode query.
     */
    static void createActivateScript() throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_activate.sql")
                                                 .toString());
        PrintStream p = new PrintStream(out);
        p.println(new StringBuffer("Spool ").
                          append(standbyWorkingDir).
                          append(File.separator).
                          append(standbyHost).
                          append("_").
                          append(standbySID).
                          append("_activate.lst").toString());
        p.println("Set Echo On");
        p.println("Connect / As SysDBA");
        p.println("Startup Force Nomount ");
        p.println("Alter Database Mount Standby Database;");
        p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
        p.println("Alter Database Recover Cancel;");
        p.println("Alter Database Activate Standby Database;");
        p.println("Startup Force");
        p.println("Select Open_Mode From V$Database;");
        p.println("Spool Off");
        p.println("Exit;");
        p.close();

        out = new FileOutputStream(
                                    new StringBuffer(primaryWorkingDir).
                                                 append(File.separator).
                                                 append(standbyHost).
                                                 append("_").
                                                 append(standbySID).
                                                 append("_activate.sh")
                                                 .toString());
        p = new PrintStream(out);
        p.println("#! /bin/sh\n");
        p.println(new StringBuffer("ORACLE_SID=").append(standbySID).toString());
        p.println("export ORACLE_SID");
        p.println(new StringBuffer(
                      "sqlplus /nolog @").
                            append(standbyWorkingDir).
                            append(File.separator).
                            append(standbyHost).
                            append("_").
                            append(standbySID).
                            append("_activate.sql").toString());
        // The echo line runs after sqlplus whatever sqlplus's exit status is.
        p.println("echo Activation complete.");
        p.close();
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_activate.sh").toString(),
                      standbyHost,
                      standbyWorkingDir);
        Util.pushFile(new StringBuffer(primaryWorkingDir).
                        append(File.separator).
                        append(standbyHost).
                        append("_").
                        append(standbySID).
                        append("_activate.sql").toString(),
                      standbyHost,
                      standbyWorkingDir);
    }




    /**
     * Copies the primary's files to the standby in the order recovery needs. It records the
     * current log sequence and switches logs, then copies each non-temporary tablespace's data
     * files in backup mode. Next it creates the online log directories, switches, creates the
     * standby controlfile, switches again, and ships every archived log from the recorded sequence
     * up to the new current one.
     */
    static void pushOraFiles() throws SQLException, InterruptedException {
        Util.createRemoteDir(standbyHost,standbyArchDest);
        Statement stmt = primaryConn.createStatement();
        // Expects one CURRENT row, so a single-thread primary is assumed by this query.
        ResultSet rset = stmt.executeQuery("select sequence# from v$log where status='CURRENT'");
        rset.next();
        int start_seq = rset.getInt(1);
        System.out.println("alter system switch logfile");
        // This switch starts the window whose archived logs are shipped at the end; start_seq is
        // the sequence that becomes archived here.
        stmt.execute("alter system switch logfile");

        Statement stmt1 = primaryConn.createStatement();
        // Temporary tablespaces are skipped; the remaining ones each go through begin backup, copy
        // and end backup before the next starts.
        ResultSet rset1 = stmt1.executeQuery(
                              "select tablespace_name from dba_tablespaces "+
                              "where contents != 'TEMPORARY'");
        while (rset1.next()) {
            Statement stmt2 = primaryConn.createStatement();
            System.out.println(new StringBuffer("alter tablespace ")
                                   .append(rset1.getString(1))
                                   .append(" begin backup")
                                   .toString());
            // The tablespace name goes into the DDL text directly, while the file lookup below
            // binds it as a parameter.
            stmt2.execute(new StringBuffer("alter tablespace ")
                                   .append(rset1.getString(1))
                                   .append(" begin backup")
                                   .toString());
            PreparedStatement stmt3 = primaryConn.prepareStatement(
                          "select file_name from "
                          +"dba_data_files "
                          +"where tablespace_name=?");
            stmt3.setString(1, rset1.getString(1));
            ResultSet rset3 = stmt3.executeQuery();
            while (rset3.next()) {
                String dataFile = rset3.getString(1);
                System.out.println(new StringBuffer("Push ")
                        .append(dataFile).toString());
                String destDataFile = doFilenameConvert(dataFile);
                // Same separator rule as in createStandbyControlfile: a data file path with no
                // separator makes this substring throw.
                String destDir =
                    destDataFile.substring(
                        0,destDataFile.lastIndexOf(File.separatorChar));
                Util.createRemoteDir(standbyHost,destDir);
                Util.pushFile(dataFile,standbyHost,destDir);
            }
            stmt3.close();
            
            System.out.println(new StringBuffer("alter tablespace ")
                                   .append(rset1.getString(1))
                                   .append(" end backup")
                                   .toString());
            // END BACKUP runs only if every push for this tablespace returned normally; an
            // exception leaves the tablespace in backup mode, because nothing here catches it.
            stmt2.execute(new StringBuffer("alter tablespace ")
                                   .append(rset1.getString(1))
                                   .append(" end backup")
                                   .toString());
            stmt2.close();
        }
        stmt1.close();
        // Only directories are created for the online logs, matching the converted paths the mount
        // script renames the members to.
        rset = stmt.executeQuery("select member from v$logfile");
        while (rset.next()) {
            String logFile = rset.getString(1);
            System.out.println(new StringBuffer(
                                  "create directory for  ")
                                   .append(logFile).toString());
            String destLogFile = doFilenameConvert(logFile);
            String destDir = destLogFile.substring(
                0,destLogFile.lastIndexOf(File.separatorChar));
            Util.createRemoteDir(standbyHost,destDir);
        }
        Thread.sleep(1000);
        System.out.println("alter system switch logfile");
        // Switching after all tablespaces left backup mode makes the redo from the copy period
        // part of the archived logs shipped below.
        stmt.execute("alter system switch logfile");
        Thread.sleep(1000);
        // The standby controlfile is created between two switches, and the second switch closes
        // the log that was current while it was being created.
        createStandbyControlfile();
        Thread.sleep(1000);
        System.out.println("alter system switch logfile");
        stmt.execute("alter system switch logfile");

        rset = stmt.executeQuery("select sequence# from v$log where status='CURRENT'");
        rset.next();
        // Example: start_seq 120, with only the three switches in this method, gives end_seq 123,
        // so sequences 120, 121 and 122 are shipped. Switches from elsewhere widen the range.
        int end_seq = rset.getInt(1);
        Thread.sleep(1000);
        String archive;
        // The upper bound is exclusive, because end_seq is still the current, unarchived log.
        for (int i=start_seq;i<end_seq;i++) {
            String query = new StringBuffer(
                    "select name from v$archived_log where sequence#=").
                    append(i).toString();
            rset = stmt.executeQuery(query);
            // A sequence that the archiver has not written yet is looked up again after a pause.
            // Every row of the sequence is pushed into the standby archive destination, where the
            // recovery scripts pick it up automatically.
            while (!rset.next()) {
                rset.close();
                Thread.sleep(1000);
                rset = stmt.executeQuery(query);
            }
            // A do-while is needed because the wait loop's successful next() already positioned
            // the cursor on the first row, which a plain while(next()) would skip.
            do {
                archive = rset.getString(1);
                Util.pushFile(archive,standbyHost,standbyArchDest);
            } while (rset.next());
            rset.close();
        }
        stmt.close();
    }
}
