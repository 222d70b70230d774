// Stand-in for the database vendor's JDBC driver internals (connections, statements), written for this project's tests and example.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.XAConnection;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

import org.h2.jdbcx.JdbcDataSource;

/** Connections are proxies over H2 connections; calls of the stand-in procedures are run in Java. */
public final class StandIn
{
  private static final Set<String> PROCS =
    Set.of("jms_enqueue", "jms_enqueue_adt", "jms_enqueue_array", "jms_write_lob");
  private static final Pattern CALL = Pattern.compile("^\\s*begin\\s+(\\w+)\\s*\\(", Pattern.CASE_INSENSITIVE);
  private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=>\\s*\\?");
  private static final Set<String> DRIVERS = Set.of("jdbc:oracle:thin", "jdbc:oracle:oci");
  private static final int LOGON_DENIED = 1017;
  private static final Set<String> ready = new HashSet<>();

  private StandIn()
  {
  }

  /** jdbc:oracle:<driver>:@<db> with driver thin or oci -> the H2 URL of <db>, or null for other URLs. */
  public static String h2Url(String url)
  {
    int at = url == null ? -1 : url.indexOf(":@");
    if (at < 0 || !DRIVERS.contains(url.substring(0, at)))
      return null;
    return "jdbc:h2:mem:" + url.substring(at + 2).replaceAll("\\W", "_") + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
  }

  public static OracleConnection connect(String url, String user) throws SQLException
  {
    String h2 = checkLogon(url, user);
    return wrap(open(h2), url, user, h2);
  }

