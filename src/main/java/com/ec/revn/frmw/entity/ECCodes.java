/*
 * Container holding several ECCode annotations in one runtime-retained array.
 */
package com.ec.revn.frmw.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ECCodes {
	ECCode [] value();
}
