/*
 * Exercises the delegate through the public Util facade. It uses two ORBs of the project's class
 * that differ only in NoLocalCopies, plus a throwaway class Gen that exists only under a temporary
 * codebase. Shared state is static and set once in startOrbs. Tests that export servants unexport
 * them in finally blocks, and tests that change a system property or the per-thread servant object
 * reset it, so the tests don't depend on their order.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.CDRReader;

import java.io.File;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.tools.ToolProvider;
import javax.transaction.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.PortableServer.POAHelper;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

/**
 * The jobs of the delegate, called through javax.rmi.CORBA.Util as RMI-IIOP code calls them, on
 * the project's ORB.
 */
public class UtilDelegateImplTest {

    public interface Hello extends Remote {
        String hi(String name) throws RemoteException;
    }

    /** Remote, and also a value: equal instances are still distinct servants. */
    public static class HelloImpl implements Hello, Serializable {
        public String hi(String name) {
            return "hi " + name;
        }

        /**
         * Every HelloImpl equals every other, so whatever tells servants apart must go by
         * identity.
         */
        public boolean equals(Object o) {
            return o instanceof HelloImpl;
        }

        public int hashCode() {
            return 1;
        }
    }

    /**
     * Never connected to an ORB, so asking it for its delegate raises BAD_OPERATION, which isLocal
     * has to map.
     */
    static class UnconnectedStub extends Stub {
        public String[] _ids() {
            return new String[0];
        }
    }

    /**
     * Passes values by copy; its root POA is activated so exported servants can be called.
     */
    private static com.ibm.rmi.corba.ORB orb;
    /**
     * Same class initialised with NoLocalCopies=true, used only to test doPassByReference; its POA
     * is never activated.
     */
    private static com.ibm.rmi.corba.ORB noCopiesOrb;
    /**
     * File URL of the temp directory holding Gen.class; File.toURI ends it in a slash because the
     * directory exists, so URLClassLoader treats it as a directory.
     */
    private static String codebase;

