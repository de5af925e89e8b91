package com.solnetec.net.mobile;

/**
 * Produces device attestations for the core.
 */
public interface Attestor {
    /**
     * Request an attestation.
     *
     * @param nonce nonce the attestation has to be bound to.
     * @param keyCert certificate data of the key being attested.
     * @return the encoded attestation.
     */
    String attest(byte[] nonce, byte[] keyCert) throws Exception;
}
