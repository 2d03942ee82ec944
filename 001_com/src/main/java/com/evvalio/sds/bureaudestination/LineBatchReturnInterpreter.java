package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudelivery.ReturnDataValidator;
import com.evvalio.sds.bureaudelivery.ReturnDataValidatorFactory;
import com.evvalio.sds.bureaudelivery.exception.ReturnDataValidatorException;
import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.ReturnProcessingFailedException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.exception.InvalidStateException;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The plain {@link BatchReturnInterpreter} (<code>sds.bureau.batch.returninterpreter.default</code>).
 * A batch return is text, one line each, fields separated by '|': first the bureau,
 * then one record per package of the bureau's batch files:
 * <pre>
 * BUREAU|scope|bureauId
 * scope|packageId|PASS|chipId|name=value;...|operationId;...
 * scope|packageId|FAIL|errorCode|errorText
 * </pre>
 * A PASS gives the package its results: the chip id and the production data (checked
 * by the platform's {@link ReturnDataValidator} unless ValidateBRF=false) as result
 * data, a successful result for each operation listed (the others fail).
 * A FAIL gives it the bureau's failure: -200 (or no code) and -210 become the codes
 * 1 and 3, -211 to -299 are passed on, any other code is rejected.
 * A package that is unknown or not delivering is a record reject; a missing bureau line,
 * an unknown bureau or a line that is no record is a consignment reject that ends the
 * return in error. Rejects are recorded as {@link ProviderError}s and sent to the bureau
 * through the notifier.
 */
public class LineBatchReturnInterpreter extends BatchReturnInterpreter {

	/** the number of records processed in one step */
	private static final int RECORDS_PER_STEP = 100;

	private BureauDestination m_bureau = null;

	private boolean m_complete = false;

	public LineBatchReturnInterpreter(BatchReturnRetriever retriever, BureauNotifier notifier, String filename) {
		super(retriever, notifier, filename);
	}

	/**
	 * Fetches the batch return, so that the next steps read it.
	 */
	public void prepareReturn(UnitOfWork uow) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		// Opens and closes at once only to check that the return can be read: a missing file gives
		// InvalidBatchReturnException, any other failure ReturnProcessingFailedException.
		close(open());
	}

	public void preParse(UnitOfWork uow) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		// Without a request a consignment error only throws; nothing is recorded or sent to the
		// bureau.
		BureauError error = readBureau(uow);
		if (error != null)
			throw new InvalidBatchReturnException(error.getDescription());
	}

	public void preParse(UnitOfWork uow, BureauReturnRequest request)
			throws InvalidBatchReturnException, ReturnProcessingFailedException {
		BureauError error = readBureau(uow);
		// rejectFile records the error, sends it and always throws.
		if (error != null)
			rejectFile(uow, (GenericBureauReturnRequest) request, error);
	}

	/**
	 * Processes the next records after the counter's count, counting each.
	 * @param counter the request of the batch return
	 */
	public void processReturn(UnitOfWork uow, BatchReturnCounter counter)
			throws InvalidBatchReturnException, ReturnProcessingFailedException {
		// The counter must be a GenericBureauReturnRequest, or this cast fails.
		GenericBureauReturnRequest request = (GenericBureauReturnRequest) counter;
		m_bureau = request.getBureau();
		// Each step reopens the file without rereading the bureau line, so the bureau comes from
		// the request.
		m_notifier.setBureauID(m_bureau.getScope().getName(), m_bureau.getDestinationId());
		BufferedReader reader = open();
		try {
			// The <= skips the bureau line as well as the records already counted: count 0 skips 1
			// line, count 250 skips 251.
			for (int i = 0; i <= counter.getCount(); i++)
				reader.readLine();
			String line;
			// At most RECORDS_PER_STEP records per call. The count is stored after each record, so
			// a step that stops part way resumes after the last stored record.
			for (int i = 0; i < RECORDS_PER_STEP && (line = reader.readLine()) != null; i++) {
				processRecord(uow, request, line);
				counter.incrementAndStore();
			}
			// Reads one line ahead, so a return ending exactly at a step boundary is complete now
			// rather than after an empty step.
			m_complete = reader.readLine() == null;
		} catch (IOException e) {
			throw new ReturnProcessingFailedException("Unable to read the batch return " + m_filename + ": " + e);
		} finally {
			close(reader);
		}
	}

	public BureauDestination getBureauDestination() {
		return m_bureau;
	}

	public boolean processingComplete() {
		return m_complete;
	}

	/**
	 * Locates the bureau of the bureau line.
	 * @return the consignment error, or null
	 */
	private BureauError readBureau(UnitOfWork uow) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		BufferedReader reader = open();
		try {
			String line = reader.readLine();
			// The -1 keeps trailing empty fields, so "BUREAU|s|" still has 3 fields. An empty file
			// gives no fields and so a format error.
			String[] fields = line == null ? new String[0] : line.split("\\|", -1);
			if (fields.length != 3 || !fields[0].equals("BUREAU"))
				return error(BureauErrorConstants.INVALID_FILE_FORMAT, "Return file missing Bureau Id Element.");
			m_bureau = BureauDestination.locate(uow, fields[1], fields[2]);
			m_notifier.setBureauID(fields[1], fields[2]);
			return null;
		} catch (InvalidBureauIdException | MultipleBureauIdException e) {
			return error(BureauErrorConstants.INVALID_BUREAU_ID, "No Bureau Destination in SDS for bureau destination: " + e.getMessage());
		} catch (IOException e) {
			// A read failure is reported the same way as a missing bureau line.
			return error(BureauErrorConstants.INVALID_FILE_FORMAT, "Return file missing Bureau Id Element.");
		} finally {
			close(reader);
		}
	}

	private void processRecord(UnitOfWork uow, GenericBureauReturnRequest request, String line)
			throws InvalidBatchReturnException {
		// The -1 keeps trailing empty fields, so a FAIL with empty error text still has 5 fields.
		String[] fields = line.split("\\|", -1);
		boolean pass = fields.length == 6 && fields[2].equals("PASS");
		// rejectFile always throws, so everything below runs only for a well-formed PASS or FAIL
		// record.
		if (!pass && !(fields.length == 5 && fields[2].equals("FAIL")))
			rejectFile(uow, request, error(BureauErrorConstants.INVALID_FILE_FORMAT, "Invalid return record " + (request.getCount() + 1) + ": " + line));
		// The detail is registered before the lookup, so rejected records also leave a detail.
		BureauReturnRequestDetail detail = new BureauReturnRequestDetail(fields[1], request, 0);
		uow.registerNewObject(detail);
		DeliveryPackage pkg = null;
		try {
			// An unknown scope or a duplicate package is only traced and then handled as an
			// unknown package.
			pkg = m_bureau.getPackage(uow, fields[1], Scope.locate(uow, fields[0]));
		} catch (ScopeNotFoundException | DuplicateDeliveryPackageException e) {
			Message.trace("LineBatchReturnInterpreter: " + e);
		}
		if (pkg == null) {
			rejectRecord(uow, request, detail, fields, BureauErrorConstants.INVALID_TRACKING_REFERENCE, "Unable to Locate Delivery Package specified in BureauReturnFile: scope="
					+ fields[0] + ", id=" + fields[1]);
			return;
		}
		DeliveryPackageResult result;
		if (pass) {
			if (fields[3].equals("")) {
				rejectRecord(uow, request, detail, fields, 200, "Unable to find CardId in the request file");
				return;
			}
			result = new DeliveryPackageResult(pkg.getPackageId(), pkg.getScope(), pkg.getClientId(), 0,
					"Delivery of package to bureau was successful.");
			result.addResultDataElement(new EncodingDataStoreElement("ChipId", fields[3]));
			Map<String, String> productionData = new HashMap<String, String>();
			// Pairs without '=' are ignored. The value starts after the first '=', so "a=b=c"
			// gives a -> "b=c", and a repeated name keeps its last value.
			for (String nvp : fields[4].split(";")) {
				if (nvp.contains("="))
					productionData.put(nvp.substring(0, nvp.indexOf('=')), nvp.substring(nvp.indexOf('=') + 1));
			}
			// The package's own GP.IIN overrides any value the bureau sent; it goes both into the
			// result and to the validator.
			DataStoreElement iin = pkg.getFulfilmentDataElement("GP.IIN");
			if (iin != null)
				productionData.put("GP.IIN", (String) iin.getValue());
			for (Map.Entry<String, String> data : productionData.entrySet())
				result.addResultDataElement(new EncodingDataStoreElement(data.getKey(), data.getValue()));
			ReturnDataValidator validator = ReturnDataValidatorFactory.createReturnDataValidator(pkg.getCardPlatform());
			// Only ValidateBRF=false in the bureau's data skips the check; an absent or other
			// value validates. A platform without a validator is never checked.
			if (validator != null && !"false".equalsIgnoreCase(productionData.get("ValidateBRF"))) {
				try {
					validator.validateProductionData(productionData);
				} catch (ReturnDataValidatorException e) {
					rejectRecord(uow, request, detail, fields, BureauErrorConstants.INVALID_PACKAGE_RESULTS, "Invalid Package Results: " + e.getMessage());
					return;
				}
			}
			// Empty entries are skipped, so an empty field adds no operation results.
			for (String operationId : fields[5].split(";")) {
				if (operationId.equals(""))
					continue;
				OperationResult operationResult = new OperationResult(true, "Bureau operation successful");
				operationResult.setOperationId(operationId);
				result.addOperationResult(operationResult);
			}
		} else {
			int bureauCode;
			try {
				// An empty code counts as -200. A non-numeric code becomes 0, which falls outside
				// the accepted range and is rejected.
				bureauCode = fields[3].equals("") ? -200 : Integer.parseInt(fields[3]);
			} catch (NumberFormatException e) {
				bureauCode = 0;
			}
			// -200 maps to 1 and -210 maps to 3; any unmapped code must lie in -211..-299. For
			// example, -250 stays -250, while -205 and 0 are rejected.
			int sdsCode = bureauCode == -200 ? 1 : bureauCode == -210 ? 3 : bureauCode;
			if (sdsCode == bureauCode && (bureauCode > -211 || bureauCode < -299)) {
				rejectRecord(uow, request, detail, fields, BureauErrorConstants.INVALID_PACKAGE_RESULTS, "Unknown DeliveryPackage failure error: error=" + fields[3]
						+ ", scope=" + fields[0] + ", id=" + fields[1]);
				return;
			}
			result = new DeliveryPackageResult(pkg.getPackageId(), pkg.getScope(), pkg.getClientId(), sdsCode, fields[4]);
		}
		try {
			// A package that is not expecting results throws here and becomes a record reject.
			pkg.results(uow, result);
		} catch (InvalidStateException | InvalidArgumentException e) {
			rejectRecord(uow, request, detail, fields, BureauErrorConstants.PACKAGE_RESULTS_NOT_EXPECTED, "DeliveryPackage is not expecting results: scope=" + fields[0]
					+ ", id=" + fields[1]);
			return;
		}
		// The personalisation data is cleared only after the results have been accepted.
		if (pass) {
			// the package's personalisation data is no longer needed
			pkg.setFulfilmentData(null);
			pkg.setDestinationSpecificData(null);
			pkg.setOperationsToNull(uow);
		} else {
			// A bureau FAIL is counted among the failed records like a reject, but its detail
			// state is FAILED_RECORD.
			detail.setState(BureauReturnRequestDetailState.FAILED_RECORD);
			request.updateRecordsFailed();
		}
	}

	/**
	 * Records a record reject of the record's package and sends it to the bureau.
	 */
	private void rejectRecord(UnitOfWork uow, GenericBureauReturnRequest request, BureauReturnRequestDetail detail,
			String[] fields, int code, String description) throws InvalidBatchReturnException {
		// The error carries the record's scope and package id as its tracking reference.
		BureauError error = error(code, description);
		error.setTRN(fields[0], fields[1]);
		request.updateRecordsFailed();
		detail.setState(BureauReturnRequestDetailState.REJECTED_RECORD);
		uow.registerNewObject(ProviderError.createBureauReturnRecordReject(detail, code, description));
		request.handleInvalidRecordInDom4jParser(error, null);
	}

	/**
	 * Records a consignment reject, sends it to the bureau and ends the return in error.
	 */
	private void rejectFile(UnitOfWork uow, GenericBureauReturnRequest request, BureauError error)
			throws InvalidBatchReturnException {
		request.handleInvalidBatchInDom4jParser(uow, error);
		throw new InvalidBatchReturnException(error.getDescription());
	}

	private BureauError error(int code, String description) {
		return new BureauError(m_filename, code, new Date(), description);
	}

	private BufferedReader open() throws InvalidBatchReturnException, ReturnProcessingFailedException {
		try {
			// The return is always read as UTF-8.
			return new BufferedReader(new InputStreamReader(m_retriever.getBatchReturn(), StandardCharsets.UTF_8));
		} catch (RetrieveException e) {
			// Only the not-found fail code makes the return invalid; other retrieve and transport
			// failures are processing failures.
			if (e.getFailCode() == RetrieveException.FILE_DOES_NOT_EXIST)
				throw new InvalidBatchReturnException(e.getMessage());
			throw new ReturnProcessingFailedException("Unable to read the batch return " + m_filename + ": " + e.getMessage());
		} catch (TransportException | FTPConnectionClosedException e) {
			throw new ReturnProcessingFailedException("Unable to read the batch return " + m_filename + ": " + e.getMessage());
		}
	}

	private void close(BufferedReader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			// A close failure is only traced, so it never hides the outcome of the step.
			Message.trace("LineBatchReturnInterpreter: unable to close " + m_filename + ": " + e);
		}
	}
}
