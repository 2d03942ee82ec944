/*
 * JAXB root element Configuration whose only content is the Header element, inherited from the
 * @XmlTransient XMLItem, which is why propOrder can name it here.
 */
package com.evvalio.affinaconfig.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "header"
})
@XmlRootElement(name = "Configuration")
public class XMLConfiguration extends XMLItem {

}
