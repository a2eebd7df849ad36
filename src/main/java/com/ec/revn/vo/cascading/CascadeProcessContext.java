/*
 * Holds the per-job state that the cascade steps share: the job, the connection, the logger, the
 * action provider and action list, the summary, a StreamItemValueManager built for the job's
 * daytime and user, and database-backed unit and stream item value services. CascadeProcess
 * creates one context per job and sets the logger right after construction. The action provider
 * stays null until a step sets it. The getters return the live objects, so steps change the shared
 * state directly.
 */
package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.logging.IRevenueLogWriter;
import com.ec.revn.frmw.processing.ProcessContext;
import com.ec.revn.util.Guard;
import com.ec.revn.vo.cascading.job.CascadeJob;
import com.ec.revn.vo.cascading.process.action.Action;
import com.ec.revn.vo.cascading.process.action.ActionProvider;
import com.ec.revn.vo.cascading.provider.DefaultStreamItemValueRepository;
import com.ec.revn.vo.cascading.provider.IStreamItemValueRepository;
import com.ec.revn.vo.cascading.services.DbStreamItemValueService;
import com.ec.revn.vo.cascading.services.DbUnitService;
import com.ec.revn.vo.cascading.services.IStreamItemValueService;
import com.ec.revn.vo.cascading.services.IUnitService;
import com.ec.revn.vo.core.model.PeriodType;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CascadeProcessContext extends ProcessContext {

	private CascadeJob parameters;
	private ActionProvider actionProvider;
	private CascadeProcessLogger logger;
	private Connection connection;
	private CascadeSummary summary;

	private List<Action> actions;
	private StreamItemValueManager values;

	// services
	private IStreamItemValueService streamItemValueService;
	private IUnitService unitService;

	public CascadeProcessContext(CascadeJob parameters, Connection connection) {
		Guard.ensureArgumentIsNotNull("parameters", parameters);

		// create providers
		DefaultStreamItemValueRepository siValueRepository = new DefaultStreamItemValueRepository(
				connection);
		// One repository instance serves both Day and Month periods; LinkedHashMap keeps Day
		// before Month in iteration order.
		Map<PeriodType, IStreamItemValueRepository> valueProviders = new LinkedHashMap<PeriodType, IStreamItemValueRepository>();
		valueProviders.put(PeriodType.Day, siValueRepository);
		valueProviders.put(PeriodType.Month, siValueRepository);

		this.parameters = parameters;
		this.summary = new CascadeSummary();
		// getDaytime and getUserId are read once here, so later changes to the job do not reach
		// the value manager.
		this.values = new StreamItemValueManager(this.parameters.getDaytime(),
				valueProviders, this.parameters.getUserId());
		this.connection = connection;
		// The unit service is created first because the stream item value service is built on it,
		// so both work through the same connection.
		this.unitService = new DbUnitService(connection);
		this.streamItemValueService = new DbStreamItemValueService(connection,
											unitService);
		this.actions = new LinkedList<Action>();
	}

	@Override
	public Object getLocal(String name) throws Exception {
		// Named locals are not supported; any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public IRevenueLogWriter getLogWriter() {
		// Returns null until setLogger is called.
		return (logger == null ? null : logger.getUnderlyingWriter());
	}

	public CascadeJob getParameters() {
		return this.parameters;
	}

	public ActionProvider getActionProvider() {
		return actionProvider;
	}

	public void setActionProvider(ActionProvider actionProvider) {
		this.actionProvider = actionProvider;
	}

	public CascadeProcessLogger getLogger() {
		return logger;
	}

	public void setLogger(CascadeProcessLogger logger) {
		this.logger = logger;
	}

	public Connection getConnection() {
		return connection;
	}

	public CascadeSummary getSummary() {
		return summary;
	}

	public List<Action> getActions() {
		return actions;
	}

	public StreamItemValueManager getValues() {
		return values;
	}

	public IStreamItemValueService getStreamItemValueService() {
		return streamItemValueService;
	}

	public IUnitService getUnitService() {
		return unitService;
	}
}
