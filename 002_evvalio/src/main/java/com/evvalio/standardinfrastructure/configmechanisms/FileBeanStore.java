package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A config tree on disk: the file of an item is
 * <code>&lt;root&gt;/&lt;classification&gt;/&lt;scope&gt;/&lt;id&gt;.xml</code>.
 * On reading, the classification directory is matched without case and every
 * xml file one directory below it is read.
 */
public class FileBeanStore {

	private File m_root;

	public FileBeanStore(String rootDir) {
		m_root = new File(rootDir);
	}

	/**
	 * @return the beans of the type's files, in path order
	 * @throws IllegalConstructionException a file cannot be read into a bean
	 */
	public ConfigBean[] read(ConfigType type) throws IllegalConstructionException {
		ArrayList beans = new ArrayList();
		for (File category : listSorted(m_root)) {
			if (!category.isDirectory() || !category.getName().equalsIgnoreCase(type.getClassification()))
				continue;
			for (File subdir : listSorted(category)) {
				if (!subdir.isDirectory())
					continue;
				for (File file : listSorted(subdir)) {
					if (file.isFile() && file.getName().endsWith(".xml"))
						beans.add(read(type, file));
				}
			}
		}
		return ConfigBeanHelper.createConfigBeanArray(beans);
	}

	/**
	 * Writes the bean through the type's converter into its file.
	 */
	public void write(ConfigType type, ConfigBean bean) throws IOException, IllegalConstructionException {
		File dir = new File(new File(m_root, type.getClassification()), bean.getScopeName());
		dir.mkdirs();
		File file = new File(dir, bean.getId() + ".xml");
		Message.trace("writing " + file);
		OutputStream out = new FileOutputStream(file);
		try {
			type.getBeanConverter().constructObject(bean, out);
		}
		finally {
			out.close();
		}
	}

	private ConfigBean read(ConfigType type, File file) throws IllegalConstructionException {
		Message.trace("reading " + file);
		try {
			InputStream in = new FileInputStream(file);
			try {
				return type.getBeanConverter().constructBean(in, type.getClassification());
			}
			finally {
				in.close();
			}
		}
		catch (IllegalConstructionException e) {
			throw new IllegalConstructionException(file + ": " + e.getMessage());
		}
		catch (IOException e) {
			throw new IllegalConstructionException(file + ": " + e);
		}
	}

	private static File[] listSorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}
}
