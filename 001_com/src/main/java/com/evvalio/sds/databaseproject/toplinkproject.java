/*
 * Assembles the EclipseLink mapping project of the SDS database inside its constructor, where
 * every descriptor is made by a build method from a few private helpers: entity, child, contract,
 * workflow, root, direct, reference and collection. Classes stay plain name strings until
 * convertClassNamesToClasses runs at the end of the constructor. Only after that are the
 * DescriptorAmendments methods named by three descriptors applied. Subclass descriptors reuse the
 * table of their family's root unless they add one, as the bureau and card destinations do.
 * Workflow stubs reach their workflows through a short type indicator rather than a class name. A
 * parent's one-to-many mapping writes the foreign key column, and the child's back reference to
 * that parent reads the same column read-only.
 */
package com.evvalio.sds.databaseproject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.RelationalDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.mappings.OneToOneMapping;
import org.eclipse.persistence.mappings.UnidirectionalOneToManyMapping;
import org.eclipse.persistence.mappings.VariableOneToOneMapping;
import org.eclipse.persistence.mappings.converters.ObjectTypeConverter;
import org.eclipse.persistence.sessions.Project;

/**
 * The TopLink project of the SDS database: one descriptor for each persistent
 * class, built by the build...Descriptor() methods (which subclasses override).
 * Classes are named, not referenced, and resolved when the project is built.
 *
 * Tables are named after the classes (plural, upper case with underscores), the
 * primary key is OID (from the sequence of the table name), foreign keys are
 * <TABLE>_OID and columns are the attribute names without "m_" in upper case with
 * underscores. Class families keep the class name in column CLASS_TYPE.
 */
public class toplinkproject extends Project
{
	private static final String SDS = "com.evvalio.sds.";
	private static final String STD = "com.evvalio.standardinfrastructure.";

	private static final String SCOPE = STD + "multiissuer.Scope";
	private static final String AREA = STD + "multiissuer.Area";
	private static final String CONFIGURATION = STD + "versioning.Configuration";
	private static final String VERSION_TRAIL = STD + "versioning.VersionTrail";
	private static final String ENCRYPTED_KEY = STD + "security.EncryptedKey";
	private static final String MI_ENCRYPTED_KEY = STD + "security.MIEncryptedKey";
	private static final String SECURITY_DATA = STD + "security.SecurityData";
	private static final String SECURITY_DATA_SET = STD + "security.SecurityDataSet";
	private static final String SECURITY_DATA_SET_TEMPLATE = STD + "security.SecurityDataSetTemplate";
	private static final String BLOB_SECURITY_DATA = STD + "security.BlobSecurityData";
	private static final String DATA_STORE = STD + "datastorage.DataStore";
	private static final String DATA_STORE_ELEMENT = STD + "datastorage.EncodingDataStoreElement";
	private static final String DISTRIBUTED_WORKFLOW = STD + "distributedworkflow.DistributedWorkflow";
	private static final String WORKFLOW_STUB = STD + "distributedworkflow.WorkflowStub";
	private static final String DESTINATION = SDS + "destination.Destination";
	private static final String COMMON_DESTINATION = SDS + "destination.CommonDestinationImpl";
	private static final String DESTINATION_GROUP = SDS + "destination.CommonDestinationGroupImpl";
	private static final String BUREAU_DESTINATION = SDS + "bureaudestination.BureauDestination";
	private static final String BUREAU_DELIVERY_REQUEST = SDS + "bureaudestination.BureauDeliveryRequest";
	private static final String BUREAU_RETURN_REQUEST = SDS + "bureaudestination.BureauReturnRequest";
	private static final String DELIVERY_REQUEST = SDS + "bureaudestination.GenericBureauDeliveryRequest";
	private static final String RETURN_REQUEST = SDS + "bureaudestination.GenericBureauReturnRequest";
	private static final String DELIVERY_BATCH = SDS + "bureaudestination.BureauDeliveryBatch";
	private static final String RETURN_REQUEST_DETAIL = SDS + "bureaudestination.BureauReturnRequestDetail";
	private static final String DELIVERY_PACKAGE = SDS + "deliverypackage.DeliveryPackage";
	private static final String DELIVERY_PACKAGE_RESULT = SDS + "deliverypackage.DeliveryPackageResult";
	private static final String CARD_OPERATION = SDS + "cardoperation.CardOperationImpl";
	private static final String GROUP_OPERATION = SDS + "cardoperation.GroupOperation";
	private static final String OPERATION_RESULT = SDS + "cardoperation.OperationResult";
	private static final String BUILDABLE_IMAGE = SDS + "cardoperation.BuildableImage";
	private static final String FRAGMENT_SET = SDS + "cardoperation.FragmentSet";

