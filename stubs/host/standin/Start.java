package standin;

import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import standin.server.OtherUser;

/**
 * Starts the app as Android does, with Robolectric as the host, then shows the screen and takes
 * the user's taps and typing from standard input:
 * <pre>
 *   show | click ID | longclick ID | type ID TEXT | item LIST_ID TEXT_OR_POSITION | back | quit
 *   push TYPE [EXTRA] [PAYLOAD] | sms FROM TEXT | upgrade VERSION_CODE | notification ID
 *   vswipe ID HEIGHT_FRACTION | post FROM TO [picture] TEXT | member FROM TO add|remove PHONE
 *   pull ID                      (drag down a list, e.g. to refresh it)
 *   share FILE.png               (another app shares a picture with TrumpIt)
 *   user PHONE USERNAME          (someone signs up on another phone)
 *   friend PHONE USERNAME        (the user of that phone adds USERNAME as a friend)
 *   tap ID | taptext TEXT | hold ID | swipe ID PART_OF_WIDTH (e.g. -0.45 is leftwards)
 *   where | touch X,Y&gt;X,Y [X,Y&gt;X,Y] | doubletap X,Y | time MINUTES | reboot
 *   photo ALBUM PNG_FILE
 *   hold ID MS                   (keep the finger down for MS milliseconds)
 *   done ID                      (the keyboard's action key, e.g. Done, in a text field)
 *   drag ID X1 Y1 X2 Y2          (a finger drawn across, in pixels from the view's top left)
 *   sim PHONE                    (the SIM reports PHONE as its line's number)
 *   start CLASS_NAME             (the system starts that activity by explicit intent, as
 *                                 "adb shell am start -n" does; e.g. start .DebugActivity)
 * </pre>
 * {@code push} delivers a push with the data keys "type", "extra" and "payload" (JSON, the last
 * word or words), as the push service would; {@code notification} taps a shown notification.
 * {@code post}: the signed-up user FROM (signed up on another phone if new) posts TEXT through
 * the server to their conversation with TO, a text reply to its newest picture, or with
 * "picture" a new picture. {@code member}: FROM adds PHONE to that conversation or takes it out.
 * The device's address book comes from {@value #CONTACTS_FILE}.
 * {@code where} shows the screen with each view's place; {@code touch} slides one or two fingers
 * (a finger that stays at one point taps); {@code time} passes so many minutes, and the alarms due
 * go off; {@code reboot} restarts the device; {@code photo} puts a PNG file in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The users of other phones, by number, their conversations by "FROM,TO" (kept, as members
     * may change), and how many pictures they sent.
     */
    private final Map<String, OtherUser> others = new HashMap<>();
    private final Map<String, Long> conversations = new HashMap<>();
    private int pictures;

    /** The address book the start gives the device; see {@link DeviceContacts#load}. */
    static final String CONTACTS_FILE = "stubs/host/contacts.txt";

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = Device.boot();
        System.out.println("[device] server at " + device.server.apiUrl());
        device.contacts.load(new File(CONTACTS_FILE));
        device.launch();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "quit":
                        device.server.stop();
                        return;
                    case "click":
                        device.click(words[1]);
                        break;
                    case "longclick":
                        device.longClick(words[1]);
                        break;
                    case "type":
                        device.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "tap":
                        device.tap(words[1]);
                        break;
                    case "taptext":
                        device.tapText(line.trim().substring("taptext ".length()));
                        break;
                    case "hold":
                        if (words.length > 2) {
                            device.hold(words[1], Long.parseLong(words[2]));
                        } else {
                            device.hold(words[1]);
                        }
                        break;
                    case "swipe":
                        device.swipe(words[1], Float.parseFloat(words[2]));
                        break;
                    case "done":
                        device.done(words[1]);
                        break;
                    case "drag": {
                        String[] p = line.trim().split(" +");
                        device.drag(p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]),
                                Integer.parseInt(p[4]), Integer.parseInt(p[5]));
                        break;
                    }
                    case "item":
                        device.clickItem(words[1], words[2]);
                        break;
                    case "where":
                        System.out.print(device.screen(true));
                        continue;
                    case "touch":
                        device.touch(java.util.Arrays.stream(line.trim().substring(6).split(" "))
                                .map(f -> f.split("[,>]")).map(f -> new float[]{Float.parseFloat(f[0]),
                                        Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3])})
                                .toArray(float[][]::new));
                        break;
                    case "doubletap":
                        String[] at = words[1].split(",");
                        device.doubleTap(Float.parseFloat(at[0]), Float.parseFloat(at[1]));
                        break;
                    case "time":
                        device.passTime(java.time.Duration.ofMinutes(Long.parseLong(words[1])));
                        break;
                    case "reboot":
                        device.reboot();
                        break;
                    case "rotate":
                        device.rotate();
                        break;
                    case "photo":
                        System.out.println("[device] photo at " + device.addPhoto(words[1],
                                android.graphics.BitmapFactory.decodeFile(words[2])));
                        break;
                    case "back":
                        device.back();
                        break;
                    case "push":
                        device.push(pushData(words[1], words.length > 2 ? words[2] : ""));
                        break;
                    case "sms":
                        device.receiveSms(words[1], words[2]);
                        break;
                    case "upgrade":
                        device.upgrade(Integer.parseInt(words[1]));
                        break;
                    case "notification":
                        device.tapNotification(Integer.parseInt(words[1]));
                        break;
                    case "vswipe":
                        device.swipeVertically(words[1], Float.parseFloat(words[2]));
                        break;
                    case "post":
                        post(device, words[1], words[2]);
                        break;
                    case "member":
                        member(device, words[1], words[2].split(" "));
                        break;
                    case "pull":
                        device.pullDown(words[1]);
                        break;
                    case "share":
                        device.startActivity(new Intent(Intent.ACTION_SEND).setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(words[1]).getAbsoluteFile())));
                        break;
                    case "user":
                        others.put(words[1], new OtherUser(device.server, words[1], words[2]));
                        break;
                    case "sim":
                        device.simNumber(words[1]);
                        break;
                    case "start":
                        device.startActivity(new Intent().setClassName(device.app,
                                words[1].startsWith(".") ? device.app.getPackageName() + words[1] : words[1]));
                        break;
                    case "friend":
                        other(device, words[1]).addFriend(words[2]);
                        device.settle();
                        break;
                    default:
                        device.settle();
                        break;
                }
            } catch (RuntimeException | IOException e) {
                System.out.println("[device] " + e);
                e.printStackTrace(System.out);
            }
            System.out.print(device.screen());
        }
    }

    /** A push's data: its type, then an optional extra word, then the JSON payload if any. */
    private static Map<String, String> pushData(String type, String rest) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        if (!rest.isEmpty() && !rest.startsWith("{")) {
            String[] extra = rest.split(" ", 2);
            data.put("extra", extra[0]);
            rest = extra.length > 1 ? extra[1] : "";
        }
        data.put("payload", rest);
        return data;
    }

    private OtherUser other(Device device, String phone) {
        return others.computeIfAbsent(phone,
                p -> new OtherUser(device.server, p, "user" + p.substring(p.length() - 4)));
    }

    private long conversation(OtherUser user, String from, String to) throws IOException {
        Long id = conversations.get(from + "," + to);
        if (id == null) {
            id = user.conversation(from + "," + to, to);
            conversations.put(from + "," + to, id);
        }
        return id;
    }

    private void member(Device device, String from, String[] toActionPhone) throws IOException {
        OtherUser user = other(device, from);
        long conversation = conversation(user, from, toActionPhone[0]);
        if ("add".equals(toActionPhone[1])) {
            user.addMember(conversation, toActionPhone[2]);
        } else {
            user.removeMember(conversation, toActionPhone[2]);
        }
        device.settle();
    }

    private void post(Device device, String from, String toAndText) throws IOException {
        OtherUser user = other(device, from);
        String[] words = toAndText.split(" ", 2);
        long conversation = conversation(user, from, words[0]);
        long id;
        if (words[1].startsWith("picture ")) {
            byte[] png = Device.png(Color.HSVToColor(new float[]{pictures++ * 97 % 360, 1, 1}), 320, 240);
            id = user.post(conversation, words[1].substring("picture ".length()), png);
        } else {
            id = user.post(conversation, words[1]);
        }
        System.out.println("[device] " + from + " posted message " + id + " to conversation " + conversation);
        device.settle();
    }
}
