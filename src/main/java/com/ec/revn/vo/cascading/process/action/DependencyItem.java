/*
 * Holds one dependent stream item from a query row, together with its calculation method and
 * dependency type. None of these change after construction, and the provider switches on type and
 * method to choose actions.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;
import com.ec.revn.vo.core.model.StreamItemCalculationMethod;

public class DependencyItem {
	private ECObjectReference streamItemRef;
	private DependencyType type;
	private StreamItemCalculationMethod calculationMethod;
	
	public DependencyItem(ECObjectReference streamItemRef, StreamItemCalculationMethod calculationMethod, DependencyType type){
		this.streamItemRef = streamItemRef;
		this.calculationMethod = calculationMethod;
		this.type = type;
	}
	
	public ECObjectReference getStreamItemRef() {
		return streamItemRef;
	}
	public DependencyType getType() {
		return type;
	}

	public StreamItemCalculationMethod getCalculationMethod(){
		return calculationMethod;
	}
	
	/**
	 * Renders as "Dependency of type <type> from SI <ref>(<method>)", with no space before the
	 * parenthesis.
	 */
	public String toString(){		
		StringBuffer sb = new StringBuffer();	
		sb.append("Dependency");
		sb.append(" of type ");
		sb.append(type);
		sb.append(" from SI ");
		sb.append(streamItemRef);
		sb.append("(");
		sb.append(calculationMethod);
		sb.append(")");		
		return sb.toString();		
	}
}
