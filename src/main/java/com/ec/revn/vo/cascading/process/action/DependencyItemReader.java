/*
 * Maps one dependency-query row to a DependencyItem. TYPE_NO becomes a DependencyType, which is
 * Unknown outside 1 to 4. OBJECT_ID and OBJECT_CODE form a STREAM_ITEM reference, paired with the
 * parsed CALC_METHOD.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.util.sql.RecordReader;
import com.ec.revn.vo.core.model.StreamItemCalculationMethod;

import java.sql.ResultSet;

public class DependencyItemReader implements RecordReader {

	public Object readRow(ResultSet resultSet) throws Exception {
		int typeNum = resultSet.getInt("TYPE_NO");
		DependencyType type = DependencyType.fromInt(typeNum);
		String objectId = resultSet.getString("OBJECT_ID");
		String objectCode = resultSet.getString("OBJECT_CODE");
		String calcMethod = resultSet.getString("CALC_METHOD");
		
		return new DependencyItem(new ECObjectReference("STREAM_ITEM", objectId, objectCode), StreamItemCalculationMethod.parse(calcMethod) , type);
	}

}
