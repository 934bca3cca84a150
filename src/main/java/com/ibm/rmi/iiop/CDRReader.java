/*
 * Reads encapsulated CDR with the GIOP version the writer used, and adds readAnyOpt as the
 * counterpart of CDROutputStream.writeAnyOpt.
 */
package com.ibm.rmi.iiop;

import com.sun.corba.ee.impl.encoding.EncapsInputStream;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;

/**
 * The ORB's CDR input stream, on the served ORB's encapsulation stream.
 */
public class CDRReader extends EncapsInputStream {

    public CDRReader(org.omg.CORBA.ORB orb, byte[] data, int size, GIOPVersion version) {
        super(orb, data, size, version);
    }

    /**
     * Reads an any written by writeAnyOpt or write_any: an object reference comes back as the
     * object, anything else as its value.
     */
    public Object readAnyOpt() {
        Any a = read_any();
        // Only a tk_objref any holds a reference. Every other kind, including the
        // abstract-interface kind written for null, goes through extract_Value.
        if (a.type().kind().value() == TCKind._tk_objref) {
            return a.extract_Object();
        }
        return a.extract_Value();
    }
}
