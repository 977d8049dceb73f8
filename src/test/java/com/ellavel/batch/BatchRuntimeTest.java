/*
 * Runs real batches through BatchRuntime and checks the rows they leave in GN_BTCH_BATCHES and
 * GN_BTCH_BATCH_ITEMS. Batches run on scheduler worker threads, so TestProcessor and the listeners
 * report back through the static events list and volatile fields, and tests poll awaitFinished
 * until STATUS reaches BATCH_FINISHED. Each item's text chooses what TestProcessor does: empty
 * adds two errors, a "package" prefix turns on package mode, and "transaction" drives the JTA
 * helpers. The test thread reads the tables through query, on connections from
 * BatchRuntime.getNewConnection.
 */
package com.ellavel.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellavel.batch.core.BatchRuntime;
import com.ellavel.batch.core.api.ItemHeader;
import com.ellavel.batch.core.item.GenericItem;
import com.ellavel.batch.core.item.ItemError;
import com.ellavel.batch.listener.BatchFinishListener;
import com.ellavel.batch.listener.BatchListener;
import com.ellavel.batch.listener.BatchStartListener;
import com.ellavel.batch.processor.ItemProcessor;
import com.ellavel.batch.utils.BatchConstants;
import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.common.shared.SharedUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import oracle.toplink.essentials.exceptions.TransactionException;

import org.easybatch.core.api.Engine;
import org.easybatch.integration.quartz.BatchJobScheduler;
import org.junit.Before;
import org.junit.Test;

public class BatchRuntimeTest
{

	/**
	 * Synchronized because listeners and the processor append from worker threads while the test
	 * thread reads, and several tests assert the exact order of entries.
	 */
	static final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
	/**
	 * The batch STATUS read from the database while an item is being processed, so a test can
	 * check that it is BATCH_STARTED mid-run.
	 */
	static volatile Long statusWhileRunning;
	/**
	 * The engine and scheduler that BatchRuntime returned on the worker thread, compared by
	 * identity with what the test thread gets afterwards.
	 */
	static volatile Engine engineSeen;
	static volatile BatchJobScheduler schedulerSeen;

	/** Each item's text says what the processor does with it. */
	public static class TestProcessor extends ItemProcessor
	{
		/**
		 * The payload text is the item key, so item rows ordered by ITEM_KEY come back in text
		 * order, with the empty string first.
		 */
		public String getItemKey(GenericItem item)
		{
			return (String) item.getPayload();
		}

		@SuppressWarnings("unchecked")
		public Object processItem(GenericItem item)
		{
			// The header carries the execution id, which is the BATCH_ID for every lookup below.
			String id = ((ItemHeader) item.getHeader()).getExecutionId();
			// Index 4 of batchRow is STATUS.
			statusWhileRunning = (Long) batchRow(id)[4];
			engineSeen = BatchRuntime.getEngine(id);
			schedulerSeen = BatchRuntime.getScheduler(id);

			String text = (String) item.getPayload();

			if (text.isEmpty())
			{
				// Two errors on one item: the test expects the item FAILED, with ERROR_DESC
				// holding only the first.
				item.getErrorList().add(new ItemError("first error"));
				item.getErrorList().add(new ItemError("second error"));
			}
			else if (text.startsWith("package"))
			{
				// In package mode the processor supplies the batch counts itself; "package 7/2"
				// gives success 7 and fail 2, so TOTAL_COUNT becomes 9.
				item.setPackageFlag(true);
				if (text.equals("package 7/2"))
				{
					item.setPackageSuccessCount(7L);
					item.setPackageFailCount(2L);
				}
			}
			else if (text.equals("transaction"))
			{
				try
				{
					// Used only to read the transaction status; the ItemProcessor helpers below
					// begin and end the transactions.
					UserTransaction tm = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
					setTransactionTimeout(30);
					beginTransaction();
					// Expected sequence: ACTIVE after begin, NO_TRANSACTION after commit and again
					// after rollback.
					events.add(tm.getStatus());
					commitTransaction();
					events.add(tm.getStatus());
					beginTransaction();
					rollbackTransaction();
					events.add(tm.getStatus());
					// A commit with no transaction begun, which the test expects to throw
					// TransactionException, recorded as "refused".
					commitTransaction();
				}
				catch (TransactionException e)
				{
					events.add("refused");
				}
				catch (Exception e)
				{
					// Any other failure is rethrown unchecked, so it leaves processItem.
					throw new IllegalStateException(e);
				}
			}
			return item;
		}
	}

