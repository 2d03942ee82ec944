package com.evvalio.standardinfrastructure.distributedworkflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evvalio.standardinfrastructure.database.TOPLinkDeploymentOrDevelopmentProjectCreator;

/** The engine runs workflows from their stubs in WORKFLOW_STUBS and acts on each step's return. */
public class WorkflowEngineTest {
	private DatabaseSession m_session;
	private WorkflowEngine m_engine;

	@Before
	public void setUp() throws Exception {
		File dir = Files.createTempDirectory("sds-engine").toFile();
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir.getAbsolutePath() + "/sds;AUTO_SERVER=TRUE");
		System.setProperty("TOPLinkDeploymentKey", ScriptedWorkflowProject.class.getName());
		m_session = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
		m_engine = new WorkflowEngine(m_session, WorkflowEngineBean.getServiceName());
	}

	@After
	public void tearDown() {
		m_session.logout();
	}

	/** Creates a workflow as a caller outside the engine does, and commits it. */
	private WorkflowStub create(String script) {
		UnitOfWork uow = m_session.acquireUnitOfWork();
		WorkflowServices.setUnitOfWork(uow);
		WorkflowStub stub = WorkflowEngineBean.createWorkflowStub(new ScriptedWorkflow(script), 5, null);
		uow.commit();
		WorkflowServices.setUnitOfWork(null);
		return stub;
	}

	private void runAll() {
		for (int i = 0; i < 20 && m_engine.runReadySteps() > 0; i++) {
		}
	}

	/** The stub and its workflow as the database holds them now. */
	private WorkflowStub read(WorkflowStub stub) {
		return (WorkflowStub) m_session.refreshObject(m_session.readObject(stub));
	}

	private String log(WorkflowStub stub) {
		return ((ScriptedWorkflow) m_session.refreshObject(read(stub).getWorkflow())).getLog();
	}

	@Test
	public void runsAWorkflowToItsEndAcrossSteps() {
		WorkflowStub stub = create("SSC");
		runAll();
		assertEquals(WorkflowStub.COMPLETED, read(stub).getState());
		assertEquals("SSC", log(stub));
	}

	@Test
	public void parksAndRollsBackTheParkedStep() {
		WorkflowStub stub = create("SPC");
		runAll();
		assertTrue(read(stub).isParked());
		assertEquals(WorkflowStub.READY, read(stub).getState());
		assertEquals("S", log(stub));
	}

	@Test
	public void retriesAStepThatReturnsRetrying() {
		WorkflowStub stub = create("RC");
		runAll();
		assertTrue(ScriptedWorkflow.s_retried);
		assertEquals(WorkflowStub.COMPLETED, read(stub).getState());
		assertEquals("RC", log(stub));
	}

	@Test
	public void joinsForkedChildrenBeforeTheParentGoesOn() {
		WorkflowStub stub = create("KC");
		runAll();
		assertEquals(WorkflowStub.COMPLETED, read(stub).getState());
		assertEquals("KjjJC", log(stub));
	}

	@Test
	public void resumesAStubLeftRunnableByAnEarlierEngine() {
		WorkflowStub stub = create("SSC");
		m_engine.runReadySteps();
		m_session.logout();
		m_session = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
		m_engine = new WorkflowEngine(m_session, WorkflowEngineBean.getServiceName());
		runAll();
		assertEquals(WorkflowStub.COMPLETED, read(stub).getState());
		assertEquals("SSC", log(stub));
	}
}
