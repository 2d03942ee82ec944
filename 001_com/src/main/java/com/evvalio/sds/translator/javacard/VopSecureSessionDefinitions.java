/*
 * Holds the identifier strings and byte flag values that the translator and chip model code share,
 * so that each side uses the same constant instead of a literal. The class has only public static
 * final fields and no methods, so there is no state or call order to respect. Changing a string
 * value changes the identifier every user of that constant sees.
 */
package com.evvalio.sds.translator.javacard;

/**
 * Definitions for the secure session code between the javacard translator,
 * abstract chip model, abstract platform model, and vop chip model.
 */
public class VopSecureSessionDefinitions
{

    // General definition shared between different pieces

    public static final String SECURE_OPERATION = "SecureOperation";
    public static final String HOST_CRYPTOGRAM = "HostCryptogram";
    public static final String KEY_VERSION = "KeyVersion";
    public static final String KEY_INDEX = "KeyIndex";
    public static final String HOST_RANDOM = "HostRandom";
    public static final String AID = "ApplicationId";
    public static final String INSTALL_REF_CONTROL_PARAM = "InstallRefControlParam";
    public static final String INSTALL_END_DATA_FIELD = "InstallEndDataField";
    public static final String INSTALL_LOAD_END_DATA_FIELD = "InstallLoadEndDataField";
    public static final String APPLET_IMAGE = "AppletImage";
    public static final String GENERAL_COMMAND_SEC_LEVEL = "GeneralCommandSecurityLevel";

    // Secure Session definitions shared between different pieces

    public static final String VOP_NEW_STATIC_KEYS = "VopNewStaticKeys";
    public static final String DELETE_PARAM = "DeleteParam";
    /**
     * These strings differ from KEY_VERSION ("KeyVersion") and KEY_INDEX ("KeyIndex"), so the two
     * pairs are separate identifiers and cannot be swapped for each other.
     */
    public static final String VOP_KEY_VERSION = "VOPKeySetVersion";
    public static final String VOP_KEY_INDEX = "VOPKeySetIndex";
    public static final String VOP_SECURITY_LEVEL = "SecurityLevel";
    public static final String SECURITY_DOMAIN_AID = "SecurityDomainAID";
    public static final String MASTER_KEY_AUTH = "VOPMKauthKey";
    public static final String MASTER_KEY_MAC = "VOPMKMacKey";
    public static final String MASTER_KEY_KEK = "JavaCardKekKey";
    public static final String STATIC_KEY_AUTH = "JavaCardStaticAuthKey";
    public static final String STATIC_KEY_MAC = "JavaCardStaticMacKey";
    public static final String STATIC_KEY_KEK = "JavaCardStaticKekKey";
    public static final String MASTER_KEY_DAP = "JavaCardDapKey";
    public static final String DAP = "JavaCardDap";
    public static final String KEY = "JavaCardKey";
    public static final String KEY_CHECK = "JavaCardKeyCheck";
    public static final String NEW_KEY_SET_VERSION = "NewKeySetVersion";
    public static final String ALGORITHM_ID = "AlgorithmId";
    public static final String KEK_ENCRYPT = "KekEncrypt";
    public static final String CM_AID = "CardManagerApplicationId";
    public static final String NEW_SECURE_SESSION = "NewSecureSession";
    public static final String IS_COMMON_PERSO = "IsCommonPerso";

    /**
     * The two values differ only in the high bit: 0x80 sets it and 0x00 leaves every bit clear.
     */
    public static final byte MORE_DELETE = (byte) 0x80;
    public static final byte LAST_DELETE = (byte) 0x00;

    /**
     * Each of these three flags occupies its own bit (0x02, 0x04, 0x08), so they can be combined
     * with bitwise OR without overlapping.
     */
    public static final byte INSTALL_LOAD = (byte) 0x02;
    public static final byte INSTALL_INSTALL = (byte) 0x04;
    public static final byte INSTALL_SELECTABLE = (byte) 0x08;
    /**
     * Equals INSTALL_INSTALL | INSTALL_SELECTABLE, that is 0x04 | 0x08 = 0x0C, so it must change
     * if either of those changes.
     */
    public static final byte INSTALL_INSTALL_SELECTABLE = (byte) 0x0C;
    public static final String AID_LOAD_FILE = "AidLoadFile";
    public static final String AID_WITHIN_LOAD_FILE = "AidWithinLoadFile";

    /**
     * MAC and ENCRYPT are separate bits; their OR, 0x03, is not defined as a constant here.
     */
    public static final byte CLEAR = (byte) 0x00;
    public static final byte MAC = (byte) 0x01;
    public static final byte ENCRYPT = (byte) 0x02;

    /**
     * These name session and static keys under strings distinct from the master and static key
     * names above.
     */
    public static final String MAC_SESSION_KEY = "VOPMacSessionKey";
    public static final String AUTH_ENC_SESSION_KEY = "VOPAuthEncSessionKey";
    public static final String KEK_STATIC_KEY = "VOPkekStaticKey";

}
