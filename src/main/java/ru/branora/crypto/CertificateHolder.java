/*
 * Builds one certificate context: it opens a CertificateStore, settles on one alias in it, keeps
 * that alias's X509 certificate, and lets shutdown close the store once. Construction runs
 * loadCertificate. It opens the store under a first alias from loadAliases with a configured
 * password, resolves the final alias through resolveAlias and AliasUtils, reads the certificate
 * and then tries to load the key. Two volatile static flags tie the lifecycle together:
 * initialized is set only after a successful load, and closed, set by shutdown, makes any later
 * construction fail. Many calls on the store, the lock and strings go through small static
 * wrappers; each one links a constant call site once through bootstrap, caches it in its own
 * CallSiteCache slot and invokes it with invokeExact.
 */
package ru.branora.crypto;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.programador.transport.config.ApplicationConfiguration;
import es.programador.transport.util.AliasUtils;

/**
 * Each instance owns one opened store together with the alias and certificate chosen from it; the
 * state is filled during construction and not reassigned afterwards except when shutdown sets
 * store to null.
 */
public class CertificateHolder {

    private static final Logger log = LoggerFactory.getLogger(CertificateHolder.class);

    /**
     * Set in the constructor, set to null again if construction fails with a checked store error,
     * and set to null by shutdown after it tries to close the store.
     */
    private CertificateStore store;
    /**
     * The certificate read for the resolved alias; loadCertificate never leaves it null, because a
     * null read raises IllegalArgumentException.
     */
    private X509Certificate certificate;
    /**
     * The alias picked by resolveAlias, which is later handed to setAlias and loadKey.
     */
    private String alias;

    /**
     * Becomes true only after loadCertificate returns normally, and nothing resets it; shutdown
     * uses it to decide whether there is an instance to close.
     */
    private static volatile boolean initialized = false;
    /**
     * Set in shutdown's finally block, so it is true after the first shutdown even if closing
     * threw; from then on the constructor refuses to run.
     */
    private static volatile boolean closed = false;

    /**
     * Passed to the CertificateStore constructor when not null.
     */
    private static String storeFile = null;

