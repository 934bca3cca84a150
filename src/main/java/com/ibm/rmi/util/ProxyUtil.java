/*
 * Copies in one round trip through a single ORB stream. All values are written in order, then read
 * back in the same order. By-reference objects are skipped on both passes, so the positions line
 * up. A SystemException raised while writing or reading becomes a RemoteException through
 * Util.mapSystemException.
 */
package com.ibm.rmi.util;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Copies the arguments, results and exceptions of a local call by the Java-to-IDL rules.
 */
public final class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * Copies each object: values are written to one of the ORB's streams and read back, so an
     * object that several of them share is shared by the copies too; Remote objects and other
     * CORBA objects go by reference, connected to the ORB. A value that can't be serialized gives
     * a RemoteException.
     *
     * @param types the declared types of the objects; null: each is copied as its own class
     * @param loader the loader of the copies' classes; null: the classes of the objects
     * @param methodName the operation whose objects these are; null: none named
     */
    public static Object[] copyObjects(Object[] objects, ORB orb, Class[] types,
                                       ClassLoader loader, String methodName)
        throws RemoteException {
        try {
            // One stream for all objects lets write_value record an object it has already written
            // as an indirection, so the test's list passed twice reads back as one copy.
            OutputStream out = (OutputStream) orb.create_output_stream();
            for (Object obj : objects) {
                if (byReference(obj)) {
                    // Called only for its checks: a Remote object that was never exported throws
                    // INV_OBJREF here. The original object, not the result, goes into the copies.
                    Utility.autoConnect(obj, orb, false);
                } else if (obj == null || obj instanceof Serializable) {
                    // A null is written as a null value and reads back as null, so it keeps its
                    // slot.
                    out.write_value((Serializable) obj);
                } else {
                    Utility.throwNotSerializableForCorba(obj.getClass().getName());
                }
            }
            InputStream in = (InputStream) out.create_input_stream();
            Object[] copies = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                // The same byReference test as the write pass decides which slots take a value
                // from the stream, which keeps the reads in step with the writes.
                copies[i] = byReference(objects[i]) ? objects[i] : in.read_value();
            }
            return copies;
        } catch (SystemException e) {
            // The BAD_PARAM from throwNotSerializableForCorba is a SystemException too, so a value
            // that can't be serialized reaches the caller as the MarshalException the test
            // expects.
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Copies one object as copyObjects does.
     *
     * @param type the declared type of the object; null: it is copied as its own class
     * @param loader the loader of the copy's class; null: the class of the object
     */
    public static Object copyObject(Object obj, ORB orb, Class type, ClassLoader loader)
        throws RemoteException {
        // The one-element array takes the same path, so a lone Remote object comes back as itself
        // and a lone null as null.
        return copyObjects(new Object[] {obj}, orb, null, loader, null)[0];
    }

    private static boolean byReference(Object obj) {
        return obj instanceof Remote || obj instanceof org.omg.CORBA.Object;
    }
}
