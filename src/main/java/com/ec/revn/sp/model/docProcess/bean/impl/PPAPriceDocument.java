/*
 * Member-less subclass of PPADocument with only an implicit no-argument constructor.
 */
package com.ec.revn.sp.model.docProcess.bean.impl;

public class PPAPriceDocument extends PPADocument
{
}
