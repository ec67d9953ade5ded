package app.p2p;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import p2p.P2PManager;

public final class HttpClientFactory implements Function0 {
    public final int selector;

    public HttpClientFactory(int i) {
        this.selector = i;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit timeUnit = TimeUnit.SECONDS;
                return builder.connectTimeout(10L, timeUnit).readTimeout(15L, timeUnit).build();
            case 1:
                return new HlsProxyServer(P2PManager.proxyPort);
            case 2:
                OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
                TlsCertificateInstaller.installIsrgRoots(builder2);
                TimeUnit timeUnit2 = TimeUnit.SECONDS;
                return builder2.connectTimeout(10L, timeUnit2).writeTimeout(60L, timeUnit2).readTimeout(30L, timeUnit2).build();
            case 3:
                OkHttpClient.Builder builder3 = new OkHttpClient.Builder();
                TlsCertificateInstaller.installIsrgRoots(builder3);
                TimeUnit timeUnit3 = TimeUnit.MINUTES;
                return builder3.readTimeout(1L, timeUnit3).build();
            case 4:
                OkHttpClient.Builder builderNewBuilder = ((OkHttpClient) P2PManager.httpClientLazy.getValue()).newBuilder();
                TimeUnit timeUnit4 = TimeUnit.SECONDS;
                return builderNewBuilder.connectTimeout(5L, timeUnit4).readTimeout(5L, timeUnit4).build();
            case 5:
                OkHttpClient.Builder builderNewBuilder2 = ((OkHttpClient) P2PManager.httpClientLazy.getValue()).newBuilder();
                TimeUnit timeUnit5 = TimeUnit.SECONDS;
                return builderNewBuilder2.connectTimeout(4L, timeUnit5).readTimeout(6L, timeUnit5).build();
            case 6:
                P2PManager p2PManager = P2PManager.INSTANCE;
                return P2PManager.currentTrackerUrl() + SocketEvents.HEALTH_PATH;
            case 7:
                boolean z = false;
                if (P2PManager.channelId != null) {
                    P2PManager p2PManager2 = P2PManager.INSTANCE;
                    if (P2PManager.isWifiOrCable() && !P2PManager.networkCheckRunning) {
                        z = true;
                    }
                }
                return Boolean.valueOf(z);
            case 8:
                return new unnamed.f_2();
            default:
                return SharedPreferencesAsyncApi.Companion.k();
        }
    }
}
