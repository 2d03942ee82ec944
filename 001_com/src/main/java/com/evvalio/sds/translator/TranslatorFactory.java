/*
 * Supplies ApduTranslator instances through one creation method.
 */
package com.evvalio.sds.translator;

public interface TranslatorFactory {

	public ApduTranslator createApduTranslator();
}
