/*
 * Holds the destination type for online card delivery as a versioned configuration bean. Identity,
 * scope, command and order are read from the header, while version and classification are fixed
 * constants. Merging passes the incoming command and a clone of this bean to MergeHelper. Cloning
 * starts from Object.clone and passes that copy through CloneHelper.cloneConfigBean.
 */
package com.evvalio.sds.configbeans;

import com.evvalio.standardinfrastructure.configbeans.CloneHelper;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.MergeHelper;
import com.evvalio.standardinfrastructure.configbeans.NonConfigurationTaggable;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;

public class OnLineCardDestinationBean implements ConfigBean, NonConfigurationTaggable {

  public static final String classification = "OnLineCardDestination";
  public static final String defaultVersion = "0";

  private VersionHeaderBean header;

  private int destinationType;

  public OnLineCardDestinationBean() {
    // A fresh header is installed up front so the header-backed getters have one to read;
    // setHeader also stamps its version.
    setHeader(new VersionHeaderBean());
  }

  public int getDestinationType() {
    return destinationType;
  }

  public void setDestinationType(int aDestinationType) {
    destinationType = aDestinationType;
  }

  /* header accessors */
  public VersionHeaderBean getHeader() {
    return header;
  }

  public void setHeader(VersionHeaderBean aHeader) {
    header = aHeader;
    // Any non-null header is forced to version "0", overwriting the version it arrived with.
    if (header != null)
      header.setVersion(defaultVersion);
  }

  /* ConfigBean interface */

  public String getId() {
    return getHeader().getId();
  }

  public String getVersion() {
    // Returns the constant instead of the header's version; setHeader keeps them equal for every
    // non-null header.
    return defaultVersion;
  }

  public String getScopeName() {
    return getHeader().getScopeName();
  }

  public String getClassification() {
    return classification;
  }

  public int getCommand() {
    return getHeader().getCommand();
  }

  /**
   * get the command order as defined by the server and client identifier
   *
   * @return the command order
   */
  public String getOrder() {
    return header.getOrder();
  }

  public ConfigBean merge(ConfigBean cmd) throws IllegalConstructionException {

    try {
      // The merge works from a clone, so MergeHelper is never handed this bean itself.
      return MergeHelper.merge(cmd, (ConfigBean)clone());
    }
    catch (CloneNotSupportedException ex) {
      // Clone failures surface as the construction exception, naming this class and carrying the
      // original message.
      throw new IllegalConstructionException("OnLineCardDestinationBean: " +  "CloneNotSupportedException message:" +
                                             ex.getMessage());

    }
  }

  /**
   * Returns a deep copy of this object by cloning each nested object.
   *
   * @return the cloned object
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    OnLineCardDestinationBean clone = (OnLineCardDestinationBean)super.clone();
    // The bean returned by cloneConfigBean, built from the super.clone copy with this bean as
    // source, is what gets returned.
    clone = (OnLineCardDestinationBean)CloneHelper.cloneConfigBean(clone, this);

    return clone;
  }
}
