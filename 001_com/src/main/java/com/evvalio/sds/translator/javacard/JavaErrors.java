/*
 * Turns a card status word into a readable description by looking it up in a fixed table. Each
 * instance fills its own table when constructed. toString then reads the inherited error bytes,
 * converts them to an int key and returns the matching text. It returns null when there are no
 * error bytes or when the code has no entry, so callers must handle null.
 */
package com.evvalio.sds.translator.javacard;

import com.evvalio.sds.translator.apdu.StatusCodeErrorTranslator;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;

import java.util.Hashtable;

/**
 * Translate status word codes into meaningful descriptions for the Java 2_1.
 * Simple conversion without any parsing of the status words.
 */
public class JavaErrors extends StatusCodeErrorTranslator {

 /**
  * Keys are boxed Integer status words such as 0x6700, and values are their description strings.
  * The table holds 61 entries after setCodes runs, which matches the initial capacity given here.
  * Lookups work with fresh Integer objects because Integer compares by value.
  */
 private Hashtable codeTranslation = new Hashtable(61);

 /**
  * The table is filled even when no error bytes are given, so toString can still look up codes
  * once error bytes are available.
  */
 public JavaErrors() {
    setCodes();
 }

 /**
  * setCodes must run after super, because the table is an instance field and would otherwise stay
  * empty for every lookup.
  */
 public JavaErrors(byte[] errCode) {
    super(errCode);
    setCodes();
 }

