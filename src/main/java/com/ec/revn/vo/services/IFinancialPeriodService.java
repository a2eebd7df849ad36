package com.ec.revn.vo.services;

import java.util.Date;

/**
 * Does action on the financial period entities.
 */
public interface IFinancialPeriodService {
	/**
	 * Instantiates the missing periods.
	 *
	 * @param toDate
	 *			till what date
	 */
	public void instantiatePeriodsTill(Date toDate);
}
