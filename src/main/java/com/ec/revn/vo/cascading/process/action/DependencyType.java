/*
 * Kinds of dependency a row can report. fromInt maps codes 1 to 4 and gives Unknown for any other
 * number.
 */
package com.ec.revn.vo.cascading.process.action;

public enum DependencyType{
	ReferencesOrThis,
	BeingReferenced,
	This,
	Unknown;
	
	public static DependencyType fromInt(int i){
		switch(i){
			case 1: return BeingReferenced;
			case 2: return BeingReferenced;
			case 3: return This;
			case 4: return ReferencesOrThis;
			default:
				return Unknown;
		}
	}
}
