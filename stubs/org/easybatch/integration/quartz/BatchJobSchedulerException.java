/*
 * Stand-in for Easy Batch's Quartz module (easybatch-quartz), which is not served
 * for Easy Batch 3.0.x: the exception that BatchJobScheduler throws, wrapping its cause.
 */
package org.easybatch.integration.quartz;

public class BatchJobSchedulerException extends Exception
{

	private static final long serialVersionUID = 1L;

	public BatchJobSchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
