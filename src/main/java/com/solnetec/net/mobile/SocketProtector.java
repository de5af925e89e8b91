package com.solnetec.net.mobile;

/**
 * Marks sockets to bypass the VPN.
 */
public interface SocketProtector {
    /** Protect a native file descriptor. Returns true on success. */
    boolean protect(int fd);
}
