package com.ec.revn.util.sql.builder;

/**
 * Kind of an element: keywords get the renderer's keyword case, common text is written as is.
 */
public enum ElementType {
	Keyword,
	CommonText
}
