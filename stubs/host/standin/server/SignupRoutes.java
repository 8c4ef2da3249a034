package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.UUID;

import standin.server.StandInServer.Reply;
import standin.server.Store.User;

/**
 * The stand-in server's sign-up API, and the reads the app makes right after sign-up: friend
 * requests, friends, new messages and stickers.
 */
final class SignupRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SignupRoutes() {
    }

    static void install(StandInServer server) {
        server.route("POST", "user", call -> {
            String phone = call.param("phone_number");
            if (phone == null || phone.isEmpty()) {
                return Reply.error(400, "phone_number is required");
            }
            return Reply.ok(userJson(call.store().createUser(phone)));
        });

        server.route("POST", "user/(\\d+)/confirm", call -> {
            User user = call.store().users.get(Long.parseLong(call.group(1)));
            if (user == null) {
                return Reply.error(404, "no such user");
            }
            String sms;
            synchronized (call.store()) {
                user.code = String.format("%04d", RANDOM.nextInt(10000));
                sms = "Your TrumpIt code is " + user.code;
                call.store().smsLog.add(user.phone + ": " + sms);
            }
            StandInServer.log("SMS to " + user.phone + ": " + sms);
            JsonObject o = new JsonObject();
            o.addProperty("id", user.id);
            return Reply.ok(o);
        });

        server.route("POST", "user/(\\d+)/confirm_code", call -> {
            User user = call.store().users.get(Long.parseLong(call.group(1)));
            if (user == null || user.code == null || !user.code.equals(call.param("code"))) {
                return Reply.error(401, "wrong code");
            }
            synchronized (call.store()) {
                String deviceId = call.param("device_id");
                if (user.authToken == null || !String.valueOf(deviceId).equals(user.deviceId)) {
                    user.authToken = UUID.randomUUID().toString();
                }
                user.deviceId = deviceId;
                user.gcmToken = call.param("device_gcm_token");
            }
            JsonObject o = new JsonObject();
            o.addProperty("auth_token", user.authToken);
            o.addProperty("username", user.username);
            o.addProperty("device_registration_id", user.gcmToken);
            o.addProperty("device_id", user.deviceId);
            return Reply.ok(o);
        });

        server.route("POST", "user/(\\d+)/username", call -> {
            User user = call.caller();
            if (user == null || user.id != Long.parseLong(call.group(1))) {
                return Reply.error(401, "not signed in");
            }
            String username = call.jsonField("username");
            if (username == null || !username.matches("[0-9a-zA-Z_]{3,15}")) {
                return Reply.error(400, "invalid username");
            }
            synchronized (call.store()) {
                User owner = call.store().userByUsername(username);
                if (owner != null && owner != user) {
                    return Reply.error(409, "username taken");
                }
                user.username = username;
            }
            return Reply.ok(userJson(user));
        });

        server.route("POST", "device", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            synchronized (call.store()) {
                user.gcmToken = call.param("device_gcm_token");
            }
            return Reply.ok(new JsonObject());
        });

        server.route("GET", "user/(\\d+)/friend_request", call -> {
            User user = call.caller();
            if (user == null || user.id != Long.parseLong(call.group(1))) {
                return Reply.error(401, "not signed in");
            }
            JsonArray list = new JsonArray();
            synchronized (call.store()) {
                for (Store.FriendRequest r : call.store().friendRequests.values()) {
                    if (r.toUserId == user.id) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", r.id);
                        o.addProperty("username", r.fromUsername);
                        o.addProperty("invite_date", r.inviteDate);
                        list.add(o);
                    }
                }
            }
            return Reply.ok(list);
        });

        server.route("GET", "user/contact", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            JsonArray list = new JsonArray();
            synchronized (call.store()) {
                // The registered users of the address book, then those added by username.
                java.util.Set<User> friends = new java.util.LinkedHashSet<>();
                for (String phone : user.addressBook) {
                    friends.add(call.store().userByPhone(phone));
                }
                for (Long id : user.friends) {
                    friends.add(call.store().users.get(id));
                }
                for (User friend : friends) {
                    if (friend != null && friend != user) {
                        JsonObject o = new JsonObject();
                        o.addProperty("phone_number", friend.phone);
                        o.addProperty("username", friend.username);
                        list.add(o);
                    }
                }
            }
            return Reply.ok(list);
        });

        server.route("GET", "message", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            String since = call.param("since_id");
            long sinceId = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
            return Reply.ok(call.store().toJson(call.store().messagesFor(user, sinceId), user));
        });

        server.route("GET", "settings/stickers/categories", call -> {
            synchronized (call.store()) {
                return Reply.ok(call.store().stickerCategories);
            }
        });

        server.route("GET", "settings/stickers", call -> {
            synchronized (call.store()) {
                return Reply.ok(call.store().stickers);
            }
        });
    }

    static JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user.id);
        o.addProperty("phone_number", user.phone);
        o.addProperty("username", user.username);
        return o;
    }
}
