package com.zennofen.fanssite.stubs;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the phone's launcher (stubs/start.sh): starts the app under Robolectric as the
 * launcher does, then takes one step a line from standard input and prints what the app did.
 * Steps: an AndroidNativeBridge method with its arguments as a JSON array (playMedia ["url","title","artist"]),
 * login VALUE, download URL [MIME], button TITLE, key play|pause|next|previous|seek MS|rating 1|0,
 * tap, wait SECONDS, restart, stall on|off (the phone's audio output stops taking sound, or takes it again).
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Phone phone = new Phone();
            System.out.println("> launch MainActivity");
            phone.launch();
            System.out.print(phone.report());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    Object result = step(phone, line);
                    if (result != null) System.out.println("  returned: " + result);
                } catch (Exception e) {
                    System.out.println("  failed: " + (e.getCause() != null ? e.getCause() : e));
                }
                System.out.print(phone.report());
                System.out.flush();
            }
        }
    }

    static Object step(Phone phone, String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "login": phone.login(rest); return null;
            case "download": {
                String[] a = rest.split("\\s+");
                phone.download(a[0], a.length > 1 ? a[1] : "application/octet-stream");
                return null;
            }
            case "button": phone.button(rest); return null;
            case "key": {
                String[] a = rest.split("\\s+");
                phone.key(a[0], a.length > 1 ? Long.parseLong(a[1]) : 0);
                return null;
            }
            case "tap": phone.tap(); return null;
            case "stall": PhoneAudioOut.stalled = rest.equals("on"); return null;
            case "wait": phone.pass(Double.parseDouble(rest)); return null;
            case "restart": phone.restart(); return null;
            default: return phone.call(w[0], new JSONArray(rest.isEmpty() ? "[]" : rest));
        }
    }
}
