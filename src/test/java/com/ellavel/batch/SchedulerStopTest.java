package com.ellavel.batch;

import static org.junit.Assert.assertEquals;

import com.ellavel.batch.core.BatchRuntime;

import java.util.Arrays;

import org.junit.Test;

/** Stops the shared scheduler, so it runs in its own JVM (surefire reuseForks=false). */
public class SchedulerStopTest
{

	@Test
	public void failedStatusUpdateStopsTheScheduler() throws Exception
	{
		// package mode without counts: the package status update fails
		BatchRuntimeTest.awaitFinished(BatchRuntimeTest.start(Arrays.asList("package without counts"), null));

		// Once the scheduler is stopped, a new batch is expected to give an empty execution id.
		assertEquals("", BatchRuntimeTest.start(Arrays.asList("a"), null));
	}
}
