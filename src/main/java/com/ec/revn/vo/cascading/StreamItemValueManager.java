/*
 * Holds stream item values loaded for one daytime and serves them to formula evaluation. Callers
 * register ids with require and then call retrieveAll, which fetches all pending ids in one batch
 * from the repository for the daytime's period type. Each result is indexed by both object id and
 * object code, and get only answers for values loaded this way. Modified values are written back
 * through the repository chosen by the value's own period type, using the user id given at
 * construction.
 */
package com.ec.revn.vo.cascading;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.util.Guard;
import com.ec.revn.util.exceptions.NotImplementedException;
import com.ec.revn.vo.cascading.provider.IStreamItemValueRepository;
import com.ec.revn.vo.core.model.Daytime;
import com.ec.revn.vo.core.model.PeriodType;
import com.ec.revn.vo.core.model.StreamItemValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StreamItemValueManager implements IStreamItemValueCollection {
    /**
     * Ids registered by require and not yet fetched; they are cleared only after a successful
     * retrieveAll.
     */
    private List<String>                          pendingRead;
    private Map<String, StreamItemValue>          valuesAndId;
    private Map<String, StreamItemValue>          valuesAndCode;
    private Map<PeriodType, IStreamItemValueRepository> providers;
    private Daytime                               daytime;
    private String                                userId;

    public StreamItemValueManager(Daytime daytime, Map<PeriodType, IStreamItemValueRepository> providers, String userId) {
        this.userId = userId;
        Guard.ensureArgumentIsNotNull("daytime", daytime);
        Guard.ensureArgumentIsNotNull("providers", providers);

        this.daytime = daytime;
        this.valuesAndId = new HashMap<>(100);
        this.valuesAndCode = new HashMap<>(100);
        this.pendingRead = new LinkedList<>();
        // Copied into a new map, so later changes to the caller's map do not affect lookups here.
        this.providers = new LinkedHashMap<>();
        if (providers != null) {
            this.providers.putAll(providers);
        }
    }

    public void require(String streamItemId) {
        pendingRead.add(streamItemId);
    }

    public void retrieveAll() {
        try {
            // If no repository is registered for the daytime's period type, getProvider returns
            // null and the resulting exception is wrapped like any other failure. In that case
            // pendingRead is left intact.
            Collection<StreamItemValue> values = this.getProvider(this.daytime.getPeriodType()).getAll(this.pendingRead, this.daytime);
            for (StreamItemValue val : values) {
                // A later value with the same id or code replaces the earlier entry in that map.
                this.valuesAndId.put(val.getStreamItem().getObjectID(), val);
                this.valuesAndCode.put(val.getStreamItem().getObjectCode(), val);
            }
            this.pendingRead.clear();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to get all pending stream item values", e);
        }
    }

    @Override public StreamItemValue get(ECObjectReference si) {
        // The code takes precedence; the id is used only when the reference carries no code.
        StreamItemValue val = si.getObjectCode() != null ? this.valuesAndCode.get(si.getObjectCode()) : this.valuesAndId.get(si.getObjectID());
        if (val == null) {
            throw new IllegalStateException("Value of stream item '" + si + "' has not been loaded");
        }
        return val;
    }

    public SIDependencyTracker trackDependency(ECObjectReference siRef) {
        return new SIDependencyTracker(siRef, this);
    }

    public void onModified(StreamItemValue value) throws Exception {
        IStreamItemValueRepository repository = this.getProvider(value.getDaytime().getPeriodType());
        // The repository comes from the value's own period type, which may differ from the
        // manager's daytime.
        repository.updateValues(value, this.userId);
    }

    public void flush() throws Exception {
        throw new NotImplementedException();
    }
    
    public IStreamItemValueRepository getProvider(PeriodType periodType){
    	Guard.ensureArgumentIsNotNull("periodType", periodType);
    	// Returns null for a period type that has no registered repository.
    	return this.providers.get(periodType);
    }
}
