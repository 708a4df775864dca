/*
 * Declares the tracking POST; its isEncode:true header sends the map body through
 * EncodingConverterFactory's base64 envelope.
 */
package app.net;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface TrackService {
    @Headers("isEncode:true")
    @POST("rp/api/v2/zero/event/track")
    Call<ResponseBody> trackEvent(@Body Map<String, Object> event);
}