  /** An XAConnection whose XAResource is H2's own and whose getConnection() is a stand-in connection. */
  public static XAConnection xaConnect(String url, String user) throws SQLException
  {
    String h2 = checkLogon(url, user);
    open(h2).close();
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL(h2);
    ds.setUser("SA");
    ds.setPassword("");
    XAConnection xa = ds.getXAConnection();
    InvocationHandler h = (p, m, a) ->
      m.getName().equals("getConnection") ? wrap(xa.getConnection(), url, user, h2) : call(p, xa, m, a);
    return (XAConnection)Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class<?>[] {XAConnection.class}, h);
  }

  private static String checkLogon(String url, String user) throws SQLException
  {
    String h2 = h2Url(url);
    if (h2 == null)
      throw new SQLException("invalid URL: " + url, "08001");
    if (user == null || user.isEmpty())
      throw new SQLException(LOGON_DENIED + ": no user name given; logon denied", "28000", LOGON_DENIED);
    return h2;
  }

  /** A new H2 connection (auto-commit on); creates the schema on first use of a database. */
  static Connection open(String h2url) throws SQLException
  {
    Properties p = new Properties();
    p.setProperty("user", "SA");
    p.setProperty("password", "");
    Connection c = org.h2.Driver.load().connect(h2url, p);
    synchronized (ready)
    {
      if (!ready.contains(h2url))
      {
        try (Statement s = c.createStatement())
        {
          s.execute("RUNSCRIPT FROM 'classpath:/aq_standin.sql'");
        }
        ready.add(h2url);
      }
    }
    return c;
  }

  private static Object call(Object proxy, Object target, Method m, Object[] a) throws Throwable
  {
    if (m.getName().equals("equals") && a.length == 1)
      return proxy == a[0];
    if (m.getName().equals("hashCode") && a == null)
      return System.identityHashCode(proxy);
    try
    {
      return m.invoke(target, a);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  private static OracleConnection wrap(Connection h2, String url, String user, String h2url)
  {
    String u = user == null ? null : user.toUpperCase();
    Hashtable<String, Class<?>> typeMap = new Hashtable<>();
    InvocationHandler h = (p, m, a) ->
    {
      switch (m.getName())
      {
        case "enqueue":
          StandInProcedures.enqueue((Connection)p, h2, h2url, (String)a[0], (AQEnqueueOptions)a[1], (AQMessage)a[2]);
          return null;
        case "getTypeMap":
          return typeMap;
        case "prepareCall":
          Matcher cm = CALL.matcher((String)a[0]);
          if (cm.find() && PROCS.contains(cm.group(1).toLowerCase()))
            return statement((Connection)p, h2, h2url, cm.group(1).toLowerCase(), (String)a[0]);
          break;
        case "getMetaData":
          DatabaseMetaData md = h2.getMetaData();
          InvocationHandler mh = (p2, m2, a2) ->
          {
            switch (m2.getName())
            {
              case "getURL": return url;
              case "getUserName": return u;
              // Version 19.0 is reported whatever the H2 engine is, where the real driver reports
              // the server it is connected to.
              case "getDatabaseMajorVersion": return 19;
              case "getDatabaseMinorVersion": return 0;
              default: return call(p2, md, m2, a2);
            }
          };
          return Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class}, mh);
        default:
      }
      return call(p, h2, m, a);
    };
    return (OracleConnection)Proxy.newProxyInstance(StandIn.class.getClassLoader(),
                                                    new Class<?>[] {OracleConnection.class}, h);
  }

  /** A callable statement recording binds by index; parameter names come from the text's "name => ?" pairs. */
  private static CallableStatement statement(Connection conn, Connection h2, String h2url, String proc, String text)
  {
    List<String> names = new ArrayList<>();
    Matcher pm = PARAM.matcher(text);
    while (pm.find())
      names.add(pm.group(1).toLowerCase());
    Map<Integer, Object> binds = new HashMap<>();
    Map<String, Object> outs = new HashMap<>();
    boolean[] closed = new boolean[1];
    InvocationHandler h = (p, m, a) ->
    {
      String n = m.getName();
      Class<?> rt = m.getReturnType();
      switch (n)
      {
        case "close": closed[0] = true; return null;
        case "equals": return p == a[0];
        case "hashCode": return System.identityHashCode(p);
        default:
      }
      if (closed[0])
        throw new SQLException("statement is closed", "HY010");
      if (n.startsWith("execute"))
      {
        Map<String, Object> in = new HashMap<>();
        for (int i = 0; i < names.size(); i++)
          in.put(names.get(i), binds.get(i + 1));
        outs.clear();
        StandInProcedures.run(proc, in, outs, conn, h2, h2url);
        if (rt == boolean.class)
          return false;
        return rt == int.class ? (Object)0 : rt == long.class ? (Object)0L : null;
      }
      boolean indexed = a != null && a.length > 0 && a[0] instanceof Integer;
      if (indexed && ((Integer)a[0] < 1 || (Integer)a[0] > names.size()))
        throw new SQLException("invalid parameter index " + a[0], "07009");
      if (n.startsWith("set") && indexed && a.length >= 2)
      {
        binds.put((Integer)a[0], n.equals("setNull") ? null : a[1]);
        return null;
      }
      // The out type given here is ignored; gets return the procedure's stored value as is, with
      // only int and long getters converting it, unlike the real driver, which converts by the
      // registered type.
      if (n.startsWith("registerOutParameter") && indexed)
        return null;
      if (n.startsWith("get") && indexed)
      {
        Object v = outs.get(names.get((Integer)a[0] - 1));
        if (n.equals("getORAData"))
          return v == null ? null : ((ORADataFactory)a[1]).create((Datum)v, v instanceof ARRAY ? Types.ARRAY : Types.STRUCT);
        if (rt == int.class)
          return v == null ? 0 : ((Number)v).intValue();
        if (rt == long.class)
          return v == null ? 0L : ((Number)v).longValue();
        return v;
      }
      // Binds or reads by parameter name, and each method not matched above, throw
      // SQLFeatureNotSupportedException, whereas the real driver's callable statements support
      // named parameters and the rest of the interface.
      throw new SQLFeatureNotSupportedException(n);
    };
    return (CallableStatement)Proxy.newProxyInstance(StandIn.class.getClassLoader(),
                                                     new Class<?>[] {OracleCallableStatement.class}, h);
  }
}
