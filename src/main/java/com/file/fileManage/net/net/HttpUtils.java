/*
 * getService returns a dynamic proxy whose handler turns each interface call into post(), using
 * the method name as the URL path and the generic return type as the target for Gson. The single
 * instance shares one Gson and a base URL read from resources when it is built, so
 * BaseApplication.appContext must be set first. Calls block the calling thread, which is why
 * callers run them on AppExecutors.
 */
package com.file.fileManage.net.net;

import com.dravetix.rar.R;
import com.file.fileManage.base.BaseApplication;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds blocking API proxies: each interface method POSTs its argument as JSON to the base URL
 * (R.string.api_base_url) plus the method name, and parses the reply into the method's return type.
 * A network or parse failure comes back as a DataResponse that is not a success.
 */
public class HttpUtils {
    private static HttpUtils instance;
    private final Gson gson = new Gson();
    private final String baseUrl = BaseApplication.appContext.getString(R.string.api_base_url);

    /**
     * Synchronized, so two threads asking at once still get the same instance.
     */
    public static synchronized HttpUtils getInstance() {
        if (instance == null) {
            instance = new HttpUtils();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            // equals, hashCode and toString on the proxy are answered by HttpUtils itself and
            // never reach the server.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // Only the first argument is sent; a call with no arguments sends the JSON text null.
            return post(method.getName(), args == null ? null : args[0], method.getGenericReturnType());
        });
    }

    private Object post(String path, Object body, Type type) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Connect and read each get their own 10-second limit.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                writer.write(gson.toJson(body));
            }
            // A non-200 HTTP status is returned as a DataResponse carrying that status; casting it
            // to the caller's type works because every CommonApiService method returns
            // DataResponse.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new DataResponse<>(conn.getResponseCode(), "服务器错误");
            }
            try (Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                // On HTTP 200 the code field inside the parsed body decides success().
                return gson.fromJson(reader, type);
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            // -1 never equals 200, so success() is false.
            return new DataResponse<>(-1, "网络连接失败");
        } finally {
            if (conn != null) {
                // Runs on every path, including the early and failure returns.
                conn.disconnect();
            }
        }
    }
}
