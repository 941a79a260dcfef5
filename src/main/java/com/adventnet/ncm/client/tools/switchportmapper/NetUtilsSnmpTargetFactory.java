/*
 * Keeps a single shared pool of NetUtilsSnmpTarget objects. getSnmpTarget reuses a free target, or
 * creates one when none is free, and marks it In Use. returnSnmpTarget marks a target Not in Use
 * and puts it back on the free list. Every pool method is synchronized, the static ones on the
 * class and the others on the single instance. The log helpers write only at FINEST.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.snmp.beans.SnmpTarget;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out SNMP targets and takes them back for reuse.
 */
public class NetUtilsSnmpTargetFactory {

    private static final Logger LOGGER = Logger.getLogger(NetUtilsSnmpTargetFactory.class.getName());

    private static final String IN_USE = "In Use";

    private static final String NOT_IN_USE = "Not in Use";

    private static NetUtilsSnmpTargetFactory instance;

    /**
     * Free targets in return order; only targets that were handed back are held here.
     */
    private final LinkedList<NetUtilsSnmpTarget> freeTargets = new LinkedList<NetUtilsSnmpTarget>();

    public static synchronized NetUtilsSnmpTargetFactory getInstance() {
        if (instance == null) {
            instance = new NetUtilsSnmpTargetFactory();
        }
        return instance;
    }

    public synchronized NetUtilsSnmpTarget getSnmpTarget() {
        // Taken from the front while returns go to the back, so the target that has been free
        // longest is reused first.
        NetUtilsSnmpTarget target = freeTargets.isEmpty() ? new NetUtilsSnmpTarget() : freeTargets.removeFirst();
        target.setStatus(IN_USE);
        return target;
    }

    /** Only targets of this pool are kept for reuse; a target already returned is not kept twice. */
    public synchronized void returnSnmpTarget(SnmpTarget target) {
        // contains scans the whole list, so each return costs time in proportion to the number of
        // free targets.
        if (target instanceof NetUtilsSnmpTarget && !freeTargets.contains(target)) {
            ((NetUtilsSnmpTarget) target).setStatus(NOT_IN_USE);
            freeTargets.add((NetUtilsSnmpTarget) target);
        }
    }

    public static void log(String msg) {
        LOGGER.log(Level.FINEST, msg);
    }

    public static void log(String msg, Object[] args) {
        LOGGER.log(Level.FINEST, msg, args);
    }
}
