/*
 * Base for start listeners: fire runs the subclass's onBatchStart first, then sets the batch row's
 * status to started.
 */
package com.ellavel.batch.listener;

import com.ellavel.batch.core.BatchRuntime;
import com.ellavel.batch.utils.BatchConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.easybatch.integration.quartz.BatchJobScheduler;
import org.easybatch.integration.quartz.BatchJobSchedulerException;

public abstract class BatchStartListener implements BatchListener
{

	public void fire(String executionId, Object opCode)
	{
		onBatchStart(opCode);
		updateBatchStatus(executionId);
	}

	protected abstract void onBatchStart(Object opCode);

	/**
	 * batchId is the execution id, which serves both as the row's BATCH_ID and as the key
	 * BatchRuntime stores the scheduler under.
	 */
	private void updateBatchStatus(String batchId)
	{
		String updateStmt = "update GN_BTCH_BATCHES set STATUS = ? where BATCH_ID = ? ";

		Connection con = null;
		try
		{
			con = BatchRuntime.getNewConnection();

			PreparedStatement ps = con.prepareStatement(updateStmt);
			
			ps.setObject(1, BatchConstants.BATCH_STARTED);
			ps.setObject(2, batchId);

			ps.executeUpdate();

			ps.close();
		}
		catch (Exception e)
		{
			// A failed status update stops this run's scheduler; errors from stopping are only
			// printed.
			e.printStackTrace();
			
			BatchJobScheduler scheduler = BatchRuntime.getScheduler(batchId);
			
			try 
			{
				scheduler.stop();
			} 
			catch (BatchJobSchedulerException f)
			{
				f.printStackTrace();
			}
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
