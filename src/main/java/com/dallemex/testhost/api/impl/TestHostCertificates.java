/*
 * Loads a PKCS12 keystore from the classpath and turns it into trust managers, key managers and a
 * TLSv1.2 SSLContext. Both public entry points reload the keystore on every call through
 * loadCertificates, then hand that one KeyStore to the factory helpers. getTrustManager wraps
 * HttpsConfigException in IllegalStateException and requires exactly one X509TrustManager, while
 * getSslContext lets HttpsConfigException reach its caller. No state is kept between calls besides
 * constants and the logger.
 */
package com.dallemex.testhost.api.impl;

import com.dallemex.testhost.api.HttpsConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the trust manager and SSL context from the bundled PKCS12 keystore.
 */
public final class TestHostCertificates {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestHostCertificates.class);

    /**
     * One password both opens the store in loadCertificates and recovers its private keys in
     * getKeyManagers, so it must match the keystore file for both steps.
     */
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /**
     * The leading slash makes Class.getResourceAsStream resolve this name from the classpath root
     * instead of relative to this class's package.
     */
    private static final String STORE_FILENAME = "/miura_tms_root.p12";

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private TestHostCertificates() {
    }

    private static KeyStore loadCertificates() throws HttpsConfigException {
        LOGGER.trace("loadCertificates()");
        final InputStream trustStream =
                TestHostCertificates.class.getResourceAsStream( STORE_FILENAME );
        // getResourceAsStream returns null instead of throwing when the resource is absent, so
        // this check turns a missing file into a configuration error.
        if (trustStream == null)
            throw new HttpsConfigException("Can't load keystore from " + STORE_FILENAME);
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12");
            ks.load(trustStream, STORE_PASSWORD);
            return ks;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException
                | CertificateException e )  {
            // Every load failure, including a wrong password reported as IOException, becomes
            // HttpsConfigException with the original cause kept.
            throw new HttpsConfigException( e );
        }
    }

    private static KeyManager[] getKeyManagers(KeyStore keyStore)
            throws HttpsConfigException {
        LOGGER.trace("getKeyManagers(keyStore)");
        final String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        final KeyManagerFactory kmf;
        try {
            kmf = KeyManagerFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e)   {
            throw new HttpsConfigException(
                    "Failed to get KeyManagerFactory instance", e );
        }
        try {
            // UnrecoverableKeyException arises here when a private key entry cannot be recovered
            // with the store password.
            kmf.init(keyStore, STORE_PASSWORD);
        } catch (KeyStoreException | NoSuchAlgorithmException |
                UnrecoverableKeyException e)   {
            throw new HttpsConfigException(
                    "Failed to init KeyManagerFactory", e );
        }
        return kmf.getKeyManagers();
    }

    private static TrustManager[] getTrustManagers(KeyStore keyStore)
            throws HttpsConfigException {
        LOGGER.trace("getTrustManagers(keyStore)");
        final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        final TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e )    {
            throw new HttpsConfigException(
                    "Failed to get TrustManagerFactory instance", e );
        }
        try {
            // Initialising with a non-null KeyStore makes its certificate entries the trust
            // anchors in place of the platform's default truststore.
            tmf.init(keyStore);
        } catch (KeyStoreException e)   {
            throw new HttpsConfigException(
                    "Failed to init TrustManagerFactory", e);
        }
        return tmf.getTrustManagers();
    }

    public static X509TrustManager getTrustManager()   {
        LOGGER.trace("getTrustManager()");
        final TrustManager[] validTrustManagers;
        try {
            final KeyStore keyStore = loadCertificates();
            validTrustManagers = getTrustManagers(keyStore);
        } catch (HttpsConfigException e) {
            throw new IllegalStateException("Error getting Trust manager", e);
        }
        // Any other result, such as an empty array or several managers, is rejected with the array
        // contents in the message.
        if ((validTrustManagers.length == 1) &&
                (validTrustManagers[0] instanceof X509TrustManager)) {
            return (X509TrustManager) validTrustManagers[0];
        }
        throw new IllegalStateException(
                "Unexpected default trust managers:"
                        + Arrays.toString(validTrustManagers));
    }

    public static SSLContext getSslContext()
            throws HttpsConfigException {
        LOGGER.trace("getSslContext()");


        // Loading once here lets trust and key material come from the same keystore instance.
        final KeyStore keyStore = loadCertificates();

        final TrustManager[] validTrustManagers =
                getTrustManagers(keyStore);

        final KeyManager[] validKeyManagers =
                getKeyManagers(keyStore);

        final SSLContext sslContext;
        LOGGER.trace("About to get and init TLSv1.2 SSLContext");
        try {
            // Fails with HttpsConfigException if the installed providers do not offer TLSv1.2.
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e)    {
            throw new HttpsConfigException(
                    "SSLContext.getInstance failed", e);
        }

        LOGGER.trace("... got, now init");
        try {
            // The key managers let the context present a client certificate when a server asks for
            // one, and a fresh SecureRandom seeds it.
            sslContext.init(
                    validKeyManagers,
                    validTrustManagers,
                    new SecureRandom()
            );
        } catch (KeyManagementException e) {
            throw new HttpsConfigException(
                    "SSL_CONTEXT.init failed", e   );
        }
        return sslContext;
    }

}
