/*
 * On devices below API level 25, builds an in-memory keystore holding every issuer the platform's
 * default X.509 trust manager accepts, plus two bundled PEM certificates. It wraps that store in a
 * new trust manager and sets the matching TLS socket factory on the given OkHttp builder. The
 * steps run in order: copy the system issuers, parse and add the bundled certificates, build a
 * trust manager from the combined store, then create the SSL context. Only the last call changes
 * the builder, so a failure at any earlier step is logged and leaves the builder as it was.
 */
package app.p2p;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import kotlin.collections.CollectionsKt;

public abstract class TlsCertificateInstaller {
    // Before Android 7.1 the system store lacks the ISRG roots, so they are added next to the system ones.
    public static void installIsrgRoots(OkHttpClient.Builder builder) {
        // API level 25 and above return at once, keeping OkHttp's default trust setup.
        if (Build.VERSION.SDK_INT >= 25) return;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, and a KeyStore must be loaded before
            // setCertificateEntry is accepted.
            keyStore.load(null);

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store, which is where the issuers copied below come from.
            factory.init((KeyStore) null);
            TrustManager[] systemManagers = factory.getTrustManagers();
            ArrayList systemTrust = new ArrayList();
            for (TrustManager trustManager : systemManagers) {
                if (trustManager instanceof X509TrustManager) {
                    systemTrust.add(trustManager);
                }
            }
            X509Certificate[] acceptedIssuers = ((X509TrustManager) CollectionsKt.first(systemTrust)).getAcceptedIssuers();
            int systemIndex = 0;
            // Each system issuer gets a numbered alias, so 150 issuers become sistema0 through
            // sistema149. The different prefix keeps them apart from the isrg aliases, since
            // reusing an alias would replace its entry.
            for (X509Certificate certificate : acceptedIssuers) {
                int i = systemIndex + 1;
                keyStore.setCertificateEntry("sistema" + systemIndex, certificate);
                systemIndex = i;
            }

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Iterator iterator = CollectionsKt.listOf(new String[]{"-----BEGIN CERTIFICATE-----\nMIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\nTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\ncmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\nWhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\nZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\nMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\nh77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\nA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\nT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\nB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\nB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\nKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\nOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\njh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\nqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\nrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\nHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\nhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\nubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\nNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\nORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\nTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\njNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\noyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\nmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\nemyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n-----END CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\nMIICGzCCAaGgAwIBAgIQQdKd0XLq7qeAwSxs6S+HUjAKBggqhkjOPQQDAzBPMQsw\nCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2gg\nR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMjAeFw0yMDA5MDQwMDAwMDBaFw00\nMDA5MTcxNjAwMDBaME8xCzAJBgNVBAYTAlVTMSkwJwYDVQQKEyBJbnRlcm5ldCBT\nZWN1cml0eSBSZXNlYXJjaCBHcm91cDEVMBMGA1UEAxMMSVNSRyBSb290IFgyMHYw\nEAYHKoZIzj0CAQYFK4EEACIDYgAEzZvVn4CDCuwJSvMWSj5cz3es3mcFDR0HttwW\n+1qLFNvicWDEukWVEYmO6gbf9yoWHKS5xcUy4APgHoIYOIvXRdgKam7mAHf7AlF9\nItgKbppbd9/w+kHsOdx1ymgHDB/qo0IwQDAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0T\nAQH/BAUwAwEB/zAdBgNVHQ4EFgQUfEKWrt5LSDv6kviejM9ti6lyN5UwCgYIKoZI\nzj0EAwMDaAAwZQIwe3lORlCEwkSHRhtFcP9Ymd70/aTSVaYgLXTWNLxBo1BfASdW\ntL4ndQavEi51mI38AjEAi/V3bNTIZargCyzuFJ0nN6T5U6VR5CmD1/iQMVtCnwr1\n/q4AaOeMSQ+2b1tbFfLn\n-----END CERTIFICATE-----"}).iterator();
            int isrgIndex = 0;
            while (iterator.hasNext()) {
                Object next = iterator.next();
                int nextIndex = isrgIndex + 1;
                if (isrgIndex < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String pem = (String) next;
                // The bundled certificates are stored as isrg0 and isrg1, in list order.
                String alias = "isrg" + isrgIndex;
                byte[] bytes = pem.getBytes(kotlin.text.Charsets.UTF_8);
                // CertificateFactory.generateCertificate accepts PEM text with its BEGIN and END
                // lines, so each string is parsed as given.
                keyStore.setCertificateEntry(alias, certificateFactory.generateCertificate(new ByteArrayInputStream(bytes)));
                isrgIndex = nextIndex;
            }

            TrustManagerFactory isrgFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // This factory is built only from keyStore, so the system issuers must already be in
            // it, or connections to ordinary hosts would stop validating.
            isrgFactory.init(keyStore);
            TrustManager[] isrgManagers = isrgFactory.getTrustManagers();
            ArrayList isrgTrust = new ArrayList();
            for (TrustManager trustManager : isrgManagers) {
                if (trustManager instanceof X509TrustManager) {
                    isrgTrust.add(trustManager);
                }
            }
            X509TrustManager x509TrustManager = (X509TrustManager) CollectionsKt.first(isrgTrust);

            SSLContext context = SSLContext.getInstance("TLS");
            // With no key managers, no client certificate is offered, and a null SecureRandom lets
            // the context pick its default source.
            context.init(null, new X509TrustManager[]{x509TrustManager}, null);

            SSLSocketFactory socketFactory = context.getSocketFactory();
            // OkHttp is given the same trust manager the context was initialised with, so both
            // agree on which roots are trusted.
            builder.sslSocketFactory(socketFactory, x509TrustManager);
        } catch (Exception e) {
            // Any exception, including a malformed certificate, is reduced to a warning carrying
            // its message.
            Log.w("P2PManager", "No se pudieron sumar las raíces ISRG: " + e.getMessage());
        }
    }
}
