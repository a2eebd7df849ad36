/*
 * Wraps the outcome of a repository get as a list that may hold zero, one or many items;
 * getFirstInResult gives the first item, or null when there is none.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.util.Guard;

import java.util.ArrayList;
import java.util.List;

public class GetActionResult<T> {
    private List<T> result;

    public GetActionResult() {
        this.result = new ArrayList<>();
    }

    public GetActionResult(T result) {
        Guard.ensureArgumentIsNotNull("result", result);
        this.result = new ArrayList<>();
        this.result.add(result);
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes by either side are shared.
     */
    public GetActionResult(List<T> result) {
        Guard.ensureArgumentIsNotNull("result", result);
        this.result = result;
    }

    public List<T> getResult() {
        return result;
    }

    /**
     * Returns null for an empty result, such as one built with the no-argument constructor.
     */
    public T getFirstInResult() {
        if (getResult().size() == 0) {
            return null;
        }
        return getResult().get(0);
    }

}
