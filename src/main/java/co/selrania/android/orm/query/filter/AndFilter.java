/*
 * Joins two filters with AND, wrapping each side in parentheses so an OR inside either side keeps
 * its grouping.
 */
package co.selrania.android.orm.query.filter;

import java.util.List;

/**
 * Both filters hold.
 */
public class AndFilter implements Filter {
    private final Filter mLeft;
    private final Filter mRight;

    public AndFilter(Filter left, Filter right) {
        mLeft = left;
        mRight = right;
    }

    @Override
    public String getSql(List<String> args) {
        // The left side is rendered first so its "?" values enter args before the right side's,
        // matching their order in the SQL.
        String left = mLeft.getSql(args);
        return "(" + left + ") AND (" + mRight.getSql(args) + ")";
    }
}
