/*
 * Ships archived redo logs from the primary database to a standby host, keeping its progress in
 * properties shared with the standby agent. main loads settings into static fields, and DBAgent
 * connects and then loops once a second. Each pass writes a heartbeat, checks for a stop file,
 * compares the highest archived sequence with last_sent_seq, and copies the next unsent sequence's
 * files with Util.pushFile. It can also force a log switch every few passes. getProperties must
 * run before DBConnect. When DBAgent ends on an exception, main waits 20 seconds, closes the
 * connection and starts it again.
 */
import PBE.Password;

import db.DBProperty;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import osd.unix.Util;

public class PrimaryAgent
{
  /**
   * Suffix of the meien_ table that holds the heartbeat rows, and the name passed to DBProperty.
   */
  static String standbyName;

  static String user;
  static String password;
  static String primaryDatabase;
  static String standbyHost;
  static String standbyArchDest;

  static int failCount = 3;
  /**
   * Reset to zero after each clean pass of the loop and increased when DBAgent ends on an
   * exception, so it counts failed runs since the last completed pass.
   */
  static int failCounter;
  static Connection primaryConn;

  static DBProperty dbproperty;
  /**
   * Number of loop passes between forced log switches; zero or less turns forced switches off.
   */
  static int logSwitch;

  static void DBConnect() throws SQLException
  {
    Properties info = new Properties();
    info.put("user",user);
    info.put("password",password);

    // For SYS, the thin driver's internal_logon property makes the session connect as SYSDBA.
    if (user.equalsIgnoreCase("SYS"))
    {
      info.put("internal_logon","sysdba");
    }

    primaryConn = DriverManager.getConnection("jdbc:oracle:thin:@"+primaryDatabase,info);

    System.out.println("\n\nPrimary Agent is now running.");
  }

