package com.evvalio.sdsextensions.translator.multos.components;

import com.evvalio.sdsextensions.translator.multos.interfaces.AppLoadUnit;
import com.evvalio.sdsextensions.translator.multos.interfaces.AppUnit;

import java.io.Serializable;

public class ApplicationLoadUnit implements Serializable, AppLoadUnit
{
    protected AppUnit m_applicationUnit;
    
    /**
     * Constructor takes an AppUnit.
     * 
     * @param au
     */
    public ApplicationLoadUnit( AppUnit au )
    {
        m_applicationUnit = au;
    }
    
    /**
     * @return the Application Unit
     */
    public AppUnit getApplicationUnit()
    {
        return m_applicationUnit;
    }
    
    /**
     * Sets the Application unit.
     * 
     * @param au
     */
    public void setApplicationUnit( AppUnit au )
    {
        m_applicationUnit = au;
    }
    
    /**
     * Hide the default constructor.
     */
    protected ApplicationLoadUnit()
    {
    }
}
