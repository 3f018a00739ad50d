/* Stand-in for LitePal's FluentQuery (org.litepal, not served): the query LitePal.where(...)
 * returns; order(...) sets the ORDER BY and find(...) runs it. */
package org.litepal;

import org.litepal.crud.TableHelper;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    private final String[] conditions;
    private String orderBy;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public FluentQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    /**
     * Returns the matching rows as new model objects; an empty list when nothing matches.
     */
    public <T> List<T> find(Class<T> modelClass) {
        return TableHelper.find(modelClass, clause(conditions), args(conditions), orderBy);
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
