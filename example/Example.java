// The README's example, not part of the library: installs the delegate and the project's ORB,
// exports one Remote object and uses it through javax.rmi.CORBA.Util.
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POAHelper;

public class Example {

    /**
     * Remote interface for the example object; its method declares RemoteException as RMI remote
     * interfaces require.
     */
    public interface Greeter extends Remote {
        String greet(String[] words) throws RemoteException;
    }

    public static class GreeterImpl implements Greeter {
        public String greet(String[] words) {
            // With the arguments Ann Bob the result is "Hello, Ann and Bob!".
            return "Hello, " + String.join(" and ", words) + "!";
        }
    }

    public static void main(String[] words) throws Exception {
        // With no arguments the program prints a hint and returns before any ORB is created.
        if (words.length == 0) {
            System.out.println("No words given: name some on the command line, e.g. Ann Bob");
            return;
        }
        // These properties are set before ORB.init and the first Util call so that both pick up
        // the named implementations.
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        System.setProperty("org.omg.CORBA.ORBClass", "com.ibm.rmi.corba.ORB");
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        ORB orb = ORB.init(new String[0], null);
        // Activating the root POA's manager lets the exported object accept incoming requests.
        POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
        GreeterImpl impl = new GreeterImpl();
        // Binds the implementation to a tie so the object can be written as a CORBA reference.
        Util.registerTarget(com.sun.corba.ee.spi.orb.ORB.getPresentationManager().getTie(), impl);

        // Writing the reference and reading it back yields a stub, which is narrowed to Greeter.
        OutputStream out = orb.create_output_stream();
        Util.writeRemoteObject(out, impl);
        Greeter greeter = (Greeter) PortableRemoteObject.narrow(
            out.create_input_stream().read_Object(), Greeter.class);
        System.out.println("call: " + greeter.greet(words));

        out = orb.create_output_stream();
        // Values come back in the order written: the array first, then null.
        Util.writeAny(out, words);
        Util.writeAny(out, null);
        InputStream in = out.create_input_stream();
        System.out.println("any:  " + Arrays.toString((String[]) Util.readAny(in))
                           + " then " + Util.readAny(in));

        Object[] copies = Util.copyObjects(words, orb);
        System.out.println("copy: " + Arrays.toString(copies) + ", the same objects: "
                           + (copies[0] == words[0]));
        System.out.println("map:  " + Util.mapSystemException(
            new OBJECT_NOT_EXIST(words.length, CompletionStatus.COMPLETED_NO)));

        Util.unexportObject(impl);
        // Passing true makes shutdown wait for pending requests before the ORB is destroyed.
        orb.shutdown(true);
        orb.destroy();
    }
}
