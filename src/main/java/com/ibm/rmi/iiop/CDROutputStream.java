/*
 * Writes on the served encapsulation stream and adds writeAnyOpt, which turns any Java object into
 * a CORBA any. create_input_stream hands back a CDRReader over the bytes written so far.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;
import com.sun.corba.ee.spi.orb.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;

/**
 * The ORB's CDR output stream, on the served ORB's encapsulation stream. Its input stream is a
 * CDRReader.
 */
public class CDROutputStream extends EncapsOutputStream {

    public CDROutputStream(ORB orb) {
        super(orb);
    }

    /**
     * Writes obj as an any: null, an object reference or a value.
     */
    public void writeAnyOpt(Object obj) {
        // Replaces an exported Remote servant by its Tie's object reference and connects stubs; a
        // Remote object that was never exported throws INV_OBJREF here.
        Object connected = Utility.autoConnect(obj, orb(), false);
        Any a = orb().create_any();
        if (connected == null) {
            // null becomes an any that has only the abstract-interface TypeCode and no value.
            a.type(TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface));
        } else if (connected instanceof org.omg.CORBA.Object) {
            a.insert_Object((org.omg.CORBA.Object) connected);
        } else if (connected instanceof Serializable) {
            a.insert_Value((Serializable) connected);
        } else {
            // This always throws BAD_PARAM with the NOT_SERIALIZABLE minor code, so write_any
            // below is not reached.
            Utility.throwNotSerializableForCorba(obj.getClass().getName());
        }
        write_any(a);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        byte[] data = toByteArray();
        // The reader is given the bytes written up to this call and this stream's GIOP version, so
        // they are decoded the way they were encoded.
        return new CDRReader(orb(), data, data.length, getGIOPVersion());
    }
}
