/*
 * Runs cascade jobs over one database connection through a fixed pipeline of three steps: deciding
 * the action provider, reading actions, then running them. Jobs come either directly or from
 * readers. Each job gets a fresh context, and the inner ProcessLogger logs its start, each step
 * and its end, then the job's summary is returned. The step list and its descriptions are static,
 * shared by all instances and read by the same index, so both lists must keep the same length and
 * order. When no logger is given, one from createWithNoActionMode is used.
 */
package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.StringUtility;
import com.ec.revn.frmw.logging.LogStatus;
import com.ec.revn.frmw.processing.ProcessStep;
import com.ec.revn.frmw.processing.ProcessStepDescription;
import com.ec.revn.util.Guard;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.cascading.job.CascadeJobReader;
import com.ec.revn.vo.cascading.process.steps.DecideActionProviderStep;
import com.ec.revn.vo.cascading.process.steps.ReadActionsStep;
import com.ec.revn.vo.cascading.process.steps.RunActionsStep;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CascadeProcess {

	/**
	 * Built once in the static block; step objects are reused by every job and every instance, so
	 * they must not keep per-job state.
	 */
	private static final List<ProcessStep<CascadeProcessContext>> normalSteps;
	private static final List<ProcessStepDescription> normalStepsDesc;

	private Connection connection;

	static {
		normalSteps = new LinkedList<ProcessStep<CascadeProcessContext>>();

		// setup steps
		normalSteps.add(new DecideActionProviderStep());
		normalSteps.add(new ReadActionsStep());
		normalSteps.add(new RunActionsStep());

		normalStepsDesc = new ArrayList<ProcessStepDescription>();
		// Descriptions are derived from the steps in the same order, which runSteps relies on when
		// pairing description i with step i.
		normalStepsDesc.addAll(ProcessStepDescription.fromSteps(normalSteps));
	}

	public CascadeProcess(Connection connection) {
		Guard.ensureArgumentIsNotNull("connection", connection);
		this.connection = connection;
	}

	public List<CascadeSummary> process(CascadeProcessLogger logger,
			CascadeJobReader... parametersReader) throws Exception {

		if (logger == null) {
			// This one logger is shared by every job in the batch.
			logger = CascadeProcessLogger.createWithNoActionMode();
		}

		List<CascadeJob> parameters = new LinkedList<CascadeJob>();
		// All readers are drained before any job runs, so a failing reader aborts the batch before
		// processing starts.
		for (CascadeJobReader reader : parametersReader) {
			parameters.addAll(reader.readAll());
		}

		List<CascadeSummary> summaries = new LinkedList<CascadeSummary>();
		// Jobs run one after another; an exception from any job propagates and drops the summaries
		// already gathered.
		for (CascadeJob para : parameters) {
			summaries.add(process(logger, para));
		}

		return summaries;
	}

	public CascadeSummary process(CascadeJob parameters) throws Exception {
		return process(null, parameters);
	}

	public CascadeSummary process(CascadeProcessLogger logger,
			CascadeJob parameters) throws Exception {
		Guard.ensureArgumentIsNotNull("parameters", parameters);

		if (logger == null) {
			logger = CascadeProcessLogger.createWithNoActionMode();
		}

		CascadeProcessContext context;
		context = runSteps(parameters, logger, normalSteps, normalStepsDesc);

		return context.getSummary();
	}

	/**
	 * The context is created inside the try, so a failure in the context constructor is also
	 * logged as a process error and still gets the end record.
	 */
	private CascadeProcessContext runSteps(CascadeJob parameters,
			CascadeProcessLogger logger,
			List<ProcessStep<CascadeProcessContext>> steps,
			List<ProcessStepDescription> stepDescriptions) throws Exception {

		ProcessLogger processLogger = new ProcessLogger(logger);
		try {
			processLogger.onProcessStart(parameters, stepDescriptions);

			// create context
			CascadeProcessContext context = new CascadeProcessContext(
					parameters, connection);
			context.setLogger(logger);

			// run steps
			for (int i = 0; i < steps.size(); i++) {
				processLogger.onStepStart(stepDescriptions.get(i));

				steps.get(i).run(context);

				processLogger.onStepFinished();
			}

			return context;
		} catch (Exception ex) {
			// This sets the Error status before the finally block runs, so onProcessEnd reports
			// the failure with its message; the exception is then rethrown unchanged.
			processLogger.onProcessError(ex);
			ex.printStackTrace();
			throw ex;
		} finally {
			// Runs on success and on failure, so every job gets a final status line.
			processLogger.onProcessEnd();
		}
	}

	/**
	 * Wraps the cascade logger with the lifecycle callbacks that runSteps calls in order: process
	 * start, then step start and finish for each step, an error if one occurs, and always the
	 * process end.
	 */
	private class ProcessLogger {
		private CascadeProcessLogger logger;

		private ProcessLogger(CascadeProcessLogger logger) {
			Guard.ensureArgumentIsNotNull("logger", logger);
			this.logger = logger;
		}

		public void onProcessStart(CascadeJob parameters,
				List<ProcessStepDescription> steps) throws Exception {
			logger.setSteps(steps);

			logger.writeDebug("Log number: %s", logger.getUnderlyingWriter()
					.getLogNumber());

			// The Running status set here is what onProcessEnd later turns into Success if no
			// error replaced it.
			logger.updateStatus(LogStatus.Running);

			// write blank line
			logger.writeInfo("");
		}

		/**
		 * Final status: null stays Unknown, Running (no error) becomes Success and is written
		 * back, and any other status such as Error is kept as it is.
		 */
		public void onProcessEnd() throws Exception {
			// get final status
			LogStatus finishStatus = LogStatus.Unknown;
			if (logger.getStatus() != null) {
				switch (logger.getStatus()) {
				case Running:
					// match status
					finishStatus = LogStatus.Success;
					logger.updateStatus(finishStatus);
					break;

				default:
					// fetch status
					finishStatus = logger.getStatus();
					break;
				}
			}

			// send update messages
			String logText;
			// Only the Error case appends the stored error message, for example "Cascading
			// finished with <code>. <message>".
			if (finishStatus == LogStatus.Error) {
				logText = String.format("Cascading finished with %s. %s",
						finishStatus.getCode(), logger.getErrorMessage());
			} else {
				logText = String.format("Cascading finished with %s.",
						finishStatus.getCode());
			}

			logger.writeInfo(logText);
			// Besides the info entry, the same text is written into the log record itself.
			logger.getUnderlyingWriter().silentUpdateLog(logText);
		}

		public void onStepStart(ProcessStepDescription step) {
			logger.onStepStart(step);
			logger.writeInfo(step.getDescription());
		}

		public void onStepFinished() {
			logger.writeInfo("--------------------------------------------");
		}

		public void onProcessError(Exception exception) {
			logger.writeError("Error occurred during process. "
					+ StringUtility.convertToString(exception.getMessage(), ""));
			// The raw message is stored for onProcessEnd, which appends it to the final line.
			logger.setErrorMessage(exception.getMessage());
			logger.updateStatus(LogStatus.Error);
		}
	}
}
