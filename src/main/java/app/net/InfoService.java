/*
 * Declares the device-info POST; @ConverterType(1) makes CipherConverterFactory encrypt the map
 * body and decrypt the reply before Gson builds BaseEntity.
 */
package app.net;

import com.jalrevio.sdk.core.net.entity.BaseEntity;
import com.jalrevio.sdk.core.net.entity.InfoEntity;

import retrofit2.http.Body;
import retrofit2.http.POST;

import io.github.obdania.network.retrofit.ConverterType;

import java.util.Map;

import retrofit2.Call;

public interface InfoService {

    /**
     * 获取 TV 设备信息
     */
    @ConverterType(1)
    @POST("v1/client/tvinfo")
    Call<BaseEntity<InfoEntity>> fetchTvInfo(@Body Map<String, Object> clientInfo);
}
