/*
 * Base metadata extended with a map from a string key to further metadata objects.
 */
package com.fennoria.BibleReader.System;

import java.util.HashMap;
import java.util.Map;

public class AssociatedInfo extends BaseInfo
{
	public Map<String, BaseInfo> associatedInfo = new HashMap<String, BaseInfo>();
	
	public AssociatedInfo(String id)
	{
		super(id);
	}
}
