/*
 * Starts and tracks scheduled batch runs. startNewBatch wraps a list in a reader and builds an
 * engine around the processor and an EventManagerImpl. It then writes a header row to
 * GN_BTCH_BATCHES and hands the engine to the scheduler. The engine, its scheduler and the
 * listener classes go into one shared holder keyed by the engine's execution id. getEngine,
 * getScheduler and the listener factories read them back from there, and EventManagerImpl calls
 * the factories when the job starts and ends.
 */
package com.ellavel.batch.core;

import com.ellavel.batch.core.api.event.EventManagerImpl;
import com.ellavel.batch.listener.BatchListener;
import com.ellavel.batch.processor.ItemProcessor;
import com.ellavel.batch.reader.ListItemReader;
import com.ellavel.batch.utils.BatchConstants;
import com.ellavel.common.dao.exceptions.DAOException;
import com.ellavel.common.shared.SharedUtils;
import com.ellavel.common.stateholder.StateHolder;
import com.ellavel.common.stateholder.ThreadStateHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.easybatch.core.api.Engine;
import org.easybatch.core.impl.EngineBuilder;
import org.easybatch.core.util.Utils;
import org.easybatch.integration.quartz.BatchJobScheduler;
import org.easybatch.integration.quartz.BatchJobSchedulerException;

public class BatchRuntime
{

	/**
	 * Created lazily by getInstance; the class has no instance fields, so all run data lives in
	 * batchHolder.
	 */
	private static BatchRuntime instance;
	private static final StateHolder batchHolder = new ThreadStateHolder();

	/**
	 * Prefixes keep these entries apart from the engine, which is stored under the bare execution
	 * id; id X yields keys X, scheduler_X, start_listener_X and finish_listener_X.
	 */
	private static final String SCHEDULER_PREFIX = "scheduler_";
	private static final String CONNECTION_NAME = "deploy";
	private static final String START_LISTENER_PREFIX = "start_listener_";
	private static final String FINISH_LISTENER_PREFIX = "finish_listener_";

	public static BatchRuntime getInstance()
	{
		if (instance == null)
			instance = new BatchRuntime();

		return instance;
	}

	
	/**
	 * Returns the new execution id, or an empty string when the header insert or scheduling fails.
	 * A null startAt means run now; every other argument must be non-null.
	 */
	@SuppressWarnings("unchecked")
	public String startNewBatch(String batchName, List dataSource, Class processorClass, 
			Class startListenerClass, Class finishListenerClass, Long userCode, Object opCode, Date startAt)
	{
		Utils.checkNotNull(batchName, "batch name");
		Utils.checkNotNull(dataSource, "data source");
		Utils.checkNotNull(processorClass, "processor class");
		Utils.checkNotNull(startListenerClass, "start listener class");
		Utils.checkNotNull(finishListenerClass, "finish listener class");
		Utils.checkNotNull(userCode, "user code");
		Utils.checkNotNull(opCode, "operation code");

		ListItemReader recordReader = new ListItemReader(dataSource);

		// Null if the processor class cannot be instantiated.
		ItemProcessor processor = (ItemProcessor) newInstance(processorClass);

		EventManagerImpl eventManager = new EventManagerImpl();

		Engine engine = new EngineBuilder().named(batchName)
				.reader(recordReader).processor(processor).eventManager(eventManager)
				.build();

		// The execution id exists only after build, so the reader and event manager receive it
		// here; listener lookups depend on it.
		recordReader.setExecutionId(engine.getExecutionId());
		
		eventManager.setExecutionId(engine.getExecutionId());
		eventManager.setOpCode(opCode);
		
		// Stored before scheduling so lookups made when the job fires can find them.
		batchHolder.set(engine.getExecutionId(), engine);
		batchHolder.set(FINISH_LISTENER_PREFIX + engine.getExecutionId(), finishListenerClass);
		batchHolder.set(START_LISTENER_PREFIX + engine.getExecutionId(), startListenerClass);
		
		try 
		{
			// Instantiate a Scheduler
			BatchJobScheduler scheduler = BatchJobScheduler.getInstance();
			String schedulerId = SCHEDULER_PREFIX + engine.getExecutionId();
			batchHolder.set(schedulerId, scheduler);
			
			Calendar cal = Calendar.getInstance();
			
			if (startAt != null)
				cal.setTime(startAt);
			
			try 
			{
				// START_DATE is startAt, or the current time when it is null; TOTAL_COUNT is the
				// list size, so a 3-item list records 3.
				addBatchHeader(engine, userCode, new java.sql.Date(cal.getTimeInMillis()), new Long(dataSource.size()));
			} 
			catch (Exception e) 
			{
				// The entries already put in batchHolder are left in place.
				scheduler.unschedule(engine);
				return "";
			}
			
			// Both branches schedule a single run and start the scheduler; only the time differs.
			if (startAt != null)
			{
				System.out.println("Batch scheduled to run @ " + startAt.getTime());
				
				//batch will be executed once in the date specified
				scheduler.scheduleAt(engine, startAt);
				
				scheduler.start();
			}
			else
			{
				//Schedule to run now
				scheduler.scheduleAt(engine, cal.getTime());

				// Start the scheduler
				scheduler.start();
			}
		} 
		catch (BatchJobSchedulerException e) 
		{
			e.printStackTrace();
			return "";
		}

		return engine.getExecutionId();
	}

