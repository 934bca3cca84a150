package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Util;

import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The jobs of the delegate, called through javax.rmi.CORBA.Util as RMI-IIOP code calls them.
 */
public class UtilDelegateImplTest {

    @Test
    public void mapSystemExceptionGivesTheRemoteExceptionOfItsKind() {
        RemoteException r = Util.mapSystemException(
            new OBJECT_NOT_EXIST(0x4f4d0001, CompletionStatus.COMPLETED_MAYBE));
        assertEquals(NoSuchObjectException.class, r.getClass());
        assertTrue(r.getMessage().startsWith("CORBA OBJECT_NOT_EXIST 0x4f4d0001 Maybe"));
        assertTrue(r.detail instanceof OBJECT_NOT_EXIST);
    }
}
