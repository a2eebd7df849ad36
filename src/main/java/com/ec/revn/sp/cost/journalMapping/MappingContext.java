/*
 * Holds the state that one mapping run shares between its steps: a copy of the parameters, the
 * logger, the connection, the repositories, target values set during the run, a query collector
 * and a list of mapping items being processed. The constructor only copies the parameters and
 * creates the empty collector and list, so every other field is null until a setter is called;
 * JournalMappingProcess.runSteps sets the logger, repositories, flush option and connection before
 * any step runs. getLocal serves named values to the ProcessContext base, matching names without
 * regard to case.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.entity.FlushOption;
import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.frmw.entity.extract.oracle.DataFilterRepository;
import com.ec.revn.frmw.entity.sql.ISqlEntityRepository;
import com.ec.revn.frmw.logging.IRevenueLogWriter;
import com.ec.revn.frmw.processing.ProcessContext;
import com.ec.revn.sp.cost.ExcludedJournalEntry;
import com.ec.revn.sp.cost.InterfacedJournalEntry;
import com.ec.revn.sp.cost.JournalEntryKey;
import com.ec.revn.sp.cost.MappedJournalEntry;
import com.ec.revn.sp.cost.journalMapping.classDataMapping.ClassDataMappingSetup;
import com.ec.revn.sp.cost.journalMapping.sourceMapping.ISourceMappingRepository;
import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.SqlBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Class: MappingContext Package: com.ec.revn.sp.cost.journalMapping
 * 
 */ 
public class MappingContext extends ProcessContext {

	/**
	 * Holds the object built by the MappingParameters copy constructor, not the caller's instance.
	 */
	private MappingParameters parameters;
	private MappingLogger logger;

	/**
	 * Null until setTargetDocument is called; JournalMappingProcess.process reads its document key
	 * once the steps have finished.
	 */
	private MappingDocument targetDocument;
	/**
	 * Served by getLocal under TargetContractID; unlike most getLocal names, it comes from this
	 * field rather than from the parameters, so it is null until set.
	 */
	private String targetContractID;
	private String targetContractGroupID;
	/**
	 * Neither targetInventoryID nor targetTag can be reached through getLocal, only through their
	 * own getters.
	 */
	private String targetInventoryID;
    private String targetTag;

    /**
     * Separate from the parameters' accrual: getLocal("accrual") returns the parameters' value,
     * not this field.
     */
    private String accrual;

	private Connection connection;

	private ISqlEntityRepository<JournalEntryKey, MappedJournalEntry> mappedJournalEntryProvider;
	private ISqlEntityRepository<JournalEntryKey, ExcludedJournalEntry> excludedJournalEntryProvider;
	private ISqlEntityRepository<JournalEntryKey, InterfacedJournalEntry> interfacedJournalEntryProvider;

	private IJournalMappingDocumentRepository journalMappingDocumentProvider;
	private IMappingItemRepository mappingItemProvider;

	private ISourceMappingRepository sourceMappingProvider;
	private ISqlEntityRepository<DataEntityKey, ClassDataMappingSetup> classDataMappingSetupProvider;
    private DataFilterRepository dataFilterProvider;

	/**
	 * A Hashtable, so null keys or values are rejected with NullPointerException. The getter hands
	 * out this same instance, and collectJournalEntryQuery returns it to the caller.
	 */
	private Dictionary<String, SqlBuilder> queryCollector;
	
    /**
     * The getter returns this list itself, so callers that add to it change the context's state.
     */
    private List<MappingItem> processingMappingItems;

	/**
	 * Set to AutoFlushPer100Command by runSteps and null otherwise.
	 */
	private FlushOption journalEntryFlushOption;