	/**
	 * The constructor runs in three steps: collect the descriptors, resolve the class names, apply
	 * the amendments. A subclass's overriding build method runs during this constructor, before
	 * that subclass's own field initializers, so it must not depend on its own instance fields.
	 */
	public toplinkproject()
	{
		setName("SDS");

		addDescriptor(buildScopeDescriptor());
		addDescriptor(buildAreaDescriptor());
		addDescriptor(buildConfigurationDescriptor());
		addDescriptor(buildVersionTrailDescriptor());
		addDescriptor(buildVersionLinkDescriptor());
		addDescriptor(buildVersionMarkDescriptor());

		addDescriptor(buildEncryptedKeyDescriptor());
		addDescriptor(buildMIEncryptedKeyDescriptor());
		addDescriptor(buildSecurityDataSetDescriptor());
		addDescriptor(buildSecurityDataDescriptor());
		addDescriptor(buildKeySecurityDataDescriptor());
		addDescriptor(buildBlobSecurityDataDescriptor());
		addDescriptor(buildSecurityDataElementDescriptor());
		addDescriptor(buildSecurityDataSetTemplateDescriptor());
		addDescriptor(buildSecurityDataDefinitionDescriptor());

		addDescriptor(buildDataStoreDescriptor());
		addDescriptor(buildEncodingDataStoreDescriptor());
		// These five store classes are children of EncodingDataStore, not of DataStore. Each
		// therefore inherits the elements collection and lives in DATA_STORES, with its full class
		// name in CLASS_TYPE.
		addDescriptor(buildDataStoreSubclassDescriptor(SDS + "deliverypackage.DPResultDataStore"));
		addDescriptor(buildDataStoreSubclassDescriptor(SDS + "deliverypackage.DestSpecificDataStore"));
		addDescriptor(buildDataStoreSubclassDescriptor(SDS + "deliverypackage.FulfilmentDataStore"));
		addDescriptor(buildDataStoreSubclassDescriptor(SDS + "cardoperation.OperationResultDataStore"));
		addDescriptor(buildDataStoreSubclassDescriptor(SDS + "cardoperation.CardOperationImplDataStore"));
		addDescriptor(buildEncodingDataStoreElementDescriptor());
		// The element subclasses hang directly from EncodingDataStoreElement, the root that
		// DATA_STORE_ELEMENT names, and share the DATA_STORE_ELEMENTS table.
		addDescriptor(buildDataStoreElementSubclassDescriptor(SDS + "deliverypackage.DPResultDataStoreElement"));
		addDescriptor(buildDataStoreElementSubclassDescriptor(SDS + "deliverypackage.DestSpecificDataStoreElement"));
		addDescriptor(buildDataStoreElementSubclassDescriptor(SDS + "deliverypackage.FulfilmentDataStoreElement"));
		addDescriptor(buildDataStoreElementSubclassDescriptor(SDS + "cardoperation.OperationResultDataStoreElement"));
		addDescriptor(buildDataStoreElementSubclassDescriptor(SDS + "cardoperation.CardOperationImplDataStoreElement"));

		addDescriptor(buildClientInfoDescriptor());
		addDescriptor(buildDestinationDescriptor());
		addDescriptor(buildCommonDestinationImplDescriptor());
		addDescriptor(buildBureauDestinationDescriptor());
		addDescriptor(buildBatchBureauDescriptor());
		addDescriptor(buildDirectBureauDescriptor());
		addDescriptor(buildCardDestinationDescriptor());
		addDescriptor(buildCommonDestinationGroupImplDescriptor());
		addDescriptor(buildOnLineCardDestinationDescriptor());
		addDescriptor(buildDestinationResultDescriptor());

		addDescriptor(buildDeliveryPackageDescriptor());
		addDescriptor(buildDeliveryPackageResultDescriptor());
		addDescriptor(buildOperationResultDescriptor());
		addDescriptor(buildCardOperationImplDescriptor());
		addDescriptor(buildAddOperationDescriptor());
		addDescriptor(buildSimpleAddOperationDescriptor());
		addDescriptor(buildDeleteOperationDescriptor());
		addDescriptor(buildSimpleDeleteOperationDescriptor());
		addDescriptor(buildCommandOperationDescriptor());
		addDescriptor(buildSimpleCommandOperationDescriptor());
		addDescriptor(buildGroupOperationDescriptor());
		addDescriptor(buildBuildableImageDescriptor());
		addDescriptor(buildBuildableImageLeafDescriptor());
		addDescriptor(buildCompositeBuildableImageDescriptor());
		addDescriptor(buildFragmentSetDescriptor());
		addDescriptor(buildFragmentDescriptor());
		addDescriptor(buildKeyFragmentDescriptor());
		addDescriptor(buildDataFragmentDescriptor());

		addDescriptor(buildDistributedWorkflowDescriptor());
		addDescriptor(buildWorkflowStubDescriptor());
		addDescriptor(buildBureauDeliveryRequestDescriptor());
		addDescriptor(buildBureauReturnRequestDescriptor());
		addDescriptor(buildGenericBureauDeliveryRequestDescriptor());
		addDescriptor(buildBureauDeliveryBatchDescriptor());
		addDescriptor(buildGenericBureauReturnRequestDescriptor());
		addDescriptor(buildBureauReturnRequestDetailDescriptor());
		addDescriptor(buildProviderErrorDescriptor());
		addDescriptor(buildBatchIdGeneratorDescriptor());
		addDescriptor(buildSubContractedBuilderDescriptor());

		// Turns every class name given above, including parent, reference and amendment class
		// names, into a Class through this class's loader. A misspelt name shows up only here, as
		// a class that cannot be loaded, not at compile time.
		convertClassNamesToClasses(toplinkproject.class.getClassLoader());
		// This loop must follow the conversion, because getAmendmentClass() is filled in only by
		// it. Each descriptor that names an amendment is then passed to the static
		// DescriptorAmendments method whose name it recorded.
		for (ClassDescriptor descriptor : getOrderedDescriptors())
		{
			if (descriptor.getAmendmentClass() != null)
			{
				descriptor.applyAmendmentMethod();
			}
		}
	}

	//------------------------------- multi-issuer, versioning ------------------------------

	public ClassDescriptor buildScopeDescriptor()
	{
		// Scope, Area and the data stores name their key attribute primaryKey, while most classes
		// use m_primaryKey. The attribute name must equal the Java field exactly, since these
		// mappings read and write fields.
		ClassDescriptor descriptor = entity(SCOPE, "SCOPES", "primaryKey");
		direct(descriptor, "name");
		return descriptor;
	}

