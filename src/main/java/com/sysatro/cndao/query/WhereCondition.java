/*
 * Models the pieces of a WHERE clause as a tree. Each condition writes its SQL with placeholders
 * and, separately, its values in the same left-to-right order, so a builder can append both in one
 * pass and keep them aligned. Combined nests conditions in parentheses with a joiner, and
 * PropertyCondition is a leaf holding one column and an operator.
 */
package com.sysatro.cndao.query;

import com.sysatro.cndao.Property;

import java.util.List;

/** A piece of a WHERE clause; values go in as parameters. */
public abstract class WhereCondition {

    /** Appends the SQL of this condition; columns are prefixed with tableAlias. */
    public abstract void appendTo(StringBuilder builder, String tableAlias);

    public abstract void appendValuesTo(List<Object> values);

    /** This condition and the other one. */
    public WhereCondition and(WhereCondition other) {
        // The nesting keeps this pair grouped even inside an OR.
        return new Combined(" AND ", this, other);
    }

    static class Combined extends WhereCondition {
        private final String joiner;
        private final WhereCondition[] conditions;

        Combined(String joiner, WhereCondition... conditions) {
            this.joiner = joiner;
            this.conditions = conditions;
        }

        @Override
        public void appendTo(StringBuilder builder, String tableAlias) {
            builder.append('(');
            for (int i = 0; i < conditions.length; i++) {
                // Three conditions joined by " OR " give (a OR b OR c); a single condition is only
                // put in parentheses.
                if (i > 0) builder.append(joiner);
                conditions[i].appendTo(builder, tableAlias);
            }
            builder.append(')');
        }

        @Override
        public void appendValuesTo(List<Object> values) {
            for (WhereCondition condition : conditions) condition.appendValuesTo(values);
        }
    }

    /** The column of a property followed by an operator, e.g. "=?" with its value. */
    public static class PropertyCondition extends WhereCondition {
        public final Property property;
        public final String op;
        private final Object[] values;

        public PropertyCondition(Property property, String op) {
            // For an operator that needs no value; it adds no parameters.
            this(property, op, new Object[0]);
        }

        public PropertyCondition(Property property, String op, Object value) {
            this(property, op, new Object[]{value});
        }

        /**
         * Each value fills one placeholder in op, in order.
         */
        public PropertyCondition(Property property, String op, Object[] values) {
            this.property = property;
            this.op = op;
            this.values = values;
        }

        @Override
        public void appendTo(StringBuilder builder, String tableAlias) {
            builder.append(tableAlias).append(".\"").append(property.columnName).append('"').append(op);
        }

        @Override
        public void appendValuesTo(List<Object> out) {
            for (Object value : values) {
                if (value instanceof Boolean) {
                    // SQLite has no boolean type and the arguments become strings, so true and
                    // false go in as 1 and 0.
                    out.add((Boolean) value ? 1 : 0);
                } else {
                    out.add(value);
                }
            }
        }
    }
}
