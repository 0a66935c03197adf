// Stand-in for the maker's Dexter network monitor adapter (dexternetwork), which can't be had:
// monitors an OkHttp client's traffic by logging each request with its response code and time.
package dexternetwork;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DexterOkHttp3Adapter {

    private static final String TAG = "Dexter";

    private DexterOkHttp3Adapter() {
    }

    public static void monitor(OkHttpClient.Builder builder) {
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            long start = System.nanoTime();
            try {
                Response response = chain.proceed(request);
                Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code()
                        + " in " + (System.nanoTime() - start) / 1_000_000 + " ms");
                return response;
            } catch (java.io.IOException e) {
                Log.d(TAG, request.method() + " " + request.url() + " failed: " + e);
                throw e;
            }
        });
    }
}
