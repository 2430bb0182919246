/*
 * Provides the MySQL implementation of DataBase over JDBC, keeping one connection and one
 * statement per instance and creating each on first use. getStatement goes through getConnection,
 * and getResultSet through getStatement, so one query call opens everything it needs. Every
 * failure shows a warning dialog, prints the error and exits the process.
 */
package fr.bradevio.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class MysqlDataBase implements DataBase
{
	private Connection dataBaseConnection=null;
	private Statement statementConnection=null;
	private String user="root";
	private String password="PASSWORD_PLACEHOLDER";
	public Connection getConnection()
	{
		// The connection is opened once and cached; a connection closed elsewhere is returned as
		// is.
		if(dataBaseConnection==null)
			dataBaseConnection=openConnection();
		return dataBaseConnection;
	}
	
	public Connection openConnection()
	{
		String url=null;
        try
        {
            // Loading the driver class registers it with DriverManager so the URL below can be
            // served.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        }
        catch (Exception e)
        {
        	JOptionPane.showMessageDialog(null,"Erreur système","Consultez le fichier log",JOptionPane.WARNING_MESSAGE);
        	System.out.println(e);
        	System.exit(0);
        }
        try
        {
                url="jdbc:mysql://localhost:3309/tims";
                Connection retour=DriverManager.getConnection(url,user,password);
                if(retour==null)
                {
                	JOptionPane.showMessageDialog(null,"Erreur système","Consultez le fichier log",JOptionPane.WARNING_MESSAGE);
                	System.out.println("Le DriverManager à retourné une connection null dans MysqlDataBase.openConnection");
                	System.exit(0);
                }
                return retour;
        }
        catch(SQLException e)
        {
        	JOptionPane.showMessageDialog(null,"Erreur système","Consultez le fichier log",JOptionPane.WARNING_MESSAGE);
        	System.out.println(e);
        	System.exit(0);
        }
        return null;
	}
	
	public Statement getStatement()
	{
		try
		{
			// A closed statement is replaced, which lets callers close it after use.
			if(statementConnection==null||statementConnection.isClosed())
				statementConnection=getConnection().createStatement();
		}
		catch(SQLException ex)
		{
			JOptionPane.showMessageDialog(null,"Erreur système","Consultez le fichier log",JOptionPane.WARNING_MESSAGE);
			System.out.println(ex);
			System.exit(0);
		}
		return statementConnection;
	}
	
	public ResultSet getResultSet(String sql)
	{
		try
		{
			// Each call reuses the one statement, so running a query closes any result set it
			// produced before.
			return getStatement().executeQuery(sql);
		}
		catch(SQLException ex)
		{
			JOptionPane.showMessageDialog(null,"Erreur système","Consultez le fichier log",JOptionPane.WARNING_MESSAGE);
			System.out.println(ex);
			System.exit(0);
		}
		return null;
	}
}