	public ClassDescriptor buildAreaDescriptor()
	{
		ClassDescriptor descriptor = entity(AREA, "AREAS", "primaryKey");
		direct(descriptor, "name");
		// The scope is held directly, with no value holder, so reading an Area reads its Scope in
		// the same step.
		reference(descriptor, "scope", SCOPE, "SCOPE_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildConfigurationDescriptor()
	{
		ClassDescriptor descriptor = entity(CONFIGURATION, "CONFIGURATIONS", "m_primaryKey");
		reference(descriptor, "m_scope", SCOPE, "SCOPE_OID", false);
		direct(descriptor, "m_id");
		direct(descriptor, "m_version");
		return descriptor;
	}

	public ClassDescriptor buildVersionTrailDescriptor()
	{
		ClassDescriptor descriptor = entity(VERSION_TRAIL, "VERSION_TRAILS", "m_primaryKey");
		direct(descriptor, "m_classification");
		direct(descriptor, "m_id");
		reference(descriptor, "m_scope", SCOPE, "SCOPE_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildVersionLinkDescriptor()
	{
		// A version link records its object only as a bare OID in OBJECT_OID; no mapping loads
		// that object.
		ClassDescriptor descriptor = entity(STD + "versioning.VersionLink", "VERSION_LINKS", "m_primaryKey");
		reference(descriptor, "m_trail", VERSION_TRAIL, "VERSION_TRAIL_OID", false);
		direct(descriptor, "m_version");
		direct(descriptor, "m_objectOID", "OBJECT_OID");
		reference(descriptor, "m_configuration", CONFIGURATION, "CONFIGURATION_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildVersionMarkDescriptor()
	{
		ClassDescriptor descriptor = entity(STD + "versioning.VersionMark", "VERSION_MARKS", "m_primaryKey");
		direct(descriptor, "m_mark");
		direct(descriptor, "m_timeMarked");
		return descriptor;
	}

	//------------------------------- security --------------------------------------------

	public ClassDescriptor buildEncryptedKeyDescriptor()
	{
		ClassDescriptor descriptor = entity(ENCRYPTED_KEY, "ENCRYPTED_KEYS", "m_primaryKey");
		// EncryptedKey is a family root, so MIEncryptedKey rows share ENCRYPTED_KEYS and are told
		// apart by ENCRYPTED_KEYS.CLASS_TYPE.
		root(descriptor);
		direct(descriptor, "m_name");
		direct(descriptor, "m_keyValue");
		direct(descriptor, "m_keySize");
		return descriptor;
	}

	public ClassDescriptor buildMIEncryptedKeyDescriptor()
	{
		// MIEncryptedKey adds no table or mapping; it inherits OID and the three key columns.
		return child(MI_ENCRYPTED_KEY, ENCRYPTED_KEY);
	}

	public ClassDescriptor buildSecurityDataSetDescriptor()
	{
		ClassDescriptor descriptor = entity(SECURITY_DATA_SET, "SECURITY_DATA_SETS", "m_primaryKey");
		reference(descriptor, "m_scope", SCOPE, "SCOPE_OID", false);
		direct(descriptor, "m_id");
		direct(descriptor, "m_version");
		// The set writes SECURITY_DATA.SECURITY_DATA_SET_OID on each member row when it is saved.
		// It is held directly, so loading a set loads all its security data.
		collection(descriptor, "m_securityData", SECURITY_DATA, "SECURITY_DATA.SECURITY_DATA_SET_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildSecurityDataDescriptor()
	{
		ClassDescriptor descriptor = entity(SECURITY_DATA, "SECURITY_DATA", "m_primaryKey");
		root(descriptor);
		direct(descriptor, "m_name");
		// Read-only because the set's m_securityData already writes this column, and EclipseLink
		// rejects two writable mappings of one column.
		reference(descriptor, "m_parent", SECURITY_DATA_SET, "SECURITY_DATA_SET_OID", false).setIsReadOnly(true);
		return descriptor;
	}

	public ClassDescriptor buildKeySecurityDataDescriptor()
	{
		ClassDescriptor descriptor = child(STD + "security.KeySecurityData", SECURITY_DATA);
		// The child declares no table of its own, so the foreign key names the family table
		// SECURITY_DATA. The target is the MIEncryptedKey subclass, so only key rows of that class
		// can be read through it.
		reference(descriptor, "importedKey", MI_ENCRYPTED_KEY, "SECURITY_DATA.ENCRYPTED_KEY_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildBlobSecurityDataDescriptor()
	{
		ClassDescriptor descriptor = child(BLOB_SECURITY_DATA, SECURITY_DATA);
		collection(descriptor, "m_elements", STD + "security.SecurityDataElement", "SECURITY_DATA_ELEMENTS.SECURITY_DATA_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildSecurityDataElementDescriptor()
	{
		ClassDescriptor descriptor = entity(STD + "security.SecurityDataElement", "SECURITY_DATA_ELEMENTS", "m_primaryKey");
		direct(descriptor, "m_name");
		direct(descriptor, "m_data");
		// Read-only: the m_elements collection of BlobSecurityData writes SECURITY_DATA_OID.
		reference(descriptor, "m_parent", BLOB_SECURITY_DATA, "SECURITY_DATA_OID", false).setIsReadOnly(true);
		return descriptor;
	}

	public ClassDescriptor buildSecurityDataSetTemplateDescriptor()
	{
		ClassDescriptor descriptor = entity(SECURITY_DATA_SET_TEMPLATE, "SECURITY_DATA_SET_TEMPLATES", "m_primaryKey");
		reference(descriptor, "m_scope", SCOPE, "SCOPE_OID", false);
		direct(descriptor, "m_id");
		direct(descriptor, "m_version");
		// The template writes SECURITY_DATA_SET_TEMPLATE_OID on each definition row; the
		// definition's m_template reads it back read-only.
		collection(descriptor, "m_definitions", STD + "security.SecurityDataDefinition", "SECURITY_DATA_DEFINITIONS.SECURITY_DATA_SET_TEMPLATE_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildSecurityDataDefinitionDescriptor()
	{
		ClassDescriptor descriptor = entity(STD + "security.SecurityDataDefinition", "SECURITY_DATA_DEFINITIONS", "m_primaryKey");
		direct(descriptor, "m_name");
		direct(descriptor, "m_type");
		reference(descriptor, "m_template", SECURITY_DATA_SET_TEMPLATE, "SECURITY_DATA_SET_TEMPLATE_OID", false).setIsReadOnly(true);
		return descriptor;
	}

	//------------------------------- data stores -----------------------------------------

	public ClassDescriptor buildDataStoreDescriptor()
	{
		ClassDescriptor descriptor = entity(DATA_STORE, "DATA_STORES", "primaryKey");
		root(descriptor);
		// elements is held directly, so loading any store, of any subclass, reads every
		// DATA_STORE_ELEMENTS row whose DATA_STORE_OID is the store's OID.
		collection(descriptor, "elements", DATA_STORE_ELEMENT, "DATA_STORE_ELEMENTS.DATA_STORE_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildEncodingDataStoreDescriptor()
	{
		return child(STD + "datastorage.EncodingDataStore", DATA_STORE);
	}

	public ClassDescriptor buildDataStoreSubclassDescriptor(String className)
	{
		return child(className, STD + "datastorage.EncodingDataStore");
	}

	public ClassDescriptor buildEncodingDataStoreElementDescriptor()
	{
		// This root holds the columns NAME, STRING_VALUE and ENCODED_VALUE, from column(), for
		// every element subclass. The mapping stores both value attributes as they stand.
		ClassDescriptor descriptor = entity(DATA_STORE_ELEMENT, "DATA_STORE_ELEMENTS", "primaryKey");
		root(descriptor);
		direct(descriptor, "name");
		direct(descriptor, "stringValue");
		direct(descriptor, "encodedValue");
		return descriptor;
	}

	public ClassDescriptor buildDataStoreElementSubclassDescriptor(String className)
	{
		return child(className, DATA_STORE_ELEMENT);
	}

	//------------------------------- clients, destinations -------------------------------

	public ClassDescriptor buildClientInfoDescriptor()
	{
		// The two listener attributes are stored as plain column values, PACKAGE_LISTENER and
		// DESTINATION_LISTENER, not as references.
		ClassDescriptor descriptor = entity(SDS + "client.ClientInfo", "CLIENT_INFOS", "m_primaryKey");
		direct(descriptor, "m_clientId");
		direct(descriptor, "m_packageListener");
		direct(descriptor, "m_destinationListener");
		return descriptor;
	}

	public ClassDescriptor buildDestinationDescriptor()
	{
		// Destination has no table. CommonDestinationImpl and CommonDestinationGroupImpl name it
		// as their parent interface, so a query through Destination covers both families.
		return contract(DESTINATION, null);
	}

	public ClassDescriptor buildCommonDestinationImplDescriptor()
	{
		ClassDescriptor descriptor = entity(COMMON_DESTINATION, "COMMON_DESTINATIONS", "m_primaryKey");
		descriptor.getInterfacePolicy().addParentInterfaceName(DESTINATION);
		root(descriptor);
		direct(descriptor, "m_destinationId");
		reference(descriptor, "m_area", AREA, "AREA_OID", false);
		direct(descriptor, "m_destinationType");
		// The parent group is lazy, behind a value holder, and found through PARENT_OID.
		reference(descriptor, "m_parent", DESTINATION_GROUP, "PARENT_OID", true);
		return descriptor;
	}

	public ClassDescriptor buildBureauDestinationDescriptor()
	{
		// BureauDestination is the first class in this family to add a table. From here on the
		// descriptor spans COMMON_DESTINATIONS and BUREAU_DESTINATIONS, so its own columns carry
		// the table prefix.
		ClassDescriptor descriptor = child(BUREAU_DESTINATION, COMMON_DESTINATION);
		descriptor.addTableName("BUREAU_DESTINATIONS");
		direct(descriptor, "m_messageDeliveryMode", "BUREAU_DESTINATIONS.MESSAGE_DELIVERY_MODE");
		return descriptor;
	}

	public ClassDescriptor buildBatchBureauDescriptor()
	{
		// BatchBureau and DirectBureau differ only in their extra table; both are built by
		// buildBureauSubclassDescriptor.
		return buildBureauSubclassDescriptor(SDS + "bureaudestination.BatchBureau", "BATCH_BUREAU_DESTINATIONS");
	}

	public ClassDescriptor buildDirectBureauDescriptor()
	{
		return buildBureauSubclassDescriptor(SDS + "bureaudestination.DirectBureau", "DIRECT_BUREAU_DESTINATIONS");
	}

	/**
	 * Adds a third table below BUREAU_DESTINATIONS and maps the same three attributes into it; for
	 * BatchBureau, for example, the key flag lands in
	 * BATCH_BUREAU_DESTINATIONS.KEYS_REQUIRED_IN_DP. Being private, it cannot be overridden,
	 * unlike the public build methods that call it.
	 */
	private ClassDescriptor buildBureauSubclassDescriptor(String className, String table)
	{
		ClassDescriptor descriptor = child(className, BUREAU_DESTINATION);
		descriptor.addTableName(table);
		direct(descriptor, "m_maxDPsPerFile", table + ".MAX_DPS_PER_FILE");
		direct(descriptor, "m_keysRequiredInDP", table + ".KEYS_REQUIRED_IN_DP");
		// The security data set is read eagerly, together with its bureau, through the
		// SECURITY_DATA_SET_OID column of the subclass table.
		reference(descriptor, "m_securityData", SECURITY_DATA_SET, table + ".SECURITY_DATA_SET_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildCardDestinationDescriptor()
	{
		// CardDestination adds its own CARD_DESTINATIONS table, so every column below carries that
		// prefix.
		ClassDescriptor descriptor = child(SDS + "carddestination.CardDestination", COMMON_DESTINATION);
		descriptor.addTableName("CARD_DESTINATIONS");
		direct(descriptor, "m_cardId", "CARD_DESTINATIONS.CARD_ID");
		direct(descriptor, "m_estimatedDeliveryTime", "CARD_DESTINATIONS.ESTIMATED_DELIVERY_TIME");
		direct(descriptor, "m_totalDeliveryElements", "CARD_DESTINATIONS.TOTAL_DELIVERY_ELEMENTS");
		direct(descriptor, "m_completedElements", "CARD_DESTINATIONS.COMPLETED_ELEMENTS");
		direct(descriptor, "m_failedElements", "CARD_DESTINATIONS.FAILED_ELEMENTS");
		// The current package is lazy, found through CARD_DESTINATIONS.DELIVERY_PACKAGE_OID.
		reference(descriptor, "m_currentPackage", DELIVERY_PACKAGE, "CARD_DESTINATIONS.DELIVERY_PACKAGE_OID", true);
		// This only records the class and method names. The constructor calls
		// DescriptorAmendments.CardDestinationAmendments once classes are resolved, by which time
		// every mapping above is already on the descriptor.
		descriptor.setAmendmentClassName(DescriptorAmendments.class.getName());
		descriptor.setAmendmentMethodName("CardDestinationAmendments");
		return descriptor;
	}

	public ClassDescriptor buildCommonDestinationGroupImplDescriptor()
	{
		// The group family is a separate root with its own table and CLASS_TYPE column. It repeats
		// the destination id, area and type mappings of CommonDestinationImpl and adds
		// m_lastExpiryDate.
		ClassDescriptor descriptor = entity(DESTINATION_GROUP, "COMMON_DESTINATION_GROUPS", "m_primaryKey");
		descriptor.getInterfacePolicy().addParentInterfaceName(DESTINATION);
		root(descriptor);
		direct(descriptor, "m_destinationId");
		reference(descriptor, "m_area", AREA, "AREA_OID", false);
		direct(descriptor, "m_destinationType");
		direct(descriptor, "m_lastExpiryDate");
		return descriptor;
	}

	public ClassDescriptor buildOnLineCardDestinationDescriptor()
	{
		// OnLineCardDestination inherits the group's table and mappings and adds none of its own.
		return child(SDS + "carddestination.OnLineCardDestination", DESTINATION_GROUP);
	}

	public ClassDescriptor buildDestinationResultDescriptor()
	{
		// The key attribute here is named OID; entity maps it to the OID column just as it does
		// m_primaryKey elsewhere.
		ClassDescriptor descriptor = entity(SDS + "destination.DestinationResult", "DESTINATION_RESULTS", "OID");
		direct(descriptor, "m_clientId");
		direct(descriptor, "m_cardId");
		direct(descriptor, "m_destinationId");
		direct(descriptor, "m_destinationScope");
		direct(descriptor, "m_groupId");
		direct(descriptor, "m_notificationType");
		direct(descriptor, "m_resultCode");
		direct(descriptor, "m_resultMessage");
		// Both result references are read eagerly, each through its own foreign key column.
		reference(descriptor, "m_firstFailedDPResult", DELIVERY_PACKAGE_RESULT, "FIRST_FAILED_DP_RESULT_OID", false);
		reference(descriptor, "deliveryPackageResult", DELIVERY_PACKAGE_RESULT, "DELIVERY_PACKAGE_RESULT_OID", false);
		return descriptor;
	}

	//------------------------------- delivery packages, results --------------------------

	public ClassDescriptor buildDeliveryPackageDescriptor()
	{
		ClassDescriptor descriptor = entity(DELIVERY_PACKAGE, "DELIVERY_PACKAGES", "m_primaryKey");
		direct(descriptor, "m_packageId");
		// apduCommandPosition has no m_ prefix, so column() gives APDU_COMMAND_POSITION.
		direct(descriptor, "apduCommandPosition");
		reference(descriptor, "m_area", AREA, "AREA_OID", true);
		reference(descriptor, "m_scope", SCOPE, "SCOPE_OID", true);
		// m_parent is the only writer of HOLDER_OID. The m_listener mapping that follows reads the
		// same column read-only, so both attributes load the same holder. Its type
		// COMMON_DESTINATION admits any class of that family.
		reference(descriptor, "m_parent", COMMON_DESTINATION, "HOLDER_OID", true);
		// the listener of a package is its holder
		reference(descriptor, "m_listener", COMMON_DESTINATION, "HOLDER_OID", true).setIsReadOnly(true);
		direct(descriptor, "m_parentId");
		direct(descriptor, "m_groupId");
		direct(descriptor, "m_batchId");
		direct(descriptor, "m_cardId");
		direct(descriptor, "m_clientId");
		direct(descriptor, "m_cardPlatform");
		direct(descriptor, "m_dateProduced");
		direct(descriptor, "m_dateExpired");
		direct(descriptor, "m_timeToInstall");
		direct(descriptor, "m_forced");
		direct(descriptor, "m_state");
		direct(descriptor, "m_lastDeliveringUpdate");
		direct(descriptor, "m_numberOfDeliveryAttempts");
		direct(descriptor, "m_deliverySuccess");
		// The operations list is lazy and ordered on read by m_sequenceNumber, which is mapped on
		// CardOperationImpl. It is private-owned, so an operation removed from the list, or
		// belonging to a deleted package, is deleted as well.
		UnidirectionalOneToManyMapping operations = collection(descriptor, "m_operations", CARD_OPERATION, "CARD_OPERATIONS.DELIVERY_PACKAGE_OID", true);
		operations.addAscendingOrdering("m_sequenceNumber");
		operations.privateOwnedRelationship();
		// Both data stores are private-owned and reference the root DATA_STORE, so CLASS_TYPE
		// decides which store subclass is built for each row.
		reference(descriptor, "m_fulfilmentData", DATA_STORE, "FULFILMENT_DATA_OID", true).privateOwnedRelationship();
		reference(descriptor, "m_destinationSpecificData", DATA_STORE, "DESTINATION_SPECIFIC_DATA_OID", true).privateOwnedRelationship();
		direct(descriptor, "m_stockReference");
		direct(descriptor, "m_requestType");
		direct(descriptor, "m_messageStatus");
		direct(descriptor, "m_businessProduct");
		direct(descriptor, "m_operationsSubmitted");
		direct(descriptor, "m_dateDelivered");
		direct(descriptor, "m_originatorId");
		// Recorded here and applied by the constructor's amendment loop after class names are
		// resolved.
		descriptor.setAmendmentClassName(DescriptorAmendments.class.getName());
		descriptor.setAmendmentMethodName("DeliveryPackageAmendments");
		return descriptor;
	}

	public ClassDescriptor buildDeliveryPackageResultDescriptor()
	{
		ClassDescriptor descriptor = entity(DELIVERY_PACKAGE_RESULT, "DELIVERY_PACKAGE_RESULTS", "m_primaryKey");
		direct(descriptor, "m_packageId");
		direct(descriptor, "m_packageScope");
		direct(descriptor, "m_clientId");
		direct(descriptor, "m_resultCode");
		direct(descriptor, "m_resultMessage");
		direct(descriptor, "m_dateApplied");
		// The operation results, and the result data below, are private-owned: deleting the
		// package result deletes them.
		collection(descriptor, "m_operationResults", OPERATION_RESULT, "OPERATION_RESULTS.DELIVERY_PACKAGE_RESULT_OID", false).privateOwnedRelationship();
		reference(descriptor, "m_resultData", DATA_STORE, "RESULT_DATA_OID", true).privateOwnedRelationship();
		return descriptor;
	}

	public ClassDescriptor buildOperationResultDescriptor()
	{
		ClassDescriptor descriptor = entity(OPERATION_RESULT, "OPERATION_RESULTS", "m_primaryKey");
		// Read-only: m_operationResults of DeliveryPackageResult writes
		// DELIVERY_PACKAGE_RESULT_OID.
		reference(descriptor, "m_parentDPResult", DELIVERY_PACKAGE_RESULT, "DELIVERY_PACKAGE_RESULT_OID", false).setIsReadOnly(true);
		direct(descriptor, "m_operationId");
		direct(descriptor, "m_result");
		direct(descriptor, "m_failureCode");
		direct(descriptor, "m_resultMessage");
		// The result's data store is read eagerly and is deleted along with its result.
		reference(descriptor, "m_data", DATA_STORE, "DATA_STORE_OID", false).privateOwnedRelationship();
		// businessApplicationId and cardOpr have no m_ prefix; column() gives
		// BUSINESS_APPLICATION_ID and CARD_OPR.
		direct(descriptor, "businessApplicationId");
		direct(descriptor, "cardOpr");
		return descriptor;
	}

	//------------------------------- card operations -------------------------------------

	public ClassDescriptor buildCardOperationImplDescriptor()
	{
		ClassDescriptor descriptor = entity(CARD_OPERATION, "CARD_OPERATIONS", "m_primaryKey");
		root(descriptor);
		direct(descriptor, "m_state");
		// m_verify and m_undo refer back into CARD_OPERATIONS through VERIFY_OID and UNDO_OID and
		// are loaded lazily; neither is private-owned.
		reference(descriptor, "m_verify", CARD_OPERATION, "VERIFY_OID", true);
		reference(descriptor, "m_undo", CARD_OPERATION, "UNDO_OID", true);
		reference(descriptor, "m_result", OPERATION_RESULT, "OPERATION_RESULT_OID", true);
		direct(descriptor, "m_id");
		reference(descriptor, "m_platformSpecificData", DATA_STORE, "PLATFORM_SPECIFIC_DATA_OID", true).privateOwnedRelationship();
		direct(descriptor, "m_recoverComposedOperations");
		// Read-only: m_operations of DeliveryPackage writes CARD_OPERATIONS.DELIVERY_PACKAGE_OID.
		reference(descriptor, "m_PackageOwner", DELIVERY_PACKAGE, "DELIVERY_PACKAGE_OID", true).setIsReadOnly(true);
		// Read-only: m_cardOperations of GroupOperation writes GROUP_OPERATION_OID.
		reference(descriptor, "m_GroupOwner", GROUP_OPERATION, "GROUP_OPERATION_OID", true).setIsReadOnly(true);
		// Both operation lists, on the package and on a group, order by this attribute.
		direct(descriptor, "m_sequenceNumber");
		return descriptor;
	}

	public ClassDescriptor buildAddOperationDescriptor()
	{
		// Add, delete and command operations share CARD_OPERATIONS with their root, so their
		// foreign keys name that table explicitly.
		ClassDescriptor descriptor = child(SDS + "cardoperation.AddOperation", CARD_OPERATION);
		direct(descriptor, "m_addState");
		direct(descriptor, "m_aid");
		// The buildable image is lazy and private-owned: it is deleted with its add operation.
		reference(descriptor, "m_buildableImage", BUILDABLE_IMAGE, "CARD_OPERATIONS.BUILDABLE_IMAGE_OID", true).privateOwnedRelationship();
		reference(descriptor, "m_persoCommandGroup", GROUP_OPERATION, "CARD_OPERATIONS.PERSO_COMMAND_GROUP_OID", true);
		return descriptor;
	}

	public ClassDescriptor buildSimpleAddOperationDescriptor()
	{
		// SimpleAddOperation, like the other Simple classes, inherits every mapping of its parent
		// and adds none.
		return child(SDS + "cardoperation.SimpleAddOperation", SDS + "cardoperation.AddOperation");
	}

	public ClassDescriptor buildDeleteOperationDescriptor()
	{
		ClassDescriptor descriptor = child(SDS + "cardoperation.DeleteOperation", CARD_OPERATION);
		direct(descriptor, "m_delState");
		// column("m_aid") is AID for both add and delete operations, so the two classes share that
		// column of CARD_OPERATIONS.
		direct(descriptor, "m_aid");
		reference(descriptor, "m_preDeleteCommandGroup", GROUP_OPERATION, "CARD_OPERATIONS.PRE_DELETE_COMMAND_GROUP_OID", true);
		direct(descriptor, "m_allowNoApplicationAsSuccess");
		return descriptor;
	}

	public ClassDescriptor buildSimpleDeleteOperationDescriptor()
	{
		return child(SDS + "cardoperation.SimpleDeleteOperation", SDS + "cardoperation.DeleteOperation");
	}

	public ClassDescriptor buildCommandOperationDescriptor()
	{
		ClassDescriptor descriptor = child(SDS + "cardoperation.CommandOperation", CARD_OPERATION);
		direct(descriptor, "m_commandType");
		direct(descriptor, "m_commandId");
		// m_cla, m_ins, m_param1, m_param2, m_lc and m_le map to CLA, INS, PARAM1, PARAM2, LC and
		// LE: column() inserts no underscore before a digit.
		direct(descriptor, "m_cla");
		direct(descriptor, "m_ins");
		direct(descriptor, "m_param1");
		direct(descriptor, "m_param2");
		direct(descriptor, "m_lc");
		direct(descriptor, "m_le");
		// tagName has no m_ prefix; column() gives TAG_NAME.
		direct(descriptor, "tagName");
		reference(descriptor, "m_buildableImageBody", BUILDABLE_IMAGE, "CARD_OPERATIONS.BUILDABLE_IMAGE_BODY_OID", true).privateOwnedRelationship();
		direct(descriptor, "m_onlyNoApplicationIsSuccess");
		return descriptor;
	}

	public ClassDescriptor buildSimpleCommandOperationDescriptor()
	{
		return child(SDS + "cardoperation.SimpleCommandOperation", SDS + "cardoperation.CommandOperation");
	}

	public ClassDescriptor buildGroupOperationDescriptor()
	{
		ClassDescriptor descriptor = child(GROUP_OPERATION, CARD_OPERATION);
		// Group members are lazy and ordered by m_sequenceNumber, but not private-owned, so
		// removing one from the group does not delete it.
		collection(descriptor, "m_cardOperations", CARD_OPERATION, "CARD_OPERATIONS.GROUP_OPERATION_OID", true).addAscendingOrdering("m_sequenceNumber");
		return descriptor;
	}

	//------------------------------- buildable images, fragments -------------------------

	public ClassDescriptor buildBuildableImageDescriptor()
	{
		ClassDescriptor descriptor = entity(BUILDABLE_IMAGE, "BUILDABLE_IMAGES", "m_primaryKey");
		root(descriptor);
		direct(descriptor, "m_name");
		// Read-only: the m_buildableImages collection of CompositeBuildableImage writes
		// PARENT_OID.
		reference(descriptor, "m_parent", BUILDABLE_IMAGE, "PARENT_OID", true).setIsReadOnly(true);
		return descriptor;
	}

	public ClassDescriptor buildBuildableImageLeafDescriptor()
	{
		ClassDescriptor descriptor = child(SDS + "cardoperation.BuildableImageLeaf", BUILDABLE_IMAGE);
		direct(descriptor, "m_image");
		// The fragment sets of a leaf are lazy and private-owned;
		// FRAGMENT_SETS.BUILDABLE_IMAGE_OID is written by this mapping.
		collection(descriptor, "m_fragmentSets", FRAGMENT_SET, "FRAGMENT_SETS.BUILDABLE_IMAGE_OID", true).privateOwnedRelationship();
		return descriptor;
	}

	public ClassDescriptor buildCompositeBuildableImageDescriptor()
	{
		ClassDescriptor descriptor = child(SDS + "cardoperation.CompositeBuildableImage", BUILDABLE_IMAGE);
		UnidirectionalOneToManyMapping mapping = collection(descriptor, "m_buildableImages", BUILDABLE_IMAGE, "BUILDABLE_IMAGES.PARENT_OID", false);
		// The map container replaces the ArrayList that collection() set, so this call must follow
		// it. Children are keyed by what getName() returns, so two children with the same name
		// keep a single map entry.
		mapping.useMapClass(HashMap.class, "getName");
		mapping.privateOwnedRelationship();
		return descriptor;
	}

	public ClassDescriptor buildFragmentSetDescriptor()
	{
		ClassDescriptor descriptor = entity(FRAGMENT_SET, "FRAGMENT_SETS", "m_primaryKey");
		// The key is lazy and not private-owned, so deleting a fragment set leaves its key in
		// place.
		reference(descriptor, "m_key", ENCRYPTED_KEY, "ENCRYPTED_KEY_OID", true);
		// Both fragment lists use FRAGMENTS.FRAGMENT_SET_OID. Their reference classes differ,
		// KeyFragment and DataFragment, so the CLASS_TYPE filter divides the rows between them.
		collection(descriptor, "m_keyFragments", SDS + "cardoperation.KeyFragment", "FRAGMENTS.FRAGMENT_SET_OID", true).privateOwnedRelationship();
		collection(descriptor, "m_dataFragments", SDS + "cardoperation.DataFragment", "FRAGMENTS.FRAGMENT_SET_OID", true).privateOwnedRelationship();
		// Read-only: the m_fragmentSets collection of BuildableImageLeaf writes
		// BUILDABLE_IMAGE_OID.
		reference(descriptor, "m_parent", BUILDABLE_IMAGE, "BUILDABLE_IMAGE_OID", true).setIsReadOnly(true);
		return descriptor;
	}

	public ClassDescriptor buildFragmentDescriptor()
	{
		ClassDescriptor descriptor = entity(SDS + "cardoperation.Fragment", "FRAGMENTS", "m_primaryKey");
		root(descriptor);
		direct(descriptor, "m_imageOffset");
		// Read-only: the two fragment collections of FragmentSet write FRAGMENT_SET_OID.
		reference(descriptor, "m_parent", FRAGMENT_SET, "FRAGMENT_SET_OID", true).setIsReadOnly(true);
		return descriptor;
	}

	public ClassDescriptor buildKeyFragmentDescriptor()
	{
		ClassDescriptor descriptor = child(SDS + "cardoperation.KeyFragment", SDS + "cardoperation.Fragment");
		direct(descriptor, "m_keyFragment");
		return descriptor;
	}

	public ClassDescriptor buildDataFragmentDescriptor()
	{
		ClassDescriptor descriptor = child(SDS + "cardoperation.DataFragment", SDS + "cardoperation.Fragment");
		direct(descriptor, "m_data");
		// m_clearData and m_isPin map to CLEAR_DATA and IS_PIN.
		direct(descriptor, "m_clearData");
		direct(descriptor, "m_start");
		direct(descriptor, "m_length");
		direct(descriptor, "m_isPin");
		return descriptor;
	}

	//------------------------------- workflows, bureau requests --------------------------

	public ClassDescriptor buildDistributedWorkflowDescriptor()
	{
		// contract gives DistributedWorkflow the abstract query key OID, which every workflow()
		// descriptor then defines.
		return contract(DISTRIBUTED_WORKFLOW, null);
	}

	public ClassDescriptor buildWorkflowStubDescriptor()
	{
		ClassDescriptor descriptor = entity(WORKFLOW_STUB, "WORKFLOW_STUBS", "m_primaryKey");
		// A stub can point at workflows of several classes held in different tables, so a variable
		// one-to-one mapping is used instead of a plain reference.
		VariableOneToOneMapping workflow = new VariableOneToOneMapping();
		workflow.setAttributeName("m_workflow");
		workflow.setReferenceClassName(DISTRIBUTED_WORKFLOW);
		DatabaseField workflowOID = new DatabaseField("WORKFLOW_STUBS.WORKFLOW_OID");
		workflowOID.setType(BigDecimal.class);
		// WORKFLOW_OID is matched against the query key OID of whichever implementor WORKFLOW_TYPE
		// names.
		workflow.addForeignQueryKeyName(workflowOID, "OID");
		workflow.setTypeFieldName("WORKFLOW_STUBS.WORKFLOW_TYPE");
		workflow.getTypeField().setType(String.class);
		// A stub of a batch, for example, stores WORKFLOW_TYPE "BureauDeliveryBatch". The stored
		// value is this short indicator, not the class name, so only these four classes can be
		// referenced, and renaming a class leaves stored rows valid once the name is changed here.
		workflow.addClassNameIndicator(DELIVERY_REQUEST, "GenericBureauDeliveryRequest");
		workflow.addClassNameIndicator(DELIVERY_BATCH, "BureauDeliveryBatch");
		workflow.addClassNameIndicator(RETURN_REQUEST, "GenericBureauReturnRequest");
		workflow.addClassNameIndicator(SDS + "bureaudestination.SubContractedBuilder", "SubContractedBuilder");
		// The workflow is read together with its stub.
		workflow.dontUseIndirection();
		descriptor.addMapping(workflow);
		direct(descriptor, "m_serviceName");
		// the SQL of the code compares PARKED and SUSPENDED with 0
		direct(descriptor, "m_parked").setConverter(numericBoolean());
		direct(descriptor, "m_suspended").setConverter(numericBoolean());
		direct(descriptor, "m_lastTxnTime");
		direct(descriptor, "m_state");
		direct(descriptor, "m_reason");
		direct(descriptor, "m_priority");
		// The parent stub is held directly, so reading a stub also reads its parent, and that
		// parent's parent, up the chain.
		reference(descriptor, "m_parent", WORKFLOW_STUB, "PARENT_OID", false);
		direct(descriptor, "m_childCount");
		direct(descriptor, "m_joinedCount");
		return descriptor;
	}

	public ClassDescriptor buildBureauDeliveryRequestDescriptor()
	{
		// Through contract, both request interfaces get the abstract keys requestId, state and
		// timeRequested and name DistributedWorkflow as their parent.
		return contract(BUREAU_DELIVERY_REQUEST, DISTRIBUTED_WORKFLOW);
	}

	public ClassDescriptor buildBureauReturnRequestDescriptor()
	{
		return contract(BUREAU_RETURN_REQUEST, DISTRIBUTED_WORKFLOW);
	}

	public ClassDescriptor buildGenericBureauDeliveryRequestDescriptor()
	{
		ClassDescriptor descriptor = workflow(DELIVERY_REQUEST, "BUREAU_DELIVERY_REQUESTS", BUREAU_DELIVERY_REQUEST);
		// These direct keys back the abstract keys of BureauDeliveryRequest. STATE and
		// REQUEST_TIME are also the columns that column() gives m_state and m_requestTime, so a
		// query by state reads what m_state writes.
		descriptor.addDirectQueryKey("requestId", "BUREAU_DELIVERY_REQUESTS.OID");
		descriptor.addDirectQueryKey("state", "BUREAU_DELIVERY_REQUESTS.STATE");
		descriptor.addDirectQueryKey("timeRequested", "BUREAU_DELIVERY_REQUESTS.REQUEST_TIME");
		// The bureau is lazy, found through BUREAU_DESTINATIONS_OID.
		reference(descriptor, "m_bureauDestination", BUREAU_DESTINATION, "BUREAU_DESTINATIONS_OID", true);
		direct(descriptor, "m_packagesFailed");
		direct(descriptor, "m_state");
		direct(descriptor, "m_deliveryClientId");
		direct(descriptor, "m_requestTime");
		direct(descriptor, "m_packagesDelivered");
		direct(descriptor, "m_packagesWaiting");
		// The batch is held directly, so loading a request reads its batch.
		reference(descriptor, "m_batch", DELIVERY_BATCH, "BUREAU_DELIVERY_BATCH_OID", false);
		direct(descriptor, "m_packageId");
		descriptor.setAmendmentClassName(DescriptorAmendments.class.getName());
		descriptor.setAmendmentMethodName("GenericBureauDeliveryRequestAmendments");
		return descriptor;
	}

	public ClassDescriptor buildBureauDeliveryBatchDescriptor()
	{
		// BureauDeliveryBatch implements DistributedWorkflow directly, so it has the OID query key
		// but not requestId, state or timeRequested.
		ClassDescriptor descriptor = workflow(DELIVERY_BATCH, "BUREAU_DELIVERY_BATCHES", DISTRIBUTED_WORKFLOW);
		direct(descriptor, "m_batchId");
		direct(descriptor, "m_maxPackagesPerBatch");
		direct(descriptor, "m_packagesInBatch");
		direct(descriptor, "m_failedPackages");
		direct(descriptor, "m_packagesBuilt");
		direct(descriptor, "m_dateBuilt");
		direct(descriptor, "m_dateDelivered");
		direct(descriptor, "m_state");
		direct(descriptor, "m_batchFileName");
		reference(descriptor, "m_deliveryRequest", DELIVERY_REQUEST, "DELIVERY_REQUEST_OID", true);
		// A read-only copy of the same column: the raw request OID is available without loading
		// the lazy m_deliveryRequest, which alone writes DELIVERY_REQUEST_OID.
		direct(descriptor, "m_deliveryRequestOID", "DELIVERY_REQUEST_OID").setIsReadOnly(true);
		// The spawning batch is a lazy reference into this same table.
		reference(descriptor, "m_spawningBatch", DELIVERY_BATCH, "SPAWNING_BATCH_OID", true);
		direct(descriptor, "m_subBatching");
		return descriptor;
	}

	public ClassDescriptor buildGenericBureauReturnRequestDescriptor()
	{
		ClassDescriptor descriptor = workflow(RETURN_REQUEST, "BUREAU_RETURN_REQUESTS", BUREAU_RETURN_REQUEST);
		descriptor.addDirectQueryKey("requestId", "BUREAU_RETURN_REQUESTS.OID");
		descriptor.addDirectQueryKey("state", "BUREAU_RETURN_REQUESTS.STATE");
		descriptor.addDirectQueryKey("timeRequested", "BUREAU_RETURN_REQUESTS.REQUEST_TIME");
		direct(descriptor, "m_bureauFileName");
		direct(descriptor, "m_affinaFileName");
		direct(descriptor, "m_bureauMessage");
		direct(descriptor, "m_state");
		direct(descriptor, "m_requestTime");
		direct(descriptor, "m_recordsProcessed");
		direct(descriptor, "m_recordsFailed");
		// The bureau of a return request is read eagerly.
		reference(descriptor, "m_bureau", BUREAU_DESTINATION, "BUREAU_DESTINATIONS_OID", false);
		direct(descriptor, "m_destinationType");
		return descriptor;
	}

	public ClassDescriptor buildBureauReturnRequestDetailDescriptor()
	{
		ClassDescriptor descriptor = entity(RETURN_REQUEST_DETAIL, "BUREAU_RETURN_REQUEST_DETAILS", "m_primaryKey");
		direct(descriptor, "m_packageId");
		// The detail holds its return request directly, through BUREAU_RETURN_REQUEST_OID.
		reference(descriptor, "m_bureauReturnConsignment", RETURN_REQUEST, "BUREAU_RETURN_REQUEST_OID", false);
		direct(descriptor, "m_state");
		return descriptor;
	}

	public ClassDescriptor buildProviderErrorDescriptor()
	{
		ClassDescriptor descriptor = entity(SDS + "bureaudestination.ProviderError", "PROVIDER_ERRORS", "m_primaryKey");
		direct(descriptor, "m_type");
		direct(descriptor, "m_message");
		// An error refers to its return request and to one detail, each read eagerly.
		reference(descriptor, "m_genericBureauReturnRequest", RETURN_REQUEST, "BUREAU_RETURN_REQUEST_OID", false);
		reference(descriptor, "m_bureauReturnRequestDetail", RETURN_REQUEST_DETAIL, "BUREAU_RETURN_REQUEST_DETAIL_OID", false);
		return descriptor;
	}

	public ClassDescriptor buildBatchIdGeneratorDescriptor()
	{
		ClassDescriptor descriptor = entity(SDS + "bureaudestination.BatchIdGenerator", "BATCH_ID_GENERATORS", "m_primaryKey");
		direct(descriptor, "m_batchId");
		direct(descriptor, "m_destinationId");
		return descriptor;
	}

	public ClassDescriptor buildSubContractedBuilderDescriptor()
	{
		// SubContractedBuilder is a workflow in its own table; its package, on the attribute pkg,
		// and its delivery request are both read eagerly.
		ClassDescriptor descriptor = workflow(SDS + "bureaudestination.SubContractedBuilder", "SUB_CONTRACTED_BUILDERS", DISTRIBUTED_WORKFLOW);
		reference(descriptor, "pkg", DELIVERY_PACKAGE, "DELIVERY_PACKAGE_OID", false);
		reference(descriptor, "m_deliveryRequest", DELIVERY_REQUEST, "DELIVERY_REQUEST_OID", false);
		return descriptor;
	}

	//------------------------------- building blocks ------------------------------------

	/**
	 * A descriptor of a class with its own table, its primary key OID set from the
	 * sequence named after the table.
	 */
	private ClassDescriptor entity(String className, String table, String primaryKeyAttribute)
	{
		// For entity(SCOPE, "SCOPES", "primaryKey"): table SCOPES, primary key SCOPES.OID,
		// numbered from the sequence named SCOPES, with the attribute primaryKey mapped to OID.
		RelationalDescriptor descriptor = new RelationalDescriptor();
		descriptor.setJavaClassName(className);
		descriptor.addTableName(table);
		descriptor.addPrimaryKeyFieldName(table + ".OID");
		descriptor.setSequenceNumberName(table);
		descriptor.setSequenceNumberFieldName(table + ".OID");
		// Whatever its Java name, the key attribute maps to the bare column OID.
		direct(descriptor, primaryKeyAttribute, "OID");
		return descriptor;
	}

	/**
	 * A workflow class: its own table, the query key OID for the workflow stubs,
	 * and the interface it is read through.
	 */
	private ClassDescriptor workflow(String className, String table, String parentInterface)
	{
		ClassDescriptor descriptor = entity(className, table, "m_primaryKey");
		// The class is read through its parent interface; this OID query key is what a stub's
		// WORKFLOW_OID matches.
		descriptor.getInterfacePolicy().addParentInterfaceName(parentInterface);
		descriptor.addDirectQueryKey("OID", table + ".OID");
		return descriptor;
	}

	/**
	 * The descriptor of an interface; its implementors name it as their parent interface.
	 */
	private ClassDescriptor contract(String interfaceName, String parentInterface)
	{
		RelationalDescriptor descriptor = new RelationalDescriptor();
		descriptor.setJavaClassName(interfaceName);
		// An interface descriptor has no table, primary key or mappings of its own; queries
		// through it go to its implementors.
		descriptor.descriptorIsForInterface();
		if (parentInterface != null)
		{
			descriptor.getInterfacePolicy().addParentInterfaceName(parentInterface);
		}
		// Query keys are chosen by comparing the name with the constants, so any other interface
		// passed here gets none.
		if (interfaceName.equals(DISTRIBUTED_WORKFLOW))
		{
			descriptor.addAbstractQueryKey("OID");
		}
		if (interfaceName.equals(BUREAU_DELIVERY_REQUEST) || interfaceName.equals(BUREAU_RETURN_REQUEST))
		{
			descriptor.addAbstractQueryKey("requestId");
			descriptor.addAbstractQueryKey("state");
			descriptor.addAbstractQueryKey("timeRequested");
		}
		return descriptor;
	}

	/**
	 * Makes the descriptor the root of a class family (class name in column CLASS_TYPE).
	 */
	private void root(ClassDescriptor descriptor)
	{
		// Must follow entity: getTableName() stays unset until a table is added. An EncryptedKey
		// family row, for example, carries its class in ENCRYPTED_KEYS.CLASS_TYPE.
		descriptor.getInheritancePolicy().setClassIndicatorFieldName(descriptor.getTableName() + ".CLASS_TYPE");
		// The indicator is the full class name, so a renamed or moved class no longer matches the
		// rows already stored.
		descriptor.getInheritancePolicy().useClassNameAsIndicator();
	}

	/**
	 * The descriptor of a subclass in a class family.
	 */
	private ClassDescriptor child(String className, String parentClassName)
	{
		RelationalDescriptor descriptor = new RelationalDescriptor();
		descriptor.setJavaClassName(className);
		// The child takes its table, primary key and sequence from its family; callers add a table
		// only when the subclass has one.
		descriptor.getInheritancePolicy().setParentClassName(parentClassName);
		return descriptor;
	}

	private DirectToFieldMapping direct(ClassDescriptor descriptor, String attribute)
	{
		// For example, "m_packageId" is stored in column PACKAGE_ID.
		return direct(descriptor, attribute, column(attribute));
	}

	private DirectToFieldMapping direct(ClassDescriptor descriptor, String attribute, String field)
	{
		DirectToFieldMapping mapping = new DirectToFieldMapping();
		mapping.setAttributeName(attribute);
		// field is either a bare column of the descriptor's table or TABLE.COLUMN when the
		// descriptor spans several tables.
		mapping.setFieldName(field);
		descriptor.addMapping(mapping);
		return mapping;
	}

	/**
	 * A 1-1 mapping by the foreign key field; valueHolder for a ValueHolderInterface attribute.
	 */
	private OneToOneMapping reference(ClassDescriptor descriptor, String attribute, String referenceClassName, String foreignKey, boolean valueHolder)
	{
		OneToOneMapping mapping = new OneToOneMapping();
		mapping.setAttributeName(attribute);
		mapping.setReferenceClassName(referenceClassName);
		// foreignKey is a column on this side; the target is always matched by its OID.
		mapping.addForeignKeyFieldName(foreignKey, "OID");
		if (valueHolder)
		{
			// Basic indirection needs the Java field to be a ValueHolderInterface. The flag must
			// match the field's declared type, or the descriptor fails to initialize.
			mapping.useBasicIndirection();
		}
		else
		{
			mapping.dontUseIndirection();
		}
		descriptor.addMapping(mapping);
		return mapping;
	}

	/**
	 * A 1-n mapping by the target's foreign key field (written by this mapping).
	 */
	private UnidirectionalOneToManyMapping collection(ClassDescriptor descriptor, String attribute, String referenceClassName, String targetForeignKey, boolean valueHolder)
	{
		UnidirectionalOneToManyMapping mapping = new UnidirectionalOneToManyMapping();
		mapping.setAttributeName(attribute);
		mapping.setReferenceClassName(referenceClassName);
		// On save, this mapping writes the owner's OID into targetForeignKey of each member row.
		mapping.addTargetForeignKeyFieldName(targetForeignKey, "OID");
		// Collections load as ArrayList unless a caller replaces the container, as
		// CompositeBuildableImage does.
		mapping.useCollectionClass(ArrayList.class);
		if (valueHolder)
		{
			mapping.useBasicIndirection();
		}
		else
		{
			mapping.dontUseIndirection();
		}
		descriptor.addMapping(mapping);
		return mapping;
	}

	/**
	 * @return a converter that keeps a boolean as 0 / 1
	 */
	private ObjectTypeConverter numericBoolean()
	{
		ObjectTypeConverter converter = new ObjectTypeConverter();
		// A database 0 reads as false and 1 as true; false is written as 0 and true as 1.
		converter.addConversionValue(Integer.valueOf(0), Boolean.FALSE);
		converter.addConversionValue(Integer.valueOf(1), Boolean.TRUE);
		converter.setFieldClassification(Integer.class);
		return converter;
	}

	/**
	 * @return the column of an attribute: without "m_", upper case with underscores
	 */
	private static String column(String attribute)
	{
		// "m_lastTxnTime" loses its prefix to become "lastTxnTime"; a name without the prefix is
		// kept whole.
		String name = attribute.startsWith("m_") ? attribute.substring(2) : attribute;
		// An underscore goes between a lower-case letter or digit and the capital that follows, so
		// "lastTxnTime" becomes LAST_TXN_TIME. A run of capitals is not split: "objectOID" becomes
		// OBJECT_OID.
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
	}
}
