package standin;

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

/**
 * Starts the app as Android does, with Robolectric as the host, then shows the screen and takes
 * the user's taps and typing from standard input:
 * <pre>
 *   show | click ID | longclick ID | type ID TEXT | item LIST_ID TEXT_OR_POSITION | back | quit
 *   pull ID                      (drag down a list, e.g. to refresh it)
 *   share FILE.png               (another app shares a picture with TrumpIt)
 *   user PHONE USERNAME          (someone signs up on another phone)
 *   as USERNAME METHOD PATH [JSON]   (that user calls the server, e.g. as bob POST user/contact/username/ {"username":"alice"})
 * </pre>
 * The device's address book comes from {@value #CONTACTS_FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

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
                    case "item":
                        device.clickItem(words[1], words[2]);
                        break;
                    case "back":
                        device.back();
                        break;
                    case "pull":
                        device.pullDown(words[1]);
                        break;
                    case "share":
                        device.startActivity(new Intent(Intent.ACTION_SEND).setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(words[1]).getAbsoluteFile())));
                        break;
                    case "user":
                        device.otherUser(words[1], words[2]);
                        break;
                    case "as":
                        String[] call = words[2].split(" ", 3);
                        int status = device.callAs(device.server.store.userByUsername(words[1]), call[0], call[1],
                                call.length > 2 ? call[2] : null);
                        System.out.println("[device] " + words[1] + " " + words[2] + " -> " + status);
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
}
