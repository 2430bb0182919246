/*
 * Wraps a lazily built MySQL backend behind a shared instance and offers read helpers plus
 * builders of SQL text. The backend object is made at construction, while its connection opens on
 * first use. The read helpers go through the backend's shared statement or its connection, print
 * the stack trace and SQL on failure, and return what they gathered.
 */
package fr.bradevio.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DataBaseConnexion
{
	//table principale
	public static final String tableSociete="t_societe";
	public static final String tableConducteur="t_conducteur";
	public static final String tableAgence="t_agence";
	public static final String tableTypeConducteur="employee_type";
	private DataBase currentDataBase=null;

    private static DataBaseConnexion singleton=null;
	
	/**
	 * Built on the first call and reused afterwards.
	 */
	public static DataBaseConnexion getInstance()
	{
		if(singleton==null)
		{
				singleton=new DataBaseConnexion();
		}
		return singleton;
	}
	
	public DataBaseConnexion()
	{
		super();
		try
		{
			// Any failure here ends the process.
			initialiseConnection();
		}
		catch(Exception e)
		{
			System.out.println(e);
			System.exit(0);
		}
	}
	
	public void initialiseConnection()
	{
		if(currentDataBase==null)
		{
			currentDataBase=new MysqlDataBase();
		}
	}

	public ArrayList<String> getDbList()
	{
		ArrayList<String> result=new ArrayList<String>();
		String sql="";
		try
		{
			sql="SELECT NOM_BASE FROM tims.t_societe";
			// The backend's shared statement is left open here for later callers.
			Statement stm=getStatement();
			ResultSet rs=stm.executeQuery(sql);
			while(rs.next())
			{
				result.add(rs.getString("NOM_BASE"));
			}
			rs.close();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(sql);
		}
		return result;
	}
	
	public String getConfigurationEval(String value)
	{
		String result=null;
		String sql="";
		Statement stm=null;
		ResultSet rs=null;
		try
		{
			sql="SELECT eval FROM tims.configuration where value=?";
			PreparedStatement ps=getConnection().prepareStatement(sql);
			stm=ps;
			ps.setString(1,value);
			rs=ps.executeQuery();
			// Each matching row overwrites the result, so the last one read wins; no match gives
			// null.
			while(rs.next())
			{
				result=rs.getString("eval");
			}
			rs.close();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(sql);
		}
		finally
		{
			try
			{
				if(rs!=null&&!rs.isClosed())
					rs.close();
				if(stm!=null&&!stm.isClosed())
					stm.close();
			}
			catch(Exception e)
			{}
		}
		return result;
	}
	
	public String getCompanyName()
	{
		String result=null;
		String sql="";
		Statement stm=null;
		ResultSet rs=null;
		try
		{
			sql="SELECT company_name FROM tims.t_societe order by cle_societe";
			stm=getStatement();
			rs=stm.executeQuery(sql);
			// Only the first row by cle_societe is read; no rows leave the result null.
			if(rs.next())
			{
				result=rs.getString("company_name");
			}
			rs.close();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(sql);
		}
		finally
		{
			try
			{
				if(rs!=null&&!rs.isClosed())
					rs.close();
				// Closing the borrowed shared statement is tolerated because the backend replaces
				// it when it finds it closed.
				if(stm!=null&&!stm.isClosed())
					stm.close();
			}
			catch(Exception e)
			{}
		}
		return result;
	}
	
	public String getCompanyPhone()
	{
		String result=null;
		String sql="";
		Statement stm=null;
		ResultSet rs=null;
		try
		{
			sql="SELECT phone FROM tims.t_societe order by cle_societe";
			stm=getStatement();
			rs=stm.executeQuery(sql);
			if(rs.next())
			{
				result=rs.getString("phone");
			}
			rs.close();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(sql);
		}
		finally
		{
			try
			{
				if(rs!=null&&!rs.isClosed())
					rs.close();
				if(stm!=null&&!stm.isClosed())
					stm.close();
			}
			catch(Exception e)
			{}
		}
		return result;
	}
	
	public Connection getConnection()
	{
		return currentDataBase.getConnection();
	}
	
	public Statement getStatement()
	{
		return currentDataBase.getStatement();
	}
	
	public ArrayList<String> getResult(String sql)
	{
		ArrayList<String> returnList=new ArrayList<String>();
		ResultSet tmp=null;
		try
		{
			// Runs on the shared statement, which closes any result set still open from an earlier
			// query on it.
			tmp=currentDataBase.getResultSet(sql);
			while(tmp.next())
			{
				returnList.add(tmp.getString(1));
			}
		}
		catch(SQLException ex)
		{
			// A query error ends the process instead of returning a partial list.
			System.out.println(ex);
			System.exit(0);
		}
		finally
		{
			try
			{
				tmp.close();
			}
			catch(Exception e)
			{}
		}
		return returnList;
    }

	public String getDateStringToSGBDR(String date,boolean withHeure)
	{
		// withHeure is ignored; the value is only quoted, so x becomes 'x'.
		return "'"+date+"'";
	}
	
	public String getDateSGBDRToString(String nomColonne)
	{
		return nomColonne;
	}

	public String getCurrentDate()
	{
		return "curdate()";
	}
	
	public String getDateDiff(String op1,String op2)
	{
		// For a and b this returns DATEDIFF(a,b).
		return "DATEDIFF("+op1+","+op2+")";
	}
	
	public String getNBJour(int jour)
	{
		return String.valueOf(jour);
	}
	
	
	
	public String addSlashes(String str)
	{
		if(str==null)
			return "";
	    StringBuffer s = new StringBuffer(str);
	    // Trace for O'a: a backslash goes in at index 1, i++ moves onto the quote and the loop
	    // step passes it, giving O\'a; without that skip the same quote would be escaped forever.
	    for(int i = 0;i < s.length();i++)
	    {
	        if(s.charAt(i) == '\'' || s.charAt(i) == '\\')
	        {
	            s.insert(i++,'\\');
	        }
	    }
	    return s.toString();
	}
	public static String getDateSGBDRToString(String nomColonne,boolean withHeure,String table)
	{
		// An empty table name returns the bare column; table t and column c give t.c.
		if(table.equals(""))
			return nomColonne;
		return table+"."+nomColonne;
	}
}
