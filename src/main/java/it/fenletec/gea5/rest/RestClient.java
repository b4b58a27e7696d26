package it.fenletec.gea5.rest;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.rest.deserializer.DateDeserializer;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the company server and logs the user in.
 */
public class RestClient {

    private static final String TAG = "RestClient";

    /** Key of the OAuth2 token in the preference_gea store (read also by the photo downloads). */
    private static final String ACCESS_TOKEN = "accessToken";

    /** Only @Expose fields are read and written; dates are written as the server writes them. */
    public static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * A service on the device's rest server, authorised with the stored token.
     */
    public static <T> T getServiceLog(Context context, Class<T> serviceClass) {
        return getServiceLog(context, AppContext.Dispositivo.rest_server, serviceClass, true);
    }

    /**
     * A service on baseUrl (ending with '/') that logs every call. With withToken the stored token
     * goes in an "Authorization: Bearer" header. The device UID goes in the X-Device-UID header.
     */
    public static <T> T getServiceLog(Context context, String baseUrl, Class<T> serviceClass, boolean withToken) {
        final String token = withToken ? storage(context).get(ACCESS_TOKEN, "") : "";
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    if (token != null && !token.isEmpty()) {
                        request.header("Authorization", "Bearer " + token);
                    }
                    if (AppContext.DeviceUUID != null) {
                        request.header("X-Device-UID", AppContext.DeviceUUID);
                    }
                    okhttp3.Response response = chain.proceed(request.build());
                    Log.d(TAG, chain.request().method() + " " + chain.request().url() + " -> " + response.code());
                    return response;
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(serviceClass);
    }

    /**
     * Blocking OAuth2 password grant on the device's rest server; the client id and secret go
     * along when the device has oauth2_flag set. Stores the token and answers true on success.
     */
    public static boolean authenticate(Context context, String username, String password) {
        Dispositivo dispositivo = AppContext.Dispositivo;
        boolean oauth2 = dispositivo.oauth2_flag == 1;
        try {
            Response<JsonObject> response = getServiceLog(context, dispositivo.rest_server, ActivationService.class, false)
                    .token("password", username, password,
                            oauth2 ? dispositivo.oauth2_client_id : null,
                            oauth2 ? dispositivo.oauth2_client_secret : null)
                    .execute();
            JsonObject body = response.body();
            if (!response.isSuccessful() || body == null || !body.has("access_token")) {
                Log.w(TAG, "authenticate refused: " + response.code());
                return false;
            }
            storage(context).set(ACCESS_TOKEN, body.get("access_token").getAsString());
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "authenticate error", e);
            return false;
        }
    }

    private static SharedPreferencesStorage storage(Context context) {
        return new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
    }
}
