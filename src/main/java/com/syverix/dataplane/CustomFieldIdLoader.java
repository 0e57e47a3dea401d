/*
 * Looks up the numeric id of a custom field name in artstatecfid whenever the cache backed by this
 * ValueLoader misses. It uses the connection that the current thread has bound through
 * bindConnection, so a lookup inside an open transaction sees that transaction's rows. Without a
 * bound connection, it opens a default connection and closes it afterwards. A missing row and an
 * SQL error are both reported by throwing AppCacheMissException. Callers bind before the cache
 * lookup and unbind in a finally block.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.cache.AppCacheMissException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFieldIdLoader implements ValueLoader
{
    private static final Logger log = LoggerFactory.getLogger(CustomFieldIdLoader.class);

    private ArsenaleConnectionFactory connectionFactory;

    public CustomFieldIdLoader(ArsenaleConnectionFactory cf)
    {
        connectionFactory = cf;
    }

    @Override
    @Nonnull
    public Object load(String key)
    {
        // Only a connection opened here is tracked for closing; a bound connection belongs to its
        // caller.
        PooledConnection ownedPc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The value may be in a transaction.  Prefer using a connection that is already bound (i.e. not null)
            // if this is the case; otherwise create a new one, which is closed afterwards.

            PooledConnection pc = currentConnection.get();

            if (pc == null) {
                ownedPc = connectionFactory.getDefaultConnection();
                pc = ownedPc;
            }

            ps = pc.prepareStatement("SELECT id FROM [artstatecfid] WHERE fieldname = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            } else {
                // Signals that there is no saved value
                throw new AppCacheMissException();
            }

        } catch (SQLException e) {
            // An SQL failure is logged without the exception and then treated exactly like an
            // absent key.
            log.error("Could not query custom field ID for \"" + key + "\" from artstatecfid (this is normal if no Dataplane index is present)");
            throw new AppCacheMissException();

        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            // ownedPc is null when a bound connection was used, so the caller's connection stays
            // open.
            AppUtil.optionallyCloseConnectionEatExceptions(ownedPc);
        }
    }

    /**
     * Bindings are per thread, so concurrent loaders each see their own connection. Pooled threads
     * keep a stale binding unless unbindConnection is called.
     */
    private static ThreadLocal<PooledConnection> currentConnection = new ThreadLocal<PooledConnection>();

    public static void bindConnection(PooledConnection pc)
    {
        currentConnection.set(pc);
    }

    public static void unbindConnection()
    {
        currentConnection.remove();
    }
}
