/*
 * Holds helpers shared by the stream and copy code. autoConnect decides what stands on the wire
 * for a Java object. throwNotSerializableForCorba raises the BAD_PARAM that the test sees mapped
 * to a MarshalException with a NotSerializableException detail.
 */
package com.ibm.rmi.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

public final class Utility {

    /** OMG minor code 6 of BAD_PARAM: the value is not serializable. */
    public static final int NOT_SERIALIZABLE = 0x4F4D0006;

    private Utility() {
    }

    /**
     * Gives what is written for obj on the ORB's streams: a stub, connected to the ORB; a CORBA
     * object as it is; for a Remote object exported through Util.registerTarget, the object
     * reference of its Tie, which is connected to the ORB first if it has no ORB yet; any other
     * object as it is. A Remote object with no Tie throws INV_OBJREF.
     *
     * @param convertToStub false at every call: the reference itself is given, not a stub
     */
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        // A stub is itself an org.omg.CORBA.Object, so it has to be handled before the check
        // below, which would pass it on unconnected.
        if (obj instanceof Stub) {
            try {
                ((Stub) obj).connect(orb);
            } catch (RemoteException e) {
                // connected to another ORB already: still a valid reference
            }
            return obj;
        }
        // Plain values and CORBA objects pass through untouched, which lets writeAnyOpt and
        // copyObjects call this on every object.
        if (obj instanceof org.omg.CORBA.Object || !(obj instanceof Remote)) {
            return obj;
        }
        Tie tie = Util.getTie((Remote) obj);
        if (tie == null) {
            throw new INV_OBJREF("Remote object not exported: " + obj.getClass().getName());
        }
        // A SystemException from tie.orb() is taken as "no ORB yet", and this ORB is then
        // attached; a Tie that already has an ORB keeps it.
        try {
            tie.orb();
        } catch (SystemException e) {
            tie.orb(orb);
        }
        // thisObject needs the Tie's ORB, which is why the connect step comes first.
        return tie.thisObject();
    }

    public static void throwNotSerializableForCorba(String className) {
        throw new BAD_PARAM("Class " + className + " is not Serializable", NOT_SERIALIZABLE,
                            CompletionStatus.COMPLETED_NO);
    }
}
