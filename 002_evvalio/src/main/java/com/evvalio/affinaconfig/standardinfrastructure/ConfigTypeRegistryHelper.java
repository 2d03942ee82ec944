/*
 * Registers four config types with a registry, all backed by one DbStore: scope with no
 * dependencies, then area, configuration and security data set, each depending on the scope. Each
 * type gets a converter that checks its XML against an XSD loaded from the classpath. The
 * UnitOfWork overload wraps the unit of work in a StandardDbStore and delegates to the store
 * overload.
 */
package com.evvalio.affinaconfig.standardinfrastructure;

import com.evvalio.affinaconfig.generated.XMLArea;
import com.evvalio.affinaconfig.generated.XMLConfiguration;
import com.evvalio.affinaconfig.generated.XMLScope;
import com.evvalio.affinaconfig.standardinfrastructure.beanconverter.Jaxb2BeanConverter;
import com.evvalio.affinaconfig.standardinfrastructure.beanconverter.SecurityDataSetConverter;
import com.evvalio.standardinfrastructure.configbeans.AreaBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigurationBean;
import com.evvalio.standardinfrastructure.configbeans.ScopeBean;
import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;
import com.evvalio.standardinfrastructure.configmechanisms.StandardDbStore;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.ScopeDependency;

import java.net.URL;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Registers the standard config types (Scope, Area, Configuration,
 * SecurityDataSet) before the types of an application, which depend on them.
 */
public class ConfigTypeRegistryHelper {

	/**
	 * Registers the standard types with the given store.
	 */
	public static void setUpRegistry(ConfigTypeRegistry registry, DbStore dbStore) {
		// One array instance is shared by the three types that depend on the scope.
		ConfigTypeDependency[] inScope = new ConfigTypeDependency[] { new ScopeDependency() };
		// A zero-length array, not null, marks the scope type as having no dependency.
		registry.register(new ConfigType(ScopeBean.classification, new ConfigTypeDependency[0],
				new Jaxb2BeanConverter<ScopeBean, XMLScope>(ScopeBean.class, XMLScope.class, true, xsd("Scope")), dbStore));
		// The true turns on XSD checks both when XML is read and when it is written.
		registry.register(new ConfigType(AreaBean.classification, inScope,
				new Jaxb2BeanConverter<AreaBean, XMLArea>(AreaBean.class, XMLArea.class, true, xsd("Area")), dbStore));
		registry.register(new ConfigType(ConfigurationBean.classification, inScope,
				new Jaxb2BeanConverter<ConfigurationBean, XMLConfiguration>(ConfigurationBean.class, XMLConfiguration.class,
						true, xsd("Configuration")), dbStore));
		// SecurityDataSetConverter chooses its own XSD and adds the handling of the keys.
		registry.register(new ConfigType(SecurityDataSetBean.classification, inScope, new SecurityDataSetConverter(),
				dbStore));
	}

	/**
	 * Registers the standard types with stores working in the unit of work.
	 */
	public static void setUpRegistry(UnitOfWork uow, ConfigTypeRegistry registry) {
		setUpRegistry(registry, new StandardDbStore(uow));
	}

	private static URL xsd(String type) {
		// For example, "Area" resolves to /com/evvalio/affinaconfig/sds/xsd/Area.xsd; a missing
		// file gives null here and fails only when the converter first loads the schema.
		return ConfigTypeRegistryHelper.class.getResource("/com/evvalio/affinaconfig/sds/xsd/" + type + ".xsd");
	}
}
