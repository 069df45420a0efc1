/*
 * Wraps one Bundle that callers fill with string and byte-array entries; getBundleCopy hands back
 * that same instance, so later puts still change it.
 */
package com.dalralor;

import android.os.Bundle;

public class BundleCreator
{
	private Bundle params;

	public BundleCreator()
	{
		params = new Bundle();
	}

	static BundleCreator create()
	{
		return new BundleCreator();
	}

	public Bundle getBundleCopy()
	{
		return params;
	}

	public void putString(String key, String value)
	{
		params.putString( key, value );
	}

	public void putByteArray(String key, byte[] value)
	{
		params.putByteArray( key, value );
	}
}
