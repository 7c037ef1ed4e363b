/*
 * Stores and looks up parameter strings in the CustPara table, where each row holds a time string,
 * a Mac value and a Para value. createTable makes the table once. addUpdate inserts a row only
 * when no row already has the same Para, and getTime returns the stored time of the first matching
 * row. Values are put into the SQL text after their single quotes are doubled, and each query's
 * result set is handed back to the shared helper to close.
 */
package database;

import java.sql.ResultSet;
import java.sql.SQLException;

import util.EUtil;

public class DBPara {
	private static String table = "CustPara";
	
	/**
	 * Does nothing when the table already exists, so calling it again has no effect.
	 */
	public static void createTable(){
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		if(!helper.isTableExist(table)){
			String sql = new StringBuilder().append("create table ")
					.append(table).append("(")
					.append("date varchar(64),")
					.append("Mac varchar(20),")
					.append("Para varchar(64)").append(")").toString();
			helper.update(sql);
		}
	}
	
	/**
	 * Stamps the row with the string EUtil.getTimeString(null) returns, and returns true whatever
	 * helper.update does.
	 */
	private static boolean insert(String Mac,String Para){
		String sdate = getSString(EUtil.getTimeString(null));
		String sMac = getSString(Mac);
		String sPara = getSString(Para);
		
		String sql = new StringBuilder().append("insert into ").append(table)
				.append("(").append("date,").append("Mac,").append("Para")
				.append(") values").append("(").append(sdate).append(",")
				.append(sMac).append(",").append(sPara).append(")")
				.toString();
		
		DBLiteHelper helper = DBLiteHelper.sharedInstance();
		helper.update(sql);
		return true;
	}
	
	/**
	 * Quotes a value for SQL: "a'b" becomes 'a''b', and null and empty both become ''.
	 */
	private static String getSString(String str) {
		if (str != null && !str.equals("")) {
			return new StringBuilder().append("'")
					.append(escape(str)).append("'").toString();
		}
		return "''";
	}
	
	// Doubles single quotes so a value cannot end the SQL string literal
	private static String escape(String str) {
		if (str == null) {
			return null;
		}
		return str.replace("'", "''");
	}
	
	private static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			DBLiteHelper helper = DBLiteHelper
					.sharedInstance();
			helper.closeResultSet(rs);
		}
	}
	
	/**
	 * Returns false without inserting when Para is already stored, and Mac plays no part in that
	 * check. A SQLException while checking is printed, and the insert still runs.
	 */
	public static boolean addUpdate(String Mac,String Para){
		ResultSet ret = null;
		String sql = new StringBuilder().append("select * from ").append(table).
				append(" where Para='").append(escape(Para)).append("'").toString();
		
        DBLiteHelper helper = DBLiteHelper.sharedInstance();
		ret = helper.query(sql);
		
		try {
			if (ret != null && ret.next()) {
				System.out.println("Para Already Exist!");
				closeResultSet(ret);
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		insert(Mac, Para);
		closeResultSet(ret);
		return true;
	}
	
	/**
	 * Returns null when no row matches or a read fails.
	 */
	public static String getTime(String Para){
		ResultSet ret = null;
		String sql = new StringBuilder().append("select * from ").append(table).
				append(" where Para='").append(escape(Para)).append("'").toString();
		
        DBLiteHelper helper = DBLiteHelper.sharedInstance();
		ret = helper.query(sql);
		
		try {
			if (ret != null && ret.next()) {
				String time = ret.getString("date");
				closeResultSet(ret);
				return time;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		closeResultSet(ret);
		return null;
	}
	
}
