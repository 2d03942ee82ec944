package com.evvalio.affinaconfig.standardinfrastructure;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.FileBeanStore;

/**
 * Exports the configuration: writes the current version of every item of each
 * registered type into a config tree, as create commands, so that the tree
 * imports again.
 */
public class BaseExport {

	/**
	 * The directory written into.
	 */
	protected String dir;

	public BaseExport() {
	}

	/**
	 * @param args the directory to write into
	 */
	public BaseExport(String[] args) throws Exception {
		if (args.length != 1)
			throw new Exception("usage: <output directory>");
		dir = args[0];
	}

	public void export(FileBeanStore fbs) throws Exception {
		for (ConfigType type : ConfigTypeRegistry.getInstance().getConfigTypes()) {
			ConfigBean[] beans = type.getDbStore().locateHeads(type.getClassification());
			for (int i = 0; i < beans.length; i++) {
				// a store may list another type's beans too (batch and direct bureaus): that type writes its own
				if (!type.getClassification().equals(beans[i].getClassification()))
					continue;
				beans[i].getHeader().setCommand(1);
				fbs.write(type, beans[i]);
			}
		}
	}
}