	/**
	 * Names that getLocal accepts, matched without regard to case; Daytime maps to the parameters'
	 * target daytime rather than to a field called daytime.
	 */
	public class ContextParameterNames {
		public final static String DataSet = "dataSet";
		public final static String Daytime = "daytime";
        public final static String Period = "period";
		public final static String UseDocumentKey = "useDocumentKey";
		public final static String DocumentCreationOption = "documentCreationOption";
		public final static String UserID = "userID";
		public final static String UseJournalMappingSetupID = "useJournalMappingSetupID";
		public final static String TargetContractID = "targetContractID";
		public final static String TargetContractGroupID = "targetContractGroupID";
        public final static String Accrual = "accrual";

	}

	/**
	 * A null parameters object is rejected before the copy is made.
	 */
	public MappingContext(MappingParameters parameters) {
		Guard.ensureArgumentIsNotNull("parameters", parameters);

		this.parameters = new MappingParameters(parameters);
		this.queryCollector = new Hashtable<String, SqlBuilder>();
		this.processingMappingItems = new ArrayList<MappingItem>();
	}

	public MappingLogger getLogger() {
		return logger;
	}

	public void setLogger(MappingLogger logger) {
		this.logger = logger;
	}

	public MappingDocument getTargetDocument() {
		return targetDocument;
	}

	public void setTargetDocument(MappingDocument targetDocument) {
		this.targetDocument = targetDocument;
	}

	public String getTargetContractID() {
		return targetContractID;
	}

	public String getTargetContractGroupID() {
		return targetContractGroupID;
	}

    public String getTargetTag() {
        return targetTag;
    }
    
	public String getTargetInventoryID() {
		return targetInventoryID;
	}

	public void setTargetContractID(String targetContractID) {
		this.targetContractID = targetContractID;
	}

	public void setTargetContractGroupID(String targetContractGroupID) {
		this.targetContractGroupID = targetContractGroupID;
	}

    public void setTargetTag(String targetTag) {
        this.targetTag = targetTag;
    }
    
	public void setTargetInventoryID(String targetInventoryID) {
		this.targetInventoryID = targetInventoryID;
	}

	/**
	 * Returns the copy made in the constructor.
	 */
	public MappingParameters getParameters() {
		return parameters;
	}

	/**
	 * runSteps sets each provider once, giving it a new repository over the process's connection.
	 */
	@Deprecated 
	public ISqlEntityRepository<JournalEntryKey, MappedJournalEntry> getMappedJournalEntryProvider() {
		return mappedJournalEntryProvider;
	}

	@Deprecated 
	public void setMappedJournalEntryProvider(
			ISqlEntityRepository<JournalEntryKey, MappedJournalEntry> mappedJournalEntryProvider) {
		this.mappedJournalEntryProvider = mappedJournalEntryProvider;
	}

	@Deprecated 
	public ISqlEntityRepository<JournalEntryKey, ExcludedJournalEntry> getExcludedJournalEntryProvider() {
		return excludedJournalEntryProvider;
	}

	@Deprecated 
	public void setExcludedJournalEntryProvider(
			ISqlEntityRepository<JournalEntryKey, ExcludedJournalEntry> excludedJournalEntryProvider) {
		this.excludedJournalEntryProvider = excludedJournalEntryProvider;
	}

	@Deprecated 
	public ISqlEntityRepository<JournalEntryKey, InterfacedJournalEntry> getInterfacedJournalEntryProvider() {
		return interfacedJournalEntryProvider;
	}

	@Deprecated 
	public void setInterfacedJournalEntryProvider(
			ISqlEntityRepository<JournalEntryKey, InterfacedJournalEntry> interfacedJournalEntryProvider) {
		this.interfacedJournalEntryProvider = interfacedJournalEntryProvider;
	}

	@Deprecated 
	public IJournalMappingDocumentRepository getJournalMappingDocumentProvider() {
		return journalMappingDocumentProvider;
	}

	@Deprecated 
	public void setJournalMappingDocumentProvider(
			IJournalMappingDocumentRepository journalMappingDocumentProvider) {
		this.journalMappingDocumentProvider = journalMappingDocumentProvider;
	}

	@Deprecated 
	public IMappingItemRepository getMappingItemProvider() {
		return mappingItemProvider;
	}

