/*
 * Renders a column comparison, turning a null value into IS NULL because "= NULL" never matches in
 * SQL.
 */
package co.selrania.android.orm.query.filter;

import java.util.List;

/**
 * The column equals the value; a null value matches NULL.
 */
public class EqualsFilter implements Filter {
    private final String mColumn;
    private final Object mValue;

    public EqualsFilter(String column, Object value) {
        mColumn = column;
        mValue = value;
    }

    @Override
    public String getSql(List<String> args) {
        if (mValue == null) {
            return mColumn + " IS NULL";
        }
        // The value is bound by its string form; for example, 42 is added as "42".
        args.add(String.valueOf(mValue));
        return mColumn + " = ?";
    }
}
