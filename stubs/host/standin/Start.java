package standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app as Android does, with Robolectric as the host, then shows the screen and takes
 * the user's taps and typing from standard input:
 * <pre>
 *   show | click ID | longclick ID | type ID TEXT | item LIST_ID TEXT_OR_POSITION | back
 *   | sms FROM TEXT (an SMS arrives) | where (the screen with each view's place)
 *   | touch X,Y&gt;X,Y [X,Y&gt;X,Y] (one or two fingers slide; X,Y&gt;X,Y at one point taps)
 *   | doubletap X,Y | notification ID (tapped) | time MINUTES (passes) | reboot
 *   | photo ALBUM PNG_FILE (lands in the gallery) | quit
 * </pre>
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
                    case "sms":
                        device.receiveSms(words[1], words.length > 2 ? words[2] : "");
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
                    case "notification":
                        device.tapNotification(Integer.parseInt(words[1]));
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
}
