package go;

/**
 * Stand-in for gomobile's Java runtime. The real one loads the Go library and keeps the table of
 * Java and Go references; here no native library exists (the Go core is a Robolectric shadow of
 * Mobile), so only the members Mobile calls are kept, and they have nothing to load or count.
 */
public class Seq {

    /** A Java object standing for a Go object, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    /** Forces this class to load; the real runtime loads the Go library here. */
    public static void touch() {}

    /** Go holds one more reference to the proxy's object. */
    public static void incGoRef(int refnum, Proxy proxy) {}

    /** A proxy was made for a Go object. */
    public static void trackGoRef(int refnum, Proxy proxy) {}
}
