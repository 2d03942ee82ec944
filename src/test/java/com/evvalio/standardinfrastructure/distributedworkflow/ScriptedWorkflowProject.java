package com.evvalio.standardinfrastructure.distributedworkflow;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.RelationalDescriptor;
import org.eclipse.persistence.mappings.VariableOneToOneMapping;

import com.evvalio.sds.databaseproject.toplinkproject;

/** The SDS project plus the mapping of ScriptedWorkflow (TOPLinkDeploymentKey of the engine tests). */
public class ScriptedWorkflowProject extends toplinkproject {
	public ScriptedWorkflowProject() {
		RelationalDescriptor descriptor = new RelationalDescriptor();
		descriptor.setJavaClass(ScriptedWorkflow.class);
		descriptor.addTableName("SCRIPTED_WORKFLOWS");
		descriptor.addPrimaryKeyFieldName("SCRIPTED_WORKFLOWS.OID");
		descriptor.setSequenceNumberName("SCRIPTED_WORKFLOWS");
		descriptor.setSequenceNumberFieldName("SCRIPTED_WORKFLOWS.OID");
		descriptor.addDirectMapping("m_primaryKey", "OID");
		descriptor.addDirectMapping("m_script", "SCRIPT");
		descriptor.addDirectMapping("m_position", "POSITION");
		descriptor.addDirectMapping("m_log", "LOG");
		descriptor.addDirectQueryKey("OID", "SCRIPTED_WORKFLOWS.OID");
		descriptor.getInterfacePolicy().addParentInterface(DistributedWorkflow.class);
		addDescriptor(descriptor);
	}

	public ClassDescriptor buildWorkflowStubDescriptor() {
		ClassDescriptor descriptor = super.buildWorkflowStubDescriptor();
		((VariableOneToOneMapping) descriptor.getMappingForAttributeName("m_workflow"))
				.addClassNameIndicator(ScriptedWorkflow.class.getName(), "ScriptedWorkflow");
		return descriptor;
	}
}
