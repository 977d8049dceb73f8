package com.ellavel.common.stateholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds state for every thread: what the caller's thread sets, the scheduler's
 * worker threads read back.
 */
public class ThreadStateHolder implements StateHolder
{

	/**
	 * ConcurrentHashMap rejects null keys and values, so set or get with null throws
	 * NullPointerException.
	 */
	private final Map<String, Object> state = new ConcurrentHashMap<String, Object>();

	public void set(String key, Object value)
	{
		state.put(key, value);
	}

	public Object get(String key)
	{
		return state.get(key);
	}
}