  static void DBDisconnect()
  {
    try
    {
      primaryConn.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  static void getProperties() throws Exception
  {
    char [] passcode = { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };
    Properties props = new Properties();

    // The path is resolved against the working directory, so the agent must start in a directory
    // whose sibling common holds standby.properties, the same file StandbyAgent reads.
    FileInputStream in = new FileInputStream(new StringBuffer("..").append(File.separator).append("common").append(File.separator).append("standby.properties").toString());
    props.load(in);
    in.close();

    standbyName = props.getProperty("StandbyName");
    user = props.getProperty("User");
    // The password is kept encrypted in the file and is decrypted here with the fixed passcode.
    password = Password.decrypt(props.getProperty("Password"),passcode);
    primaryDatabase = props.getProperty("PrimaryDB");
    standbyHost = props.getProperty("StandbyHost");
    standbyArchDest = props.getProperty("StandbyArchDest");
    // parseInt throws if LogSwitch is missing or not a number; main does not catch this, so the
    // agent ends before connecting.
    logSwitch = Integer.parseInt(props.getProperty("LogSwitch"));
  }

  static void checkStop()
  {
    // The file is looked up in the working directory, so creating StopAgent there ends the agent
    // at its next check.
    File f = new File("StopAgent");

    if (f.exists())
    {
      // Deleting the file first means the next start of the agent is not stopped at once.
      f.delete();

      try
      {
        dbproperty.setDBProperty("primary_status","stop");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      System.out.println("Primary Agent Stops");
      System.exit(0);
    }
  }

  static void setLastHeartbeat() throws SQLException
  {
    // This is an update-then-insert upsert: the row is created only when the update touches none.
    // The time comes from the database clock.
    PreparedStatement pstmt = primaryConn.prepareStatement(new StringBuffer("update meien_").append(standbyName).append(" set value=to_char(sysdate,'yyyy/mm/dd hh24:mi:ss')").append(" where key='primary_last_heartbeat'").toString());
    int rowCount = pstmt.executeUpdate();

    if (rowCount == 0)
    {
      pstmt.close();
      pstmt = primaryConn.prepareStatement(new StringBuffer("insert into meien_").append(standbyName).append("(key,value) values ('primary_last_heartbeat',to_char(sysdate,'yyyy/mm/dd hh24:mi:ss'))").toString());
      pstmt.execute();
    }
    pstmt.close();
  }

  static void DBAgent()
  {
    int logSwitchCounter;
    int lastSentSeq;

    try
    {
      checkStop();
      DBConnect();

      dbproperty = new DBProperty(primaryConn,standbyName);
      dbproperty.setDBProperty("primary_status","running");

      // Prepared once and run again on every pass of the loop.
      PreparedStatement pstmt1 = primaryConn.prepareStatement("select max(sequence#) from v$archived_log");
      ResultSet rset1 = pstmt1.executeQuery();
      rset1.next();
      int lastArchivedSeq=rset1.getInt(1);
      rset1.close();

      // Each run of DBAgent, including restarts, marks everything archived so far as sent, so only
      // later sequences are pushed; e.g. a maximum of 120 here makes 121 the first sequence
      // pushed.
      dbproperty.setDBProperty("last_sent_seq",Integer.toString(lastArchivedSeq));
      dbproperty.setDBProperty("primary_last_seq",Integer.toString(lastArchivedSeq));

      logSwitchCounter=0;
      while (true)
      {
        setLastHeartbeat();
        checkStop();

        // Now get the last archived sequence on the primary
        rset1 = pstmt1.executeQuery();
        rset1.next();
        lastArchivedSeq=rset1.getInt(1);
        rset1.close();

        // Read back from the database on each pass, because pushArchive advances it there.
        lastSentSeq=Integer.parseInt(dbproperty.getDBProperty("last_sent_seq"));

        if (lastArchivedSeq>lastSentSeq)
        {
          // Only one sequence moves per pass: with 105 archived and 102 sent, 103 goes now and 104
          // and 105 go on the next two passes.
          pushArchive(lastSentSeq+1);
          dbproperty.setDBProperty("primary_last_seq",Integer.toString(lastArchivedSeq));
        }

        if (logSwitch>0)
        {
          // The counter is reset and then incremented to 1, so switches come logSwitch+1 passes
          // apart; e.g. logSwitch=3 switches on passes 5, 9 and 13.
          if (logSwitchCounter>logSwitch)
          {
            logSwitchCounter=0;

            Statement stmt = primaryConn.createStatement();
            // Log switch
            stmt.execute("alter system switch logfile");
            stmt.close();
          }
          logSwitchCounter++;
        }

        failCounter=0;
        Thread.sleep(1000);
      }
    }
    catch (Exception e)
    {
      failCounter++;
      e.printStackTrace();
    }
  }

  /**
   * Copies each archive file of the given sequence to the standby, retrying every second until
   * pushFile returns 0.
   */
  static void pushArchive(int seq) throws SQLException,InterruptedException
  {
    String archive;

    Statement stmt = primaryConn.createStatement();
    ResultSet rset = stmt.executeQuery(new StringBuffer("select name from v$archived_log where sequence#=").append(seq).toString());
    // The first row is fetched before the do-while, which reads it without a second next().
    rset.next();
    // Every row of the sequence is pushed.
    do
    {
      archive=rset.getString(1);

      // A nonzero result means the copy failed. It is retried each second, and checkStop lets a
      // StopAgent file end an otherwise endless retry.
      while (Util.pushFile(archive,standbyHost,standbyArchDest)!=0)
      {
        Thread.sleep(1000);
        checkStop();
      }
    }
    while (rset.next());
    stmt.close();

    // Advanced only after every file of the sequence is copied, so an exception partway leaves the
    // sequence unmarked.
    dbproperty.setDBProperty("last_sent_seq",Integer.toString(seq));
  }

  public static void main(String[] args) throws Exception
  {
    PrintStream printStream;

    File f = new File("PrimaryAgent.log");

    // The log is overwritten at each start, and autoflush writes each println out at once.
    printStream = new PrintStream( new BufferedOutputStream( new FileOutputStream(f) ),true );
    // Standarize output to file
    System.setErr(printStream);
    System.setOut(printStream);

    // The Oracle driver is registered before any getConnection call.
    DriverManager.registerDriver(new OracleDriver());

    getProperties();
    failCounter=0;
    while (true)
    {
      // DBAgent returns only after an exception, since a stop exits the process. The connection is
      // closed after the 20 second wait, and the next call reconnects and sets up last_sent_seq
      // again.
      DBAgent();

      Thread.sleep(20000);
      DBDisconnect();
    }
  }
}
