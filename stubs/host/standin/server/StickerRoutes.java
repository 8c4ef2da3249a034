package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;

import standin.server.StandInServer.Reply;

/**
 * The stand-in server's sticker API: the sticker categories and the stickers, each sticker with
 * the URL of its image, which the server serves under /files/stickers/. It starts with a small
 * catalogue (see {@link #addCatalogue}); its images are the placeholder PNGs beside this class.
 */
final class StickerRoutes {

    private StickerRoutes() {
    }

    static void install(StandInServer server) {
        addCatalogue(server.store);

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

    /**
     * The catalogue the server starts with: the four categories the app shows (emojis in the
     * emoji bar, the others in the sticker bar), two wearable stickers whose first tag names the
     * face landmark they go on, two general ones, a seasonal one featured from the day the server
     * starts, and three emojis.
     */
    static void addCatalogue(Store store) {
        synchronized (store) {
            store.stickerCategories.add(category(1, "wearable", 1));
            store.stickerCategories.add(category(2, "general", 2));
            store.stickerCategories.add(category(3, "seasonal", 3));
            store.stickerCategories.add(category(4, "emojis", 4));
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            String later = LocalDate.now(ZoneOffset.UTC).plusDays(30).toString();
            store.stickers.add(sticker(store, 101, 1, "glasses.png", 1, "2016-01-01", null, "v2_glasses", "glasses"));
            store.stickers.add(sticker(store, 102, 1, "hat.png", 2, "2016-01-01", null, "v2_hat_regular", "hat"));
            store.stickers.add(sticker(store, 201, 2, "star.png", 1, "2016-01-01", null, "star"));
            store.stickers.add(sticker(store, 202, 2, "heart.png", 2, "2016-01-01", null, "heart"));
            store.stickers.add(sticker(store, 301, 3, "snowflake.png", 1, today, later, "snowflake"));
            store.stickers.add(sticker(store, 401, 4, "smile.png", 1, "2016-01-01", null, "smile"));
            store.stickers.add(sticker(store, 402, 4, "wink.png", 2, "2016-01-01", null, "wink"));
            store.stickers.add(sticker(store, 403, 4, "laugh.png", 3, "2016-01-01", null, "laugh"));
        }
    }

    static JsonObject category(long id, String name, int priority) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("priority", priority);
        return o;
    }

    /**
     * A sticker as the API lists it; its image, the PNG of that name beside this class, is served
     * at its url. Dates are yyyy-MM-dd; a null end date means it never ends.
     */
    static JsonObject sticker(Store store, long id, long categoryId, String image, int priority,
                              String startDate, String endDate, String... tags) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("category", categoryId);
        o.addProperty("url", store.putFile("stickers/" + image, readImage(image), "image/png"));
        JsonArray tagArray = new JsonArray();
        for (String tag : tags) {
            tagArray.add(tag);
        }
        o.add("tags", tagArray);
        o.addProperty("params", "");
        o.addProperty("priority", priority);
        o.addProperty("start_date", startDate);
        o.addProperty("end_date", endDate);
        return o;
    }

    private static byte[] readImage(String image) {
        try (InputStream in = StickerRoutes.class.getResourceAsStream("stickers/" + image)) {
            if (in == null) {
                throw new IllegalStateException("no sticker image " + image);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
