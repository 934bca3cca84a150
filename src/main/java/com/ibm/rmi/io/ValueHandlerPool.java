/*
 * Each call goes straight to ORBUtility, so no handlers are kept here.
 */
package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

import com.sun.corba.ee.impl.misc.ORBUtility;

/**
 * The RMI value handlers of the ORB: the served ORB's.
 */
public final class ValueHandlerPool {

    private ValueHandlerPool() {
    }

    public static ValueHandler createValueHandler() {
        return ORBUtility.createValueHandler();
    }
}
