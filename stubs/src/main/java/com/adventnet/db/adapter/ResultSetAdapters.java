// Part of the persistence layer's replacement: makes a driver's ResultSet a ResultSetAdapter. Its
// metadata reports a user-defined type of PostgreSQL's string category (such as citext), which the
// driver reports as OTHER, as VARCHAR, as it reports the built-in text types.
package com.adventnet.db.adapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResultSetAdapters
{
    private ResultSetAdapters()
    {
    }

    /** Whether each user-defined type name is of PostgreSQL's string category. */
    private static final Map<String, Boolean> STRING_TYPES = new ConcurrentHashMap<>();

    public static ResultSetAdapter of(ResultSet resultSet, String dbType, boolean rangeHandled)
    {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getDBType":
                    return dbType;
                case "isRangeHandled":
                    return rangeHandled;
                case "getMetaData":
                    return metaData(resultSet);
                default:
                    break;
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(resultSet, args);
            }
            return invoke(method, resultSet, args);
        };
        return (ResultSetAdapter) Proxy.newProxyInstance(ResultSetAdapter.class.getClassLoader(), new Class<?>[] { ResultSetAdapter.class }, handler);
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable
    {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static ResultSetMetaData metaData(ResultSet resultSet) throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        return (ResultSetMetaData) Proxy.newProxyInstance(ResultSetAdapter.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, (proxy, method, args) -> {
            Object result = invoke(method, metaData, args);
            if (method.getName().equals("getColumnType") && Integer.valueOf(Types.OTHER).equals(result)
                    && isStringType(resultSet, metaData.getColumnTypeName((Integer) args[0]))) {
                return Types.VARCHAR;
            }
            return result;
        });
    }

    private static boolean isStringType(ResultSet resultSet, String typeName) throws SQLException
    {
        Boolean isString = STRING_TYPES.get(typeName);
        if (isString == null) {
            try (PreparedStatement ps = resultSet.getStatement().getConnection().prepareStatement("SELECT typcategory FROM pg_type WHERE typname = ?")) {
                ps.setString(1, typeName);
                try (ResultSet rs = ps.executeQuery()) {
                    isString = rs.next() && "S".equals(rs.getString(1));
                }
            }
            STRING_TYPES.put(typeName, isString);
        }
        return isString;
    }
}
