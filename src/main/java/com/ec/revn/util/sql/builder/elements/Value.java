/*
 * Base for literal values; each subclass gets element type CommonText here.
 */
package com.ec.revn.util.sql.builder.elements;

import com.ec.revn.util.sql.builder.Element;
import com.ec.revn.util.sql.builder.ElementType;

public abstract class Value extends Element {

	protected Value() {
		super(ElementType.CommonText);
	}

}