	/**
	 * Uses the no-argument constructor; any failure is printed and null is returned.
	 */
	private static Object newInstance(Class clazz)
	{
		Object instance = null;

		try
		{
			instance = clazz.newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return instance;
	}

	public static Engine getEngine(String executionId)
	{
		return (Engine) batchHolder.get(executionId);
	}

	public static BatchJobScheduler getScheduler(String executionId)
	{
		String schedulerId = SCHEDULER_PREFIX + executionId;
		return (BatchJobScheduler) batchHolder.get(schedulerId);
	}

	/**
	 * Inserts the row with status BATCH_SCHEDULED, FAILED_COUNT 0 and CREATION_DATE now;
	 * exceptions, including close errors, are printed and rethrown so startNewBatch can abort.
	 */
	private void addBatchHeader(Engine engine, Long userCode, java.sql.Date startTime, Long totalCount) throws Exception
	{
		String insertStmt = "Insert into GN_BTCH_BATCHES (BATCH_ID, BATCH_NAME, USER_CODE, CREATION_DATE," +
           " START_DATE, STATUS, TOTAL_COUNT, FAILED_COUNT) " +
           "Values (?, ?, ?, ?, ?, ?, ?, ?)";
		
		Connection con = null;
		
		try
		{
			con = getNewConnection();
			
			PreparedStatement ps = con.prepareStatement(insertStmt);
			
			ps.setObject(1, engine.getExecutionId());
			ps.setObject(2, engine.getName());
			ps.setObject(3, userCode);
			ps.setObject(4, SharedUtils.getTimestamp());
			ps.setObject(5, new Timestamp(startTime.getTime()));
			ps.setObject(6, BatchConstants.BATCH_SCHEDULED);
			ps.setObject(7, totalCount);
			ps.setObject(8, new Long(0));
			
			ps.executeUpdate();
			
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (con != null)
			{   
				try{
					con.close();}
				catch (Exception e)
				{
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Each call opens a new connection named deploy; callers here close it themselves.
	 */
	public static Connection getNewConnection() throws DAOException
	{   
		return SharedUtils.getConnectionManager().getNewConnection(CONNECTION_NAME);        
	}
	
	/**
	 * Builds a new listener on each call; null when no class is stored for the id or instantiation
	 * fails.
	 */
	public BatchListener getBatchFinishListenerInstance(String executionId)
	{
		Class finishListenerClass = (Class) batchHolder.get(FINISH_LISTENER_PREFIX + executionId);
		if (finishListenerClass != null)
			return (BatchListener) newInstance(finishListenerClass);
		
		return null;
	}
	
	public BatchListener getBatchStartListenerInstance(String executionId)
	{
		Class startListenerClass = (Class) batchHolder.get(START_LISTENER_PREFIX + executionId);
		if (startListenerClass != null)
			return (BatchListener) newInstance(startListenerClass);
		
		return null;
	}
}
