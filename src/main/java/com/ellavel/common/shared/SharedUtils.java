/*
 * Holds one ConnectionManager for the whole JVM, built when the class loads, and gives the current
 * time as a SQL Timestamp.
 */
package com.ellavel.common.shared;

import com.ellavel.common.dao.ConnectionManager;

import java.sql.Timestamp;

public class SharedUtils
{

	private static final ConnectionManager connectionManager = new ConnectionManager();

	public static Timestamp getTimestamp()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	public static ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}
}
