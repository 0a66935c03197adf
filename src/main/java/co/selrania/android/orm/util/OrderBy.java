/*
 * Pairs a column with a direction and renders them as SQL text through toString, using the enum
 * constant's name as the keyword.
 */
package co.selrania.android.orm.util;

/**
 * One term of an ORDER BY clause.
 */
public class OrderBy {
    private final String mColumn;
    private final Order mOrder;

    private OrderBy(String column, Order order) {
        mColumn = column;
        mOrder = order;
    }

    public static OrderBy create(String column, Order order) {
        return new OrderBy(column, order);
    }

    /** For example "name ASC". */
    @Override
    public String toString() {
        // A null order throws here, because name() is called on it.
        return mColumn + " " + mOrder.name();
    }
}
