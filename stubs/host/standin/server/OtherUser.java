package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Another person who signed up on another phone, using the stand-in server's HTTP API as their app
 * would: they start conversations and post texts and pictures, so that replies reach the device.
 */
public final class OtherUser {

    public final Store.User user;
    private final StandInServer server;
    private final OkHttpClient http = new OkHttpClient();

    /** Signs up the number on the server (its user and device, with an auth token). */
    public OtherUser(StandInServer server, String phone, String username) {
        this.server = server;
        this.user = server.store.createUser(phone);
        synchronized (server.store) {
            user.username = username;
            user.deviceId = "other-" + phone;
            user.authToken = "token-" + user.id;
        }
    }

    /** Starts (or finds) the conversation with these members and this user; gives its id. */
    public long conversation(String title, String... members) throws IOException {
        FormBody.Builder form = new FormBody.Builder()
                .add("members", String.join(",", members))
                .add("title", title);
        return call("POST", "conversation/", form.build()).getAsJsonObject().get("id").getAsLong();
    }

    /**
     * Posts a text reply to the conversation's newest picture or video, as the app does (the
     * reply carries that media's URL); gives its id.
     */
    public long post(long conversationId, String text) throws IOException {
        String url = null;
        for (JsonElement m : call("GET", "conversation/" + conversationId + "/messages/", null).getAsJsonArray()) {
            JsonElement attachment = m.getAsJsonObject().get("attachment");
            if (url == null && attachment != null) {
                url = attachment.getAsJsonObject().get("url").getAsString();
            }
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("conversation_id", Long.toString(conversationId))
                .addFormDataPart("text", text)
                .addFormDataPart("type", "text");
        if (url != null) {
            body.addFormDataPart("attachment_url", url);
        }
        return call("POST", "message/", body.build()).getAsJsonObject().get("id").getAsLong();
    }

    /** Posts a picture (PNG or JPEG bytes) with a text; gives the message's id. */
    public long post(long conversationId, String text, byte[] picture) throws IOException {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("conversation_id", Long.toString(conversationId))
                .addFormDataPart("text", text)
                .addFormDataPart("type", "image")
                .addFormDataPart("image", "picture", RequestBody.create(MediaType.parse("image/*"), picture))
                .build();
        return call("POST", "message/", body).getAsJsonObject().get("id").getAsLong();
    }

    /** Adds a member to the conversation, as the members screen does. */
    public void addMember(long conversationId, String phone) throws IOException {
        call("POST", "conversation/" + conversationId + "/members/" + phone + "/", new FormBody.Builder().build());
    }

    /** Takes a member out of the conversation. */
    public void removeMember(long conversationId, String phone) throws IOException {
        call("DELETE", "conversation/" + conversationId + "/members/" + phone + "/", null);
    }

    /** Adds the user with that username as a friend, as the invite screen's username search does. */
    public void addFriend(String username) throws IOException {
        call("POST", "user/contact/username/", RequestBody.create(MediaType.parse("application/json"),
                "{\"username\":\"" + username + "\"}"));
    }

    private JsonElement call(String method, String path, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(server.apiUrl() + "/" + path).method(method, body)
                .header("Trumpit-Phone-Number", user.phone)
                .header("Trumpit-Auth-Token", user.authToken)
                .build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + path + ": " + response.code() + " " + text);
            }
            return new JsonParser().parse(text);
        }
    }
}
