package com.evvalio.sds.common;

import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.WorkflowResourceDelegate;

import java.util.Timer;

public class RetryWorkflowResource extends WorkflowResourceDelegate {
    private static final long DEFAULT_TIMEOUT = 10000;
    int m_retrys = 0;

    /**
     * Construct a new Workflow Resource with the given name.
     */
    public RetryWorkflowResource(String name) {
        super(name);
    }

    /**
     * Construct a new Workflow Resource with the given name and the given concurrency.
     */
    public RetryWorkflowResource(String name, int maxConcurrent) {
        super(name, maxConcurrent);
    }

    /**
     * Construct a new Workflow Resource with the given name and the given availability.
     */
    public RetryWorkflowResource(String name, boolean fAvailability) {
        super(name, fAvailability);
    }

    public void resetRetrys() {
        m_retrys = 0;
    }

    /**
     * Set the availability of this Workflow Resource.  If this method is called with the same
     * availability as the current availability, only the retry count is reset.
     *
     * @param newState Indicates the new availability of this Workflow Resource.
     */
    @Override
    public void setAvailability(boolean newState) {
        if (getAvailability() != newState) {
            super.setAvailability(newState);
            if (newState) {
                Message.alarm("Resource " + getName() + " has become available");
            } else {
                Message.alarm("Resource " + getName() + " has become unavailable");
            }
        }
        resetRetrys();
    }

    public void clearAvailablityWithRetrys() {
        if (m_retrys++ >= 3) {
            if (getAvailability()) {
                super.setAvailability(false);
                Message.alarm("Resource " + getName() + " has become unavailable");
            }
            resetRetrys();
        }
    }

    public void clearAvailablityWithRetrys(int retries, long delay) {
        if (m_retrys++ >= retries) {
            if (getAvailability()) {
                super.setAvailability(false);
                Message.alarm("Resource " + getName() + " has become unavailable");
            }
            resetRetrys();
            Timer timer = new Timer();
            timer.schedule(new RetryWorkflowTimeoutTask(this, true), delay);
        }
    }

}
