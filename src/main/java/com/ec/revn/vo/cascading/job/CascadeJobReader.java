/*
 * Base for sources of cascade jobs; each subclass supplies its jobs through readAll.
 */
package com.ec.revn.vo.cascading.job;

import java.util.List;

public abstract class CascadeJobReader {
    public abstract List<CascadeJob> readAll();
}
