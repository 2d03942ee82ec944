package com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The common base of the generated configuration XML classes (in JAXB 1 the
 * marshallable object implementation); it adds nothing to their XML form.
 */
@XmlTransient
public abstract class AbstractJaxb1eaMarshallableObjectImpl {
}
