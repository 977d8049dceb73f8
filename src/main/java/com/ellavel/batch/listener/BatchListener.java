/*
 * Callback contract for batch start and finish, given the execution id and operation code.
 */
package com.ellavel.batch.listener;

public interface BatchListener
{
	public void fire(String executionId, Object opCode);
}
