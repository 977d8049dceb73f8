/*
 * Loads the connection settings once, when constructed, and opens a fresh JDBC connection through
 * DriverManager on each getNewConnection call, which the caller then owns and closes.
 */
package com.ellavel.common.dao;

import com.ellavel.common.dao.exceptions.DAOException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens JDBC connections by name, from the settings NAME.url, NAME.user and
 * NAME.password of the classpath resource connections.properties.
 */
public class ConnectionManager
{

	private static final String SETTINGS = "/connections.properties";

	private final Properties settings = new Properties();

	public ConnectionManager()
	{
		try (InputStream in = ConnectionManager.class.getResourceAsStream(SETTINGS))
		{
			// A missing resource leaves the settings empty, so every name is later refused by
			// getNewConnection instead of failing here.
			if (in != null)
				settings.load(in);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public Connection getNewConnection(String name) throws DAOException
	{
		String url = settings.getProperty(name + ".url");

		// Only the url is required; a missing user or password goes to DriverManager as null.
		if (url == null)
			throw new DAOException("No settings for connection " + name, null);

		try
		{
			return DriverManager.getConnection(url, settings.getProperty(name + ".user"),
					settings.getProperty(name + ".password"));
		}
		catch (SQLException e)
		{
			throw new DAOException("Cannot open connection " + name, e);
		}
	}
}
