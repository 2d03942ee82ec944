package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.AbstractConfigBean;
import com.evvalio.standardinfrastructure.configbeans.AreaBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigurationBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.ScopeBean;
import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBeanHelper;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.versioning.Configuration;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The database side of the standard config types Scope, Area, Configuration and
 * SecurityDataSet: creates their objects in the unit of work and makes beans of
 * the objects stored. Objects created earlier in the same unit of work are
 * found too, so that one config tree creates a scope and what lies in it.
 */
public class StandardDbStore implements DbStore {

	private UnitOfWork m_uow;

	public StandardDbStore(UnitOfWork uow) {
		m_uow = uow;
	}

	/**
	 * Creates the object of each bean; only the create command (1) is taken.
	 * @throws IllegalConstructionException another command, the object exists already, or its scope is missing
	 */
	public void apply(ConfigBean[] beans) throws IllegalConstructionException {
		for (int i = 0; i < beans.length; i++) {
			VersionBean versionBean = VersionBeanHelper.createVersionBean(beans[i]);
			if (beans[i].getCommand() != 1)
				throw new IllegalConstructionException("Command " + beans[i].getCommand() + " is not supported for " + versionBean);
			if (locateOne(versionBean) != null)
				throw new IllegalConstructionException("Already exists: " + versionBean);
			Message.trace("creating " + versionBean);
			create(beans[i]);
		}
	}

	/**
	 * @return the bean of the object the version bean names (whatever its version), or null
	 */
	public ConfigBean locateOne(VersionBean versionBean) {
		String classification = versionBean.getClassification();
		try {
			if (classification.equals(ScopeBean.classification))
				return constructBean(Scope.locate(m_uow, versionBean.getId()));
			Scope scope = Scope.locate(m_uow, versionBean.getScopeName());
			if (classification.equals(AreaBean.classification))
				return constructBean(Area.locate(m_uow, scope, versionBean.getId()));
			if (classification.equals(ConfigurationBean.classification))
				return constructBean(Configuration.locate(m_uow, scope, versionBean.getId()));
			return constructBean(SecurityDataSet.locate(m_uow, scope, versionBean.getId()));
		}
		catch (ScopeNotFoundException e) {
			return null;
		}
		catch (AreaNotFoundException e) {
			return null;
		}
	}

	public ConfigBean[] locateHeads(String classification) {
		Class type = SecurityDataSet.class;
		if (classification.equals(ScopeBean.classification))
			type = Scope.class;
		else if (classification.equals(AreaBean.classification))
			type = Area.class;
		else if (classification.equals(ConfigurationBean.classification))
			type = Configuration.class;
		ArrayList beans = new ArrayList();
		for (Iterator it = m_uow.readAllObjects(type).iterator(); it.hasNext();)
			beans.add(constructBean(it.next()));
		return ConfigBeanHelper.createConfigBeanArray(beans);
	}

	private void create(ConfigBean bean) throws IllegalConstructionException {
		if (bean instanceof ScopeBean) {
			m_uow.registerNewObject(new Scope(bean.getId()));
			return;
		}
		Scope scope;
		try {
			scope = Scope.locate(m_uow, bean.getScopeName());
		}
		catch (ScopeNotFoundException e) {
			throw new IllegalConstructionException("Unable to find scope:" + e.getScopeName() + " whilst trying to create "
					+ VersionBeanHelper.createVersionBean(bean));
		}
		if (bean instanceof AreaBean)
			m_uow.registerNewObject(new Area(scope, bean.getId()));
		else if (bean instanceof ConfigurationBean)
			m_uow.registerNewObject(new Configuration(scope, bean.getId(), bean.getVersion()));
		else
			SecurityDataSet.create(m_uow, scope, (SecurityDataSetBean) bean);
	}

	/**
	 * @return the bean of a Scope, Area, Configuration or SecurityDataSet; null for null
	 */
	private static ConfigBean constructBean(Object object) {
		if (object instanceof Scope)
			return header(new ScopeBean(), ((Scope) object).getName(), ((Scope) object).getName());
		if (object instanceof Area)
			return header(new AreaBean(), ((Area) object).getScope().getName(), ((Area) object).getName());
		if (object instanceof Configuration)
			return ((Configuration) object).constructConfigBean();
		if (object instanceof SecurityDataSet)
			return ((SecurityDataSet) object).constructConfigBean();
		return null;
	}

	private static ConfigBean header(AbstractConfigBean bean, String scopeName, String id) {
		bean.getHeader().setScopeName(scopeName);
		bean.getHeader().setId(id);
		return bean;
	}
}
