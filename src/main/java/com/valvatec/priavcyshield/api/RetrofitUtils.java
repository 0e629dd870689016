/*
 * Builds and caches one Retrofit proxy for the server endpoints and declares those endpoints.
 * getInstance rebuilds it when none exists, when AppConstant.BASE_URL has changed since the last
 * build, or when it is called with a different application context. Its OkHttp interceptor reads
 * the saved token from shared preferences on every request and adds it as a header only when the
 * request has none. Callbacks are delivered on the main thread, and JSON bodies are converted into
 * the bean classes with Gson.
 */
package com.valvatec.priavcyshield.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ImageSetBean;
import com.valvatec.priavcyshield.mvp.bean.ImgaeGetBean;
import com.valvatec.priavcyshield.mvp.bean.LoginBean;
import com.valvatec.priavcyshield.mvp.bean.MchIdBean;
import com.valvatec.priavcyshield.mvp.bean.OfflineUploadBean;
import com.valvatec.priavcyshield.mvp.bean.OrderInfoBean;
import com.valvatec.priavcyshield.mvp.bean.PayBean;
import com.valvatec.priavcyshield.mvp.bean.PayinfoBean;
import com.valvatec.priavcyshield.mvp.bean.PhoneCodeBean;
import com.valvatec.priavcyshield.mvp.bean.PriceBean;
import com.valvatec.priavcyshield.mvp.bean.RecordBean;
import com.valvatec.priavcyshield.mvp.bean.RegiteBean;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.bean.SearchRecordDetailBean;
import com.valvatec.priavcyshield.mvp.bean.SearchResultBean;
import com.valvatec.priavcyshield.mvp.bean.UploadBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.bean.VersionBean;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * 网络请求：接口地址取自 AppConstant.BASE_URL，未带 token 的请求由拦截器加上已保存的 token
 */
public class RetrofitUtils {
    /**
     * Header name that the interceptor fills in and that user_info and offline_img_get set
     * explicitly.
     */
    public static final String TOKEN_HEADER = "token";
    /**
     * Cached proxy, reused while sBaseUrl and sContext still match the current values.
     */
    private static Api sApi;
    /**
     * Base URL the cached proxy was built with, compared against AppConstant.BASE_URL on every
     * call.
     */
    private static String sBaseUrl;
    private static Context sContext;

    /**
     * Synchronized so that concurrent callers cannot build two clients at once. Any context may be
     * passed, because only its application context is kept.
     */
    public static synchronized Api getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A runtime change to AppConstant.BASE_URL takes effect here on the next call. Retrofit
        // rejects a base URL that does not end with a slash.
        if (sApi == null || !AppConstant.BASE_URL.equals(sBaseUrl) || sContext != appContext) {
            sContext = appContext;
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // The token is read on every request rather than once, so a token saved
                        // after login is used without rebuilding the client.
                        String token = appContext.getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE)
                                .getString(AppConstant.SP_TOKEN, "");
                        // A token header set by the caller wins, and an empty stored token adds
                        // nothing.
                        if (request.header(TOKEN_HEADER) == null && token != null && !token.isEmpty()) {
                            request = request.newBuilder().header(TOKEN_HEADER, token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            // Posting callbacks through the main looper lets enqueue callbacks touch views
            // directly.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            sBaseUrl = AppConstant.BASE_URL;
            sApi = new Retrofit.Builder()
                    .baseUrl(sBaseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(Api.class);
        }
        return sApi;
    }

    /**
     * Each method maps one endpoint path relative to the base URL. Methods taking a body expect a
     * JSON RequestBody built by the caller, as RechargeModel does.
     */
    public interface Api {
        @POST("appversion")
        Call<VersionBean> appversion(@Body RequestBody body);

        @POST("app_alive")
        Call<ResultBean> app_alive(@Body RequestBody body);

        @POST("activation")
        Call<ResultBean> activation(@Body RequestBody body);

        @POST("statis")
        Call<ResultBean> statis(@Body RequestBody body);

        @POST("one_click_login")
        Call<LoginBean> one_click_login(@Body RequestBody body);

        @GET("sendPhoneCode")
        Call<PhoneCodeBean> sendPhoneCode(@Query("phone") String phone);

        @POST("app_regist")
        Call<RegiteBean> app_regist(@Body RequestBody body);

        @POST("app_login")
        Call<LoginBean> app_login(@Body RequestBody body);

        /**
         * The token is passed explicitly here, so the interceptor leaves this header as given.
         */
        @GET("user_info")
        Call<UserBean> user_info(@Header(TOKEN_HEADER) String token);

        @GET("offline_img_get")
        Call<ImgaeGetBean> offline_img_get(@Header(TOKEN_HEADER) String token);

        @POST("offline_img_set")
        Call<ImageSetBean> offline_img_set(@Body RequestBody body);

        /**
         * Multipart upload of a single image part built by the caller.
         */
        @Multipart
        @POST("offline_uploads")
        Call<OfflineUploadBean> offline_uploads(@Part MultipartBody.Part image);

        @Multipart
        @POST("uploads_url")
        Call<UploadBean> uploads_url(@Part MultipartBody.Part image);

        /**
         * Retrofit sends each list element as its own face_ids form field.
         */
        @FormUrlEncoded
        @POST("search")
        Call<SearchResultBean> search(@Field("face_ids") List<String> face_ids);

        @GET("search_record_list")
        Call<RecordBean> search_record_list(@Query("type") int type);

        @GET("search_record_detail")
        Call<SearchRecordDetailBean> search_record_detail(@Query("created_at") String created_at);

        @POST("pay_info")
        Call<PayinfoBean> pay_info(@Body RequestBody body);

        @POST("getPayOrder")
        Call<OrderInfoBean> getPayOrder(@Body RequestBody body);

        @GET("order_query")
        Call<ResultBean> order_query(@Query("order_no") String order_no);

        @GET("vip_price")
        Call<PriceBean> vip_price();

        @GET("mch_id")
        Call<MchIdBean> mch_id();

        @POST("pay_qrcode")
        Call<PayBean> pay_qrcode(@Body RequestBody body);

        @POST("update_pwd")
        Call<ResultBean> update_pwd(@Body RequestBody body);

        @POST("update_phone")
        Call<ResultBean> update_phone(@Body RequestBody body);
    }
}
