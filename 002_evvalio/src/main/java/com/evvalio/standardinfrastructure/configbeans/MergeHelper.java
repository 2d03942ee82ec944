package com.evvalio.standardinfrastructure.configbeans;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class MergeHelper {

	/**
	 * Merges a command bean into a clone of the bean it changes: every
	 * property the command sets (not null) is written into the clone.
	 *
	 * @param cmd the command bean
	 * @param clonedTarget a clone of the bean changed, of the command's class
	 * @return the merged clone
	 */
	public static ConfigBean merge(ConfigBean cmd, ConfigBean clonedTarget) throws IllegalConstructionException {
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(cmd.getClass()).getPropertyDescriptors()) {
				if (property.getReadMethod() == null || property.getWriteMethod() == null)
					continue;
				Object value = property.getReadMethod().invoke(cmd);
				if (value != null)
					property.getWriteMethod().invoke(clonedTarget, value);
			}
		}
		catch (Exception e) {
			throw new IllegalConstructionException("cannot merge " + VersionBeanHelper.createVersionBean(cmd) + ": " + e);
		}
		return clonedTarget;
	}
}