	public static class StartListener extends BatchStartListener
	{
		protected void onBatchStart(Object opCode)
		{
			events.add("start " + opCode);
		}
	}

	public static class FinishListener extends BatchFinishListener
	{
		protected void onBatchEnd(Object opCode)
		{
			events.add("finish " + opCode);
		}
	}

	public static class OtherListener implements BatchListener
	{
		public void fire(String executionId, Object opCode)
		{
			events.add("other " + opCode);
		}
	}

	/**
	 * Every test batch uses user code 7 and opCode "OP"; a null startAt starts it at once, while a
	 * date schedules it.
	 */
	static String start(List<String> items, Date startAt)
	{
		return BatchRuntime.getInstance().startNewBatch("test batch", items, TestProcessor.class,
				StartListener.class, FinishListener.class, 7L, "OP", startAt);
	}

	static List<Object[]> query(String sql, String batchId)
	{
		// Opens a new connection for each query, closed together with the statement; the single
		// parameter is always the batch id.
		try (Connection con = BatchRuntime.getNewConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setObject(1, batchId);
			ResultSet rs = ps.executeQuery();
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next())
			{
				// Values are copied by position, so row indexes follow the select list.
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
			return rows;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** BATCH_NAME, USER_CODE, START_DATE, END_DATE, STATUS, TOTAL_COUNT, SUCCESS_COUNT, FAILED_COUNT */
	static Object[] batchRow(String id)
	{
		// get(0) throws when no row exists for the id.
		return query("select BATCH_NAME, USER_CODE, START_DATE, END_DATE, STATUS, TOTAL_COUNT, SUCCESS_COUNT, "
				+ "FAILED_COUNT from GN_BTCH_BATCHES where BATCH_ID = ?", id).get(0);
	}

	static Object[] awaitFinished(String id) throws InterruptedException
	{
		// Polls every 50 ms for up to 30 s; once the deadline passes, the assert fails the test.
		long deadline = System.currentTimeMillis() + 30000;
		while (!BatchConstants.BATCH_FINISHED.equals(batchRow(id)[4]))
		{
			assertTrue("batch " + id + " did not finish", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		return batchRow(id);
	}

	@Before
	public void clear()
	{
		// Static state is shared by every test in this class, so it is emptied before each one.
		events.clear();
		statusWhileRunning = null;
	}

	@Test
	public void startNowRecordsTheBatchAndEachItem() throws Exception
	{
		// Three items, one of them failing, so the expected counts are total 3, success 2 and
		// failed 1.
		String id = start(Arrays.asList("a", "", "c"), null);

		assertEquals(36, id.length());
		Object[] row = awaitFinished(id);
		// Indexes 0, 1, 5, 6 and 7 are BATCH_NAME, USER_CODE, TOTAL_COUNT, SUCCESS_COUNT and
		// FAILED_COUNT.
		assertEquals(Arrays.asList("test batch", 7L, 3L, 2L, 1L),
				Arrays.asList(row[0], row[1], row[5], row[6], row[7]));
		assertNotNull(row[3]);

		List<Object[]> items = query("select ITEM_KEY, ITEM_STATUS, ERROR_DESC, END_DATE from GN_BTCH_BATCH_ITEMS "
				+ "where BATCH_ID = ? order by ITEM_KEY", id);
		assertEquals(3, items.size());
		// The empty key sorts first; successful items have a null ERROR_DESC.
		assertEquals(Arrays.asList("", BatchConstants.ITEM_FAILED, "first error"), Arrays.asList(items.get(0)).subList(0, 3));
		assertEquals(Arrays.asList("a", BatchConstants.ITEM_SUCCESS, null), Arrays.asList(items.get(1)).subList(0, 3));
		assertEquals(Arrays.asList("c", BatchConstants.ITEM_SUCCESS, null), Arrays.asList(items.get(2)).subList(0, 3));
		assertNotNull(items.get(0)[3]);
	}

	@Test
	public void scheduledBatchWaitsForItsDate() throws Exception
	{
		Date startAt = new Date(System.currentTimeMillis() + 3000);
		String id = start(Arrays.asList("later"), startAt);

		// Read at once: a future startAt leaves the batch SCHEDULED, with START_DATE equal to that
		// date and no item rows yet.
		Object[] row = batchRow(id);
		assertEquals(BatchConstants.BATCH_SCHEDULED, row[4]);
		assertEquals(startAt.getTime(), ((Timestamp) row[2]).getTime());
		assertTrue(query("select ITEM_KEY from GN_BTCH_BATCH_ITEMS where BATCH_ID = ?", id).isEmpty());

		awaitFinished(id);
		Timestamp itemStart = (Timestamp) query("select START_DATE from GN_BTCH_BATCH_ITEMS where BATCH_ID = ?", id).get(0)[0];
		// The item must not start before the scheduled date.
		assertFalse(itemStart.before(startAt));
	}

	@Test
	public void packageModeSetsTheBatchCountsFromTheProcessor() throws Exception
	{
		Object[] row = awaitFinished(start(Arrays.asList("package 7/2"), null));

		// TOTAL_COUNT is 7 + 2, the sum of the processor's package counts.
		assertEquals(Arrays.asList(9L, 7L, 2L), Arrays.asList(row[5], row[6], row[7]));
	}

	@Test
	public void listenersGetTheOpCodeAndRecordTheBatchStatus() throws Exception
	{
		Object[] row = awaitFinished(start(Arrays.asList("b"), null));

		// The start and finish listeners each fire once with the opCode passed to startNewBatch.
		assertEquals(Arrays.asList("start OP", "finish OP"), events);
		assertEquals(BatchConstants.BATCH_STARTED, statusWhileRunning);
		assertNotNull(row[3]);
	}

	@Test
	public void eachBatchCallsItsOwnListeners() throws Exception
	{
		// Delayed 2 s so that the immediate "other" batch, which uses OtherListener for both start
		// and finish, fires first; the expected order shows that each batch calls only its own
		// listener classes.
		String later = start(Arrays.asList("b"), new Date(System.currentTimeMillis() + 2000));
		BatchRuntime.getInstance().startNewBatch("other", Arrays.asList("c"), TestProcessor.class,
				OtherListener.class, OtherListener.class, 7L, "X", null);
		awaitFinished(later);

		assertEquals(Arrays.asList("other X", "other X", "start OP", "finish OP"), events);
	}

	@Test
	public void engineAndSchedulerAreFoundByExecutionId() throws Exception
	{
		String id = start(Arrays.asList("b"), null);
		awaitFinished(id);

		assertEquals("test batch", BatchRuntime.getEngine(id).getName());
		assertEquals(id, BatchRuntime.getEngine(id).getExecutionId());
		// The engine looked up afterwards is the same object the worker thread saw.
		assertSame(BatchRuntime.getEngine(id), engineSeen);
		// Every execution shares the one BatchJobScheduler instance.
		assertSame(BatchJobScheduler.getInstance(), BatchRuntime.getScheduler(id));
		assertSame(BatchRuntime.getScheduler(id), schedulerSeen);
	}

	@Test
	public void transactionHelpersDriveTheJndiUserTransaction() throws Exception
	{
		awaitFinished(start(Arrays.asList("transaction"), null));

		assertEquals(Arrays.asList("start OP", Status.STATUS_ACTIVE, Status.STATUS_NO_TRANSACTION,
				Status.STATUS_NO_TRANSACTION, "refused", "finish OP"), events);
	}

	@Test
	public void nullArgumentsAreRefusedByName()
	{
		// Each of the seven required arguments is set to null in turn; startAt stays null because
		// a null start date is accepted.
		Object[] args = { "name", Arrays.asList("a"), TestProcessor.class, StartListener.class, FinishListener.class, 7L, "OP" };
		String[] names = { "batch name", "data source", "processor class", "start listener class",
				"finish listener class", "user code", "operation code" };

		for (int i = 0; i < args.length; i++)
		{
			Object[] a = args.clone();
			a[i] = null;
			try
			{
				BatchRuntime.getInstance().startNewBatch((String) a[0], (List) a[1], (Class) a[2], (Class) a[3],
						(Class) a[4], (Long) a[5], a[6], null);
				fail("null " + names[i] + " accepted");
			}
			catch (IllegalArgumentException e)
			{
				// The message names the argument in plain words, taken from the matching entry of
				// names.
				assertEquals("The " + names[i] + " must not be null", e.getMessage());
			}
		}
	}

	@Test(expected = DAOException.class)
	public void connectionWithoutSettingsIsRefused() throws Exception
	{
		// There is no missing.url setting, so getNewConnection throws DAOException before any
		// driver call.
		SharedUtils.getConnectionManager().getNewConnection("missing");
	}
}
