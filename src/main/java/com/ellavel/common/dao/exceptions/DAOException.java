/*
 * A checked exception that carries a message and a cause, which may be null.
 */
package com.ellavel.common.dao.exceptions;

public class DAOException extends Exception
{

	private static final long serialVersionUID = 1L;

	public DAOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
