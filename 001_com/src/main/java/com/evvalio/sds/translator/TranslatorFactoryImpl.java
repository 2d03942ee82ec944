/*
 * Chooses an ApduTranslator for the platform code fixed at construction. A Multos 4 translator is
 * built once and kept in a static map shared by all instances, so every factory for that platform
 * returns the same object; each other platform gets a new translator on every call.
 */
package com.evvalio.sds.translator;

import com.evvalio.sds.cardoperation.PlatformType;
import com.evvalio.sds.translator.javacard.Java2_05ApduTranslator;
import com.evvalio.sds.translator.javacard.Java2_1ApduTranslator;
import com.evvalio.sdsextensions.translator.multos.Multos4ApduTranslator;

import java.util.Hashtable;

public class TranslatorFactoryImpl implements TranslatorFactory {

	private int m_platformType;

	// only the Multos translator is cached
	private static Hashtable m_translatorMap = new Hashtable();

	public TranslatorFactoryImpl(int platformType) {
		m_platformType = platformType;
	}

	public ApduTranslator createApduTranslator() {
		ApduTranslator apduTranslator = null;
		// The map only ever holds the Multos 4 entry, so other platforms miss here and fall
		// through to construction.
		if (!m_translatorMap.isEmpty()) {
			apduTranslator = (ApduTranslator) m_translatorMap.get(new Integer(
					m_platformType));
		}
		if (apduTranslator == null) {
			if (m_platformType == PlatformType.MULTOS_4) {
				apduTranslator = new Multos4ApduTranslator();
				m_translatorMap.put(new Integer(PlatformType.MULTOS_4),
						apduTranslator);
			} else if (m_platformType == PlatformType.GALACTIC_2_05) {
				apduTranslator = new Java2_05ApduTranslator();
			} else if (m_platformType == PlatformType.GALACTIC_2_1) {
				apduTranslator = new Java2_1ApduTranslator();
			} else if (m_platformType == PlatformType.STANDARD_GP) {
				apduTranslator = new Java2_1ApduTranslator();
			} else if (m_platformType == PlatformType.PROPRIETARY) {
				apduTranslator = new Java2_1ApduTranslator();
			}
		}
		// Null when the code matches none of the listed platforms.
		return apduTranslator;
	}
}
