/*
 * Holds one string key, set at construction, as a ClientContext.
 */
package com.syverix.dataplane;

public class ConfigKey implements ClientContext
{
	private String key;
	
	public ConfigKey(String key)
	{
		this.key = key;
	}
	public String getKey()
	{
		return key;
	}
}
