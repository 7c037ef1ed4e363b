/*
 * Keeps one JDBC connection to the SQLite file res/iot.db, opened by a shared instance that is
 * built on first use, and runs SQL text through it. query hands back a live ResultSet whose
 * statement stays open until closeResultSet closes both, while update and isTableExist close their
 * own.
 */
package database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The one SQLite database of the tools, in res/iot.db under the working folder.
 */
public class DBLiteHelper {
	private static DBLiteHelper instance = null;
	private Connection conn = null;
	
	/**
	 * Synchronized, so threads racing on first use still get one instance and one connection.
	 */
	public static synchronized DBLiteHelper sharedInstance() {
		if (instance == null) {
			instance = new DBLiteHelper();
		}
		return instance;
	}
	
	private DBLiteHelper() {
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:res/iot.db");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isTableExist(String table) {
		try {
			// The name is bound as a parameter, not spliced into the SQL text.
			PreparedStatement ps = conn.prepareStatement("select name from sqlite_master where type='table' and name=?");
			ps.setString(1, table);
			ResultSet rs = ps.executeQuery();
			boolean exist = rs.next();
			closeResultSet(rs);
			return exist;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void update(String sql) {
		try {
			Statement st = conn.createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the query fails. The caller closes the result with closeResultSet.
	 */
	public ResultSet query(String sql) {
		try {
			return conn.createStatement().executeQuery(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void closeResultSet(ResultSet rs) {
		try {
			// The statement is fetched before the result set closes and is closed after it, so the
			// statement query left open is released too.
			Statement st = rs.getStatement();
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
