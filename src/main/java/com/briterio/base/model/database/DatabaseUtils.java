/*
 * Turns a comma-separated tag list into a query filter: a parenthesised SQL condition with one
 * LIKE placeholder per slug, joined by OR or AND.
 */
package com.briterio.base.model.database;

import android.text.TextUtils;

import co.selrania.android.orm.query.filter.Filter;

import java.util.List;

public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * The filter on an entity's tag slugs (its filterableTags column) for a link's "filter" (slugs
     * separated by commas) and "mode" ("or" asks for any of the tags, anything else for all of them);
     * null when no tags are given.
     */
    public static Filter getTagsFilter(String tags, String mode) {
        if (TextUtils.isEmpty(tags)) {
            return null;
        }
        final String[] slugs = tags.split(",");
        final String operator = "or".equals(mode) ? " OR " : " AND ";
        // Example: tags "rock,pop" with mode "or" give "(filterableTags LIKE ? OR filterableTags
        // LIKE ?)" and add "%rock%" then "%pop%" to args, one argument per placeholder, in the
        // same order.
        return (List<String> args) -> {
            StringBuilder sql = new StringBuilder("(");
            for (int i = 0; i < slugs.length; i++) {
                sql.append(i == 0 ? "" : operator).append("filterableTags LIKE ?");
                args.add("%" + slugs[i] + "%");
            }
            return sql.append(")").toString();
        };
    }
}
