/*
 * Applies shipped archive logs to a standby database and reports its progress through properties
 * stored in the primary database. DBAgent first recovers the standby with RunCmd.recover, then
 * connects to both databases. It builds DBProperty on the primary connection, so last_sent_seq
 * written by the primary agent and standby_last_seq and standby_status written here live in one
 * place. Every delay passes it compares last_sent_seq with the standby's highest applied sequence.
 * If the primary is ahead, it disconnects, recovers, reconnects and rereads that sequence. It then
 * records the new value or lowers last_sent_seq so the primary pushes again, and can empty the
 * archive directory. main restarts DBAgent 20 seconds after any exception.
 */
import PBE.Password;

import db.DBProperty;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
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

public class StandbyAgent
{
  static int failCount = 3;
  /**
   * Reset after each clean pass and increased when DBAgent ends on an exception; the new value is
   * printed to the log.
   */
  static int failCounter;

  static String standbyName;

  static String user;
  static String password;
  static String primaryDatabase;
  static String standbyDatabase;

  static Connection primaryConn;
  static Connection standbyConn;

  static DBProperty dbproperty;

  static String standbySID;
  static String standbyOraHome;
  /**
   * Compared case-insensitively with Yes to decide whether archives are deleted after each
   * recovery.
   */
  static String deleteArchive;
  /**
   * Number of one-second passes between checks for new sequences; zero checks on every pass.
   */
  static int delay;

