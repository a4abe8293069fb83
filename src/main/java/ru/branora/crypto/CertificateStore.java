/*
 * Wraps a key store that is reached through a long handle, where 0 means no store is open. Every
 * outside operation goes through a private static wrapper that lazily links a call site, caches it
 * in a shared slot array and invokes its target with an exact method type. Each call site comes
 * from a bootstrap that decrypts a class name, method name and descriptor and looks that method
 * up. Callers must open the store before listing aliases, setting the alias or password, or
 * reading the certificate. The alias set earlier selects which certificate getCertificate parses
 * as X.509.
 */
package ru.branora.crypto;

import java.io.ByteArrayInputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Certificate Store class
 */
public class CertificateStore {
    /**
     * 0 means closed: listAliases, setAlias, setPassword and getCertificate throw
     * IllegalStateException while it is 0, and close only acts when it is non-zero.
     */
    private long handle;
    /**
     * Kept here so getCertificate can pass it to the byte lookup; while it is null, getCertificate
     * returns null.
     */
    private String alias;
    private String password;

    /**
     * Creates the store for the given file.
     *
     * @param fileName File name
     */
    public CertificateStore(String fileName) {
        // The name is checked through the (Object)boolean call site in slot 0 before any field is
        // set; a true answer rejects it.
        if (isEmptyCall(fileName))
            throw new IllegalArgumentException(StringDecoder.decode(""));

        // Init fields
        handle = 0;

        // The handle is set to 0 first, so the store starts closed before the file name goes to
        // the (Object)void call site in slot 2.
        openFileCall(fileName);
    }

    /**
     * The handle starts at 0, and a decoded message string is passed to the (Object)void call site
     * in slot 3.
     */
    public CertificateStore() {
        // Init fields
        handle = 0;

        setUpCall(MessageStrings.decode(""));
    }

    /**
     * Checks if the certificate store is open.
     *
     * @return True if open, false otherwise
     */
    public Boolean isOpen() {
        // The open state is computed here from the handle and only boxed through the
        // (boolean)Boolean call site in slot 4.
        return isOpenCall(handle != 0);
    }

    /**
     * Opens a key store.
     *
     * @param fileName Key store file name
     * @param password Password
     */
    public void open(String fileName, char[] password) {
        // Uses its own call site (slot 5), which is linked separately from the one the constructor
        // uses, although both have the same type.
        if (isEmptyOnOpenCall(fileName))
            throw new IllegalArgumentException(StringDecoder.decode(""));
        // A null array fails here with NullPointerException. An empty one is rejected before
        // anything is closed.
        if (password.length == 0)
            throw new IllegalArgumentException(StringDecoder.decode(""));

        // Closing first passes any previous handle to closeCall. Without it, the old handle would
        // be overwritten without ever being released.
        close();
        // If this call throws, the handle stays 0 because close already ran, so the store is left
        // closed rather than pointing at the old handle.
        handle = openCall(fileName, new String(password));
    }

    /**
     * Closes the certificate store.
     */
    public void close() {
        // The guard makes close repeatable: a second call finds 0 and does nothing. Resetting to 0
        // is what the other guards test.
        if (handle != 0) {
            closeCall(handle);
            handle = 0;
        }
    }

    /**
     * Retrieves the certificate aliases.
     *
     * @return Array of strings with the aliases
     */
    public String[] listAliases() {
        if (handle == 0)
            throw new IllegalStateException(StringDecoder.decode(""));

        // The call site is typed to return Object, so the cast happens here. A target that returns
        // anything other than String[] fails with ClassCastException.
        return (String[]) listAliasesCall(handle);
    }

    /**
     * Sets the alias of the certificate to be used.
     *
     * @param alias Alias string
     */
    public void setAlias(String alias) {
        if (handle == 0)
            throw new IllegalStateException(MessageStrings.decode(""));
        // The field is assigned before forwarding, so if the forwarding call throws, the new alias
        // is still kept.
        this.alias = alias;

        setAliasCall(handle, this.alias);
    }

