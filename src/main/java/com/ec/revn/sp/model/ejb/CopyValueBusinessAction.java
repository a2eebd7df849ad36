package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.frmw.entity.ecClass.AttributeValue;
import com.ec.revn.frmw.entity.ecClass.RawClassData;
import com.ec.revn.frmw.model.ejb.util.BusinessActionBase;
import com.ec.revn.frmw.model.ejb.util.BusinessActionErrorMessageCollector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Copy one field value into another.
 *
 * This class takes four parameters :
 *
 * 1. "watchingField.1" - name of the field which has to be checked
 *
 * 2. "triggerValue.1" - the value upon which the copy will occur. Multiple
 * trigger values can be specified by separating them with ;
 *
 * 3. "sourceField.1" - the field from which the value will be copied
 *
 * 4. "targetField.1" - the field to which the value will be copied
 *
 * <p>
 * Example :
 * <code>
 * watchingField.1=CONT001
 * triggerValue.1=SPOT
 * sourceField.1=CONT002
 * targetField.1=CONT001_2
 *</code>
 */
public class CopyValueBusinessAction extends BusinessActionBase {

	protected static final Logger log = Logger.getLogger(CopyValueBusinessAction.class);

	@Override
	protected void execute(Connection conn, UserEventResponse response, BusinessActionErrorMessageCollector errorCollector) throws Exception {
		List<Config> resolvedConfigs = getConfigs();

		// The configurations are resolved before the items are read.
		List<RawClassData> dataItems = getItems(conn, errorCollector);
		for (RawClassData item : dataItems) {
			// Every configuration is tried on every item. When two share a target field, the later
			// one wins.
			for (Config c : resolvedConfigs) {
				if (c.shouldCopy(item)) {
					doCopy(item, c);
				}
			}
		}
	}

	private void doCopy(RawClassData item, Config c) {
		AttributeValue val = item.getAttributeValue(c.sourceField);
		// A null source value is written as an empty string.
		updateItemAttribute(item.getId(), c.targetField, val.getValue()==null ? "" : val.getValue().toString());
	}

	private List<Config> getConfigs() {
		Map<String, String> watchingFields = findConfigArguments("watchingField\\.+");
		Map<String, String> triggerValues = findConfigArguments("triggerValue\\.+");
		Map<String, String> sourceFields = findConfigArguments("sourceField\\.+");
		Map<String, String> targetFields = findConfigArguments("targetField\\.+");

		List<Config> resolvedConfigs = new ArrayList<Config>(watchingFields.size());

		for (String name : watchingFields.keySet()) {
			// The suffix pairs the four arguments: "watchingField.1" gives "1", which is used for
			// triggerValue.1, sourceField.1 and targetField.1.
			String index = name.substring("watchingField.".length());
			String triggerValue = triggerValues.get("triggerValue." + index);
			// A watching field without a matching triggerValue makes split throw. "SPOT;TERM"
			// gives ["SPOT", "TERM"].
			List<String> triggerValueList = Arrays.asList(triggerValue.split(";"));
			String sourceField = sourceFields.get("sourceField." + index);
			String targetField = targetFields.get("targetField." + index);
			resolvedConfigs.add(new Config(watchingFields.get(name), triggerValueList, sourceField, targetField));
		}
		return resolvedConfigs;
	}
	
	class Config {
		String watchingField;
		List<String> triggerValues;
		String sourceField; 
		String targetField;

		public Config(String watchingField, List<String> triggerValues, String sourceField, String targetField) {
			this.watchingField = watchingField;
			this.triggerValues = triggerValues;
			this.sourceField = sourceField;
			this.targetField = targetField;
		}

		boolean shouldCopy(RawClassData item) {
			// Exact, case-sensitive string match. A null watched value never matches.
			AttributeValue watched = item.getAttributeValue(watchingField);
			return watched.getValue() != null && triggerValues.contains(watched.getValue().toString());
		}
	}
}
