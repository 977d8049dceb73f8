/*
 * Connects the engine's event callbacks to the start and finish listeners held by BatchRuntime.
 * Only job start and job end act: each asks BatchRuntime for a new listener instance by execution
 * id and fires it with the operation code. Registration calls are ignored, and the record hooks
 * pass their input through unchanged. setExecutionId and setOpCode must be called before the job
 * starts, as startNewBatch does.
 */
package com.ellavel.batch.core.api.event;

import com.ellavel.batch.core.BatchRuntime;
import com.ellavel.batch.listener.BatchListener;

import java.util.Set;

import org.easybatch.core.api.Record;
import org.easybatch.core.api.ValidationError;
import org.easybatch.core.api.event.EventManager;
import org.easybatch.core.api.event.job.JobEventListener;
import org.easybatch.core.api.event.step.RecordFilterEventListener;
import org.easybatch.core.api.event.step.RecordMapperEventListener;
import org.easybatch.core.api.event.step.RecordProcessorEventListener;
import org.easybatch.core.api.event.step.RecordReaderEventListener;
import org.easybatch.core.api.event.step.RecordValidatorEventListener;

public class EventManagerImpl implements EventManager
{

	private String executionId;
	private Object opCode;

	/**
	 * Every registration method discards its argument, so no listener passed to one is ever
	 * called.
	 */
	public void addJobEventListener(JobEventListener jobEventListener)
	{

	}

	@Override
	public void addRecordReaderEventListener(RecordReaderEventListener recordReaderEventListener)
	{
	}

	@Override
	public void addRecordFilterEventListener(RecordFilterEventListener recordFilterEventListener)
	{
	}

	@Override
	public void addRecordMapperEventListener(RecordMapperEventListener recordMapperEventListener)
	{
	}

	@Override
	public void addRecordValidatorEventListener(RecordValidatorEventListener recordValidatorEventListener)
	{
	}

	@Override
	public void addRecordProcessorEventListener(RecordProcessorEventListener recordProcessorEventListener)
	{
	}

	/* Job events. */

	@Override
	public void fireBeforeJobStart()
	{
		BatchRuntime batch = BatchRuntime.getInstance();
		// A null result means no class was stored or it could not be instantiated, and then
		// nothing fires.
		BatchListener bl = batch.getBatchStartListenerInstance(executionId);
		
		if (bl != null)
			bl.fire(executionId, opCode);
	}

	@Override
	public void fireAfterJobEnd()
	{
		BatchRuntime batch = BatchRuntime.getInstance();
		// Same lookup as the start hook, under the finish listener key.
		BatchListener bl = batch.getBatchFinishListenerInstance(executionId);
		
		if (bl != null)
			bl.fire(executionId, opCode);
	}

	/**
	 * Job exceptions reach no listener.
	 */
	@Override
	public void fireOnJobException(Throwable throwable)
	{
	}

	/* Reader events. */
	@Override
	public void fireBeforeReaderOpening()
	{
	}

	@Override
	public void fireAfterReaderOpening()
	{
	}

	@Override
	public void fireBeforeRecordReading()
	{
	}

	@Override
	public void fireAfterRecordReading(Record record)
	{
	}

	@Override
	public void fireOnRecordReadingException(Throwable throwable)
	{
	}

	@Override
	public void fireBeforeRecordReaderClosing()
	{
	}

	@Override
	public void fireAfterRecordReaderClosing()
	{
	}

	/* Processor events. */
	@Override
	public Record fireBeforeRecordFiltering(Record record)
	{
		// Returning the input unchanged means filtering, mapping, validation and processing all
		// receive the record as read.
		return record;
	}

	@Override
	public void fireAfterRecordFiltering(Record record, boolean filtered)
	{
	}

	@Override
	public Record fireBeforeRecordMapping(Record record)
	{
		return record;
	}

	@Override
	public void fireAfterRecordMapping(Record record, Object mappedRecord)
	{
	}

	@Override
	public Object fireBeforeRecordValidation(Object mappedRecord)
	{
		return mappedRecord;
	}

	@Override
	public void fireAfterRecordValidation(Object validatedRecord, Set<ValidationError> validationErrors)
	{
	}

	@Override
	public Object fireBeforeRecordProcessing(Object record)
	{
		return record;
	}

	@Override
	public void fireAfterRecordProcessing(Object record, Object processingResult)
	{
	}

	@Override
	public void fireOnRecordProcessingException(Object record, Throwable throwable)
	{
	}

	/**
	 * Must be set before the job starts, since both job hooks look up listeners by this id.
	 */
	public void setExecutionId(String executionId)
	{
		this.executionId = executionId;
	}

	/**
	 * Passed unchanged to each listener's fire call.
	 */
	public void setOpCode(Object opCode)
	{
		this.opCode = opCode;
	}
}
