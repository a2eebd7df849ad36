package com.ec.revn.vo.services;

import com.ec.revn.frmw.entity.ecClass.ECObjectReference;

import java.util.Date;

/**
 * Custom stream item service implementation are hold here.
 */
public interface IStreamItemService {
	/**
	 * Index the calculation method.
	 * 
	 * @param siReference
	 *			reference to stream item identification
	 * @param version
	 *			version of the stream item
	 */
	void indexFormula(ECObjectReference siReference, Date version);
}
