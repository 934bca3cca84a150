/*
 * Asks the singleton ORB from the no-argument ORB.init() for a primitive TypeCode. TCKind.from_int
 * rejects a value outside the enumeration with BAD_PARAM.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

/**
 * TypeCodes of the ORB, as the served ORB makes them.
 */
public final class TypeCodeImpl {

    private TypeCodeImpl() {
    }

    /**
     * The TypeCode of the given TCKind value.
     */
    public static TypeCode get_primitive_tc(int kind) {
        return org.omg.CORBA.ORB.init().get_primitive_tc(TCKind.from_int(kind));
    }
}
