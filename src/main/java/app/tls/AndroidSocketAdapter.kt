/*
 * Sets up TLS sockets on Android by handing each socket to the first supported provider that
 * recognizes it. Providers are chosen once at construction. The certificate chain cleaner uses the
 * platform's trust-manager extensions when they accept the trust manager.
 */
package app.tls

import android.annotation.SuppressLint
import android.net.http.X509TrustManagerExtensions
import android.os.Build
import android.security.NetworkSecurityPolicy
import app.tls.cleaner.AndroidCertificateChainCleaner
import app.tls.cleaner.BasicCertificateChainCleaner
import app.tls.cleaner.CertificateChainCleaner
import app.tls.protocol.Protocol
import app.tls.provider.Android29SocketProvider
import app.tls.provider.ConscryptProvider
import app.tls.provider.GmsProvider
import app.tls.provider.ReflectionSocketProvider
import app.tls.provider.SocketProvider
import app.tls.provider.StandardProvider
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class AndroidSocketAdapter : SocketAdapter() {
    private val providers: List<SocketProvider>

    companion object {
        val isSupported = SocketAdapter.isSupported && Build.VERSION.SDK_INT >= 29
    }

    init {
        // Order sets priority: the API 29 provider, when allowed, precedes the reflective ones,
        // and unsupported providers are dropped, so the list may end up empty.
        providers = listOfNotNull(
            if (SocketAdapter.isSupported && Build.VERSION.SDK_INT >= 29) Android29SocketProvider() else null,
            ReflectionSocketProvider(GmsProvider),
            ReflectionSocketProvider(StandardProvider),
            ReflectionSocketProvider(ConscryptProvider)
        ).filter(SocketProvider::isSupported)
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // When the extensions constructor throws IllegalArgumentException for this trust manager,
        // the basic cleaner built from the trust root index is used instead.
        val extensions = try {
            X509TrustManagerExtensions(trustManager)
        } catch (e: IllegalArgumentException) {
            null
        }

        return extensions?.let { AndroidCertificateChainCleaner(trustManager, it) }
            ?: BasicCertificateChainCleaner(trustManager.findTrustRootIndex())
    }

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // If no provider matches, nothing is configured, and getSelectedProtocol likewise returns
        // null.
        providers.firstOrNull { it.matchesSocket(sslSocket) }
            ?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return providers.firstOrNull { it.matchesSocket(sslSocket) }?.getSelectedProtocol(sslSocket)
    }

    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
