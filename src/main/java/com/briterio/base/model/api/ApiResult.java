/*
 * Gson fills these fields by name, so each name is its JSON key.
 */
package com.briterio.base.model.api;

import java.util.List;

/** One page of a list the festival API gives: its items and where the page stands. */
public class ApiResult<T> {
    public List<T> data;
    public int current_page;
    public int last_page;
}
