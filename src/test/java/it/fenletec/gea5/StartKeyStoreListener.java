/*
 * Registers, once per JVM, a JCA provider named AndroidKeyStore, whose KeyStore and AES
 * KeyGenerator share one static map of secret keys by alias. A generator initialised with an
 * Android key spec stores each key it makes under that spec's alias, and the key store then reads,
 * lists, replaces and deletes entries in that same map. Nothing is persisted, so keys live only as
 * long as the JVM.
 */
package it.fenletec.gea5;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Robolectric has no Android Keystore. This surefire listener (named in pom.xml) installs,
 * before any test runs, a software "AndroidKeyStore" JCA provider (AES keys kept in memory by
 * alias), so the app's encrypted preferences and log lines work under test as on a device.
 */
public class StartKeyStoreListener extends RunListener {

    /**
     * Static, so a key made by any generator instance is visible to every KeyStore instance of
     * this provider.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    @Override
    public void testRunStarted(Description description) {
        install();
    }

    /**
     * The lookup makes repeated calls add the provider only once; addProvider appends it after the
     * providers already installed.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static class AndroidKeyStoreProvider extends Provider {
        public AndroidKeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "software keystore for Robolectric tests");
            // The JCA instantiates these classes by name, so they must stay public with public
            // no-argument constructors.
            put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
            put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        }
    }

    public static class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        /**
         * Bits; used unless init supplies a positive size.
         */
        private int size = 256;
        private final SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
        }

        /** Takes alias and key size from the android KeyGenParameterSpec. */
        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // Reflection avoids a compile-time dependency on the Android spec class; a spec
                // without these methods ends in IllegalArgumentException.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int s = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (s > 0)
                    size = s;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            // Leaves alias untouched, so a key generated afterwards still goes under any alias set
            // by an earlier spec init.
            size = keySize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Size is in bits: 256 gives 32 random bytes, 128 gives 16.
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Without an alias the key is returned but never stored, so the key store cannot find
            // it later.
            if (alias != null)
                KEYS.put(alias, key);
            return key;
        }
    }

    public static class MemoryKeyStore extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are ever kept, so chain and certificate lookups give null.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is recorded: an existing entry reports the moment of the call.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // An existing alias is overwritten; a key that is not a SecretKey fails the cast.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // Only key objects can be stored; encoded keys and certificate entries throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Store and load do nothing, so KeyStore.load(null) succeeds and the map is neither saved
         * nor reset.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
