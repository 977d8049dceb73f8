/*
 * A key-value store contract; ThreadStateHolder backs it with a concurrent map.
 */
package com.ellavel.common.stateholder;

public interface StateHolder
{
	public void set(String key, Object value);

	public Object get(String key);
}
