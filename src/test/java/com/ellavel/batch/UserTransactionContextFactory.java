/*
 * Builds a JNDI context from two dynamic proxies: the context's lookup answers
 * java:comp/UserTransaction with a UserTransaction proxy, and every other call or name gives null.
 * The UserTransaction proxy forwards each call by reflection to the Bitronix transaction manager.
 */
package com.ellavel.batch;

import bitronix.tm.TransactionManagerServices;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.UserTransaction;

/**
 * JNDI as an application server serves it: java:comp/UserTransaction is a plain
 * UserTransaction, not a transaction manager. Bitronix carries out its calls.
 */
public class UserTransactionContextFactory implements InitialContextFactory
{
	public Context getInitialContext(Hashtable<?, ?> environment)
	{
		ClassLoader loader = getClass().getClassLoader();
		final Object userTransaction = Proxy.newProxyInstance(loader, new Class[] { UserTransaction.class }, (p, method, args) ->
		{
			try
			{
				// The manager is fetched on every call, not held by the proxy.
				return method.invoke(TransactionManagerServices.getTransactionManager(), args);
			}
			catch (InvocationTargetException e)
			{
				// Unwraps the reflection wrapper so callers get the transaction manager's own
				// exception instead of InvocationTargetException.
				throw e.getCause();
			}
		});
		return (Context) Proxy.newProxyInstance(loader, new Class[] { Context.class }, (p, method, args) ->
				"lookup".equals(method.getName()) && "java:comp/UserTransaction".equals(args[0]) ? userTransaction : null);
	}
}