    @BeforeClass
    public static void startOrbs() throws Exception {
        // Class.forName initialises Util here, so a failure to create its delegate shows in setup
        // rather than inside the first test.
        Class.forName("javax.rmi.CORBA.Util");
        // The cast holds only if org.omg.CORBA.ORBClass names the project's ORB when the tests
        // run; otherwise setup fails with ClassCastException.
        orb = (com.ibm.rmi.corba.ORB) ORB.init(new String[0], null);
        POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
        Properties props = new Properties();
        props.setProperty("com.ibm.CORBA.NoLocalCopies", "true");
        // A second ORB.init with properties gives a separate instance, whose set_parameters reads
        // the flag.
        noCopiesOrb = (com.ibm.rmi.corba.ORB) ORB.init(new String[0], props);

        // Gen is compiled into a fresh directory on no class path, so only a loader given that
        // directory can find it. This needs a JDK: on a runtime without a compiler
        // getSystemJavaCompiler gives null and setup fails.
        File dir = Files.createTempDirectory("codebase").toFile();
        File source = new File(dir, "Gen.java");
        Files.writeString(source.toPath(), "public class Gen {}");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath());
        codebase = dir.toURI().toString();
    }

    @AfterClass
    public static void stopOrbs() {
        orb.destroy();
        noCopiesOrb.destroy();
    }

    /**
     * Exports target the way the example does. The caller must unexport it afterwards, or the
     * servant stays registered for later tests.
     */
    private static Tie export(Remote target) {
        Tie tie = com.sun.corba.ee.spi.orb.ORB.getPresentationManager().getTie();
        Util.registerTarget(tie, target);
        return tie;
    }

    private static KeepAlive keepAlive() {
        // Finds the KeepAlive thread among all live threads by type, since nothing else gives a
        // handle on it; null when none runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof KeepAlive && t.isAlive()) {
                return (KeepAlive) t;
            }
        }
        return null;
    }

    @Test
    public void mapSystemExceptionGivesTheRemoteExceptionOfItsKind() {
        // Each row pairs a system exception with the RemoteException class the mapping must give;
        // the loop also requires the original exception as the detail.
        Object[][] cases = {
            {new COMM_FAILURE(), MarshalException.class},
            {new INV_OBJREF(), NoSuchObjectException.class},
            {new OBJECT_NOT_EXIST(), NoSuchObjectException.class},
            {new NO_PERMISSION(), AccessException.class},
            {new MARSHAL(-1, CompletionStatus.COMPLETED_YES), MarshalException.class},
            {new TRANSACTION_REQUIRED(), TransactionRequiredException.class},
            {new TRANSACTION_ROLLEDBACK(), TransactionRolledbackException.class},
            {new INVALID_TRANSACTION(), InvalidTransactionException.class},
            {new BAD_PARAM(6, CompletionStatus.COMPLETED_NO), MarshalException.class},
            {new NO_IMPLEMENT(), RemoteException.class}};
        for (Object[] c : cases) {
            RemoteException r = Util.mapSystemException((SystemException) c[0]);
            assertEquals(c[1], r.getClass());
            assertSame(c[0], r.detail);
        }
        // The message starts with the exception name, the minor code in hex (-1 shows as
        // 0xffffffff) and the completion status as a word.
        assertTrue(Util.mapSystemException(new MARSHAL(-1, CompletionStatus.COMPLETED_YES))
                   .getMessage().startsWith("CORBA MARSHAL 0xffffffff Yes"));
    }

    @Test
    public void aValueThatIsNotSerializableIsMappedToNotSerializableException() {
        try {
            // A plain Object is neither Remote nor Serializable, so writing it raises BAD_PARAM
            // with the NOT_SERIALIZABLE minor code.
            Util.writeAny(orb.create_output_stream(), new Object());
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(0x4F4D0006, e.minor);
            RemoteException r = Util.mapSystemException(e);
            assertEquals(MarshalException.class, r.getClass());
            assertTrue(r.detail instanceof NotSerializableException);
        }
    }

    @Test
    public void mapSystemExceptionUnwrapsAnUnknownException() {
        // The mapping goes by the throwable inside the UnknownException. An Error gives
        // ServerError, a RemoteException gives ServerException, another checked Exception gives
        // UnexpectedException and any other Throwable a plain RemoteException. A RuntimeException
        // is rethrown as itself.
        assertEquals(ServerError.class,
                     Util.mapSystemException(new UnknownException(new Error())).getClass());
        assertEquals(ServerException.class,
                     Util.mapSystemException(new UnknownException(new RemoteException())).getClass());
        assertEquals(UnexpectedException.class,
                     Util.mapSystemException(new UnknownException(new Exception())).getClass());
        assertEquals(RemoteException.class,
                     Util.mapSystemException(new UnknownException(new Throwable())).getClass());
        IllegalStateException runtime = new IllegalStateException();
        try {
            Util.mapSystemException(new UnknownException(runtime));
            fail();
        } catch (IllegalStateException e) {
            assertSame(runtime, e);
        }
    }

    @Test
    public void aSubclassMapsWhatTheDelegateDoesNot() {
        // mapSystemExceptionExtra is the hook a subclass overrides; it receives the formatted
        // message along with the exception.
        UtilDelegateImpl extra = new UtilDelegateImpl() {
            protected RemoteException mapSystemExceptionExtra(String message, SystemException ex) {
                if (ex instanceof NO_MEMORY) {
                    return new RemoteException("extra " + message, new Exception());
                }
                // The test still expects NO_RESOURCES to come out as a plain RemoteException even
                // though this hook would throw for it.
                throw new IllegalStateException();
            }
        };
        RemoteException r = extra.mapSystemException(new NO_MEMORY());
        // The first 28 characters are "extra " and the formatted message: "CORBA", the name, minor
        // 0 as 0x0 and completion "No"; anything after is not checked.
        assertEquals("extra CORBA NO_MEMORY 0x0 No", r.getMessage().substring(0, 28));
        assertTrue(r.detail instanceof NO_MEMORY);
        assertEquals(RemoteException.class, extra.mapSystemException(new NO_RESOURCES()).getClass());
    }

    @Test
    public void wrapExceptionWrapsEachKindOfThrowable() {
        assertEquals(ServerError.class, Util.wrapException(new Error()).getClass());
        assertEquals(ServerException.class, Util.wrapException(new RemoteException()).getClass());
        // INV_OBJREF is a system exception, so wrapping it goes through the same mapping as
        // mapSystemException.
        assertEquals(NoSuchObjectException.class, Util.wrapException(new INV_OBJREF()).getClass());
        RemoteException r = Util.wrapException(new Exception("checked"));
        assertEquals(UnexpectedException.class, r.getClass());
        // A checked exception's message is its toString: class name, colon, message.
        assertEquals("java.lang.Exception: checked", r.getMessage());
        IllegalStateException runtime = new IllegalStateException();
        try {
            Util.wrapException(runtime);
            fail();
        } catch (IllegalStateException e) {
            assertSame(runtime, e);
        }
    }

    @Test
    public void writeAnyAndReadAnyGiveTheSameWireOnEitherKindOfStream() {
        OutputStream ours = orb.create_output_stream();
        EncapsOutputStream plain = new EncapsOutputStream(orb);
        // Writes the same two items to the project's stream and to a plain encapsulation stream;
        // the byte arrays must match, so the project's stream adds nothing on the wire.
        for (OutputStream out : new OutputStream[] {ours, plain}) {
            Util.writeAny(out, new int[] {1, 2});
            Util.writeAny(out, null);
        }
        assertArrayEquals(plain.toByteArray(), ((EncapsOutputStream) ours).toByteArray());
        for (OutputStream out : new OutputStream[] {ours, plain}) {
            org.omg.CORBA.portable.InputStream in = out.create_input_stream();
            // out == ours pairs each stream with whether its reader should be a CDRReader: true
            // only for the project's stream.
            assertEquals(out == ours, in instanceof CDRReader);
            assertArrayEquals(new int[] {1, 2}, (int[]) Util.readAny(in));
            assertNull(Util.readAny(in));
        }
    }

    @Test
    public void writeRemoteObjectWritesTheReferenceOfAnExportedObject() throws Exception {
        HelloImpl hello = new HelloImpl();
        export(hello);
        try {
            OutputStream out = orb.create_output_stream();
            // Three writes in order. The exported servant goes as a remote object, then as an
            // abstract interface, which still sends a reference. An unexported HelloImpl, being
            // Serializable, goes as a value.
            Util.writeRemoteObject(out, hello);
            Util.writeAbstractObject(out, hello);
            Util.writeAbstractObject(out, new HelloImpl());
            InputStream in = (InputStream) out.create_input_stream();
            // The reference read back narrows to a stub whose call reaches the servant through the
            // ORB.
            Hello stub = (Hello) PortableRemoteObject.narrow(in.read_Object(), Hello.class);
            assertEquals("hi Ann", stub.hi("Ann"));
            assertTrue(in.read_abstract_interface() instanceof org.omg.CORBA.Object);
            assertEquals(HelloImpl.class, in.read_abstract_interface().getClass());
        } finally {
            Util.unexportObject(hello);
        }
        try {
            // A HelloImpl that was never exported has no Tie, so writing it as a remote object
            // raises INV_OBJREF.
            Util.writeRemoteObject(orb.create_output_stream(), new HelloImpl());
            fail();
        } catch (INV_OBJREF e) {
            // never exported
        }
    }

    @Test
    public void exportedServantsAreKeptByIdentityWithTheKeepAliveThreadRunning() throws Exception {
        HelloImpl hello = new HelloImpl();
        Tie tie = export(hello);
        assertSame(tie, Util.getTie(hello));
        assertSame(hello, tie.getTarget());
        // An equal but distinct HelloImpl has no Tie, which shows the registry goes by identity.
        assertNull(Util.getTie(new HelloImpl()));
        KeepAlive keepAlive = keepAlive();
        assertFalse(keepAlive.isDaemon());

        Util.unexportObject(hello);
        assertNull(Util.getTie(hello));
        // Unexporting the only servant is expected to end KeepAlive, so join waits up to 5000 ms,
        // 5 seconds, before the liveness check.
        keepAlive.join(5000);
        assertFalse(keepAlive.isAlive());
        try {
            // A second unexport of the same servant is an error, not a no-op.
            Util.unexportObject(hello);
            fail();
        } catch (NoSuchObjectException e) {
            // no longer exported
        }
    }

    @Test
    public void createValueHandlerGivesTheRmiValueHandler() {
        // Java-to-IDL gives String the boxed wide-string repository id.
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0",
                     Util.createValueHandler().getRMIRepositoryID(String.class));
    }

    @Test
    public void getCodebaseGivesTheClassAnnotationOnceComputed() throws Exception {
        // The null parent means Gen is found only through the codebase URL, so RMI annotates it
        // with that URL.
        Class gen = new URLClassLoader(new java.net.URL[] {new java.net.URL(codebase)}, null)
            .loadClass("Gen");
        String annotation = Util.getCodebase(gen);
        assertEquals(codebase, annotation);
        // assertSame needs the very same String on the second call, so the annotation must be kept
        // rather than built again.
        assertSame(annotation, Util.getCodebase(gen));
        // A boot class has no annotation, and a null class gives null rather than throwing.
        assertNull(Util.getCodebase(String.class));
        assertNull(Util.getCodebase(null));
    }

    @Test
    public void loadClassTriesTheCallersLoaderThenTheCodebaseThenTheGivenLoader()
        throws Exception {
        ClassLoader given = new URLClassLoader(new java.net.URL[] {new java.net.URL(codebase)}, null);
        // HelloImpl is visible to the test's own loader, so it is found there before the codebase
        // or the given loader is tried.
        assertSame(HelloImpl.class, Util.loadClass(HelloImpl.class.getName(), codebase, given));
        // Gen is not visible to the caller, and while useCodebaseOnly is true the codebase is
        // skipped, so the given loader supplies it.
        assertSame(given, Util.loadClass("Gen", codebase, given).getClassLoader());
        try {
            Util.loadClass("Gen", codebase, null);
            fail();
        } catch (ClassNotFoundException e) {
            // the codebase is not used unless useCodebaseOnly is false
        }
        // With useCodebaseOnly false the codebase loader from ClassCache is tried before the given
        // one. Its cached loader gives the same Class again even without a given loader.
        System.setProperty("java.rmi.server.useCodebaseOnly", "false");
        try {
            Class gen = Util.loadClass("Gen", codebase, given);
            assertNotSame(given, gen.getClassLoader());
            assertSame(gen, Util.loadClass("Gen", codebase, null));
        } finally {
            // Clearing restores the default of true, which JDKBridge reads afresh on each call.
            System.clearProperty("java.rmi.server.useCodebaseOnly");
        }
    }

    @Test
    public void isLocalTellsAStubsLocalityAndMapsASystemException() throws Exception {
        HelloImpl hello = new HelloImpl();
        Tie tie = export(hello);
        // The Tie needs an ORB before thisObject can make a reference; the stub narrowed from it
        // lives in this process, so isLocal is true.
        tie.orb(orb);
        try {
            Stub stub = (Stub) PortableRemoteObject.narrow(tie.thisObject(), Hello.class);
            assertTrue(Util.isLocal(stub));
        } finally {
            Util.unexportObject(hello);
        }
        try {
            // The stub's BAD_OPERATION must come back as a RemoteException that keeps it as the
            // detail.
            Util.isLocal(new UnconnectedStub());
            fail();
        } catch (RemoteException e) {
            assertTrue(e.detail instanceof BAD_OPERATION);
        }
    }

    @Test
    public void copyObjectsCopiesValuesKeepingSharingAndPassesRemoteObjects() throws Exception {
        ArrayList list = new ArrayList(Arrays.asList("a"));
        HelloImpl hello = new HelloImpl();
        export(hello);
        try {
            // The list is passed twice, so both slots must hold one shared copy. The exported
            // servant passes by reference, and null stays null.
            Object[] copies = Util.copyObjects(new Object[] {list, list, hello, null}, orb);
            assertEquals(list, copies[0]);
            assertNotSame(list, copies[0]);
            assertSame(copies[0], copies[1]);
            assertSame(hello, copies[2]);
            assertNull(copies[3]);
            assertEquals(list, Util.copyObject(list, orb));
        } finally {
            Util.unexportObject(hello);
        }
        try {
            // Not exported, so INV_OBJREF is raised and mapped to NoSuchObjectException.
            Util.copyObject(new HelloImpl(), orb);
            fail();
        } catch (NoSuchObjectException e) {
            // a Remote object that is not exported
        }
        try {
            // Not Serializable, so the BAD_PARAM comes back as a MarshalException with a
            // NotSerializableException detail.
            Util.copyObject(new Object(), orb);
            fail();
        } catch (MarshalException e) {
            assertTrue(e.detail instanceof NotSerializableException);
        }
    }

    @Test
    public void copiesAreSkippedWhileTheProxyServantHasATypeMismatch() throws Exception {
        ServantObject so = new ServantObject();
        so.typeMismatch = true;
        // Set on this thread only. While typeMismatch is true the very same array and element come
        // back uncopied.
        orb.setProxyServantInvoke(so);
        try {
            Object[] objects = {new ArrayList()};
            assertSame(objects, Util.copyObjects(objects, orb));
            assertSame(objects[0], Util.copyObject(objects[0], orb));
        } finally {
            // Reset so that later tests running on this thread copy again.
            orb.setProxyServantInvoke(null);
        }
        try {
            // With the servant object cleared, a copy needs an ORB, and a null one fails with
            // NullPointerException even for a String.
            Util.copyObject("x", null);
            fail();
        } catch (NullPointerException e) {
            // an ORB is needed
        }
    }

    @Test
    public void doPassByReferenceFollowsTheOrbsNoLocalCopies() {
        assertTrue(UtilDelegateImpl.doPassByReference("x", noCopiesOrb));
        assertFalse(UtilDelegateImpl.doPassByReference("x", orb));
        // The singleton from ORB.init() has no NoLocalCopies setting to read, and the test expects
        // false for it.
        assertFalse(UtilDelegateImpl.doPassByReference("x", ORB.init()));
    }
}
