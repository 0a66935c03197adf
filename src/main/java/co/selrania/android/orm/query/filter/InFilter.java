/*
 * Renders column IN (...) with one "?" per value, adding each value's string form to args in list
 * order.
 */
package co.selrania.android.orm.query.filter;

import java.util.List;

/**
 * The column equals one of the values; an empty list matches nothing.
 */
public class InFilter implements Filter {
    private final String mColumn;
    private final List<?> mValues;

    public InFilter(String column, List<?> values) {
        mColumn = column;
        mValues = values;
    }

    @Override
    public String getSql(List<String> args) {
        StringBuilder sql = new StringBuilder(mColumn).append(" IN (");
        // For values [3, 7] this builds "col IN (?,?)" and adds "3" then "7"; an empty list yields
        // "col IN ()" and adds nothing.
        for (int i = 0; i < mValues.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(mValues.get(i)));
        }
        return sql.append(")").toString();
    }
}
