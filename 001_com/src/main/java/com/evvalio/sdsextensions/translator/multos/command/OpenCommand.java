package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.data.AdditionalData;
import com.evvalio.sdsextensions.translator.multos.data.AppAttributes;
import com.evvalio.sdsextensions.translator.multos.data.MCDAttributes;

import java.io.ByteArrayOutputStream;

/**
 * MULTOS OPEN MEL APPLICATION: opens the load of an application. The body is,
 * in the MULTOS 4 layout: MCD attributes, application attributes, AID (length
 * byte and 16 bytes), random seed, file mode type, code size, data size,
 * session data size, signature size, KTU size, DIR record size, FCI record size,
 * access list, application code hash length and hash.
 */
public class OpenCommand extends MultosCommand
{
	public final static int TYPE = 0x01;

	public OpenCommand(AdditionalData additionalData, byte[] codeLen, byte[] dataLen, byte[] dirLen,
			byte[] fciLen, byte[] sigLen, byte[] ktuLen) throws MalformedAPDUException
	{
		super(TYPE);
		MCDAttributes mcd = additionalData.getMSMAppPermissions().getMCDAttributes();
		AppAttributes app = additionalData.getMSMAppPermissions().getAppAttributes();
		byte[] hash = additionalData.getAppCodeHash();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(mcd.getMCDIssuerClasses(), 0, MCDAttributes.MCD_ISSUER_CLASSES_LENGTH);
		body.write(mcd.getMCDIssuerNumber(), 0, MCDAttributes.MCD_ISSUER_NUMBER_LENGTH);
		body.write(mcd.getSetMsmControlsDataDates(), 0, MCDAttributes.SET_MSM_CONTROLS_DATA_DATES_LENGTH);
		body.write(mcd.getMCDNumber(), 0, MCDAttributes.MCD_NUMBER_LENGTH);
		body.write(app.getApplicationProviderClass());
		body.write(app.getApplicationProviderNumber(), 0, AppAttributes.APP_PROVIDER_NUMBER_LENGTH);
		body.write(app.getApplicationClass());
		body.write(app.getApplicationNumber(), 0, AppAttributes.APP_NUMBER_LENGTH);
		body.write(additionalData.getAppId().getAppIdLength());
		body.write(additionalData.getAppId().getAppId(), 0, 16);
		body.write(additionalData.getRandomSeed(), 0, AdditionalData.RANDOM_SEED_LENGTH);
		body.write(additionalData.getFileModeType().getFileModeType());
		body.write(codeLen, 0, 2);
		body.write(dataLen, 0, 2);
		body.write(additionalData.getSessionDataSize().getDataBytes(), 0, 2);
		body.write(sigLen, 0, 2);
		body.write(ktuLen, 0, 2);
		body.write(dirLen, 0, 2);
		body.write(fciLen, 0, 2);
		body.write(additionalData.getAccessList(), 0, AdditionalData.ACCESS_LIST_LENGTH);
		if (hash == null)
		{
			body.write(0);
		}
		else
		{
			body.write(hash.length);
			body.write(hash, 0, hash.length);
		}
		m_commandBody = body.toByteArray();
	}
}
