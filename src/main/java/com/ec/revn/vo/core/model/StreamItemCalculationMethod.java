/*
 * Lists the calculation methods a stream item can use, each tied to a fixed short code that
 * getCode returns. parse turns such a code back into a constant through the framework Codes
 * helper.
 */
package com.ec.revn.vo.core.model;

import com.ec.revn.frmw.entity.Codes;
import com.ec.revn.frmw.entity.IHaveCode;

public enum StreamItemCalculationMethod implements IHaveCode {

	Constant("CO"),
	ExceptionalSplitKey("EK"),
	Formula("FO"),
	Interfaced("IP"),
	Overwritten("OW"),
	SplitKey("SK"),
	ReversedByFinancialTransactions("SP");

	// --- Attributen --------------------------------------------------------------------------------------------------

	private String code;

	// --- Constructoren -----------------------------------------------------------------------------------------------

	private StreamItemCalculationMethod(String code) {

		this.code = code;
	}

	// --- Getters en setters ------------------------------------------------------------------------------------------

	@Override
	public String getCode() {

		return this.code;
	}

	// --- Hulp functies -----------------------------------------------------------------------------------------------

	public static StreamItemCalculationMethod parse(String code) {

		// Delegates the lookup to Codes.parse with this enum class; what is returned for an
		// unknown or null code depends on that helper.
		return Codes.parse(StreamItemCalculationMethod.class, code);
	}

}
