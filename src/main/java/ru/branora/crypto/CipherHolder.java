package ru.branora.crypto;

/**
 * Holder idiom
 */
final class CipherHolder {

    /**
     * Created once when this class is first initialized; the JVM makes that thread-safe.
     */
    private static final MessageStrings cipher =
            new MessageStrings((byte) 0);

}
