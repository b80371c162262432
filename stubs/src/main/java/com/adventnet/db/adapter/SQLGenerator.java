// Replacement for the persistence layer's SQL generator: SELECT SQL from a query object, and the
// WHERE part of a criteria. With a parameter list the values are bound as parameters ("?");
// without one they are written as escaped literals, for SQL run through a plain Statement.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;
import java.util.StringJoiner;

public class SQLGenerator
{
    public String getSQLForSelect(Query query) throws QueryConstructionException
    {
        return getSQLForSelect(query, null);
    }

    public String getSQLForSelect(Query query, List<Object> params) throws QueryConstructionException
    {
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Only select queries are supported: " + query);
        }
        SelectQuery select = (SelectQuery) query;
        if (select.getSelectColumns().isEmpty()) {
            throw new QueryConstructionException("No select columns in the query");
        }
        StringJoiner columns = new StringJoiner(", ");
        for (Column column : select.getSelectColumns()) {
            if ("*".equals(column.getColumnName())) {
                columns.add(quote(column.getTableAlias()) + ".*");
            } else {
                columns.add(column(column) + " AS " + quote(column.getColumnAlias()));
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ")
                .append(quote(select.getTableList().get(0).getTableName()));
        for (Join join : select.getJoins()) {
            sql.append(" INNER JOIN ").append(quote(join.getReferencedTableName())).append(" ON ")
                    .append(getSQLForCriteria(join.getCriteria(), params));
        }
        if (select.getCriteria() != null) {
            sql.append(" WHERE ").append(getSQLForCriteria(select.getCriteria(), params));
        }
        Range range = select.getRange();
        if (range != null) {
            if (range.getNumOfObjects() > 0) {
                sql.append(" LIMIT ").append(range.getNumOfObjects());
            }
            sql.append(" OFFSET ").append(range.getStartIndex());
        }
        return sql.toString();
    }

    public String getSQLForCriteria(Criteria criteria, List<Object> params) throws QueryConstructionException
    {
        StringJoiner and = new StringJoiner(" AND ");
        for (Criteria condition : criteria.getConditions()) {
            and.add(condition(condition, params));
        }
        return and.toString();
    }

    private String condition(Criteria condition, List<Object> params) throws QueryConstructionException
    {
        String column = column(condition.getColumn());
        Object value = condition.getValue();
        if (value instanceof DerivedColumn) {
            SelectQuery subQuery = ((DerivedColumn) value).getSubQuery();
            String operator = condition.getComparator() == QueryConstants.IN ? " IN (" : " = (";
            return column + operator + getSQLForSelect(subQuery, params) + ")";
        }
        if (condition.getComparator() == QueryConstants.IN) {
            Object[] values = (Object[]) value;
            if (values.length == 0) {
                return "1 = 0";
            }
            StringJoiner in = new StringJoiner(", ", column + " IN (", ")");
            for (Object element : values) {
                in.add(value(element, params));
            }
            return in.toString();
        }
        if (value == null) {
            return column + " IS NULL";
        }
        return column + " = " + value(value, params);
    }

    private String value(Object value, List<Object> params)
    {
        if (value instanceof Column) {
            return column((Column) value);
        }
        if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        }
        if (params != null) {
            params.add(value);
            return "?";
        }
        return literal(value);
    }

    /** A value as an SQL literal; text is quoted with its single quotes doubled. */
    public static String literal(Object value)
    {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static String column(Column column)
    {
        String name = quote(column.getTableAlias()) + "." + quote(column.getColumnName());
        return column.getFunction() == null ? name : column.getFunction() + "(" + name + ")";
    }

    /** An identifier in double quotes, so names keep their case. */
    public static String quote(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
