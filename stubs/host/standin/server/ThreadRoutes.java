package standin.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Reply;
import standin.server.Store.Conversation;
import standin.server.Store.Message;
import standin.server.Store.User;

/**
 * The stand-in server's conversation and message API: creating, renaming and leaving
 * conversations, their members, read and received marks, posting messages (with the uploaded
 * picture or video, which the server then serves itself) and a conversation's messages.
 */
final class ThreadRoutes {

    private ThreadRoutes() {
    }

    static void install(StandInServer server) {
        server.route("POST", "conversation", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            String members = call.param("members");
            if (members == null || members.isEmpty()) {
                return Reply.error(400, "members is required");
            }
            List<String> wanted = new ArrayList<>(Arrays.asList(members.split(",")));
            if (!wanted.contains(user.phone)) {
                wanted.add(user.phone);
            }
            synchronized (call.store()) {
                Conversation c = call.store().conversationWith(wanted);
                if (c == null) {
                    c = new Conversation();
                    c.id = call.store().nextId();
                    c.title = call.param("title");
                    for (String phone : wanted) {
                        if (!c.members.contains(phone)) {
                            c.members.add(phone);
                        }
                    }
                    c.createdAt = Store.now();
                    c.modifiedAt = c.createdAt;
                    call.store().conversations.put(c.id, c);
                }
                return Reply.ok(call.store().toJson(c));
            }
        });

        server.route("PUT", "conversation/(\\d+)", call -> {
            Conversation c = memberConversation(call);
            if (c == null) {
                return Reply.error(404, "no such conversation");
            }
            synchronized (call.store()) {
                c.title = call.param("title");
                c.modifiedAt = Store.now();
                return Reply.ok(call.store().toJson(c));
            }
        });

        server.route("POST", "conversation/(\\d+)/members/([^/]+)", call -> {
            Conversation c = memberConversation(call);
            if (c == null) {
                return Reply.error(404, "no such conversation");
            }
            return addMembers(call, c, call.group(2));
        });

        server.route("POST", "conversation/(\\d+)/members", call -> {
            Conversation c = memberConversation(call);
            String phones = call.param("phone_numbers_to_add");
            if (c == null) {
                return Reply.error(404, "no such conversation");
            } else if (phones == null || phones.isEmpty()) {
                return Reply.error(400, "phone_numbers_to_add is required");
            }
            return addMembers(call, c, phones.split(","));
        });

        server.route("DELETE", "conversation/(\\d+)/members/([^/]+)", call -> {
            Conversation c = memberConversation(call);
            if (c == null) {
                return Reply.error(404, "no such conversation");
            }
            synchronized (call.store()) {
                if (!c.members.remove(call.group(2))) {
                    return Reply.error(404, "not a member");
                }
                c.modifiedAt = Store.now();
                return Reply.ok(call.store().toJson(c));
            }
        });

        server.route("PUT", "conversation/(\\d+)/read", call -> mark(call, "last_read", true));
        server.route("PUT", "conversation/(\\d+)/received", call -> mark(call, "last_received", false));

        server.route("POST", "message", call -> {
            User user = call.caller();
            if (user == null) {
                return Reply.error(401, "not signed in");
            }
            String conversationId = call.param("conversation_id");
            Conversation c = conversationId == null || !conversationId.matches("\\d+")
                    ? null : call.store().conversations.get(Long.parseLong(conversationId));
            if (c == null || !c.members.contains(user.phone)) {
                return Reply.error(404, "no such conversation");
            }
            String type = call.param("type");
            Message m = new Message();
            m.conversationId = c.id;
            m.fromUser = user.phone;
            m.text = call.param("text");
            m.type = type;
            String part = call.file("image") != null ? "image" : call.file("video") != null ? "video" : null;
            if (part != null) {
                byte[] data = call.file(part);
                String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
                if (contentType == null) {
                    contentType = "image".equals(part) ? "image/jpeg" : "video/mp4";
                }
                m.attachmentType = part;
                m.attachmentUrl = call.store().putFile(data, contentType,
                        "." + contentType.substring(contentType.indexOf('/') + 1));
            } else if (call.param("attachment_url") != null) {
                // A reply to media already sent points at the same file.
                m.attachmentUrl = call.param("attachment_url");
                m.attachmentType = call.store().attachmentTypeOf(m.attachmentUrl);
            } else if ("image".equals(type) || "video".equals(type)) {
                return Reply.error(400, type + " file is required");
            }
            synchronized (call.store()) {
                m.id = call.store().nextId();
                m.createdAt = Store.now();
                m.modifiedAt = m.createdAt;
                call.store().messages.put(m.id, m);
                c.modifiedAt = m.createdAt;
                return Reply.ok(call.store().toJson(m, user));
            }
        });

        server.route("GET", "conversation/(\\d+)/messages", call -> {
            Conversation c = memberConversation(call);
            if (c == null) {
                return Reply.error(404, "no such conversation");
            }
            return Reply.ok(call.store().toJson(call.store().messagesOf(c), call.caller()));
        });
    }

    /** The conversation of the path's first group, or null unless the caller is one of its members. */
    private static Conversation memberConversation(Call call) {
        User user = call.caller();
        Conversation c = call.store().conversations.get(Long.parseLong(call.group(1)));
        return user == null || c == null || !c.members.contains(user.phone) ? null : c;
    }

    private static Reply addMembers(Call call, Conversation c, String... phones) {
        synchronized (call.store()) {
            for (String phone : phones) {
                if (!c.members.contains(phone)) {
                    c.members.add(phone);
                }
            }
            c.modifiedAt = Store.now();
            return Reply.ok(call.store().toJson(c));
        }
    }

    /** Moves the caller's read or received mark up to the given message id. */
    private static Reply mark(Call call, String field, boolean read) {
        Conversation c = memberConversation(call);
        String value = call.param(field);
        if (c == null) {
            return Reply.error(404, "no such conversation");
        } else if (value == null || !value.matches("-?\\d+")) {
            return Reply.error(400, field + " is required");
        }
        synchronized (call.store()) {
            String phone = call.caller().phone;
            (read ? c.lastRead : c.lastReceived).merge(phone, Long.parseLong(value), Math::max);
            return Reply.ok(new JsonObject());
        }
    }
}
