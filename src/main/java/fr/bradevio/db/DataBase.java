/*
 * Abstracts a database backend as a connection, a reusable statement and raw query execution.
 */
package fr.bradevio.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public interface DataBase
{
	public Connection getConnection();
	public Statement getStatement();
	public ResultSet getResultSet(String sql);
}