 /**
  * Called only from the constructors. Each put uses a distinct key, so no entry overwrites
  * another; putting a key a second time would silently replace its text.
  */
 private void setCodes() {
  // Each description ends with its own code in hex, so the text identifies the status word even
  // when shown alone.
  codeTranslation.put(new Integer(0x6490),"Data Not Found (or) AID not written during personalisation (6490)");
  codeTranslation.put(new Integer(0x6491),"EEPROM integrity error (or) Incorrect optional code checksum (or) Bad DES key (or) Data Checksum error (6491)");

  // The range 0x6600 to 0x6613 is contiguous, giving one description per code and 20 entries in
  // all.
  codeTranslation.put(new Integer(0x6600),"Java Unhandled Exception (6600)");
  codeTranslation.put(new Integer(0x6601),"Java unhandled Throwable (6601)");
  codeTranslation.put(new Integer(0x6602),"Java unhandled ArithmeticException (6602)");
  codeTranslation.put(new Integer(0x6603),"Java unhandled ArrayIndexOutOfBoundsException (6603)");
  codeTranslation.put(new Integer(0x6604),"Java unhandled ArrayStoreException (6604)");
  codeTranslation.put(new Integer(0x6605),"Java unhandled ClassCastException (6605)");
  codeTranslation.put(new Integer(0x6606),"Java unhandled IndexOutOfBoundsException (6606)");
  codeTranslation.put(new Integer(0x6607),"Java unhandled NegativeArraySizeException (6607)");
  codeTranslation.put(new Integer(0x6608),"Java unhandled NullPointerException (6608)");
  codeTranslation.put(new Integer(0x6609),"Java unhandled RuntimeException (6609)");
  codeTranslation.put(new Integer(0x660A),"Java unhandled SecurityException (660A)");
  codeTranslation.put(new Integer(0x660B),"Java unhandled CardException (660B)");
  codeTranslation.put(new Integer(0x660C),"Java unhandled UserException (660C)");
  codeTranslation.put(new Integer(0x660D),"Java unhandled CardRunTimeException (660D)");
  codeTranslation.put(new Integer(0x660E),"Java unhandled APDUException (660E)");
  codeTranslation.put(new Integer(0x660F),"Java unhandled TransactionException (660F)");
  codeTranslation.put(new Integer(0x6610),"Java unhandled PINException (6610)");
  codeTranslation.put(new Integer(0x6611),"Java unhandled SystemException (6611)");
  codeTranslation.put(new Integer(0x6612),"Java unhandled TransactionException (6612)");
  codeTranslation.put(new Integer(0x6613),"Java unhandled CryptoException (6613)");

  // Codes 0x6640 and 0x6641 sit apart from the unhandled-exception range, so a code such as 0x6614
  // matches nothing.
  codeTranslation.put(new Integer(0x6640),"Java StackOverflowError (6640)");
  codeTranslation.put(new Integer(0x6641),"Java OutOfMemoryError (6641)");

  // The 0x668x, 0x669x, 0x66Cx and 0x66Fx groups only cover the codes listed here; gaps such as
  // 0x668B return null.
  codeTranslation.put(new Integer(0x6680),"JC VM bad package file version (6680)");
  codeTranslation.put(new Integer(0x6681),"JC VM unsupported byte code (6681)");
  codeTranslation.put(new Integer(0x6682),"JC VM feature not supported yet (6682)");
  codeTranslation.put(new Integer(0x6683),"JC VM bad number of parameters (6683)");
  codeTranslation.put(new Integer(0x6684),"JC VM bad data type (6684)");
  codeTranslation.put(new Integer(0x6685),"JC VM class definition not found (6685)");
  codeTranslation.put(new Integer(0x6686),"JC VM method not found (6686)");
  codeTranslation.put(new Integer(0x6687),"JC VM native API entry not found (6687)");
  codeTranslation.put(new Integer(0x6688),"JC VM field not found (6688)");
  codeTranslation.put(new Integer(0x6689),"JC VM no access to field (6689)");
  codeTranslation.put(new Integer(0x668A),"JC VM no access to method (668A)");

  codeTranslation.put(new Integer(0x6690),"JC VM stack underflow (6690)");
  codeTranslation.put(new Integer(0x6691),"JC VM stack not empty on method return (6691)");
  codeTranslation.put(new Integer(0x6692),"JC VM invalid local variable access (6692)");
  codeTranslation.put(new Integer(0x6693),"JC VM Bad file format (6693)");

  codeTranslation.put(new Integer(0x66C0),"JC VM Bad link (66C0)");
  codeTranslation.put(new Integer(0x66C1),"JC VM Object not shared (66C1)");

  codeTranslation.put(new Integer(0x66F0),"JC VM AID already exists (66F0)");
  codeTranslation.put(new Integer(0x66F1),"JC VM AID not found (66F1)");


  // Among the 0x67xx codes, only 0x6700 exactly has an entry; any other 0x67xx value has no
  // description.
  codeTranslation.put(new Integer(0x6700),"Length error (6700)");

  codeTranslation.put(new Integer(0x6984),"Algorithm not supported1 (6984)");
  codeTranslation.put(new Integer(0x6985),"Invalid key check value (6985)");
  codeTranslation.put(new Integer(0x6988),"Wrong MAC (6988)");


  codeTranslation.put(new Integer(0x6990),"Command forbidden in current life phase (6990)");
  codeTranslation.put(new Integer(0x6991),"No random generated before(6991)");



  // The fatal-error codes run 0x6F01 to 0x6F0C with no gaps.
  codeTranslation.put(new Integer(0x6F01),"Fatal error: EEPROM integrity error (IEP)(6F01)");
  codeTranslation.put(new Integer(0x6F02),"Fatal error: File system corrupted (6F02)");
  codeTranslation.put(new Integer(0x6F03),"Fatal error: Integrity error on data length (6F03)");
  codeTranslation.put(new Integer(0x6F04),"Fatal error: EEPROM security system error 1 (6F04)");
  codeTranslation.put(new Integer(0x6F05),"Fatal error: EEPROM security system error 2 (6F05)");
  codeTranslation.put(new Integer(0x6F06),"Fatal error: data integrity error (6F06)");
  codeTranslation.put(new Integer(0x6F07),"Fatal error: out of memory (6F07)");
  codeTranslation.put(new Integer(0x6F08),"Fatal error: invalid reference (6F08)");
  codeTranslation.put(new Integer(0x6F09),"Fatal error: transaction nested (6F09)");
  codeTranslation.put(new Integer(0x6F0A),"Fatal error: transaction buffer full (6F0A)");
  codeTranslation.put(new Integer(0x6F0B),"Fatal error: transaction not started (6F0B)");
  codeTranslation.put(new Integer(0x6F0C),"Fatal error: not a GET RESPONSE command (6F0C)");



 }

 /**
  * The result comes from the table rather than from a general string form of the object, so it can
  * be null.
  */
 public String toString() {
  // Without error bytes there is nothing to look up, so null is returned before evaluate is
  // called.
  if(errorByte == null)
    return null;
  // The value returned by evaluate is cast to int and then boxed. For example, bytes that evaluate
  // to 0x6985 give the key 0x6985.
  int code = (int)ByteArrayUtilities.evaluate(errorByte);
    Integer val = new Integer(code);
    // Hashtable.get returns null for a key that is absent, so unknown codes return null instead of
    // a default message. For example, 0x6985 returns "Invalid key check value (6985)".
    return (String)codeTranslation.get(val);
 }
}
