/*
 * Adds one public mutable flag to the standard portable ServantObject; it starts false, so copies
 * are made unless a caller sets it.
 */
package com.ibm.CORBA.iiop;

/**
 * The servant object of the proxy invocation in progress on a thread. While its typeMismatch is
 * set, UtilDelegateImpl makes no local copies for that invocation.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
    public boolean typeMismatch = false;
}
