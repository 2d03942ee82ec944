package com.evvalio.sds.common;

import java.math.BigDecimal;
import java.util.Date;

public class UniqueFilenameGenerator {
  // singleton implementation
  protected static UniqueFilenameGenerator _instance = null;

  protected static long counter;

  private UniqueFilenameGenerator() {
    counter = new Date().getTime();
  }

  /**
   * @return filename unique within the jvm.
   */
  public String getUniqueFilename(){
    return getNextJVMUniqueString();
  }
  /**
   * Generates unique filename for a batch type, using filetype and instance identifiers.
   * @return unique filename scope by filetype parameters, unique in system where filetype is
   * guaranteed unique, else where filetype is null, unique within jvm.
   */
  public String getUniqueFilename(String fileTypeId, BigDecimal fileTypeInstanceId){
    return  ((fileTypeId != null) ? fileTypeId : "") +
            ((fileTypeInstanceId != null) ? fileTypeInstanceId.toString() : "") +
            "-" + getNextJVMUniqueString();
  }

  public synchronized String getNextJVMUniqueString() {
    // create a base_36 number as a string, including numeric and alphabet
    return Long.toString(counter++, 36);
  }


  public static UniqueFilenameGenerator getInstance() {
    synchronized (UniqueFilenameGenerator.class) {
      if (_instance == null)
        _instance = new UniqueFilenameGenerator();
      }
    return _instance;
  }

}
