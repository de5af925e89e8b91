package com.solnetec.net.mobile;

import go.Seq;

/**
 * This is a static-only entry point to the Go core, and every method here runs in Go.
 */
public abstract class Mobile {
  static { Seq.touch(); _init(); }
  private Mobile() {}
  /**
   * _init runs from the static block right after Seq.touch(), so the Go side is loaded before any
   * native method here can be called.
   */
  private static native void _init();
  /**
   * This does nothing itself. Calling it only forces the class, and so the Go side, to load.
   */
  public static void touch() {}
  
  /**
   * enroll enrolls this node with the enroll server using a code.
   */
  public static native void enroll(String stateDir, String enrollServer, String code) throws Exception;
  
  /**
   * network returns the enrollment material (address, prefix_bits,
   * network, mtu) as JSON for the Android VpnService, or "" if not enrolled.
   */
  public static native String network(String stateDir);
  
  /**
   * start runs the core on the established VpnService tun file
   * descriptor; connections are protected through the SocketProtector
   * so they bypass the VPN.
   */
  public static native void start(String stateDir, int tunFd, String hostname, SocketProtector protector) throws Exception;
  /**
   * The VPN service calls this on STOP, on revoke, on destroy and before each TUN rebuild, so it
   * can come several times in a row.
   */
  public static native void stop();
  
  /** adminPage returns the management page. */
  public static native String adminPage(String stateDir) throws Exception;
  /** adminApprove hands a code to the running core for approval. */
  public static native void   adminApprove(String stateDir, String code) throws Exception;
  
  /**
   * lookupRecord looks up the record of name through this node.
   */
  public static native String lookupRecord(String stateDir, String name) throws Exception;
  
  /**
   * setExit changes the exit of this node.
   */
  public static native void setExit(String stateDir, String group) throws Exception;
  
  /**
   * setPosture updates the posture kept by this run (JSON).
   */
  public static native void setPosture(String postureJson) throws Exception;
  
  /**
   * startLogs enables the log side channel.
   */
  public static native void startLogs(String stateDir) throws Exception;
  
  /**
   * logs returns the log buffer; appLog adds an entry of the app's own.
   */
  public static native String logs();
  public static native void appLog(String entry);
  
  /**
   * setUpstreamDNS gives the resolvers (comma-separated IPv4) of the
   * network under the tunnel.
   */
  public static native void setUpstreamDNS(String servers);
  
  /**
   * setAttestor registers who produces attestations.
   */
  public static native void setAttestor(Attestor attestor);
  
  /** status returns the node's state (address, routes, dns, running, approved) as JSON. */
  public static native String status(String stateDir);
  /** pendingApprovals returns the requests awaiting approval as JSON. */
  public static native String pendingApprovals(String stateDir, int limit) throws Exception;
  /** answerApproval approves or denies a pending request. */
  public static native String answerApproval(String stateDir, String requestID, int network, boolean approve) throws Exception;
  /** waitApprovals waits for pending approval requests. */
  public static native String waitApprovals(int seconds, boolean changed, int floor);
  /** enrollWords enrolls with a code typed as words instead of a QR. */
  public static native void enrollWords(String stateDir, String enrollServer, String words, String network) throws Exception;
  
  // The sign-in flow: loginStart starts it against the enroll server;
  // loginState says where it stands afterwards.
  public static native String loginStart(String enrollServer) throws Exception;
  public static native String loginState();
  
  /**
   * parseJoinCode validates a join code and returns what is in it as JSON.
   */
  public static native String parseJoinCode(String code) throws Exception;
  
  /**
   * version reports the core's version.
   */
  public static native String version();
  
  
  /**
   * This is the Java face of a SocketProtector implemented in Go, known to Java only by its
   * refnum.
   */
  private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
    private final int refnum;
    
    /**
     * Each hand-off back to Go adds a Go-side reference and passes the same refnum.
     */
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    /**
     * This registers the proxy with Seq against refnum when it is created.
     */
    proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * The call runs the Go implementation.
     */
    @Override public native boolean protect(int fd);
  }
  /**
   * An Attestor implemented in Go uses the same scheme.
   */
  private static final class proxyAttestor implements Seq.Proxy, Attestor {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyAttestor(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native String attest(byte[] nonce, byte[] keyCert) throws Exception;
  }
}
