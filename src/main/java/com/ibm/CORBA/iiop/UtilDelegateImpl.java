/*
 * Implements the javax.rmi.CORBA UtilDelegate for this ORB. It maps CORBA system exceptions to RMI
 * remote exceptions, writes and reads Anys and remote or abstract objects, loads classes, looks up
 * codebases and copies arguments for local calls. Exported servants are tracked in a static
 * identity map from target to Tie, with a static count under the class lock. The keep-alive thread
 * starts when the count goes from 0 to 1 and stops when it returns to 0. Each constructor call
 * stores the new instance statically, so the static doPassByReference can reach the overridable
 * passByReference.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.LoaderRetriever;
import com.ibm.rmi.util.LoaderRetrieverFactory;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.management.remote.rmi.RMIConnector;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilDelegateImpl implements UtilDelegate {

    /**
     * Passed as the class name to every trace and ffdc call below.
     */
    private static final String CLASS = UtilDelegateImpl.class.getName();

    /**
     * Non-null only between startKeepAliveThread and stopKeepAliveThread; both run under the
     * UtilDelegateImpl.class lock taken by the count methods.
     */
    private static KeepAlive keepAlive = null;

    /**
     * Maps each exported Remote target, by identity, to its Tie; every access synchronizes on
     * exportedServants.getLockObject(target), so registerTarget, unexportObject and getTie on one
     * target never interleave.
     */
    private static MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);

    /**
     * Rises only when registerTarget adds a map entry and falls only when unexportObject removes
     * one, so it tracks the number of exported targets; changed only under the class lock.
     */
    private static int exportedServantsCount = 0;

    /**
     * Keyed by Class; values are codebase strings, the NULL_VALUE sentinel, or FutureEntry
     * placeholders that getCodebase fills in.
     */
    private static final Cache codeBaseCache = CacheFactories.PLAIN.create(MapFactories.WEAK);

    /**
     * Sentinel stored in place of a null codebase so that a cached null can be told apart from a
     * missing entry; storedValueToValue compares it by identity.
     */
    private static final String NULL_VALUE = "NULL_VALUE";

    /**
     * A fresh anonymous class that no stub can have; used as the fallback value of
     * JMX_CLASSLOADER_HACK so the comparison in isLocal never matches when the field cannot be
     * read.
     */
    private static final Class JMX_CLASSLOADER_HACK_UNAVAILABLE = new Object() {}.getClass();

    /**
     * Reads the static field proxyStubClass of RMIConnector once, at class initialization, inside
     * a privileged action; isLocal returns false for stubs of exactly this class.
     */
    private static final Class JMX_CLASSLOADER_HACK = (Class)
            AccessController.doPrivileged(
                    new PrivilegedAction()
                    {
                        public Object run()
                        {
                           try {
                                // getDeclaredField finds the field whatever its access, and
                                // setAccessible lets f.get read it; the null argument works
                                // because the field is static.
                                Field f = RMIConnector.class.getDeclaredField("proxyStubClass");
                                f.setAccessible(true);

                                return f.get(null);
                            } catch (Exception ex) {
                                // Any failure, such as a missing field or denied access, is
                                // recorded and replaced by the sentinel class, so initialization
                                // never fails here.
                                Trc.ffdc(ex, CLASS, "static initializer");
                                return JMX_CLASSLOADER_HACK_UNAVAILABLE;
                            }
                        }
                    });

    
    /**
     * The most recently constructed instance is the one doPassByReference delegates to.
     */
    public UtilDelegateImpl() {
        utilDelegate = this;
    }
    
    /**
     * For an UnknownException the wrapped server-side throwable is unwrapped: Error becomes
     * ServerError, RemoteException becomes ServerException, RuntimeException is rethrown as is,
     * any other Exception becomes UnexpectedException, and anything else a plain RemoteException.
     * The RuntimeException test comes before the Exception test so unchecked exceptions reach the
     * caller unwrapped. Other system exceptions are mapped by type, with a message built from
     * their name, minor code and completion status.
     */
    public final RemoteException mapSystemException(SystemException ex) {
        if (ex instanceof UnknownException) {
            Throwable originalEx = ((UnknownException)ex).originalEx;
            if (originalEx instanceof Error)
                return new ServerError("Error occurred in server thread",
                                       (Error) originalEx);
            else if (originalEx instanceof RemoteException)
                return new ServerException(
                    "RemoteException occurred in server thread",
                    (RemoteException)originalEx);
            else if (originalEx instanceof RuntimeException) {
                // Resets the rethrown exception's stack trace to this point before throwing it.
                originalEx.fillInStackTrace();
                throw (RuntimeException) originalEx;
            } else if (originalEx instanceof Exception)
                return new UnexpectedException(
                    "Exception occurred in server thread",
                    (Exception) originalEx);
            return new RemoteException(
                "Throwable occurred in server thread", originalEx);
        } else {
            String name = ex.getClass().getName();
            // lastIndexOf gives -1 when there is no dot, so the whole name is kept;
            // org.omg.CORBA.MARSHAL becomes MARSHAL.
            String shortName = name.substring(name.lastIndexOf('.') + 1);
            // Minor 6 gives "6"; a negative minor such as -1 gives "ffffffff".
            String minor = Integer.toHexString(ex.minor);

            String completed = null;
            switch (ex.completed.value()) {
            case org.omg.CORBA.CompletionStatus._COMPLETED_YES:
                completed = "Yes";
                break;
            case org.omg.CORBA.CompletionStatus._COMPLETED_NO:
                completed = "No";
                break;
            default:
                completed = "Maybe";
            }
            // For example MARSHAL with minor 6 and COMPLETED_NO gives "CORBA MARSHAL 0x6 No".
            String message = "CORBA " + shortName + " 0x" + minor + " " + completed;

            if (ex instanceof COMM_FAILURE)
                return new MarshalException(message, ex);
            else if (ex instanceof INV_OBJREF) {
                // NoSuchObjectException takes only a message, so the CORBA exception is attached
                // afterwards through detail; the transaction exceptions below are handled the same
                // way.
                RemoteException x = new NoSuchObjectException(message);
                x.detail = ex;
                return x;
            } else if (ex instanceof NO_PERMISSION)
                return new AccessException(message, ex);
            else if (ex instanceof MARSHAL)
                return new MarshalException(message, ex);
            else if (ex instanceof OBJECT_NOT_EXIST) {
                RemoteException x = new NoSuchObjectException(message);
                x.detail = ex;
                return x;
            } else if (ex instanceof TRANSACTION_REQUIRED) {
                RemoteException x = new TransactionRequiredException(message);
                x.detail = ex;
                return x;
            } else if (ex instanceof TRANSACTION_ROLLEDBACK) {
                RemoteException x = new TransactionRolledbackException(message);
                x.detail = ex;
                return x;
            } else if (ex instanceof INVALID_TRANSACTION) {
                RemoteException x = new InvalidTransactionException(message);
                x.detail = ex;
                return x;
            } else if (ex instanceof BAD_PARAM) {
                // OMG minor code 6 (0x4F4D0006) marks a value that is not serializable
                Exception x = ex;
                // Only for this minor code is the cause replaced by a NotSerializableException
                // carrying the CORBA message; otherwise the BAD_PARAM itself becomes the cause.
                if (ex.minor == Utility.NOT_SERIALIZABLE) {
                    x = new NotSerializableException(ex.getMessage());
                }
                return new MarshalException(message, x);
            }

            // Allow a subclass to supply a more specific mapping.
            RemoteException ret = null;
            try {
                 // Reached only for types not matched above; a failure here other than ThreadDeath
                 // is recorded and treated as a null result.
                 ret = mapSystemExceptionExtra(message, ex);
            } catch (Throwable t) {
                 // Something bad happened -- just move on
                 if (t instanceof ThreadDeath)
                     throw (ThreadDeath)t;
                 else if (t instanceof Exception)
                     Trc.ffdc(t, CLASS, "mapSystemException:317");
                 else
                     Trc.ffdc(t.getMessage(), t, CLASS, "mapSystemException:319");
            }

            if (ret == null) {
                // No specific mapping: a generic RemoteException carrying the CORBA exception as
                // detail.
                return new RemoteException(message, ex);
            } else {
                // detail is overwritten so a subclass result always carries the original CORBA
                // exception.
                ret.detail = ex;
                return ret;
            }
        }
    }

    /**
     * Default hook returning null, which makes mapSystemException fall back to a generic
     * RemoteException; overrides may return a more specific type.
     */
    protected RemoteException mapSystemExceptionExtra(String message, SystemException ex) {
        return null;
    }

    public final void writeAny(OutputStream out, Object obj) {
        // This ORB's own stream writes the value with its own writeAnyOpt; any other stream gets a
        // standard Any built through its ORB.
        if (out instanceof com.ibm.rmi.iiop.CDROutputStream) {
            ((com.ibm.rmi.iiop.CDROutputStream)out).writeAnyOpt(obj);
        } else {
            org.omg.CORBA.ORB orb = out.orb();
            Any a = orb.create_any();
            Object connected = Utility.autoConnect(obj,orb,false);
            // A null result is written as an Any with the abstract-interface TypeCode and no value
            // inserted.
            if (connected == null) {
                a.type(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind._tk_abstract_interface));
            } else if (connected instanceof org.omg.CORBA.Object)
                a.insert_Object((org.omg.CORBA.Object)connected);
            else if (connected instanceof Serializable)
                a.insert_Value((Serializable)connected);
            else
                Utility.throwNotSerializableForCorba(obj.getClass().getName());
            out.write_any(a);
        }
    }

    public final Object readAny(InputStream in) {
        // This ORB's reader uses its own readAnyOpt; otherwise an object-reference Any yields the
        // reference and any other kind is extracted as a value.
        if (in instanceof CDRReader) {
            return ((CDRReader)in).readAnyOpt();
        } else {
            Any a = in.read_any();
            if (a.type().kind().value() == org.omg.CORBA.TCKind._tk_objref) {
                return a.extract_Object();
            } else {
                return a.extract_Value();
            }
        }
    }

    public void writeRemoteObject(OutputStream out, Object obj) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, obj, CLASS, "writeRemoteObject:441");
        }

        // autoConnect gives the CORBA reference for obj on the stream's ORB, and that reference is
        // what gets written.
        Object o = Utility.autoConnect(obj,out.orb(),false);
        out.write_Object((org.omg.CORBA.Object)o);

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, o, CLASS, "writeRemoteObject:447");
        }
    }

    public final void writeAbstractObject(OutputStream out, Object obj) {
        try {
           // On INV_OBJREF obj keeps its original value and is written as a Java value; out must
           // be a CORBA_2_3 OutputStream for the cast below.
           obj = Utility.autoConnect(obj,out.orb(),false);
        }
        catch (INV_OBJREF ex) {
           // since this is write_abstract_interface, the object may either
           // be a Java type, or a CORBA type.   At this point we have had
           // no success at interpreting the object in its CORBA sense,
           // so we will allow it to be used as a Java type.
           if (Trc.isLoggable(1024L)) {
              Trc.info(1024L, "write object is not an exported RMI/IDL implementation", CLASS, "writeAbstractObject:469");
           }
        }
        ((org.omg.CORBA_2_3.portable.OutputStream)out).write_abstract_interface(obj);
    }

    public final void registerTarget(Tie tie, Remote target) {
        if (Trc.isLoggable(1024L)) {
           Trc.begin2(1024L,  Trc.clz(tie), Trc.clz(target), CLASS, "registerTarget:487");
        }
        // Only the first Tie registered for a target is attached, stored and counted. A later Tie
        // for the same target is left without a target.
        synchronized (exportedServants.getLockObject(target)) {
            if (null == exportedServants.get(target)) {
                tie.setTarget(target);
                exportedServants.put(target, tie);
                // Counted only when an entry is actually added, so a second registration does not
                // affect the keep-alive thread.
                incrementExportedServantsCount();
            }
        }

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, CLASS, "registerTarget:499");
        }
    }

    private static final Object valueToStoredValue(Object value) {
        // Example: a null codebase from JDKBridge is stored as NULL_VALUE and read back as null.
        return (value == null) ? NULL_VALUE : value;
    }

    private static final Object storedValueToValue(Object storedValue) {
        return (storedValue == NULL_VALUE) ? null : storedValue;
    }

    /**
     * Removes and deactivates the target's Tie under the per-target lock, then decrements the
     * count; a target with no Tie gets NoSuchObjectException and leaves the count unchanged.
     */
    public final void unexportObject(Remote target) throws NoSuchObjectException {
        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, (target == null) ? null : target.getClass(), CLASS, "unexportObject:522");
        }

        // If the ORB is destroyed or not initialized, deactivating the
        // servant may throw BAD_OPERATION, BAD_INV_ORDER, OBJ_ADAPTER or
        // OBJECT_NOT_EXIST; these are only traced.

        Tie t = null;
        try {
            synchronized (exportedServants.getLockObject(target)) {
                // t is assigned before deactivate runs, so when one of the caught exceptions comes
                // from deactivate the target is still treated as unexported and the count is still
                // decremented.
                t = (Tie) exportedServants.remove(target);
                if (null != t) {
                    t.deactivate();
                }
            }
        } catch (BAD_OPERATION ex1) {
            if (Trc.isLoggable(1024L))
                Trc.warn(ex1, CLASS, "unexportObject:534");
        } catch (BAD_INV_ORDER ex2) {
            if (Trc.isLoggable(1024L))
                Trc.warn(ex2, CLASS, "unexportObject:538");
        } catch (OBJ_ADAPTER ex3)  {
            if (Trc.isLoggable(1024L))
                Trc.warn(ex3, CLASS, "unexportObject:542");
        } catch (OBJECT_NOT_EXIST ex4)  {
            if (Trc.isLoggable(1024L))
                Trc.warn(ex4, CLASS, "unexportObject:546");
        }

        if (null == t) {
           // The message names the target's class and identity hash, since the target is not in
           // the map.
           String s  = "Tried to unexport an non-exported object: " +
                target.getClass() + "@" + System.identityHashCode(target);
           Trc.ffdc(s, CLASS, "unexportObject:551");
            throw new NoSuchObjectException(s);
        }
        // Done outside the per-target lock; the count has its own class-level lock.
        decrementExportedServantsCount();

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, CLASS, "unexportObject:557");
        }
    }

    /**
     * The class lock serializes this with decrementExportedServantsCount, so start and stop of the
     * keep-alive thread cannot interleave.
     */
    private void incrementExportedServantsCount() {
        synchronized (UtilDelegateImpl.class) {
            exportedServantsCount++;
            if (exportedServantsCount == 1)
                startKeepAliveThread();
        }
    }

    /**
     * Falling from 1 to 0 stops the keep-alive thread that the first registration started.
     */
    private void decrementExportedServantsCount() {
        synchronized (UtilDelegateImpl.class) {
            exportedServantsCount--;
            if (exportedServantsCount == 0)
                stopKeepAliveThread();
        }
    }

    /**
     * Returns null for a target that is not exported.
     */
    public Tie getTie(Remote target) {
        synchronized (exportedServants.getLockObject(target)) {
            return (Tie) exportedServants.get(target);
        }
    }

    public final ValueHandler createValueHandler() {
        return ValueHandlerPool.createValueHandler();
    }

    /**
     * A null class skips the cache and yields null.
     */
    public String getCodebase(Class cls) {

        // if we have a saved codebase then use it
        Object /*String or FutureEntry*/ res = null;
        if (null != cls) {
            res = codeBaseCache.get(cls);

            // Holding the entry's lock lets one thread at a time fill it: entry.get() is read
            // first, and only when it yields null is JDKBridge.getCodebase called, with its
            // sentinel-wrapped result passed to entry.get(value), whose return becomes res.
            if (res instanceof Cache.FutureEntry) {
                Cache.FutureEntry entry = (Cache.FutureEntry)res;
                synchronized (entry) {
                    res = entry.get();
                    if (res == null)
                        // compute the real value and store it
                        res = entry.get(valueToStoredValue(JDKBridge.getCodebase(cls)));
                }
            }

            // Turns the stored sentinel back into null, so a class with no codebase returns null
            // without recomputing.
            res = storedValueToValue(res);
        }

        if (Trc.isLoggable(512L))
            Trc.info(512L,
                     "codebase for ", cls, ": ", res, CLASS, "getCodebase:632");

        return (String)res;
    }


    /**
     * Tries, in order, the latest user-defined loader, then the remote codebase (set to null when
     * JDKBridge.useCodebaseOnly() is true), then the given loader when it is non-null;
     * ClassNotFoundException with the class name is thrown only when all three give null.
     */
    public Class loadClass(String className,
                           String remoteCodebase,
                           ClassLoader loader)
        throws ClassNotFoundException {

        if (Trc.isLoggable(512L))
            Trc.begin2(512L,
                       className, remoteCodebase, CLASS, "loadClass:654");

        Class result;

        result = ClassCache.get(className, latestUserDefinedLoader());

        if (null == result) {
            // fall back to the remote codebase (unless codebase use is
            // disabled), then to the given loader
            if (JDKBridge.useCodebaseOnly())
                remoteCodebase = null;
            result = ClassCache.get(className, remoteCodebase);
            if (null == result && null != loader) {
                result = ClassCache.get(className, loader);
            }
            if (null == result) {
                throw new ClassNotFoundException(className);
            }
        }

        if (Trc.isLoggable(512L))
            Trc.complete(512L, result, CLASS, "loadClass:671");

        return result;
    }

    /**
     * Obtained once, at class initialization, inside a privileged action.
     */
    private static final LoaderRetriever latestLoaderRetriever =
        AccessController.doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION).getLatest();

    /**
     * Returns the user-defined class loader supplied by the latest loader retriever.
     */
    private static ClassLoader latestUserDefinedLoader() {
        return latestLoaderRetriever.getUserDefinedLoader();
    }

    public final boolean isLocal(Stub stub) throws RemoteException {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, (stub == null) ? null : stub.getClass(), CLASS, "isLocal:702");
        }

        // disable local stubs to prevent breaking the JMX loader hack
        try {
            // Checked before _is_local so that stubs of the JMX proxy stub class are never treated
            // as local.
            if (stub.getClass() == JMX_CLASSLOADER_HACK) {
                if (Trc.isLoggable(512L)) {
                    Trc.complete(512L, "Disabling local stub for jmx hack", CLASS, "isLocal:708");
                }
                return false;
            }

            boolean b =  stub._is_local();

            if (Trc.isLoggable(512L)) {
                Trc.complete(512L, String.valueOf(b), CLASS, "isLocal:715");
            }

            return b;
        }
        catch (SystemException sex) {
            Trc.ffdc(sex, CLASS, "isLocal:720");
            // _is_local failures reach the caller as a RemoteException produced through the public
            // Util facade.
            throw Util.mapSystemException(sex);
        }
    }

    /**
     * Uses the same categories as the UnknownException branch of mapSystemException, except that a
     * RuntimeException is rethrown without resetting its stack trace, and any other throwable
     * becomes an UnexpectedException holding only orig.toString(), with no cause.
     */
    public final RemoteException wrapException(Throwable orig) {
        if (orig instanceof SystemException)
            return mapSystemException((SystemException) orig);
        else if (orig instanceof Error) {
            return new ServerError("Error occurred in server thread",
                                   (Error) orig);
        } else if (orig instanceof RemoteException) {
            return new ServerException(
                    "RemoteException occurred in server thread",
                    (Exception) orig);
        } else if (orig instanceof RuntimeException) {
            throw (RuntimeException) orig;
        } else
            return new UnexpectedException(orig.toString());
    }

    /**
     * True only for this ORB type when it has a proxy servant invocation whose typeMismatch flag
     * is set; in that case the copy methods return their input unchanged.
     */
    private boolean isCopyByProxy(org.omg.CORBA.ORB orb) {
        boolean ret = false;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            ServantObject theSO = ((com.ibm.rmi.corba.ORB)orb).getProxyServantInvoke();
            if (theSO != null) {
                ret = theSO.typeMismatch;
            }
        }
        return ret;
    }

    public final Object[] copyObjects(Object[] objects, org.omg.CORBA.ORB orb)
        throws RemoteException
    {
        if (Trc.isLoggable(512L)) {
            Trc.begin(512L, CLASS, "copyObjects:791");
        }

        // Both the array and the ORB are required here; individual elements are passed on to
        // ProxyUtil as they are.
        if (objects == null || orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (1)");
        }

        // Without a copy the caller gets back the very array it passed in.
        Object[] result = objects;
        if (!isCopyByProxy(orb)) {
           result = ProxyUtil.copyObjects(objects, orb, null, null, null);
        }

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, CLASS, "copyObjects:803");
        }

        return result;
    }

    public final Object copyObject(Object obj, org.omg.CORBA.ORB orb)
        throws RemoteException
    {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, (obj == null) ? null : obj.getClass(), CLASS, "copyObject:827");
        }

        // Only the ORB is checked; a null obj is passed on to ProxyUtil.
        if (orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (2)");
        }

        Object result = obj;
        if (!isCopyByProxy(orb)) {
           result = ProxyUtil.copyObject(obj, orb, null, null);
        }

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, CLASS, "copyObject:839");
        }

        return result;
    }

    /*
     * Returns true when the ORB is configured to make no local copies.
     */
    protected boolean passByReference(Object object, org.omg.CORBA.ORB orb) {
        // The object argument is not consulted; the answer comes only from the ORB's noLocalCopies
        // setting, and other ORB types always get false.
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            return ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
        }
        return false;
    }

    protected void startKeepAliveThread()
    {
        // Called under the class lock from incrementExportedServantsCount; if a thread already
        // exists it is only recorded, and no second thread is started.
        if (keepAlive == null) {
            keepAlive = (KeepAlive)AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new KeepAlive();
                    }
                });

            keepAlive.start();
        } else {
            Trc.ffdc("Keep alive thread already (unexpectedly) active", CLASS, "startKeepAliveThread:894");
        }
    }

    protected void stopKeepAliveThread()
    {
        if (keepAlive == null) {
            Trc.ffdc("No active keep alive thread found", CLASS, "stopKeepAliveThread:908");
        } else {
            // The field is cleared after quit so the next 0-to-1 transition creates a new
            // KeepAlive.
            keepAlive.quit();
            keepAlive = null;
        }
    }

    /**
     * Set by the constructor and read by doPassByReference.
     */
    private static UtilDelegateImpl utilDelegate = null;

    public static boolean doPassByReference(Object object, org.omg.CORBA.ORB orb) {
        // Until an instance has been constructed, false is returned, so arguments are copied.
        if (utilDelegate != null) {
            return utilDelegate.passByReference(object, orb);
        }
        // no delegate created yet: copy
        return false;
    }

}
