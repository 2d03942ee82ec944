/*
 * Registers the SDS configuration types (online card destination, batch bureau and direct bureau)
 * on a ConfigTypeRegistry after the shared helper has set it up. The two public entry points
 * differ only in where stored beans go: one reuses a given DbStore, and the other builds an
 * SDSNonVersionableDbStore bound to a unit of work. Both end in the private method, which builds
 * each type from a name, its dependencies, a bean converter and a store.
 */
package com.evvalio.affinaconfig.sds;

import com.evvalio.affinaconfig.sds.beanconverter.BatchBureauConverter;
import com.evvalio.affinaconfig.sds.beanconverter.DirectBureauConverter;
import com.evvalio.affinaconfig.sds.beanconverter.OnlineDestinationConverter;
import com.evvalio.affinaconfig.standardinfrastructure.ConfigTypeRegistryHelper;
import com.evvalio.sds.configmechanisms.SDSNonVersionableDbStore;
import com.evvalio.sds.configmechanisms.configtype.BatchBureauEncryptedKeyDependency;
import com.evvalio.sds.configmechanisms.configtype.DirectBureauEncryptedKeyDependency;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.AreaDependency;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.ConfigurationDependency;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.ScopeDependency;

import org.eclipse.persistence.sessions.UnitOfWork;

public class SDSConfigTypeRegistryHelper {


    /**
     * Uses the single given store as both the versionable and the non-versionable store.
     */
    public static void setUpRegistry(ConfigTypeRegistry registry, DbStore dbStore) {
        ConfigTypeRegistryHelper.setUpRegistry(registry, dbStore);

        DbStore versionableDbStore = dbStore;
        DbStore nonVersionableDbStore = dbStore;
        setUpRegistry(registry, versionableDbStore, nonVersionableDbStore);
    }

    /**
     * Working-copy variant. The shared helper is set up against the unit of work first, then a new
     * SDSNonVersionableDbStore is attached to that same unit of work so the SDS types read and
     * write within it.
     */
    public static void setUpRegistry(UnitOfWork workingCopyUow, ConfigTypeRegistry registry) {
        ConfigTypeRegistryHelper.setUpRegistry(workingCopyUow, registry);

        SDSNonVersionableDbStore nonVersionableDbStore = new SDSNonVersionableDbStore();
        nonVersionableDbStore.setUnitOfWork(workingCopyUow);

        // No versionable store is built here, so the private method receives null for it.
        DbStore versionableDbStore = null;
        setUpRegistry(registry, versionableDbStore, nonVersionableDbStore);
    }

    public static void setUpRegistryOnline(UnitOfWork workingCopyUow, ConfigTypeRegistry registry) {
        System.out.println("Inside setUpRegistryOnline");

    }


    /**
     * Registers three types, each with the scope, area and configuration dependencies; the two
     * bureau types also get their own encrypted-key dependency as a fourth. The dependency
     * instances are shared across the types, and all three types use the non-versionable store.
     */
    private static void setUpRegistry(ConfigTypeRegistry registry, DbStore versionableDbStore,
                                      DbStore nonVersionableDbStore) {
        ConfigTypeDependency scopeDependency = new ScopeDependency();
        ConfigTypeDependency areaDependency = new AreaDependency();
        ConfigTypeDependency configurationDependency = new ConfigurationDependency();
        ConfigTypeDependency batchBureauDependency = new BatchBureauEncryptedKeyDependency();
        ConfigTypeDependency directBureauDependency = new DirectBureauEncryptedKeyDependency();

        // Unlike the two bureau types, the online destination has no encrypted-key dependency.
        ConfigTypeDependency[] onlineCardDestinationDependencies = new ConfigTypeDependency[]{scopeDependency,
                areaDependency, configurationDependency};
        ConfigType onlineDestinationType = new ConfigType("OnLineCardDestination",
                onlineCardDestinationDependencies,
                new OnlineDestinationConverter(),
                nonVersionableDbStore);
        registry.register(onlineDestinationType);

        ConfigTypeDependency[] bureauDependencies = new ConfigTypeDependency[]{scopeDependency, areaDependency,
                configurationDependency, batchBureauDependency};
        ConfigType bureauTypeBatch = new ConfigType("BatchBureau", bureauDependencies,
                new BatchBureauConverter(),
                nonVersionableDbStore);
        registry.register(bureauTypeBatch);

        ConfigTypeDependency[] bureauDependenciesDirect = new ConfigTypeDependency[]{scopeDependency, areaDependency,
                configurationDependency, directBureauDependency};
        ConfigType bureauTypeDirect = new ConfigType("DirectBureau", bureauDependenciesDirect,
                new DirectBureauConverter(),
                nonVersionableDbStore);
        registry.register(bureauTypeDirect);

    }
}
