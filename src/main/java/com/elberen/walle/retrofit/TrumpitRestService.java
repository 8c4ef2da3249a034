/*
 * Declares the server's REST endpoints for Retrofit, grouped as user, conversation, device,
 * message and sticker-settings calls. Paths are relative to the base URL set in TrumpitRestClient,
 * and each {name} segment is filled from the matching @Path argument. Methods returning Observable
 * send their request when subscribed. Methods returning Call must be executed or enqueued by the
 * caller. On form-encoded methods the map named headers is bound with @FieldMap, so its entries go
 * into the form body as fields, not as HTTP headers.
 */
package com.elberen.walle.retrofit;

import com.elberen.walle.data.model.Category;
import com.elberen.walle.data.model.Contact;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.FriendRequest;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.model.request.Username;
import com.elberen.walle.data.response.UserConfirmCodePostResponse;
import com.elberen.walle.data.response.UserContactUsernameGetResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface TrumpitRestService {

    //USER
    @GET("user/{pk}/friend_request/")
    Observable<List<FriendRequest>> userFriendRequest(@HeaderMap Map<String, String> headers, @Path("pk") Long myPhoneNumber);

    /**
     * pk takes the caller's phone number and req_id the contact's uid, and both are written into
     * the path.
     */
    @DELETE("user/{pk}/friend_request/{req_id}/")
    Observable<Void> userFriendRequestDelete(@HeaderMap Map<String, String> headers, @Path("pk") Long myPhoneNumber, @Path("req_id") Long contactUid);

    @GET("user/contact/")
    Observable<List<Contact>> userContact(@HeaderMap Map<String, String> headers);

    /**
     * Same path as the POST below. This GET sends the username as a query parameter, while the
     * POST sends a Username object as the JSON body.
     */
    @GET("user/contact/username/")
    Observable<UserContactUsernameGetResponse> userContactUsername(@HeaderMap Map<String, String> headers, @Query("username") String username);

    /**
     * Creates a username for user pk, with the Username object serialized to JSON by the Gson
     * converter.
     */
    @POST("user/{pk}/username/")
    Observable<Void> userUsernameCreate(@HeaderMap Map<String, String> headers, @Path("pk") Long pk, @Body Username username);

    @POST("user/contact/username/")
    Observable<Void> userContactUsername(@HeaderMap Map<String, String> headers, @Body Username username);

    //CONVERSATION
    @GET("conversation/{pk}/messages/")
    Call<List<Message>> getMessages(@HeaderMap Map<String, String> headers, @Path("pk") Long pk);

    @FormUrlEncoded
    @POST("conversation/")
    Observable<Conversation> conversationPost(@FieldMap Map<String, String> headers, @Field("members") String members, @Field("title") String title);

    @FormUrlEncoded
    @POST("conversation/{pk}/members/{phone_num_to_add}/")
    Call<Conversation> addConversationMember(@FieldMap Map<String, String> headers, @Path("pk") Long conversationPk, @Path("phone_num_to_add") String phone_num_to_add);

    @FormUrlEncoded
    @POST("conversation/{conv_id}/members/")
    Call<Void> addConversationMembers(@FieldMap Map<String, String> headers, @Path("conv_id") String convId, @Field("phone_numbers_to_add") String phone_numbers_to_add);

    @FormUrlEncoded
    @PUT("conversation/{pk}/received/")
    Call<Void> putConversationMessageReceived(@FieldMap Map<String, String> headers, @Path("pk") Long pk, @Field("last_received") Long lastReceived);

    @FormUrlEncoded
    @PUT("conversation/{pk}/read/")
    Call<Void> putConversationMessageRead(@FieldMap Map<String, String> headers, @Path("pk") Long pk, @Field("last_read") Long lastRead);

    @FormUrlEncoded
    @PUT("conversation/{pk}/")
    Call<Conversation> putConversationTitle(@FieldMap Map<String, String> headers, @Path("pk") Long pk, @Field("title") String title);

    @DELETE("conversation/{conv_id}/members/{member_phone_number}/")
    Call<Conversation> removeMember(@HeaderMap Map<String, String> headers, @Path("conv_id") String convId, @Path("member_phone_number") String member_phone_number);

    //DEVICE
    @FormUrlEncoded
    @POST("device/")
    Observable<Void> devicePost(@FieldMap Map<String, String> headers);

    //MESSAGE
    @Multipart
    @POST("message/")
    Observable<Message> messagePost(@HeaderMap Map<String, String> headers,
                                    @Part("app_version")RequestBody appVersion,
                                    @Part("conversation_id")RequestBody conversationId,
                                    @Part("device_gcm_token")RequestBody deviceGcmToken,
                                    @Part("locale")RequestBody locale,
                                    @Part("text")RequestBody text,
                                    @Part("type")RequestBody type,
                                    @Part("attachment_url") RequestBody attachmentUrl,
                                    @Part MultipartBody.Part attachment);

    @FormUrlEncoded
    @POST("user/{pk}/confirm_code/")
    Observable<UserConfirmCodePostResponse> userConfirmCode(@FieldMap Map<String, String> headers, @Path("pk") String pk, @Field("code") String code, @Field("device_app_version") String deviceAppVersion, @Field("device_gcm_token") String deviceGcmToken, @Field("device_id") String deviceId, @Field("device_manufacturer") String deviceManufacturer, @Field("device_os") String deviceOs, @Field("device_os_version") String deviceOsVersion, @Field("device_type") String deviceType);

    @GET("settings/stickers/")
    Observable<List<Sticker>> getSettingsStickers(@QueryMap Map<String, String> queryMap);

    @GET("settings/stickers/categories/")
    Observable<List<Category>> getSettingsStickersCategories(@HeaderMap Map<String, String> headers);

}
