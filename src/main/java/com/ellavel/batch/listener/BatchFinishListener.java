/*
 * Base for finish listeners: fire runs the subclass's onBatchEnd with the operation code, then
 * marks the batch row finished and sets END_DATE to the current time.
 */
package com.ellavel.batch.listener;

import com.ellavel.batch.core.BatchRuntime;
import com.ellavel.batch.utils.BatchConstants;
import com.ellavel.common.shared.SharedUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;

public abstract class BatchFinishListener implements BatchListener
{

	public void fire(String executionId, Object opCode)
	{
		onBatchEnd(opCode);
		updateBatchStatus(executionId);
	}

	protected abstract void onBatchEnd(Object opCode);

	/**
	 * Errors are printed and swallowed, so a failed update leaves the row unchanged and the caller
	 * is not told.
	 */
	private void updateBatchStatus(String batchId)
	{
		String updateStmt = "update GN_BTCH_BATCHES set STATUS = ?, END_DATE = ? where BATCH_ID = ? ";

		Connection con = null;
		try
		{
			con = BatchRuntime.getNewConnection();

			PreparedStatement ps = con.prepareStatement(updateStmt);
			
			ps.setObject(1, BatchConstants.BATCH_FINISHED);
			ps.setObject(2, SharedUtils.getTimestamp());
			ps.setObject(3, batchId);
			
			ps.executeUpdate();

			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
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
