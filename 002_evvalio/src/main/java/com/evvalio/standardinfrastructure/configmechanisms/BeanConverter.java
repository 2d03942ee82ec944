package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a config bean from its file form and writes it back.
 */
public interface BeanConverter {

	public ConfigBean constructBean(InputStream in, String classification) throws IllegalConstructionException;

	public void constructObject(ConfigBean bean, OutputStream out) throws IllegalConstructionException;
}
