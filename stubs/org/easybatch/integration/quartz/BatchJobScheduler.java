/*
 * Stand-in for Easy Batch's Quartz module (easybatch-quartz), which is not served
 * for Easy Batch 3.0.x: one scheduler shared by every batch, which runs an engine
 * once at a given date on a Quartz worker thread. Quartz does the scheduling.
 */
package org.easybatch.integration.quartz;

import java.util.Date;

import org.easybatch.core.api.Engine;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class BatchJobScheduler
{

	private static final String ENGINE = "engine";

	private static BatchJobScheduler instance;

	private final Scheduler scheduler;

	private BatchJobScheduler() throws SchedulerException
	{
		scheduler = StdSchedulerFactory.getDefaultScheduler();
	}

	public static synchronized BatchJobScheduler getInstance() throws BatchJobSchedulerException
	{
		if (instance == null)
		{
			try
			{
				instance = new BatchJobScheduler();
			}
			catch (SchedulerException e)
			{
				throw new BatchJobSchedulerException("Cannot create the scheduler", e);
			}
		}

		return instance;
	}

	public void scheduleAt(Engine engine, Date startTime) throws BatchJobSchedulerException
	{
		JobDetail job = JobBuilder.newJob(EngineJob.class).withIdentity(engine.getExecutionId()).build();
		job.getJobDataMap().put(ENGINE, engine);

		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(engine.getExecutionId()).startAt(startTime).build();

		try
		{
			scheduler.scheduleJob(job, trigger);
		}
		catch (SchedulerException e)
		{
			throw new BatchJobSchedulerException("Cannot schedule engine " + engine.getName(), e);
		}
	}

	public void unschedule(Engine engine) throws BatchJobSchedulerException
	{
		try
		{
			scheduler.deleteJob(JobKey.jobKey(engine.getExecutionId()));
		}
		catch (SchedulerException e)
		{
			throw new BatchJobSchedulerException("Cannot unschedule engine " + engine.getName(), e);
		}
	}

	public void start() throws BatchJobSchedulerException
	{
		try
		{
			scheduler.start();
		}
		catch (SchedulerException e)
		{
			throw new BatchJobSchedulerException("Cannot start the scheduler", e);
		}
	}

	public void stop() throws BatchJobSchedulerException
	{
		try
		{
			scheduler.shutdown();
		}
		catch (SchedulerException e)
		{
			throw new BatchJobSchedulerException("Cannot stop the scheduler", e);
		}
	}

	/** The Quartz job: calls the engine held in its job data. */
	public static class EngineJob implements Job
	{
		public void execute(JobExecutionContext context) throws JobExecutionException
		{
			try
			{
				((Engine) context.getMergedJobDataMap().get(ENGINE)).call();
			}
			catch (Exception e)
			{
				throw new JobExecutionException(e);
			}
		}
	}
}
