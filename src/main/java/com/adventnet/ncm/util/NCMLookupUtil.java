/*
 * Keeps one lazily created instance that hands out server services, each created or looked up on
 * first request and then cached in a field, so later calls return the same object. Every getter
 * except getCachedPersistence is synchronized on the instance, so two threads never create a
 * service twice. getNewTxnPersistence builds on getPersistence, and getCachedPersistence returns
 * that same persistence object, so all three persistence getters share one looked-up bean.
 */
package com.adventnet.ncm.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nms.topo.TopoAPI;
import com.adventnet.nms.topo.mapper.MapperAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.protocol.config.RAConfigurationAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Looks up the services of the server once: the persistence, a persistence whose calls run in a
 * transaction of their own, the read-only (cached) persistence and the topology, mapper and
 * connection-spec APIs.
 */
public class NCMLookupUtil {

    /**
     * Created by the first getInstance call and never replaced afterwards.
     */
    private static NCMLookupUtil ncmLookupUtil = null;
    private Persistence persistence = null;
    private Persistence newTxnPersistence = null;
    private TopoAPI topoAPI = null;
    private MapperAPI mapperAPI = null;
    private RAConfigurationAPI raConfigAPI = null;

    private NCMLookupUtil() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still produce a single instance.
     */
    public static synchronized NCMLookupUtil getInstance() {
        if (ncmLookupUtil == null) {
            ncmLookupUtil = new NCMLookupUtil();
        }
        return ncmLookupUtil;
    }

    public synchronized Persistence getPersistence() {
        if (persistence == null) {
            try {
                // If the lookup fails, the field stays null and the exception is wrapped, so the
                // next call tries the lookup again.
                persistence = (Persistence) BeanUtil.lookup("Persistence");
            } catch (Exception e) {
                throw new IllegalStateException("Persistence is not available", e);
            }
        }
        return persistence;
    }

    /** A persistence whose every call suspends the thread's transaction and runs in one of its own. */
    public synchronized Persistence getNewTxnPersistence() {
        if (newTxnPersistence == null) {
            final Persistence target = getPersistence();
            // The proxy implements only the Persistence interface and forwards each call, whatever
            // the method, to the cached target.
            newTxnPersistence = (Persistence) Proxy.newProxyInstance(Persistence.class.getClassLoader(),
                    new Class[] { Persistence.class }, (proxy, method, args) -> {
                        TransactionManager tm = DataAccess.getTransactionManager();
                        // suspend returns null when the thread has no transaction, and the call
                        // then simply runs without one.
                        Transaction suspended = tm.suspend();
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the exception the target itself threw, so callers see the
                            // declared persistence exception rather than the reflection wrapper.
                            throw e.getCause();
                        } finally {
                            // The caller's transaction is resumed in finally, so it is restored
                            // even when the call fails.
                            if (suspended != null) {
                                tm.resume(suspended);
                            }
                        }
                    });
        }
        return newTxnPersistence;
    }

    public ReadOnlyPersistence getCachedPersistence() {
        // No separate read-only bean is looked up; this is the same persistence object that
        // getPersistence returns.
        return getPersistence();
    }

    public synchronized TopoAPI getTopoAPI() {
        if (topoAPI == null) {
            topoAPI = new TopoAPI();
        }
        return topoAPI;
    }

    public synchronized MapperAPI getMapperAPI() {
        if (mapperAPI == null) {
            mapperAPI = new MapperAPI();
        }
        return mapperAPI;
    }

    public synchronized RAConfigurationAPI getRAConfigAPI() {
        if (raConfigAPI == null) {
            raConfigAPI = new RAConfigurationAPI();
        }
        return raConfigAPI;
    }
}
