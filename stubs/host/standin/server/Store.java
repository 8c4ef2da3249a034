package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's state: users and their devices, conversations, messages, friend
 * requests, stickers and uploaded files, all in memory, with the JSON shapes the app reads.
 */
public class Store {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    public static class User {
        public long id;
        public String phone;
        public String username;
        public String code;
        public String authToken;
        public String deviceId;
        public String gcmToken;
        /** The numbers of the user's address book, as last uploaded. */
        public Set<String> addressBook = new LinkedHashSet<>();
        public Set<Long> friends = new LinkedHashSet<>();
    }

    public static class Conversation {
        public long id;
        public String title;
        public List<String> members = new ArrayList<>();
        public String createdAt;
        public String modifiedAt;
        /** Per member: the highest message id read and received. */
        public Map<String, Long> lastRead = new HashMap<>();
        public Map<String, Long> lastReceived = new HashMap<>();
    }

    public static class Message {
        public long id;
        public long conversationId;
        public String fromUser;
        public String text;
        public String type;
        public String attachmentType;
        public String attachmentUrl;
        public String createdAt;
        public String modifiedAt;
    }

    public static class FriendRequest {
        public long id;
        public long toUserId;
        public String fromUsername;
        public String inviteDate;
    }

    public static class File {
        public final byte[] data;
        public final String contentType;

        File(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** The server's own address, e.g. http://127.0.0.1:41234. */
    public String baseUrl;

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    public final Map<Long, Message> messages = new LinkedHashMap<>();
    public final Map<Long, FriendRequest> friendRequests = new LinkedHashMap<>();
    /** Sticker categories and stickers, as the JSON objects the app reads. */
    public final List<JsonObject> stickerCategories = new ArrayList<>();
    public final List<JsonObject> stickers = new ArrayList<>();
    /** Every SMS the server "sent", newest last. */
    public final List<String> smsLog = new ArrayList<>();
    private final Map<String, File> files = new HashMap<>();
    private long nextId = 1;

    public static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).withNano(0).format(ISO);
    }

    public synchronized long nextId() {
        return nextId++;
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByUsername(String username) {
        for (User u : users.values()) {
            if (username != null && username.equalsIgnoreCase(u.username)) {
                return u;
            }
        }
        return null;
    }

    /** Creates the user for a phone number, or returns the one it has. */
    public synchronized User createUser(String phone) {
        User user = userByPhone(phone);
        if (user == null) {
            user = new User();
            user.id = nextId();
            user.phone = phone;
            users.put(user.id, user);
        }
        return user;
    }

    public synchronized User authenticate(String phone, String token) {
        User user = phone == null ? null : userByPhone(phone);
        return user != null && user.authToken != null && user.authToken.equals(token) ? user : null;
    }

    /** Keeps an uploaded file and gives the URL it is served at. */
    public synchronized String putFile(byte[] data, String contentType, String extension) {
        String name = nextId() + extension;
        files.put(name, new File(data, contentType));
        return baseUrl + "/files/" + name;
    }

    public synchronized File file(String name) {
        return files.get(name);
    }

    public synchronized List<Conversation> conversationsOf(User user) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.members.contains(user.phone)) {
                result.add(c);
            }
        }
        return result;
    }

    /** The messages of the user's conversations with an id above sinceId, newest first. */
    public synchronized List<Message> messagesFor(User user, long sinceId) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages.values()) {
            Conversation c = conversations.get(m.conversationId);
            if (m.id > sinceId && c != null && c.members.contains(user.phone)) {
                result.add(0, m);
            }
        }
        return result;
    }

    public synchronized JsonObject toJson(Conversation c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        JsonArray members = new JsonArray();
        for (String member : c.members) {
            members.add(member);
        }
        o.add("members", members);
        o.addProperty("created_at", c.createdAt);
        o.addProperty("modified_at", c.modifiedAt);
        return o;
    }

    /** The message as the given user sees it (is_read is theirs). */
    public synchronized JsonObject toJson(Message m, User viewer) {
        Conversation c = conversations.get(m.conversationId);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("from_user", m.fromUser);
        o.addProperty("conversation_id", m.conversationId);
        o.addProperty("text", m.text);
        o.addProperty("type", m.type);
        Long lastRead = c.lastRead.get(viewer.phone);
        o.addProperty("is_read", m.fromUser.equals(viewer.phone) || (lastRead != null && lastRead >= m.id));
        if (m.attachmentUrl != null) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("type", m.attachmentType);
            attachment.addProperty("url", m.attachmentUrl);
            o.add("attachment", attachment);
        }
        o.add("conversation", toJson(c));
        o.addProperty("created_at", m.createdAt);
        o.addProperty("modified_at", m.modifiedAt);
        return o;
    }

    public synchronized JsonArray toJson(List<Message> list, User viewer) {
        JsonArray array = new JsonArray();
        for (Message m : list) {
            array.add(toJson(m, viewer));
        }
        return array;
    }

    /** The conversation whose members are exactly these numbers, in any order, or null. */
    public synchronized Conversation conversationWith(List<String> members) {
        for (Conversation c : conversations.values()) {
            if (new java.util.HashSet<>(c.members).equals(new java.util.HashSet<>(members))) {
                return c;
            }
        }
        return null;
    }

    /** A conversation's messages, newest first. */
    public synchronized List<Message> messagesOf(Conversation c) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.conversationId == c.id) {
                result.add(0, m);
            }
        }
        return result;
    }

    /** The attachment type of the message that first carried this URL, or "image". */
    public synchronized String attachmentTypeOf(String url) {
        for (Message m : messages.values()) {
            if (url.equals(m.attachmentUrl) && m.attachmentType != null) {
                return m.attachmentType;
            }
        }
        return "image";
    }
}
