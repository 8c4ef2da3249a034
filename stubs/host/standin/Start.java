package standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as Android does, with Robolectric as the host, then shows the screen and takes
 * the user's taps and typing from standard input:
 * <pre>
 *   show | click ID | longclick ID | type ID TEXT | item LIST_ID TEXT_OR_POSITION | back | quit
 *   push TYPE [EXTRA] [PAYLOAD] | sms FROM TEXT | upgrade VERSION_CODE | notification ID
 *   where | touch X,Y&gt;X,Y [X,Y&gt;X,Y] | doubletap X,Y | time MINUTES | reboot
 *   photo ALBUM PNG_FILE
 * </pre>
 * {@code push} delivers a push with the data keys "type", "extra" and "payload" (JSON, the last
 * word or words), as the push service would; {@code notification} taps a shown notification.
 * {@code where} shows the screen with each view's place; {@code touch} slides one or two fingers
 * (a finger that stays at one point taps); {@code time} passes so many minutes, and the alarms due
 * go off; {@code reboot} restarts the device; {@code photo} puts a PNG file in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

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
                    default:
                        device.settle();
                        break;
                }
            } catch (RuntimeException e) {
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
}
