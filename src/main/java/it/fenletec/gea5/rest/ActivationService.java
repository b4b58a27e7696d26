package it.fenletec.gea5.rest;

import com.google.gson.JsonObject;

import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.entities.ApiResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Company server calls of the device activation.
 */
public interface ActivationService {

    /**
     * OAuth2 password grant: answers {"access_token": ...}. client_id and client_secret are left
     * out when null.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<JsonObject> token(@Field("grant_type") String grantType,
                           @Field("username") String username,
                           @Field("password") String password,
                           @Field("client_id") String clientId,
                           @Field("client_secret") String clientSecret);

    /**
     * Activates this device (its UID travels in a header) for the user of the token and answers
     * that user's letturista.
     */
    @POST("api/mobile/v2/attivazione")
    Call<ApiResponse<List<Letturista>>> activateDeviceClient();
}