  static void checkStop()
  {
    File f = new File("StopAgent");

    if (f.exists())
    {
      f.delete();

      try
      {
        // The status is written through the primary connection, so the primary side can see the
        // standby agent has stopped.
        dbproperty.setDBProperty("standby_status","stop");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      System.out.println("Standby Agent Stops");
      System.exit(0);
    }
  }

  static void DBAgent()
  {
    int countdown;
    int standbyCurLog;
    int lastSentSeq;
    
    try
    {
      // When the Standby Agent starts, it performs an initial recover
      // of the standby database. Therefore whatever archives that the
      // primary server has generated before when the Standby Agent is
      // not running will be recovered on startup.

      RunCmd.recover(standbySID,standbyOraHome);
      checkStop();
      DBConnect();
  
      // Built on the primary connection, because the shared properties are kept in the primary
      // database.
      dbproperty = new DBProperty(primaryConn,standbyName);
      dbproperty.setDBProperty("standby_status","running");

      // The highest sequence in v$log_history is taken as the last sequence applied to the
      // standby.
      PreparedStatement pstmt2 = standbyConn.prepareStatement("select max(sequence#) from v$log_history");
      ResultSet rset2 = pstmt2.executeQuery();
      rset2.next();
      standbyCurLog=rset2.getInt(1);
      rset2.close();

      // Stored as the baseline that the check after each recovery compares against.
      dbproperty.setDBProperty("standby_last_seq",Integer.toString(standbyCurLog));
      countdown=0;
      while (true)
      {
        setLastHeartbeat();
        checkStop();

        // Read on every pass, but acted on only when the countdown has reached delay.
        lastSentSeq=Integer.parseInt(dbproperty.getDBProperty("last_sent_seq"));

        // When there is a log switch on the primary, perform the following:
        // 1. recover the standby database
        // 2. reset the view of the last archived sequence in the StandbyAgent
        // 3. reset the last sent sequence in the database property

        if (countdown>=delay)
        {
          // The counter goes back to 0 and is then incremented to 1, so with delay=5 checks happen
          // on passes 6, 11 and 16.
          countdown=0;
          if (lastSentSeq>standbyCurLog)
          {
            System.out.print("\nPrimary log switched");
            // Marks the standby as recovering in the primary database while the connections are
            // closed.
            dbproperty.setDBProperty("standby_status","recover");

            // Disconnect here
            DBDisconnect();

            // Recover the standby database
            RunCmd.recover(standbySID,standbyOraHome);

            // Reconnect again
            DBConnect();
            // Redefine the property object
            dbproperty = new DBProperty(primaryConn,standbyName);

            // Now check the log history of the standby database and disregard
            // what the primary is saying.
            pstmt2 = standbyConn.prepareStatement("select max(sequence#) from v$log_history");
            // Prepared anew because the earlier statement belonged to the standby connection that
            // was closed.
            rset2 = pstmt2.executeQuery();
            rset2.next();
            standbyCurLog=rset2.getInt(1);
            rset2.close();

            // If it is not kept up to date, reset the last sent sequence
            if (standbyCurLog<=Integer.parseInt(dbproperty.getDBProperty("standby_last_seq")))
            {
              // Recovery did not advance the standby, so last_sent_seq is lowered to make the
              // primary push that sequence again; e.g. a current 50 with a stored 50 sets 49, and
              // the primary then pushes 50.
              dbproperty.setDBProperty("last_sent_seq",Integer.toString(standbyCurLog-1));
            }
            else // Otherwise, record the new standby redolog sequence
            {
              // Recovery advanced the standby; e.g. 53 after a stored 50 records 53 as the new
              // baseline.
              dbproperty.setDBProperty("standby_last_seq",Integer.toString(standbyCurLog));
            }

            dbproperty.setDBProperty("standby_status","running");

            // Deleting only after a recovery means the files removed are those that recovery has
            // just read.
            if (deleteArchive.compareToIgnoreCase("Yes")==0)
            {
              doDeleteArchive();
            }
          }
        }

        failCounter=0;
        countdown++;

        Thread.sleep(1000);
      }
    }
    catch (Exception e)
    {
      failCounter++;
      e.printStackTrace();
      System.out.print ("\n\nfail count="+failCounter);
    }
  }

  static void doDeleteArchive() throws SQLException
  {
    String logArchiveDest;
    Statement stmt;
    ResultSet rset;

    stmt = standbyConn.createStatement();

    // The archive directory is taken from the standby's own log_archive_dest parameter.
    rset = stmt.executeQuery("select value from v$parameter where name='log_archive_dest'");
    rset.next();

    logArchiveDest=rset.getString(1);
    rset.close();
    stmt.close();

    // The directory read is the standby's log_archive_dest.
    emptyDir(logArchiveDest);
  }

  static void emptyDir(String dir)
  {
    File d = new File(dir);
    FilenameFilter filter = new FilenameFilter()
    {
      public boolean accept(File dir,String name)
      {
        // Names starting with a dot are kept, so hidden files in the archive directory survive.
        return !(name.startsWith("."));
      }
    };
    File f;
    String[] children;

    children=d.list(filter);
    // list returns null when the path is not a directory or cannot be read, and then nothing is
    // deleted.
    if (children!=null)
    {
      for (int i=0; i<children.length; i++)
      {
        f = new File(new StringBuffer(dir).append(File.separator).append(children[i]).toString());
        // A failed delete is ignored, and subdirectories are removed only if they are already
        // empty.
        f.delete();
      }
    }

  }

  static void DBConnect() throws SQLException
  {
    Properties info = new Properties();
    info.put("user",user);
    info.put("password",password);

    // For SYS, the thin driver's internal_logon property makes both sessions connect as SYSDBA.
    if (user.equalsIgnoreCase("SYS"))
    {
      info.put("internal_logon","sysdba");
    }

    primaryConn = DriverManager.getConnection("jdbc:oracle:thin:@"+primaryDatabase,info);
    // Both databases use the same credentials. If this second connection fails, the primary one
    // stays open until main calls DBDisconnect.
    standbyConn = DriverManager.getConnection("jdbc:oracle:thin:@"+standbyDatabase,info);

    System.out.println("\n\nStandby Agent is now running.");
  }

  static void DBDisconnect()
  {
    // Each close has its own try so that a failure on the primary does not skip closing the
    // standby.
    try
    {
      primaryConn.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      standbyConn.close();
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

    // Reads the same standby.properties, relative to the working directory, as PrimaryAgent.
    FileInputStream in = new FileInputStream(new StringBuffer("..").append(File.separator).append("common").append(File.separator).append("standby.properties").toString());
    props.load(in);
    in.close();
    standbyName = props.getProperty("StandbyName");
    user = props.getProperty("User");
    password = Password.decrypt(props.getProperty("Password"),passcode);
    primaryDatabase = props.getProperty("PrimaryDB");
    standbyDatabase = props.getProperty("StandbyDB");
    deleteArchive = props.getProperty("DeleteArchive");
    // parseInt throws if Delay is missing or not a number, and main ends before connecting.
    delay = Integer.parseInt(props.getProperty("Delay"));
    standbySID = props.getProperty("StandbySID");
    standbyOraHome = props.getProperty("StandbyOraHome");
  }

  public static void main(String[] args) throws Exception,InterruptedException
  {
    PrintStream printStream;

    File f = new File("StandbyAgent.log");

    // The log is overwritten at each start, and autoflush writes each println out at once.
    printStream = new PrintStream( new BufferedOutputStream( new FileOutputStream(f) ),true );
    // Standarize output to file
    System.setErr(printStream);
    System.setOut(printStream);

    DriverManager.registerDriver(new OracleDriver());

    getProperties();

    failCounter=0;
    while (true)
    {
      DBAgent();
      // Unlike the primary agent, connections are closed before the 20 second wait rather than
      // after it.
      DBDisconnect();

      Thread.sleep(20000);
    }
  }

  static void setLastHeartbeat() throws SQLException
  {
    // The standby heartbeat is written to the same meien_ table on the primary as the primary's
    // heartbeat, with an update-then-insert upsert.
    PreparedStatement pstmt = primaryConn.prepareStatement(new StringBuffer("update meien_").append(standbyName).append(" set value=to_char(sysdate,'yyyy/mm/dd hh24:mi:ss')").append(" where key='standby_last_heartbeat'").toString());
    int rowCount = pstmt.executeUpdate();

    if (rowCount == 0)
    {
      pstmt.close();
      pstmt = primaryConn.prepareStatement(new StringBuffer("insert into meien_").append(standbyName).append("(key,value) values ('standby_last_heartbeat',to_char(sysdate,'yyyy/mm/dd hh24:mi:ss'))").toString());
      pstmt.execute();
    }
    pstmt.close();
  }
}
