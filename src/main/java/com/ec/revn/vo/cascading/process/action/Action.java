/*
 * One step of a cascade run; subclasses act on the passed context.
 */
package com.ec.revn.vo.cascading.process.action;

import com.ec.revn.vo.cascading.CascadeProcessContext;

public abstract class Action {
	public abstract void run(CascadeProcessContext context);
}
