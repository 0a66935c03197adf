package co.selrania.android.orm.query.filter;

import java.util.List;

/**
 * A condition of a WHERE clause.
 */
public interface Filter {
    /**
     * @param args receives the values of the condition's "?" parameters, in order
     * @return the condition's SQL
     */
    String getSql(List<String> args);
}
