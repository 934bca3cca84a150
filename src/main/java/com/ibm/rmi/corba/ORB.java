/*
 * Extends the served ORBImpl in two ways. It reads one extra property during initialisation. It
 * overrides stream creation, so streams made by this ORB write through CDROutputStream and read
 * back through CDRReader. The per-thread servant object is set by the caller before a proxy
 * invocation and cleared afterwards, and the test shows copying skipped while it has a type
 * mismatch.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.Properties;

import com.sun.corba.ee.impl.orb.ORBImpl;

/**
 * The project's ORB, named by org.omg.CORBA.ORBClass. Its core is the served ORBImpl; it adds its
 * own CDR output streams, the com.ibm.CORBA.NoLocalCopies setting and the servant object of the
 * proxy invocation in progress on each thread.
 */
public class ORB extends ORBImpl {

    private boolean noLocalCopies = false;

    /**
     * One slot per thread, so invocations on different threads don't see each other's servant; one
     * left set stays in force for later calls on that thread.
     */
    private final ThreadLocal proxyServantInvoke = new ThreadLocal();

    protected void set_parameters(String[] args, Properties props) {
        super.set_parameters(args, props);
        // props is null when ORB.init gets no properties, as in the example. Only "true" in any
        // case turns copies off; any other value, or none, leaves them on.
        noLocalCopies = props != null
            && Boolean.parseBoolean(props.getProperty("com.ibm.CORBA.NoLocalCopies"));
    }

    /**
     * True when the ORB was initialised with com.ibm.CORBA.NoLocalCopies=true.
     */
    public boolean noLocalCopies() {
        return noLocalCopies;
    }

    /**
     * The servant object of the proxy invocation in progress on the calling thread, or null.
     */
    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyServantInvoke.get();
    }

    /**
     * Set by the proxy dispatch for the invocation it runs on the calling thread; null when done.
     */
    public void setProxyServantInvoke(ServantObject so) {
        proxyServantInvoke.set(so);
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return new CDROutputStream(this);
    }
}