	@Deprecated 
	public void setMappingItemProvider(IMappingItemRepository mappingItemProvider) {
		this.mappingItemProvider = mappingItemProvider;
	}

	@Deprecated 
	public ISourceMappingRepository getSourceMappingProvider() {
		return sourceMappingProvider;
	}

	@Deprecated 
	public void setSourceMappingProvider(ISourceMappingRepository sourceMappingProvider) {
		this.sourceMappingProvider = sourceMappingProvider;
	}

	@Deprecated 
	public ISqlEntityRepository<DataEntityKey, ClassDataMappingSetup> getClassDataMappingSetupProvider() {
		return classDataMappingSetupProvider;
	}

	@Deprecated 
	public void setClassDataMappingSetupProvider(
			ISqlEntityRepository<DataEntityKey, ClassDataMappingSetup> classDataMappingSetupProvider) {
		this.classDataMappingSetupProvider = classDataMappingSetupProvider;
	}

    @Deprecated
    public DataFilterRepository getDataFilterProvider() {
        return dataFilterProvider;
    }
    
    @Deprecated
    public void setDataFilterProvider(DataFilterRepository dataFilterProvider) {
        this.dataFilterProvider = dataFilterProvider;
    }

	public Dictionary<String, SqlBuilder> getQueryCollector() {
		return queryCollector;
	}

    public List<MappingItem> getProcessingMappingItems() {
        return processingMappingItems;
    }
    
	/**
	 * The name must be non-null and non-empty, and it is compared without regard to case against
	 * each known name in turn. For example, "DATASET" returns the parameters' data set and
	 * "daytime" returns their target daytime, while an unknown name such as "targetTag" throws
	 * UnsupportedOperationException with the text Parameter "targetTag" is not supported.
	 */
	@Override
	public Object getLocal(String name) throws Exception {
		Guard.ensureArgumentIsNotNullOrEmpty("name", name);

		if (ContextParameterNames.DataSet.equalsIgnoreCase(name)) {
			return this.getParameters().getDataSet();
		} else if (ContextParameterNames.Daytime.equalsIgnoreCase(name)) {
			return this.getParameters().getTargetDaytime();
		} else if (ContextParameterNames.DocumentCreationOption.equalsIgnoreCase(name)) {
			return this.getParameters().getDocumentCreationOption();
		} else if (ContextParameterNames.Period.equalsIgnoreCase(name)) {
            return this.getParameters().getPeriod();
		} else if (ContextParameterNames.UseDocumentKey.equalsIgnoreCase(name)) {
			return this.getParameters().getUseDocumentKey();
		} else if (ContextParameterNames.UseJournalMappingSetupID.equalsIgnoreCase(name)) {
			return this.getParameters().getUseJournalMappingSetupID();
		} else if (ContextParameterNames.UserID.equalsIgnoreCase(name)) {
			return this.getParameters().getUserID();
        } else if (ContextParameterNames.Accrual.equalsIgnoreCase(name)) {
            return this.getParameters().getAccrual();
		} else if (ContextParameterNames.TargetContractID.equalsIgnoreCase(name)) {
			return this.getTargetContractID();
		} else if (ContextParameterNames.TargetContractGroupID.equalsIgnoreCase(name)) {
			return this.getTargetContractGroupID();
		}

		throw new UnsupportedOperationException(String.format("Parameter \"%s\" is not supported.", name));
	}

	/**
	 * Returns null when no logger has been set, and otherwise the logger's underlying writer.
	 */
	@Override
	public IRevenueLogWriter getLogWriter() {
		return logger == null ? null : this.logger.getUnderlyingWriter();
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * runSteps passes in the same connection that its repositories were created with.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public FlushOption getJournalEntryFlushOption() {
		return journalEntryFlushOption;
	}

	public void setJournalEntryFlushOption(FlushOption journalEntryFlushOption) {
		this.journalEntryFlushOption = journalEntryFlushOption;
	}

    public String getAccrual() {
        return accrual;
    }

    public void setAccrual(String accrual) {
        this.accrual = accrual;
    }
  
}
