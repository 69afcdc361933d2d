/*
 * Collects conditions, ordering and a limit for one DAO's table, and turns them into SQL with
 * positional parameters. Each build method starts a fresh value list, appends the WHERE clause
 * while gathering condition values in placeholder order, then turns them into strings for the
 * query object. The builder keeps its state, so building twice gives the same clauses, while
 * cnList and cnCount build when called, so later changes do not reach a chain step already made.
 */
package com.sysatro.cndao.query;

import android.util.Log;

import com.sysatro.chain.Chain;
import com.sysatro.cndao.AbstractDao;
import com.sysatro.cndao.DaoException;
import com.sysatro.cndao.Property;
import com.sysatro.cndao.internal.CnChains;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds a query of one DAO's table (shaped like greenDAO's QueryBuilder). */
public class QueryBuilder<T> {
    /** Log the SQL of each built query. */
    public static boolean LOG_SQL;
    /** Log the parameter values of each built query. */
    public static boolean LOG_VALUES;

    private static final String TAG = "cnDao";

    private final AbstractDao<T, ?> dao;
    private final List<WhereCondition> wheres = new ArrayList<>();
    private final StringBuilder orderBy = new StringBuilder();
    private Integer limit;

    public QueryBuilder(AbstractDao<T, ?> dao) {
        this.dao = dao;
    }

    /** Adds conditions that all must hold (with the earlier ones). */
    public QueryBuilder<T> where(WhereCondition cond, WhereCondition... condMore) {
        wheres.add(cond);
        // condMore may be empty; each condition becomes its own AND term in appendWhere.
        wheres.addAll(Arrays.asList(condMore));
        return this;
    }

    /** Adds one condition: any of the given ones holds. */
    public QueryBuilder<T> whereOr(WhereCondition cond1, WhereCondition cond2, WhereCondition... condMore) {
        WhereCondition[] all = new WhereCondition[condMore.length + 2];
        all[0] = cond1;
        all[1] = cond2;
        System.arraycopy(condMore, 0, all, 2, condMore.length);
        // Combined wraps these in parentheses, so the OR stays grouped when joined with other
        // terms: whereOr(a, b) after where(c) gives WHERE c AND (a OR b).
        wheres.add(new WhereCondition.Combined(" OR ", all));
        return this;
    }

    public QueryBuilder<T> orderAsc(Property... properties) {
        return order(" ASC", properties);
    }

    public QueryBuilder<T> orderDesc(Property... properties) {
        return order(" DESC", properties);
    }

    private QueryBuilder<T> order(String direction, Property... properties) {
        for (Property property : properties) {
            // The first property opens the clause, and later ones, even from later calls, follow
            // after a comma: orderAsc(a) then orderDesc(b) gives ORDER BY T."a" ASC,T."b" DESC.
            orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ",")
                    .append("T.\"").append(property.columnName).append('"').append(direction);
        }
        return this;
    }

    public QueryBuilder<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    private String appendWhere(StringBuilder sql, String tableAlias, List<Object> values) {
        for (int i = 0; i < wheres.size(); i++) {
            // Values are collected right after each condition's SQL, so the parameters stay in
            // step with the placeholders.
            sql.append(i == 0 ? " WHERE " : " AND ");
            wheres.get(i).appendTo(sql, tableAlias);
            wheres.get(i).appendValuesTo(values);
        }
        return sql.toString();
    }

    private String[] args(String sql, List<Object> values) {
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            // Each value becomes its toString; PropertyCondition has already turned booleans into
            // 1 or 0.
            args[i] = values.get(i) == null ? null : values.get(i).toString();
        }
        if (LOG_SQL) Log.d(TAG, "Built SQL: " + sql);
        if (LOG_VALUES) Log.d(TAG, "Values: " + values);
        return args;
    }

    public Query<T> build() {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder(dao.getSelectSql());
        appendWhere(sql, "T", values);
        sql.append(orderBy);
        if (limit != null) {
            // The limit is the last parameter, after all WHERE values, matching its place at the
            // end of the SQL.
            sql.append(" LIMIT ?");
            values.add(limit);
        }
        String text = sql.toString();
        return new Query<>(dao, text, args(text, values));
    }

    public CountQuery<T> buildCount() {
        List<Object> values = new ArrayList<>();
        String sql = appendWhere(new StringBuilder("SELECT COUNT(*) FROM \"").append(dao.getTablename()).append("\" T"), "T", values);
        return new CountQuery<>(dao, sql, args(sql, values));
    }

    /** Deletes the matching rows; ordering and limit do not apply. */
    public DeleteQuery<T> buildDelete() {
        List<Object> values = new ArrayList<>();
        String table = '"' + dao.getTablename() + '"';
        // DELETE takes no table alias here, so conditions prefix their columns with the quoted
        // table name instead of T.
        String sql = appendWhere(new StringBuilder("DELETE FROM ").append(table), table, values);
        return new DeleteQuery<>(dao, sql, args(sql, values));
    }

    public List<T> list() {
        return build().list();
    }

    public T unique() {
        return build().unique();
    }

    public long count() {
        return buildCount().count();
    }

    /** The query as a chain step; its input is not used. */
    public Chain<Object, List<T>> cnList() {
        return CnChains.list(build());
    }

    public Chain<Object, Long> cnCount() {
        CountQuery<T> query = buildCount();
        // The count query is built once here; each run of the step counts again with the same SQL
        // and arguments.
        return CnChains.of((Object ignored) -> query.count());
    }

    static DaoException notUnique(int count) {
        return new DaoException("Expected unique result, but count was " + count);
    }
}
