/*
 * Expects getInstance, called after shutdown, to throw an ExceptionInInitializerError whose cause
 * is an IllegalStateException.
 */
package ru.branora.crypto;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CertificateHolderTest {

    @Test
    void getInstanceRefusesAfterShutdown() {
        CertificateHolder.shutdown();

        ExceptionInInitializerError error =
                assertThrows(ExceptionInInitializerError.class, CertificateHolder::getInstance);
        assertInstanceOf(IllegalStateException.class, error.getCause());
    }
}
