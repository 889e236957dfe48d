/*
 * Runs external processes and copies their standard output to this JVM's System.out, returning the
 * exit code, or -1 when starting, reading or waiting throws. runThis executes an argument vector;
 * recover starts sqlplus with a fixed environment for one Oracle SID and home and feeds it a
 * script on standard input. Both methods read output until end of stream before calling waitFor,
 * so each call blocks until the child closes its output.
 */
package osd;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;

public class RunCmd {

	/**
	 * Each element goes to exec as one argument without shell parsing, so spaces inside an element
	 * stay part of that argument.
	 */
	public static int runThis(String... cmd){
		Runtime rt = Runtime.getRuntime();
		Process p;
		int rc=-1;
		try{
			p=rt.exec(cmd);

			// stdoutを出力
			int bufSize=4096;
			BufferedInputStream bis = new BufferedInputStream(p.getInputStream(), bufSize);
			byte[] buffer = new byte[bufSize];
			int len;
			while((len=bis.read(buffer,0,bufSize)) != -1){
				System.out.write(buffer,0,len);
			}
			rc = p.waitFor();
		}catch(Exception e){
			e.printStackTrace();
			rc=-1;
		}
		return(rc);
	}

	public static int recover(String OracleSid, String OracleHome){
		String envs[]= new String[3];
		envs[0] = new StringBuffer("ORACLE_SID=").append(OracleSid).toString();
		envs[1] = new StringBuffer("ORACLE_HOME=").append(OracleHome).toString();
		// Because envs is non-null, the child gets only these three variables instead of the
		// inherited environment, e.g. a home of /opt/ora puts only /opt/ora/bin on PATH.
		envs[2] = new StringBuffer("PATH=").append(OracleHome).append(File.separator).append("bin").toString();

	    //リカバリ
		Runtime rt = Runtime.getRuntime();
		Process p;
		int rc=-1;
		try{
			// This exec overload splits the string on whitespace into the program sqlplus and its
			// argument /nolog.
			p=rt.exec("sqlplus /nolog",envs);
			BufferedWriter outCommand = 
				new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			// Script order matters: connect as sysdba, restart to nomount, mount as standby, apply
			// logs until cancel, cancel recovery, open read only, and exit so sqlplus closes its
			// output.
			outCommand.write("connect / as sysdba\n");
			outCommand.write("Shutdown immediate\n");
			outCommand.write("Startup Force Nomount \n");
			outCommand.write("Alter Database Mount Standby Database;\n");
			outCommand.write("Alter Database Recover Automatic Standby Database Until Cancel;\n");
			outCommand.write("Alter Database Recover Cancel;\n");
			outCommand.write("Alter Database Open Read Only;\n");
			outCommand.write("exit\n");
			// Flushing pushes the buffered script to sqlplus before the read loop starts waiting
			// for its output.
			outCommand.flush();

			// stdoutを出力
			int bufSize=4096;
			BufferedInputStream bis = new BufferedInputStream(p.getInputStream(), bufSize);
			byte[] buffer = new byte[bufSize];
			int len;
			while((len=bis.read(buffer,0,bufSize)) != -1){
				System.out.write(buffer,0,len);
			}
			rc = p.waitFor();
		}catch(Exception e){
			e.printStackTrace();
			rc=-1;
		}
		return(rc);
	}

}
