/*
 * Immutable summary of a process step: its description, the runtime class name of the step and its
 * position in a step list.
 */
package com.ec.revn.frmw.processing;

import java.util.ArrayList;
import java.util.List;

public class ProcessStepDescription {
    private String description;
	private String className;
	private int index;

    public ProcessStepDescription(String description, String className, int index) {
        this.description = description;
        this.className = className;
		this.index = index;
    }
    public String getDescription(){
        return description;
    }


	public String getClassName() {
		return className;
	}

	public int getIndex() {
		return index;
	}
	/**
	 * Indexes are zero-based and follow list order. For example, three steps yield indexes 0, 1
	 * and 2, each paired with getClass().getName() of that step.
	 */
	public static <TContext extends ProcessContext> List<ProcessStepDescription> fromSteps(List<ProcessStep<TContext>> steps) {
        ArrayList<ProcessStepDescription> desc = new ArrayList<ProcessStepDescription>();
		int index = 0;
        for (ProcessStep<?> step : steps) {

		      desc.add(new ProcessStepDescription(step.getDescription(), step.getClass().getName(), index++));

        }
        return desc;
    }
}
