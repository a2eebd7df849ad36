/*
 * Base for one named, described step that runs against a processing context of type TContext.
 */
package com.ec.revn.frmw.processing;

public abstract class ProcessStep<TContext extends ProcessContext> {

	public ProcessStep() {
	}

	public abstract void run(TContext context) throws Exception;
	public abstract String getDescription();
	public abstract String getName();


}
