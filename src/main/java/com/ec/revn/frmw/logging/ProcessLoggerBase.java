package com.ec.revn.frmw.logging;

import com.ec.revn.frmw.processing.ProcessStepDescription;
import com.ec.revn.util.Guard;

import java.util.List;

/**
 * <p>
 * Base class for all process logger classes. A process logger receives notification of step events that
 * occur within a process via <code>onStepStart(ProcessStepDescription step)</code>
 * and <code> onStepProgress(int remainingItemsToProcess)</code>. The logger passes these events on to the
 * underlying log writer.
 * </p>
 * <p>
 * This class contains very basic information concerning the
 * state of the logging facility and is concerned mainly with the current process step
 * event.
 * </p>
 */
public abstract class ProcessLoggerBase {
	protected IRevenueLogWriter underlyingWriter;
	private LogStatus currentStatus;
	private String errorMessage; /* the current value of the error message */
	private ProcessStepDescription currentStep;
	private List<ProcessStepDescription> steps;

	protected ProcessLoggerBase(IRevenueLogWriter revenueLogWriter) {
		Guard.ensureArgumentIsNotNull("revenueLogWriter", revenueLogWriter);
		underlyingWriter = revenueLogWriter;
	}

	/**
	 * Sets the current logged step with the one provided. Notifies the underlying writer with
	 * the new description for the log.
	 */
	public void onStepStart(ProcessStepDescription step) {
		setCurrentStep(step);

		underlyingWriter.silentUpdateLog(getStatus(), getSteppedLogDescription(step.getDescription(), null, getSteps().size(),
				step.getIndex() + 1));
	}

	/**
	 * Notifies the underlying writer that the log description should be updated to reflect the number of items
	 * left to be processed in the current step.
	 */
	public void onStepProgress(int remainingItemsToProcess) throws Exception {
		underlyingWriter.updateLog(null, getSteppedLogDescription(currentStep.getDescription(),
				String.format("%s items remaining", remainingItemsToProcess), steps.size(), currentStep.getIndex() + 1));
	}

	/**
	 * Updates the status of the log. Notifies the underlying writer about this change.
	 */
	public void updateStatus(LogStatus status) {
		Guard.ensureArgumentIsNotNull("status", status);

		currentStatus = status;

		getUnderlyingWriter().silentUpdateLog(status, null);
	}

	/**
	 * Gets the current status of the log.
	 */
	public LogStatus getStatus() {
		return currentStatus;
	}

	/**
	 * Sets the current process step.
	 */
	public void setCurrentStep(ProcessStepDescription currentStep) {
		this.currentStep = currentStep;
	}

	/**
	 * Sets the underlying steps of the process.
	 */
	public void setSteps(List<ProcessStepDescription> steps) {
		this.steps = steps;
	}

	/**
	 * Gets the steps (and their descriptions) for the process.
	 */
	public List<ProcessStepDescription> getSteps() {
		return steps;
	}

	/**
	 * Gets the current step.
	 */
	public ProcessStepDescription getCurrentStep() {
		return currentStep;
	}

	/**
	 * Gets the current value of the error message property.
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Sets the value of the error message property.
	 * @param value - the value to be used.
	 */
	public void setErrorMessage(String value) {
		this.errorMessage = value;
	}

	public IRevenueLogWriter getUnderlyingWriter() {
		return underlyingWriter;
	}

	/**
	 * Builds the message for the logger.
	 *
	 * @param totalSteps - the total number of steps for the current process
	 * @param currentStep - the current step number
	 */
	private String getSteppedLogDescription(String stepName, String stepDescription, int totalSteps,
			int currentStep) {
		if (stepDescription == null) {
			return String.format("%s - Step %s of %s", stepName, currentStep, totalSteps);
		}
		return String.format("%s - Step %s of %s (%s)", stepName, currentStep, totalSteps, stepDescription);
	}
}
