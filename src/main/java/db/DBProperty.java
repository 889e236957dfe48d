/*
 * Stores string key/value pairs in a table named meien_ plus standbyName, reached through the
 * given connection. The constructor checks that the table exists and creates it when Oracle
 * reports error 942, so setDBProperty and getDBProperty can assume the table is there. Setting a
 * key tries an update first and inserts only when no row matched, so setting the same key again
 * changes its existing row instead of adding another.
 */
package db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBProperty {
	Connection DBConnection;
	String standbyName;
	public DBProperty(Connection DBConnection, String standbyName) throws SQLException{
		this.DBConnection = DBConnection;
		this.standbyName = standbyName; 
		try(PreparedStatement pstmt =
				DBConnection.prepareStatement("select count(*) from meien_"+standbyName )){
			// The result is never read; the query only checks whether the table exists.
			pstmt.executeQuery();
		}
		catch(SQLException e){
			// ORA-00942: table does not exist
			if(e.getErrorCode()==942 ){
				// Both columns are varchar2(30), so keys or values longer than that are rejected
				// by the database on insert or update.
				PreparedStatement pstmt =
					DBConnection.prepareStatement("create table meien_"+standbyName+" (key varchar2(30),value varchar2(30))");
				pstmt.execute();
				pstmt.close();
			}
			else throw e;
		} 
	}
	
	public void setDBProperty(String key, String value) throws SQLException{
		PreparedStatement pstmt =
			DBConnection.prepareStatement("update meien_"+standbyName+" set value=? where key=?");
		pstmt.setString(1, value);
		pstmt.setString(2, key);
		// executeUpdate returns the number of matched rows, e.g. the first set of "x" matches 0
		// rows and falls through to the insert, while later sets match 1 and stop here.
		int rowCount=pstmt.executeUpdate();
		if(rowCount == 0){
			pstmt.close();
			pstmt = DBConnection.prepareStatement("insert into meien_"+standbyName+"(key,value) values (?,?)");
			pstmt.setString(1, key);
			pstmt.setString(2, value);
			pstmt.execute();
		}
		pstmt.close();
	}
	
	public String getDBProperty(String key) throws SQLException{
		PreparedStatement pstmt =
			DBConnection.prepareStatement("select value from meien_"+standbyName+" where key=?");
		pstmt.setString(1, key);
		ResultSet rset = pstmt.executeQuery();
		// A key that was never stored gives null.
		String value = rset.next() ? rset.getString(1) : null;
		pstmt.close();
		return value;
	}
	
}
