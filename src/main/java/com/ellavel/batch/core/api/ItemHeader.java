/*
 * Record header that also carries the batch execution id, so each item can be tied to its run.
 */
package com.ellavel.batch.core.api;

import java.util.Date;

import org.easybatch.core.api.Header;

public class ItemHeader extends Header
{

	private String executionId;

	public ItemHeader(Long number, String source, Date creationDate,
			String executionId)
	{
		super(number, source, creationDate);

		this.executionId = executionId;
	}

	public String getExecutionId()
	{
		return executionId;
	}
}
