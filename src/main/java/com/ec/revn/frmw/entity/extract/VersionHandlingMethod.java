/*
 * Ways a data filter treats object versions. The annotation ties each getCode value to the
 * DATA_FILTER_VERSION_RULE code type.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.ECCodeReference;
import com.ec.revn.frmw.entity.IHaveCode;

@ECCodeReference(codeType = "DATA_FILTER_VERSION_RULE")
public enum VersionHandlingMethod implements IHaveCode {
	All("ALL"),
	Latest("LATEST"),
	Earliest("EARLIEST"),
	InRange("IN_RANGE"),
	ExistsWhen("EXISTS_WHEN"),;

	String code;

	VersionHandlingMethod(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
