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
 *   show | click ID | longclick ID | hold ID MS | type ID TEXT | done ID | drag ID X1 Y1 X2 Y2
 *   | item LIST_ID TEXT_OR_POSITION | back | quit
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
                    case "hold":
                        device.hold(words[1], Long.parseLong(words[2]));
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
