/*
 * Runs an export from the command line. main opens a non-transactional unit of work and registers
 * the SDS configuration types on the shared registry. It then exports into a FileBeanStore rooted
 * at the directory held by BaseExport.
 */
package com.evvalio.affinaconfig.sds;

import com.evvalio.affinaconfig.standardinfrastructure.BaseExport;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.FileBeanStore;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;

import org.eclipse.persistence.sessions.UnitOfWork;

public class SDSExport extends BaseExport {
    public SDSExport() {
    }

    public SDSExport(String[] args) throws Exception {
        super(args);
    }

    /**
     * Exposes the inherited dir field to callers outside the class hierarchy.
     */
    public String returnDirFromBaseExport() {
        return dir;
    }

    public static void main(String[] args) throws Exception {
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        SDSConfigTypeRegistryHelper.setUpRegistry(uow, ConfigTypeRegistry.getInstance());
        SDSExport exp = new SDSExport(args);
        exp.export(new FileBeanStore(exp.dir));
    }
}
