/*
 * Holds batch bureau delivery settings as a versioned configuration bean: a per-file package
 * limit, two flags, a destination type and a reference to the security data set. Identity, scope,
 * command and order are read from the header, while version and classification are fixed
 * constants. Merging hands the incoming command and a clone of this bean to MergeHelper. Cloning
 * starts from Object.clone, passes that copy through CloneHelper.cloneConfigBean, then copies the
 * security data set separately.
 */
package com.evvalio.sds.configbeans;

import com.evvalio.standardinfrastructure.configbeans.CloneHelper;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.MergeHelper;
import com.evvalio.standardinfrastructure.configbeans.NonConfigurationTaggable;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;

public class BatchBureauBean implements ConfigBean, NonConfigurationTaggable {

  public static final String classification = "BatchBureau";
  public static final String defaultVersion = "0";

  private VersionHeaderBean header;
  private VersionBean securityDataSet; // id-version bean pair for interrogation data set to use

  private int maxDeliveryPackagesPerFile;
  private boolean keysRequiredInDP;
  private boolean messageDeliveryMode;
  private int destinationType;

  public BatchBureauBean() {
    // The constructor installs a fresh header so the header-backed getters have one to read, and
    // setHeader stamps it with the default version.
    setHeader(new VersionHeaderBean());
  }

  public int getDestinationType() {
    return destinationType;
  }

  public void setDestinationType(int aDestinationType) {
    destinationType = aDestinationType;
  }

  public int getMaxDeliveryPackagesPerFile() {
    return maxDeliveryPackagesPerFile;
  }

  public void setMaxDeliveryPackagesPerFile(int aMaxDeliveryPackagesPerFile) {
    maxDeliveryPackagesPerFile = aMaxDeliveryPackagesPerFile;
  }

  public boolean getKeysRequiredInDP() {
    return keysRequiredInDP;
  }

  public void setKeysRequiredInDP(boolean aKeysRequiredInDP) {
    keysRequiredInDP = aKeysRequiredInDP;
  }

  public boolean getMessageDeliveryMode() {
    return messageDeliveryMode;
  }

  public void setMessageDeliveryMode(boolean aMessageDeliveryMode) {
    messageDeliveryMode = aMessageDeliveryMode;
  }

  /* header accessors */
  public VersionHeaderBean getHeader() {
    return header;
  }

  public void setHeader(VersionHeaderBean aHeader) {
    header = aHeader;
    // Any non-null header has its version overwritten with "0" on assignment, whatever version it
    // carried before.
    if (header != null)
      header.setVersion(defaultVersion);
  }

  /**
   * set the security data set (interrogation recipe) header
   */
  public void setSecurityDataSet(VersionBean securityDataSet) {
    this.securityDataSet = securityDataSet;
  }

  /**
   * @return the securityDataSet header if set
   */
  public VersionBean getSecurityDataSet() {
    return securityDataSet;
  }

  /* ConfigBean interface */

  public String getId() {
    return getHeader().getId();
  }

  public String getVersion() {
    // Returns the constant rather than asking the header; setHeader keeps the two equal for every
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
      // MergeHelper receives a clone rather than this bean, and the merged result it builds from
      // the command and that copy is returned.
      return MergeHelper.merge(cmd, (ConfigBean)clone());
    }
    catch (CloneNotSupportedException ex) {
      // A clone failure is rethrown as the construction exception, with the class name prefixed
      // and the original message appended.
      throw new IllegalConstructionException("BatchBureauBean: " + "CloneNotSupportedException message:" +
                                             ex.getMessage());

    }
  }

  /**
   * Returns a deep copy of this object by cloning each nested object, the
   * security dataset is only cloned once.
   *
   * @return the cloned object
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    BatchBureauBean clone = (BatchBureauBean)super.clone();
    // The object returned by cloneConfigBean, built from the super.clone copy and this bean,
    // replaces the local reference.
    clone = (BatchBureauBean)CloneHelper.cloneConfigBean(clone, this);

    // Runs after the config copy, so the clone's security data set ends up as
    // CloneHelper.cloneVersionBean of this bean's value rather than whatever the earlier steps
    // left there.
    clone.setSecurityDataSet(CloneHelper.cloneVersionBean(securityDataSet));

    return clone;
  }
}
