/*
 * Starts one batch from the command-line arguments, then polls its STATUS every 100 ms, at most
 * 100 times, until it is BATCH_FINISHED. It then prints every column of the batch row and of its
 * item rows. The finally block stops the shared scheduler even when polling or printing throws.
 */
package com.ellavel.batch.example;

import com.ellavel.batch.core.BatchRuntime;
import com.ellavel.batch.core.item.GenericItem;
import com.ellavel.batch.core.item.ItemError;
import com.ellavel.batch.listener.BatchFinishListener;
import com.ellavel.batch.listener.BatchStartListener;
import com.ellavel.batch.processor.ItemProcessor;
import com.ellavel.batch.utils.BatchConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Runs each command-line argument as one item of the batch "example": a blank item
 * fails, any other is printed upper-cased inside a JTA transaction.
 */
public class BatchExample
{

	public static class Processor extends ItemProcessor
	{
		public String getItemKey(GenericItem item)
		{
			return (String) item.getPayload();
		}

		@SuppressWarnings("unchecked")
		public Object processItem(GenericItem item)
		{
			String text = (String) item.getPayload();

			// trim makes whitespace-only arguments count as blank too, and they return before any
			// transaction is begun.
			if (text.trim().isEmpty())
			{
				item.getErrorList().add(new ItemError("blank item"));
				return item;
			}

			beginTransaction();
			System.out.println(text.toUpperCase());
			commitTransaction();

			return item;
		}
	}

	public static class StartListener extends BatchStartListener
	{
		protected void onBatchStart(Object opCode)
		{
			System.out.println("batch started: " + opCode);
		}
	}

	public static class FinishListener extends BatchFinishListener
	{
		protected void onBatchEnd(Object opCode)
		{
			System.out.println("batch finished: " + opCode);
		}
	}

	public static void main(String[] args) throws Exception
	{
		String id = BatchRuntime.getInstance().startNewBatch("example", Arrays.asList(args), Processor.class,
				StartListener.class, FinishListener.class, 1L, "EXAMPLE", null);
		System.out.println("execution id: " + id);

		try (Connection con = BatchRuntime.getNewConnection(); Statement st = con.createStatement())
		{
			// One where clause serves all three queries on this statement.
			String where = " where BATCH_ID = '" + id + "'";

			// Gives up after about 10 s and prints whatever state the batch has reached by then.
			for (int i = 0; i < 100 && !BatchConstants.BATCH_FINISHED.equals(status(st, where)); i++)
				Thread.sleep(100);

			// Each new query on the statement closes the previous result set, so print reads each
			// one fully before the next executeQuery.
			print(st.executeQuery("select * from GN_BTCH_BATCHES" + where));
			print(st.executeQuery("select * from GN_BTCH_BATCH_ITEMS" + where));
		}
		finally
		{
			// The scheduler is looked up by the execution id.
			BatchRuntime.getScheduler(id).stop();
		}
	}

	private static Long status(Statement st, String where) throws Exception
	{
		try (ResultSet rs = st.executeQuery("select STATUS from GN_BTCH_BATCHES" + where))
		{
			// Null when no row exists yet, which keeps the loop polling.
			return rs.next() ? rs.getLong(1) : null;
		}
	}

	private static void print(ResultSet rs) throws Exception
	{
		ResultSetMetaData md = rs.getMetaData();

		while (rs.next())
		{
			StringBuilder row = new StringBuilder();

			// JDBC columns are numbered from 1.
			for (int i = 1; i <= md.getColumnCount(); i++)
				row.append(md.getColumnName(i)).append('=').append(rs.getString(i)).append(' ');

			System.out.println(row);
		}
		rs.close();
	}
}
