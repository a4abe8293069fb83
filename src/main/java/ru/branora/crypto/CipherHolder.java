/*
 * Lazily creates one shared CertificateHolder the first time this class is used.
 */
package ru.branora.crypto;

/**
 * Holder idiom
 */
final class CipherHolder {

    /**
     * The JVM runs this initializer once, thread-safely, on first access.
     */
    static final CertificateHolder instance =
            new CertificateHolder((byte) 0);

}
