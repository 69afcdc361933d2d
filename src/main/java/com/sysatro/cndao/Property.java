/*
 * Holds one column's metadata and builds WhereCondition objects that pair the property with an SQL
 * operator fragment and, except for isNotNull, a bound value.
 */
package com.sysatro.cndao;

import com.sysatro.cndao.query.WhereCondition;

/** One column of an entity, for building query conditions. */
public class Property {
    public final int ordinal;
    public final Class<?> type;
    public final String name;
    public final boolean primaryKey;
    public final String columnName;

    public Property(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        this.ordinal = ordinal;
        this.type = type;
        this.name = name;
        this.primaryKey = primaryKey;
        this.columnName = columnName;
    }

    public String getName() {
        return name;
    }

    public WhereCondition eq(Object value) {
        return new WhereCondition.PropertyCondition(this, "=?", value);
    }

    public WhereCondition notEq(Object value) {
        return new WhereCondition.PropertyCondition(this, "<>?", value);
    }

    /**
     * The value is passed unchanged, so wildcards such as % must already be in it.
     */
    public WhereCondition like(String value) {
        return new WhereCondition.PropertyCondition(this, " LIKE ?", value);
    }

    public WhereCondition lt(Object value) {
        return new WhereCondition.PropertyCondition(this, "<?", value);
    }

    /**
     * Takes no value, so the condition binds no parameter.
     */
    public WhereCondition isNotNull() {
        return new WhereCondition.PropertyCondition(this, " IS NOT NULL");
    }
}