    /**
     * Sets the password for the key store.
     *
     * @param password Password string
     */
    public void setPassword(String password) {
        if (handle == 0)
            throw new IllegalStateException(MessageStrings.decode(""));
        // As with the alias, the password is stored before forwarding, so a failing call still
        // leaves the new value in the field.
        this.password = password;

        setPasswordCall(handle, this.password);
    }

    /**
     * Retrieves the certificate from the key store.
     *
     * @return X509 certificate, or null if no alias is set
     */
    public X509Certificate getCertificate() {
        if (handle == 0)
            throw new IllegalStateException(MessageStrings.decode(""));

        // Returns early without touching any call site, even though the store is open.
        if (alias == null)
            return null;

        // Get the encoded certificate
        byte[] cb = (byte[]) getCertificateBytesCall(handle, alias);

        ByteArrayInputStream in;
        CertificateFactory cf;
        X509Certificate x509cert;

        // Get a certificate
        in = new ByteArrayInputStream(cb);
        // A factory is fetched on every call, using a decoded type string. The parsed result is
        // cast to X509Certificate, which throws ClassCastException for any other Certificate
        // subtype.
        cf = certificateFactoryCall(MessageStrings.decode(""));
        x509cert = (X509Certificate) parseCertificateCall(cf, in);

        return x509cert;
    }

    /**
     * Bootstrap for the call sites below: decodes the target class, method name
     * and descriptor from the encoded argument, keyed by the name argument.
     */
    private static Object ok(Object lookup, Object name, Object type, Object encoded) {
        // target is only assigned inside the try block. Any Exception, including a failed cast or
        // an index out of range, becomes a BootstrapMethodError with no cause.
        MethodHandle target;
        try {
            // All four accumulators start at zero, so the keystream depends only on the name
            // argument.
            int k1 = 0;
            int k2 = 0;
            int k3 = 0;
            int k4 = 0;

            // name may be a char[] or a String. Any other type fails the cast inside the catch,
            // and that reaches the outer catch.
            char[] keyChars;
            try {
                keyChars = (char[]) name;
            } catch (Exception e) {
                keyChars = ((String) name).toCharArray();
            }

            // Packs the first eight chars into four ints, with the lower-index char in the low 16
            // bits. For example, chars 0x61 and 0x62 give 0x00620061. A name shorter than eight
            // chars throws an index exception.
            int[] key = new int[]{
                    keyChars[1] << 16 | keyChars[0],
                    keyChars[3] << 16 | keyChars[2],
                    keyChars[5] << 16 | keyChars[4],
                    keyChars[7] << 16 | keyChars[6]
            };

            // A char[] argument is decrypted in place. A String argument yields a fresh array from
            // toCharArray.
            char[] data;
            try {
                data = (char[]) encoded;
            } catch (Exception e) {
                data = ((String) encoded).toCharArray();
            }

            for (int i = 0; i < data.length; i++) {
                // At the start of each block of eight chars, the keystream is refreshed by 48
                // rounds of two paired add, shift and xor mixers, each adding key[j % 4] + j. Java
                // int additions wrap, so all values stay 32-bit.
                if ((i % 8) == 0) {
                    for (int j = 0; j <= 47; j++) {
                        k2 += k1 + (k1 << 6 ^ k1 >> 8) + (key[j % 4] + j);
                        k1 += k2 + (k2 << 6 ^ k2 >> 8) + (key[j % 4] + j);
                        k4 += k3 + (k3 << 6 ^ k3 >> 8) + (key[j % 4] + j);
                        k3 += k4 + (k4 << 6 ^ k4 >> 8) + (key[j % 4] + j);
                    }
                }

                // Even positions are XORed with bits 16 to 31 of k1 or k3, and odd positions with
                // the low 16 bits of k2 or k4 through the char cast. Positions 4 to 7 reuse the
                // values of 0 to 3, because the accumulators only change at block starts. The
                // default branch cannot be reached.
                switch (i % 8) {
                    case 0:
                        data[i] = (char) (data[i] ^ (k1 >> 16));
                        break;
                    case 1:
                        data[i] = (char) (data[i] ^ k2);
                        break;
                    case 2:
                        data[i] = (char) (data[i] ^ (k3 >> 16));
                        break;
                    case 3:
                        data[i] = (char) (data[i] ^ k4);
                        break;
                    case 4:
                        data[i] = (char) (data[i] ^ (k1 >> 16));
                        break;
                    case 5:
                        data[i] = (char) (data[i] ^ k2);
                        break;
                    case 6:
                        data[i] = (char) (data[i] ^ (k3 >> 16));
                        break;
                    case 7:
                        data[i] = (char) (data[i] ^ k4);
                        break;
                    default:
                        break;
                }
            }

            // Decrypted layout: kind char, class-name length, class name, method-name length,
            // method name, then the descriptor to the end. For example, if data[1] is 5, the class
            // name is data[2..6] and the name length is data[7]; with a length of 3, the
            // descriptor starts at 5 + 3 + 3 = 11.
            Class<?> ownerClass = Class.forName(new String(data, 2, data[1]));
            String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
            int descriptorStart = data[1] + data[data[1] + 2] + 3;
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorStart, data.length - descriptorStart),
                    CertificateStore.class.getClassLoader());

