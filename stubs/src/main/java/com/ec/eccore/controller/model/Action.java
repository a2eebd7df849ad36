// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.controller.model;

import com.ec.eccore.controller.event.BusinessActionConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen action. The runner adds the configured business actions to the list that
 * getBusinessActionClassConfigs returns.
 */
public class Action
{
    private final List<BusinessActionConfig> businessActionClassConfigs = new ArrayList<BusinessActionConfig>();

    public List<BusinessActionConfig> getBusinessActionClassConfigs()
    {
        return businessActionClassConfigs;
    }
}
