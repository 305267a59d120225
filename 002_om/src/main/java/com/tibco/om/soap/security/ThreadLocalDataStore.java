package com.tibco.om.soap.security;

import java.util.HashMap;

/*
 * This is a utility class that holds a thread local map of objects that
 * can be shared by application modules within the same thread.
 */
public class ThreadLocalDataStore
{
	private static final ThreadLocal<HashMap<String, Object>> threadLocalMap = new ThreadLocal<HashMap<String, Object>>();

	public static Object getParameter(String key)
	{
		HashMap<String, Object> map = threadLocalMap.get();
		Object value = null;
		if (map != null)
		{
			value = map.get(key);
		}
		return value;
	}

	public static void setParameter(String key, Object object)
	{
		HashMap<String, Object> map = threadLocalMap.get();
		if (map == null)
		{
			map = new HashMap<String, Object>();
			threadLocalMap.set(map);
		}

		map.put(key, object);
	}

	public static void removeParameter(String key)
	{
		HashMap<String, Object> map = threadLocalMap.get();
		if (map != null)
		{
			map.remove(key);
		}
	}
}