            MethodHandle invoker;
            // Only this exact kind char selects a static lookup; every other value resolves a
            // virtual method on ownerClass.
            switch (data[0]) {
                case '\u00b8':
                    invoker = ((MethodHandles.Lookup) lookup).findStatic(ownerClass, methodName, methodType);
                    break;
                default:
                    invoker = ((MethodHandles.Lookup) lookup).findVirtual(ownerClass, methodName, methodType);
                    break;
            }

            // asType adapts the found handle to the requested call-site type, so the target
            // matches what Linkage.link checks and what the wrapper invokes exactly. Types that
            // cannot be converted throw here.
            target = invoker.asType((MethodType) type);
        } catch (Exception exception) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target for good, so a cached slot never needs relinking.
        return new ConstantCallSite(target);
    }

    /**
     * Pattern shared by every wrapper: read its slot, and if it is empty, link and cache either
     * the call site or the LinkageError. A cached error is rethrown on each later call without
     * retrying the link.
     */
    private static boolean isEmptyCall(Object arg0) {
        var linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(0, null, err);
            }
        }
        try {
            // invokeExact requires the call's static types to match the target exactly, so the
            // (boolean) cast is part of the call. A mismatch throws WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            // Any Throwable from the target, checked or not, is thrown on unchanged.
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * The bootstrap handle is cached in slot 1. A lookup failure is cached as a LinkageError and
     * rethrown by get, and the calling wrapper then caches that error in its own slot too.
     */
    private static MethodHandle bootstrapHandle() {
        var linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(1, MethodHandles.lookup().findStatic(CertificateStore.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.cache(1, null, Linkage.toLinkageError(err));
            } catch (LinkageError err) {
                linkage = Linkage.cache(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Four Object parameters and an Object result, matching the argument list that link passes:
     * lookup, name, type and encoded.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 2, type (Object)void. The bare invokeExact statement, with no cast, matches the void
     * return.
     */
    private static void openFileCall(Object arg0) {
        var linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", openFileType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(2, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType openFileType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 3 reuses the (Object)void type of slot 2 but has its own slot, so it links its own call
     * site.
     */
    private static void setUpCall(Object arg0) {
        var linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", openFileType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(3, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Slot 4, type (boolean)Boolean. The primitive argument is passed unboxed, as the exact type
     * requires.
     */
    private static Boolean isOpenCall(boolean arg0) {
        var linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", isOpenType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(4, null, err);
            }
        }
        try {
            return (Boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType isOpenType() {
        return MethodType.methodType(Boolean.class, new Class<?>[]{boolean.class});
    }

    /**
     * Slot 5, the same (Object)boolean type as slot 0 but linked independently.
     */
    private static boolean isEmptyOnOpenCall(Object arg0) {
        var linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(5, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Slot 6, type (Object,Object)long. The long it returns becomes the store's handle.
     */
    private static long openCall(Object arg0, Object arg1) {
        var linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", openType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(6, null, err);
            }
        }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType openType() {
        return MethodType.methodType(long.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 7, type (long)void. Only called by close while the handle is non-zero.
     */
    private static void closeCall(long arg0) {
        var linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(7, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType closeType() {
        return MethodType.methodType(void.class, new Class<?>[]{long.class});
    }

    /**
     * Slot 8 returns Object, so the caller must cast the result.
     */
    private static Object listAliasesCall(long arg0) {
        var linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", listAliasesType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(8, null, err);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType listAliasesType() {
        return MethodType.methodType(Object.class, new Class<?>[]{long.class});
    }

    /**
     * Slot 9, type (long,Object)void.
     */
    private static void setAliasCall(long arg0, Object arg1) {
        var linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", setAliasType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(9, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType setAliasType() {
        return MethodType.methodType(void.class, new Class<?>[]{long.class, Object.class});
    }

    /**
     * Slot 10 reuses the (long,Object)void type from slot 9 with a separate call site.
     */
    private static void setPasswordCall(long arg0, Object arg1) {
        var linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", setAliasType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(10, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Slot 11, type (long,Object)Object. The caller casts the result to byte[].
     */
    private static Object getCertificateBytesCall(long arg0, Object arg1) {
        var linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", certificateBytesType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(11, null, err);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType certificateBytesType() {
        return MethodType.methodType(Object.class, new Class<?>[]{long.class, Object.class});
    }

    /**
     * Slot 12 takes the factory and the input stream as Objects and returns a Certificate.
     */
    private static Certificate parseCertificateCall(Object arg0, Object arg1) {
        var linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", parseCertificateType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(12, null, err);
            }
        }
        try {
            return (Certificate) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType parseCertificateType() {
        return MethodType.methodType(Certificate.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 13, the highest index, which fits the array size of 14.
     */
    private static CertificateFactory certificateFactoryCall(Object arg0) {
        var linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.cache(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", certificateFactoryType(), ""), null);
            } catch (LinkageError err) {
                linkage = Linkage.cache(13, null, err);
            }
        }
        try {
            return (CertificateFactory) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>rethrow(thrown);
        }
    }

    private static MethodType certificateFactoryType() {
        return MethodType.methodType(CertificateFactory.class, new Class<?>[]{Object.class});
    }

    /**
     * Holds either a linked value or the error raised while linking it, never replaced once
     * stored.
     */
    private static final class Linkage {
        /**
         * Indices 0 to 13: slot 1 holds the bootstrap handle, and each other index belongs to one
         * wrapper.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot. A thread that loses a race drops its own
         * result and returns the winner's, so all threads share one outcome.
         */
        static Linkage cache(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error takes precedence, so a failed link fails the same way every time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the expected MethodType. The check rejects a call site whose target type
         * differs even slightly, since invokeExact would fail later anyway.
         */
        static Object link(MethodHandle bsm, Object... args) {
            try {
                Object callsite = bsm.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object linkConstant(MethodHandle indy, Object... args) {
            // Constant bsm must have a MethodHandles.Lookup parameter
            try {
                if (indy.type().parameterCount() < 2 || indy.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(indy.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();
            LinkageError e = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) e = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) e = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) e = new NoSuchFieldError(roe.getMessage());
            e.initCause(roe.getCause() == null ? roe : roe.getCause());
            return e;
        }

        /**
         * The unchecked cast to T is erased, so thrown leaves as it is, even when checked. The
         * return type lets callers write throw rethrow(...) so the compiler sees every path
         * ending.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown; // force rethrows checked exception undeclared
        }
    }
}
