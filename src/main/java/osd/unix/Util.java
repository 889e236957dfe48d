/*
 * Prints and then runs ssh and scp commands through RunCmd to create a remote directory and copy a
 * local file into it.
 */
package osd.unix;

import osd.RunCmd;

public class Util {
	public static void createRemoteDir(String hostName, String dir){
		String mkdir = "mkdir -p -- "+ shellQuote(dir);
		System.out.println("ssh "+ hostName + " "+ mkdir);
		RunCmd.runThis("ssh", hostName, mkdir);
	}
	private static String shellQuote(String s){
		// Wraps s in single quotes for the remote shell and turns each ' into '\'', so a'b becomes
		// 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
	public static int pushFile(String localFile, String hostName, String dir){
		System.out.println("scp "+ localFile+" "+hostName+":"+dir);
		return RunCmd.runThis("scp", localFile, hostName+":"+dir);
	}
}
