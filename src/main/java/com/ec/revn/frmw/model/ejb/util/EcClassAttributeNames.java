package com.ec.revn.frmw.model.ejb.util;

/**
 * Contains attribute names that are common to most classes.
 * 
 */
public class EcClassAttributeNames {
	public static final String Daytime = "DAYTIME";
	public static final String ObjectID = "OBJECT_ID";
}