    /**
     * Only shutdown reads this lock, by passing it to the isLocked and holdCount wrappers to
     * decide what to log.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * The constructor order matters: the store is created first, then loaded, and the initialized
     * flag is set last, so a failed load leaves initialized false.
     */
    private CertificateHolder() {
        // Once shutdown has run, no new holder can be built, and this throws IllegalStateException
        // before any store is created.
        if (closed) {
            throw new IllegalStateException(TransCryptWrap$a.Q(""));
        }
        try {
            log.info(TransCryptWrap$a.Q(""));
            // storeFile is read only here, so setStoreFile has an effect only if it is called
            // before the first construction; when it is null, the no-argument store constructor is
            // used.
            if (storeFile == null) {
                store = new CertificateStore();
            } else {
                log.debug(TransCryptWrap$a.Q(""), storeFile);
                store = new CertificateStore(storeFile);
            }
            // Any failure inside loadCertificate has already closed the store; see the catch block
            // there.
            loadCertificate();
            initialized = true;
            log.debug(TransCryptWrap$a.Q(""));
        } catch (GeneralSecurityException | IOException e) {
            // Only these two checked types are turned into IllegalStateException with the store
            // set to null; runtime exceptions such as the IllegalArgumentException for a missing
            // certificate leave this constructor as they are.
            log.error(TransCryptWrap$a.Q(""), e);
            store = null;
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the store of the live holder if one was built, and always marks the class as closed
     * so that later constructions fail; calling it more than once is harmless because the store
     * field is null after the first close.
     */
    public static void shutdown() {
        try {
            if (initialized) {
                // The holder is obtained through a linked call site with no arguments rather than
                // through getInstance.
                CertificateHolder holder = CertificateHolder.currentInstance();
                // The call site in cell 0 is applied to the lock; when it returns true, the boxed
                // result of the cell 4 call site on the same lock is logged at info level.
                if (isLocked(holder.lock)) {
                    log.info(c$b.z(""), boxHoldCount(holdCount(holder.lock)));
                }

                // The store is closed only when it is still present and the cell 5 call site
                // returns true for the boxed value that the cell 6 call site yields for the store.
                if (holder.store != null && isOpenValue(boxOpen(holder.store))) {
                    log.info(c$b.z(""));
                    try {
                        // Exceptions from closing are logged rather than propagated, so shutdown
                        // still reaches the line that sets the store to null and the finally
                        // block.
                        closeStore(holder.store);
                    } catch (Exception e) {
                        log.error(c$b.z(""), e);
                    }
                    // The store is set to null even when close threw, so a second shutdown skips
                    // this branch.
                    holder.store = null;
                }
            } else {
                // No holder was ever initialized: a repeat call after an earlier shutdown logs at
                // trace level, and the first call logs at debug level.
                if (closed) {
                    log.trace(c$b.z(""));
                } else {
                    log.debug(c$b.z(""));
                }
            }
        } finally {
            // This runs even if looking up the holder or logging throws, so the class can never go
            // back to an open state.
            closed = true;
        }
    }

    /**
     * The steps must run in this order. The store is opened with the first alias and the
     * configured password, the final alias is resolved over the store's aliases, that alias is set
     * again before its certificate is read, and only then is the key loaded.
     */
    private void loadCertificate() throws GeneralSecurityException, IOException {
        try {
            String storeAlias;

            log.debug(TransCryptWrap$a.Q(""));

            // The result of the no-argument call site is cast to String[]; any other type fails
            // here with ClassCastException and goes to the outer catch.
            String[] aliases = (String[]) loadAliases();
            // An empty alias list is reported as KeyStoreException, a GeneralSecurityException, so
            // the constructor wraps it in IllegalStateException.
            if (aliases.length == 0) {
                log.debug(TransCryptWrap$a.Q(""));
                throw new KeyStoreException(TransCryptWrap$a.Q(""));
            } else {
                // Only the first alias is used for opening the store; for example, with [a, b] the
                // store opens under a, while the alias that is kept may still be b after
                // resolveAlias.
                storeAlias = aliases[0];
                log.debug(toText(appendText(new StringBuilder(TransCryptWrap$a.Q("")), storeAlias)));
            }


            Configuration configuration = ApplicationConfiguration.getConfiguration();


            // getString with a second argument returns that default when the key is absent, so a
            // missing setting does not produce null here; the value is turned into a char[] by the
            // cell 11 call site.
            String storePassword = configuration.getString(TransCryptWrap$a.Q(""), TransCryptWrap$a.Q(""));
            char[] pass = (char[]) getPassword(storePassword);

            // The store is opened with the first alias and the password characters, and a failure
            // here goes to the outer catch, which closes the store.
            openStore(store, storeAlias, pass);

            log.debug(TransCryptWrap$a.Q(""));



            // A second configured value, again with a default, is converted by the cell 13 call
            // site; its char[] reaches resolveAlias, which does not read it.
            String password = configuration.getString(TransCryptWrap$a.Q(""), TransCryptWrap$a.Q(""));
            char[] pwd = (char[]) getStorePassword(password);

            // The aliases passed in here come from the opened store through the cell 14 call site,
            // not from the earlier loadAliases list.
            alias = this.resolveAlias((String[]) getAliasArray(store), pwd);
            log.debug(TransCryptWrap$a.Q(""), alias);
            // resolveAlias leaves the store last given the final alias from its own loops, so the
            // chosen alias is set again before the certificate is read.
            setAlias(store, alias);
            certificate = currentCertificate(store);

            // A null certificate aborts loading; IllegalArgumentException is unchecked, so it
            // reaches the caller unwrapped after the store is closed.
            if (certificate == null) {
                throw new IllegalArgumentException(TransCryptWrap$a.Q(""));
            }
            log.debug(TransCryptWrap$a.Q(""), certificate);

            // A failed key load is not fatal: the holder still keeps its certificate, and only the
            // message is logged at warn level, with the full stack trace at debug.
            try {
                loadKey(store, alias);
            } catch (Throwable ex) {
                log.warn(TransCryptWrap$a.Q(""), errorMessage(ex));
                log.debug(TransCryptWrap$a.Q(""), ex);
            }
        } catch (Throwable undeclared) {
            // Any throwable, checked or not, closes the store before it propagates; a
            // RuntimeException from close is attached as suppressed so the original cause is kept.
            try {
                store.close();
            } catch (RuntimeException e) {
                undeclared.addSuppressed(e);
            }
            // rethrow throws the same throwable object, so its type is kept; the throw keyword
            // only tells the compiler that this path ends.
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns whatever CipherHolder.instance holds; no instance is created or checked here.
     */
    public static CertificateHolder getInstance() {
        return CipherHolder.instance;
    }

    /**
     * Takes effect only for a holder constructed afterwards; see the constructor.
     */
    public static void setStoreFile(String storeFile) {
        CertificateHolder.storeFile = storeFile;
    }

    /**
     * Reads the certificate of every alias, filters the aliases and picks one of the rest.
     * The password argument is not used.
     */
    private String resolveAlias(String[] aliases, char[] storePass) {
        // A null or empty alias array stops the search before any store call is made.
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException(TransCryptWrap$a.Q(""));
        }
        // certificates is parallel to aliases, index for index; an entry stays null when its
        // certificate could not be read. For example, with aliases [a, b, c] where b throws
        // CertificateException, the array becomes [certA, null, certC].
        X509Certificate[] certificates = new X509Certificate[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            String alias = aliases[i];
            // The store is given each alias before the certificate is fetched, so each read
            // follows the alias of that iteration.
            setAliasName(store, alias);
            try {
                certificates[i] = fetchCertificate(store);
            } catch (SecurityException e) {
                // Only a SecurityException whose message matches the expected text is tolerated,
                // as a null entry logged at debug level; any other SecurityException aborts the
                // whole resolution.
                if (matchesMessage(messageOf(e), TransCryptWrap$a.Q(""))) {
                    log.debug(TransCryptWrap$a.Q(""), alias, e);
                    certificates[i] = null;
                } else {
                    throw e;
                }
            } catch (CertificateException e) {
                // A certificate that cannot be parsed is logged at warn level and recorded as
                // null, and the loop goes on with the next alias.
                log.warn(TransCryptWrap$a.Q(""), alias, e);
                certificates[i] = null;
            }
        }


        // AliasUtils receives both parallel arrays and returns a new alias list whose length may
        // differ from the input, so indices from certificates no longer apply to it.
        String[] filtered = AliasUtils.filterAliases(aliases, certificates, false);
        X509Certificate[] filteredCertificates = new X509Certificate[filtered.length];
        // The certificates are read again for the filtered aliases through a separate pair of call
        // sites, so filteredCertificates lines up index for index with filtered.
        for (int i = 0; i < filtered.length; i++) {
            String alias = filtered[i];
            selectAlias(store, alias);
            filteredCertificates[i] = selectedCertificate(store);
        }
        String storeAlias = AliasUtils.chooseAlias(filtered, filteredCertificates);
        // A null choice, for example when filtering leaves no alias, becomes
        // IllegalStateException.
        if (storeAlias == null) {
            throw new IllegalStateException(TransCryptWrap$a.Q(""));
        }
        return storeAlias;
    }

    /**
     * Bootstrap of the call sites below: decodes the call kind, owner class, member name
     * and descriptor from the encoded target, using a stream derived from the encoded key.
     */
    private static Object bootstrap(Object lookup, Object encodedKey, Object type, Object encodedTarget) {
        // The four state ints start at zero on every call, so the same key and target always yield
        // the same decoded text.
        MethodHandle handle;
        try {
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] key = new int[4];
            char[] keyChars;
            // Both arguments may arrive as char[] or as String: the cast is tried first, and a
            // ClassCastException falls back to String.toCharArray. When a char[] is passed, it is
            // decoded in place.
            try {
                keyChars = (char[]) encodedKey;
            } catch (Exception e) {
                keyChars = ((String) encodedKey).toCharArray();
            }
            // Key chars are packed in pairs into four ints with the higher-indexed char in the top
            // 16 bits; a key shorter than eight chars throws ArrayIndexOutOfBoundsException, which
            // ends as BootstrapMethodError.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] data;
            try {
                data = (char[]) encodedTarget;
            } catch (Exception e) {
                data = ((String) encodedTarget).toCharArray();
            }
            int length = data.length;
            // The states are never reset between blocks, so each group of eight chars is XORed
            // with fresh state derived from every earlier block.
            for (int index = 0; index < length; index++) {
                if (index % 8 == 0) {
                    // Before each block of eight chars, 48 rounds mix the four states, using key
                    // word round % 4 plus the round number.
                    for (int round = 0; round <= 47; round++) {
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                    }
                }
                // Even positions use the upper 16 bits of stateA or stateC, and odd positions use
                // the low 16 bits of stateB or stateD that remain after the char cast.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (stateA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (stateB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (stateC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (stateD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (stateA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (stateB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (stateC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (stateD ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is kind, owner length n, owner name, name length m, name,
            // descriptor. For example, with n = 5, m = 3 and 20 chars, the owner is chars 2 to 6,
            // data[7] is m, the name is chars 8 to 10, and the descriptor is the 9 chars from
            // index 11. The owner class is found with Class.forName, which resolves through
            // CertificateHolder's class loader.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle found;
            // A first char equal to this constant selects findStatic; any other value selects
            // findVirtual, whose handle takes the receiver as its first parameter.
            switch (data[0]) {
                case '\u00b8':
                    found = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), CertificateHolder.class.getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), CertificateHolder.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the exact type of the call site; if they are not
            // convertible, WrongMethodTypeException is thrown and caught below.
            handle = found.asType((MethodType) type);
        } catch (Exception e) {
            // Every exception in decoding, lookup or adaptation becomes a BootstrapMethodError
            // with no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target permanently, so each cached site keeps calling the
        // same member.
        return new ConstantCallSite(handle);
    }

    /**
     * Package-visible constructor that performs the full initialization of the private one; the
     * byte argument is ignored.
     */
    CertificateHolder(final byte b) {
        this();
    }

    /**
     * Generic rethrow: the cast to T is erased, so any throwable, including a checked one, leaves
     * undeclared and unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site below is linked once through bootstrap() and cached in CallSiteCache.
    private static boolean isLocked(Object value)
    {
        // Every wrapper follows this pattern. It reads its own cell, links on first use, and
        // stores either the call site or the LinkageError. Once an error is cached in a cell,
        // every later call through that cell throws the same error.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if(callSiteCache == null)
        {
            try
            {
                // The four values are passed to bootstrap as lookup, key, expected type and
                // target; site checks that the returned target has exactly isLockedType.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", isLockedType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                // BootstrapMethodError from site is a LinkageError, so a failed link is cached
                // here instead of being retried on later calls.
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try
        {
            // invokeExact needs the call to match the call site type exactly; the (boolean) cast
            // and the Object argument make it (Object)boolean, and changing either throws
            // WrongMethodTypeException.
            return (boolean)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            // Exceptions thrown by the linked target reach the caller unchanged through pass, even
            // checked ones such as CertificateException.
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 caches a MethodHandle to bootstrap rather than a CallSite; every other wrapper
        // depends on it, so a lookup failure here makes each of them fail to link.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CertificateHolder.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException)
            {
                // Reflective lookup failures are converted by failure into the matching
                // LinkageError subtype so that they can be cached like the other errors.
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }
    /**
     * This type must match bootstrap's signature of four Object parameters returning Object, or
     * findStatic cannot find it.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, new Class[] {
                Object.class, Object.class, Object.class, Object.class
        });
    }
    /**
     * Shared by cells 0 and 5; each cell still links and caches its own site.
     */
    private static MethodType isLockedType()
    {
        return MethodType.methodType(boolean.class, new Class[] {
                Object.class
        });
    }
    private static CertificateHolder currentInstance()
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", currentInstanceType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try
        {
            return (CertificateHolder)((CallSite)callSiteCache.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType currentInstanceType()
    {
        return MethodType.methodType(CertificateHolder.class, new Class[0]);
    }
    private static Integer boxHoldCount(int value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", boxHoldCountType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try
        {
            return (Integer)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType boxHoldCountType()
    {
        return MethodType.methodType(Integer.class, new Class[] {
                int.class
        });
    }
    private static int holdCount(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", holdCountType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try
        {
            return (int)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType holdCountType()
    {
        return MethodType.methodType(int.class, new Class[] {
                Object.class
        });
    }
    private static boolean isOpenValue(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if(callSiteCache == null)
        {
            try
            {
                // Reuses isLockedType but a separate cell, so this site is decoded and bound
                // independently of cell 0.
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", isLockedType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try
        {
            return (boolean)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static Boolean boxOpen(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", boxOpenType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try
        {
            return (Boolean)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType boxOpenType()
    {
        return MethodType.methodType(Boolean.class, new Class[] {
                Object.class
        });
    }

    private static void closeStore(Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", closeStoreType(), ""), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
        }

        // The invocation is not assigned to anything, so for invokeExact its return type is void,
        // matching closeStoreType.
        try {
            ((CallSite) callSiteCache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType closeStoreType()
    {
        return MethodType.methodType(void.class, new Class[] {
                Object.class
        });
    }
    private static Object loadAliases(){
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", loadAliasesType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try
        {
            // With no cast, the call's return type is Object, which matches loadAliasesType.
            return ((CallSite)callSiteCache.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType loadAliasesType()
    {
        return MethodType.methodType(Object.class, new Class[0]);
    }
    private static String toText(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try
        {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType toTextType()
    {
        return MethodType.methodType(String.class, new Class[] {
                Object.class
        });
    }
    private static StringBuilder appendText(Object target, Object argument)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try
        {
            return (StringBuilder)((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType appendTextType()
    {
        return MethodType.methodType(StringBuilder.class, new Class[] {
                Object.class, Object.class
        });
    }
    private static Object getPassword(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(11, null, linkageError);
            }
        }
        try
        {
            return ((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType objectType()
    {
        return MethodType.methodType(Object.class, new Class[] {
                Object.class
        });
    }
    private static void openStore(Object target, Object argument, char[] chars)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", openStoreType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(12, null, linkageError);
            }
        }
        try
        {
            ((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument, chars);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType openStoreType()
    {
        return MethodType.methodType(void.class, new Class[] {
                Object.class, Object.class, char[].class
        });
    }
    private static Object getStorePassword(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(13, null, linkageError);
            }
        }
        try
        {
            return ((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static Object getAliasArray(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(14, null, linkageError);
            }
        }
        try
        {
            return ((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static void setAlias(Object target, Object argument)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(15);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(15, null, linkageError);
            }
        }
        try
        {
            ((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType voidPairType()
    {
        return MethodType.methodType(void.class, new Class[] {
                Object.class, Object.class
        });
    }
    private static X509Certificate currentCertificate(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(16);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", certType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(16, null, linkageError);
            }
        }
        try
        {
            return (X509Certificate)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType certType()
    {
        return MethodType.methodType(X509Certificate.class, new Class[] {
                Object.class
        });
    }
    private static void loadKey(Object target, Object argument)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(17);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(17, null, linkageError);
            }
        }
        try
        {
            ((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    private static String errorMessage(Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(18);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(18,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(18, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static void setAliasName(Object target, Object argument)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(19);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(19, null, linkageError);
            }
        }
        try
        {
            ((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static X509Certificate fetchCertificate(Object value) throws CertificateException
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(20);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", certType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(20, null, linkageError);
            }
        }
        try
        {
            return (X509Certificate)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static boolean matchesMessage(Object target, Object argument)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(21);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(21, null, linkageError);
            }
        }
        try
        {
            return (boolean)((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static MethodType matchType()
    {
        return MethodType.methodType(boolean.class, new Class[] {
                Object.class, Object.class
        });
    }
    private static String messageOf(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(22);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(22, null, linkageError);
            }
        }
        try
        {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static void selectAlias(Object target, Object argument)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(23);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(23, null, linkageError);
            }
        }
        try
        {
            ((CallSite)callSiteCache.get()).getTarget().invokeExact(target, argument);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }
    private static X509Certificate selectedCertificate(Object value)
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(24);
        if(callSiteCache == null)
        {
            try
            {
                callSiteCache = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", certType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                callSiteCache = CallSiteCache.keep(24, null, linkageError);
            }
        }
        try
        {
            return (X509Certificate)((CallSite)callSiteCache.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    // Holds, per call site, either the linked value or the linkage error; the first stored entry wins.
    private static final class CallSiteCache
    {
        /**
         * One slot per wrapper, for indices 0 to 24; an index reused by two wrappers would hand
         * one the other's cached site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(
                25);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError linkageError)
        {
            this.value = value;
            error = linkageError;
        }
        /**
         * compareAndSet only fills an empty slot, so when threads race, the first stored entry
         * wins and every caller gets that same entry back through the second read.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError linkageError)
        {
            cells.compareAndSet(cell, null, new CallSiteCache(value, linkageError));
            return cells.get(cell);
        }
        /**
         * Fails with the cached linkage error on every call; value is returned only when no error
         * was stored.
         */
        Object get()
        {
            if(error != null)
            {
                throw error;
            }
            return value;
        }
        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * MethodType that was asked for; otherwise an exception is thrown.
         */
        static Object site(MethodHandle mh, Object... arguments)
        {
            try{
                final Object made = mh.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    final CallSite callSite = (CallSite)made;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return made;
                }
                // Reaching here means bootstrap returned something other than a CallSite.
                throw new ClassCastException();
            }catch (Error ex){
                throw ex;
            }catch (Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(final MethodHandle mh, final Object... arguments){
            try{
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(mh.invokeWithArguments(arguments));
            }catch(Error ex){
                throw ex;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A LinkageError cause is returned as it stands. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original's cause when it has one, and otherwise the
            // original exception itself.
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow; the declared RuntimeException return type lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
