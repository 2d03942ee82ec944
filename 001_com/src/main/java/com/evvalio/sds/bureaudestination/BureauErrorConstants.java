/*
 * Defines numeric error codes for a bureau destination, each paired with a String array naming the
 * parameters that error carries, drawn from the four key names declared first. Codes in the 100s
 * concern the input file, the 200s package and operation results, and the 300s bureau setup.
 */
package com.evvalio.sds.bureaudestination;

public interface BureauErrorConstants
{
	/**
	 * Only these four names appear in the parameter arrays below.
	 */
	public static final String FIELD_NAME = "FieldName";
	public static final String	FIELD_VALUE = "FieldValue";
	public static final String	RECORD_COUNT = "RecordCount";
	public static final String	OPERATION_ID = "OperationId";
	
	public static final	int		FILE_NOT_FOUND = 100;
	/**
	 * An empty array means the error carries no parameters.
	 */
	public static final String[] FILE_NOT_FOUND_PARAMS = {};
	
	public static final int		FILE_COULD_NOT_BE_OPENED = 101;
	public static final String[] FILE_COULD_NOT_BE_OPENED_PARAMS = {};
	
	public static final int		INVALID_FILE_FORMAT = 102;
	public static final String[] INVALID_FILE_FORMAT_PARAMS = {};
	
	public static final int		INVALID_FILE_DATA_FIELD = 103;
	/**
	 * Two parameters in this order: the field's name, then its value.
	 */
	public static final String[] INVALID_FILE_DATA_FIELD_PARAMS = {FIELD_NAME, FIELD_VALUE};

	public static final int		INVALID_FILE_RECORD_COUNT = 104;
	public static final String[] INVALID_FILE_RECORD_COUNT_PARAMS = {RECORD_COUNT};
	
	public static final int		INVALID_TRACKING_REFERENCE = 200;
	public static final String[] INVALID_TRACKING_REFERENCE_PARAMS = {};
	
	public static final int		INVALID_PACKAGE_ID = 201;
	public static final String[] INVALID_PACKAGE_ID_PARAMS = {};

	public static final int		PACKAGE_RESULTS_NOT_EXPECTED = 202;
	public static final String[] PACKAGE_RESULTS_NOT_EXPECTED_PARAMS = {};
	
	public static final int		PACKAGE_RESULTS_NOT_FOUND = 203;
	public static final String[] PACKAGE_RESULTS_NOT_FOUND_PARAMS = {};

	public static final int		INVALID_PACKAGE_RESULTS = 204;
	public static final String[] INVALID_PACKAGE_RESULTS_PARAMS = {};

	public static final int		OPERATION_RESULTS_NOT_EXPECTED = 205;
	/**
	 * Operation result errors 205 to 207 each take the operation id as their single parameter,
	 * unlike the package-level errors 202 to 204, which take none.
	 */
	public static final String[] OPERATION_RESULTS_NOT_EXPECTED_PARAMS = {OPERATION_ID};
	
	public static final int		OPERATION_RESULTS_NOT_FOUND = 206;
	public static final String[] OPERATION_RESULTS_NOT_FOUND_PARAMS = {OPERATION_ID};

	public static final int		INVALID_OPERATION_RESULTS = 207;
	public static final String[] INVALID_OPERATION_RESULTS_PARAMS = {OPERATION_ID};
	
	public static final int		INVALID_CARD_PERSO_DATE = 208;
	public static final String[] INVALID_CARD_PERSO_DATE_PARAMS = {};
	
	/**
	 * Codes from 300 cover the bureau id, the MCD public key and bean lookup.
	 */
	public static final int		INVALID_BUREAU_ID = 300;
	public static final String[] INVALID_BUREAU_ID_PARAMS = {};
		
	public static final int		INVALID_MCD_PUBLIC_KEY = 301;
	public static final String[] INVALID_MCD_PUBLIC_KEY_PARAMS = {};
	
	public static final int		BUREAUBEAN_NOT_FOUND = 302;
	public static final String[] BUREAUBEAN_NOT_FOUND_PARAMS = {};	
}
