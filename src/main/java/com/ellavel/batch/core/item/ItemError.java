/*
 * Serializable holder for one error description, kept in a GenericItem's error list.
 */
package com.ellavel.batch.core.item;

import java.io.Serializable;

public class ItemError implements Serializable
{

	private static final long serialVersionUID = 1L;

	protected String error_desc;

	public ItemError(String error_desc)
	{
		this.error_desc = error_desc;
	}

	public String getError_desc()
	{
		return error_desc;
	}
}
