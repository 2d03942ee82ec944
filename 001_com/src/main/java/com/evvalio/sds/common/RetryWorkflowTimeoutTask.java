/*
 * A timer task that, each time it runs, logs and then applies one fixed availability value to one
 * retry workflow resource. Both the resource and the value are captured at construction, so
 * scheduling several tasks is how one toggles availability over time.
 */
package com.evvalio.sds.common;

import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.TimerTask;

public class RetryWorkflowTimeoutTask extends TimerTask
{
    private com.evvalio.sds.common.RetryWorkflowResource resource;
    private boolean availability;

    public RetryWorkflowTimeoutTask(RetryWorkflowResource resource, boolean availability)
    {
        this.resource = resource;
        this.availability = availability;
    }

    @Override
    public void run()
    {
        Message.trace("Setting resource '" + resource.getName() + "' availability to '" + availability + "'.");
        resource.setAvailability(availability);
    }
}
