/*
 * Registers two Retrofit services with ApiManager and runs blocking calls against them. Each
 * register method passes a lambda that builds its own logger, OkHttp client and Retrofit instance.
 * The request methods look services up by interface, so they depend on the matching registration
 * having been made. Info-request failures are turned into ApiException. Tracking failures surface
 * as IOException.
 */
package app.net;

import com.jalrevio.sdk.core.net.entity.BaseEntity;
import com.jalrevio.sdk.core.net.entity.InfoEntity;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import config.ApiCredentials;
import runtime.ChannelInfo;

import retrofit2.converter.gson.GsonConverterFactory;

import exception.ApiException;

import io.github.obdania.network.ApiManager;
import io.github.obdania.network.OkHttpFactory;
import io.github.obdania.network.RetrofitFactory;
import io.github.obdania.network.okhttp.dns.SmartDns;
import io.github.obdania.network.okhttp.dns.cache.DnsSpCache;
import io.github.obdania.network.retrofit.GsonAdapters;

import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import dradelor.sdk.huan.log.upload.DeviceInfoHelper;

public abstract class ApiHelper {
    /**
     * 获取 TV 设备信息
     */
    public static BaseEntity<InfoEntity> requestTvInfo(Map<String, String> clientInfo) {
        // 初始化参数
        Map<String, Object> map = new HashMap<>(ChannelInfo.getInstance().getInternalMap());
        // The channel map is copied into a new HashMap so these extra keys do not alter
        // ChannelInfo's own map.
        map.put("mac_eth", DeviceInfoHelper.getEthMac());
        map.put("source", ChannelInfo.getSourceInfo().getSource());
        map.put("client", clientInfo);
        // 发起请求
        try {
            // Blocks on the network. The body passes through CipherConverterFactory because
            // fetchTvInfo carries @ConverterType(1).
            return (BaseEntity<InfoEntity>) executeBody(ApiManager.get().getService(InfoService.class).fetchTvInfo(map));
        } catch (Exception e) {
            // An ApiException from executeBody keeps its HTTP code; any other failure becomes code
            // -1001.
            throw toApiException(e);
        }
    }

    public static void registerApiServices() {
        ApiManager.get().register(InfoService.class, () -> {
            // The client gets no proxy, three DNS-over-HTTPS resolvers plus the system resolver,
            // and a DnsSpCache. CipherConverterFactory is added before the Gson factory, so marked
            // methods take the cipher path while it returns null for the rest.
            LogPrinter logger = LogPrinter.builder().setLevel(L.getLogLevel()).setPrefix("[api] ").build();
            // 构造 OkHttp
            OkHttpClient client = OkHttpFactory.createBuilder()
                    .logger(logger)
                    .trustAllCertsAndHosts(false)
                    .proxy(Proxy.NO_PROXY)
                    .connectTimeout(6000)
                    .dns(SmartDns.newBuilder()
                            .logger(logger)
                            .addTencentDOH()
                            .addAliDOH()
                            .add360DOH()
                            .addSystem()
                            .dnsCache(new DnsSpCache(Utils.getApp()))
                            .build())
                    .build();

            // 构造 Retrofit
            return RetrofitFactory.createBuilder(new String(ApiCredentials.INFO_URL))
                    .logger(logger)
                    .client(client)
                    .addConverterFactory(new CipherConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create(GsonAdapters.createGson()))
                    .build(InfoService.class);
        });
    }

    public static void registerTrackServices() {
        ApiManager.get().register(TrackService.class, () -> {
            // Same client setup with a "[track] " log prefix, but EncodingConverterFactory is the
            // only converter added, so the isEncode flag is what lets a Map body be converted.
            LogPrinter logger = LogPrinter.builder().setLevel(L.getLogLevel()).setPrefix("[track] ").build();
            // 构造 OkHttp
            OkHttpClient client = OkHttpFactory.createBuilder()
                    .logger(logger)
                    .trustAllCertsAndHosts(false)
                    .proxy(Proxy.NO_PROXY)
                    .connectTimeout(6000)
                    .dns(SmartDns.newBuilder()
                            .logger(logger)
                            .addTencentDOH()
                            .addAliDOH()
                            .add360DOH()
                            .addSystem()
                            .dnsCache(new DnsSpCache(Utils.getApp()))
                            .build())
                    .build();

            // 构造 Retrofit
            return RetrofitFactory.createBuilder(new String(ApiCredentials.TRACK_URL))
                    .logger(logger)
                    .client(client)
                    .addConverterFactory(new EncodingConverterFactory())
                    .build(TrackService.class);
        });
    }

    public static ApiException toApiException(Exception e) {
        // Returned unchanged so a status code already attached survives.
        if (e instanceof ApiException) return ((ApiException) e);
        return new ApiException(-1001, e.getMessage());
    }

    public static Object executeBody(Call<?> call) throws IOException {
        Response<?> rsp = call.execute();
        if (rsp.isSuccessful()) return rsp.body();
        // Any status outside 200–299 becomes an ApiException carrying that HTTP code and message.
        throw new ApiException(rsp.code(), rsp.message());
    }

    public static void sendTrackEvent(Map<String, Object> event) throws IOException {
        Call<ResponseBody> call = ApiManager.get().getService(TrackService.class).trackEvent(event);
        Response<ResponseBody> rsp = call.execute();
        int code = rsp.code();
        // Only exactly 200 counts as success; any other code, including other 2xx codes, throws.
        if (code == 200) return;
        throw new IOException(code + " " + rsp.message());
    }
}
