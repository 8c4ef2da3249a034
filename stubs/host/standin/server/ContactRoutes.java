package standin.server;

import com.google.gson.JsonObject;

import java.util.Arrays;

import standin.server.StandInServer.Reply;
import standin.server.Store.User;

/**
 * The stand-in server's contact and friend API: the address book upload, username look-up,
 * adding a friend by username (which sends that user a friend request) and declining a request.
 * Reading friends and friend requests is in {@link SignupRoutes}.
 */
final class ContactRoutes {

    private ContactRoutes() {
    }

    static void install(StandInServer server) {
        // The upload comes in chunks of comma-joined E.164 numbers, so each adds to the book.
        server.route("POST", "user/contact", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            String numbers = call.param("phone_numbers");
            if (numbers == null || numbers.isEmpty()) {
                return Reply.error(400, "phone_numbers is required");
            }
            JsonObject o = new JsonObject();
            synchronized (call.store()) {
                user.addressBook.addAll(Arrays.asList(numbers.split(",")));
                o.addProperty("count", user.addressBook.size());
            }
            return Reply.ok(o);
        });

        server.route("GET", "user/contact/username", call -> {
            if (call.caller() == null) {
                return Reply.error(401, "not signed in");
            }
            User found = call.store().userByUsername(call.param("username"));
            if (found == null) {
                return Reply.error(404, "no such user");
            }
            JsonObject o = new JsonObject();
            o.addProperty("username", found.username);
            return Reply.ok(o);
        });

        server.route("POST", "user/contact/username", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            synchronized (call.store()) {
                User friend = call.store().userByUsername(call.jsonField("username"));
                if (friend == null || friend == user) {
                    return Reply.error(404, "no such user");
                }
                user.friends.add(friend.id);
                Store.FriendRequest request = new Store.FriendRequest();
                request.id = call.store().nextId();
                request.toUserId = friend.id;
                request.fromUsername = user.username;
                request.inviteDate = Store.now();
                call.store().friendRequests.put(request.id, request);
            }
            return Reply.ok(new JsonObject());
        });

        server.route("DELETE", "user/(\\d+)/friend_request/(\\d+)", call -> {
            User user = call.caller();
            if (user == null || user.id != Long.parseLong(call.group(1))) {
                return Reply.error(401, "not signed in");
            }
            synchronized (call.store()) {
                Store.FriendRequest request = call.store().friendRequests.get(Long.parseLong(call.group(2)));
                if (request == null || request.toUserId != user.id) {
                    return Reply.error(404, "no such friend request");
                }
                call.store().friendRequests.remove(request.id);
            }
            return Reply.ok(new JsonObject());
        });
    }
}
