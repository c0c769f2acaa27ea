/*
 * Runs the app under Robolectric from the command line and prints what a user would see. main
 * turns the options into system properties and runs Run through JUnit, because the test runner
 * loads classes anew in its sandbox. Run builds a Phone, which sets up Wi-Fi, audio, sensors and
 * stored preferences before it creates the launcher activity. Each action then goes through act.
 * settle lets the main looper and the app's threads run in real time, handing started services and
 * activities to their handlers, and report draws and prints the screen. Phone's fields hold the
 * shared state: the stack of activities, the shown one, and the events since the last report.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import com.belneto.wifibabymonitor.DeviceP2pShadow;
import com.belneto.wifibabymonitor.WifiNetworkShadow;
import com.belneto.wifibabymonitor.WiFiBabyMonitor;
import com.belneto.wifibabymonitor.free.R;
import com.torvofen.AppSettings;
import com.torvofen.ControllerService;
import com.torvofen.PcmTrackShadow;
import com.torvofen.ViewRemoteDeviceBatteryLevel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: Robolectric is its host here, as a phone is elsewhere. Creates the real launcher activity
 * WiFiBabyMonitor and drives it with a list of user actions, saving a PNG of the screen and printing the texts
 * of the screen and of any open dialog after each one. Only the device's part is settable:
 *   --ip A.B.C.D      the phone's Wi-Fi address       --mic FILE      16-bit 8 kHz mono PCM/WAV the microphone hears
 *   --speaker FILE    PCM the speaker plays, written   --iface NAME    multicast network interface (lo here)
 *   --out DIR         where the PNGs go                --seconds N     how long the app keeps running after the actions
 *   --shortcut FILE   start from a pinned shortcut: the intent that the start saved when the app pinned it
 *   --data DIR        the app's storage (its preferences), read at the start and written back at the end
 *   --air DIR         the air of Wi-Fi Direct, a folder shared with other phones (default: OUT/air, the phone alone)
 *   --name NAME       the phone's Wi-Fi Direct name   --battery PERCENT  the battery's level
 *   --unconfirmed     its user never confirms a Wi-Fi Direct connection request to its group
 *   --temperature C   an ambient temperature sensor reads it   --humidity PERCENT  a relative humidity sensor reads it
 *   --tv              the device is a television: its launcher keeps the "Watch Next" row (WatchNextList)
 *   --actions LIST    comma-separated: tap:ID  tapText:TEXT  type:ID=TEXT (type:=TEXT: a dialog's field)  back  wait:SECONDS
 *                     menu:ID (an options-menu item)  key:NAME (KeyEvent.KEYCODE_NAME)  home  resume
 *                     tapWatchNext (--tv: the TV home screen's Watch Next entry)
 * A touch, a typed text and back go to the topmost dialog first. The app's own activities that it starts are shown
 * in turn; an intent for another app, each new toast and notification, each pinned shortcut and the answer to each
 * request to join a Wi-Fi network (WifiNetworkShadow) are printed.
 */
public class StartApp {
    public static void main(String[] args) {
        // Robolectric loads the app and this class anew in its sandbox: the options reach it as properties.
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].matches("--(tv|unconfirmed)")) { System.setProperty("start." + args[i].substring(2), "true"); i--; continue; }
            // Every other option takes the next argument as its value, stored as start.NAME.
            if (!args[i].matches("--(ip|mic|speaker|iface|out|seconds|actions|shortcut|data|air|name|battery|temperature|humidity)")) throw new IllegalArgumentException("unknown option " + args[i]);
            System.setProperty("start." + args[i].substring(2), args[i + 1]);
        }
        // The property is set before the run starts; it is lo unless --iface names another
        // interface.
        System.setProperty("multicastNetworkInterface", System.getProperty("start.iface", "lo"));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        // The exit status is 0 only when the run passed; each failure's stack trace is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The speaker: the 16-bit samples that the app plays, at 8000 a second, go to the --speaker file. */
    @Implements(AudioTrack.class)
    public static class Speaker extends PcmTrackShadow {
        /**
         * Opened by Phone when --speaker is given; while it is null the samples are not written
         * anywhere.
         */
        static FileOutputStream sink;

        @Override
        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            int n = super.native_write_short(data, off, size, format, blocking);
            short[] played = take();
            byte[] bytes = new byte[2 * played.length];
            // Each sample is written low byte first: 0x1234 becomes 0x34 then 0x12, so the file is
            // 16-bit little-endian PCM.
            for (int i = 0; i < played.length; i++) {
                bytes[2 * i] = (byte) played[i];
                bytes[2 * i + 1] = (byte) (played[i] >> 8);
            }
            // Flushed after each write so the file grows while the app plays; a write error ends
            // the run.
            try { if (sink != null) { sink.write(bytes); sink.flush(); } } catch (IOException e) { throw new RuntimeException(e); }
            return n;
        }
    }

    /**
     * The paused looper runs main-thread tasks only when settle asks, which lets the harness
     * control timing; native graphics mode lets report draw real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {Speaker.class, DeviceP2pShadow.class, WifiNetworkShadow.class, BatteryAndSensors.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    public static class Run {
        @Test
        public void run() throws Exception {
            Phone phone = new Phone(System.getProperty("start.ip", "127.0.0.1"), System.getProperty("start.mic"),
                    System.getProperty("start.speaker"), System.getProperty("start.out", "target/start"));
            // An empty --actions gives one empty item, which is skipped, so the app just starts
            // and runs.
            for (String action : System.getProperty("start.actions", "").split(",")) {
                action = action.trim();
                if (action.isEmpty()) continue;
                phone.act(action);
                // Half a second after each action lets its effects show before the screen is
                // reported.
                phone.settle(0.5);
                phone.report(action);
            }
            // Five seconds by default.
            phone.settle(Double.parseDouble(System.getProperty("start.seconds", "5")));
            phone.report("end");
            // Written back last, after the app has run, so the settings it changed are kept for
            // the next start with the same --data.
            phone.store(System.getProperty("start.data"), false);
        }
    }

    /** The phone: the device's part set up, the app started by its launcher activity, and a user's hands. */
    public static class Phone {
        final String out;
        public Activity activity;
        ControllerService service;
        /**
         * shot numbers the reports, startId counts service starts and toasts counts the toasts
         * printed. volume is the last music level, -1 until watch first reads it.
         */
        int shot, startId, toasts, volume = -1;
        /** The shown activity on top, those it was started from below. */
        final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        /** On the home screen: the app runs in the background. */
        boolean away;
        /** What the phone showed beside the screen since the last report: toasts, notifications, intents handed on. */
        final List<String> events = new ArrayList<>();
        /**
         * The last line printed for each active notification id.
         */
        final Map<Integer, String> notifications = new HashMap<>();
        /**
         * Ids of the pinned shortcuts already reported.
         */
        final Set<String> shortcuts = new HashSet<>();

        public Phone(String ip, String mic, String speaker, String out) throws Exception {
            this.out = out;
            Context app = org.robolectric.RuntimeEnvironment.getApplication();
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Before the app starts, the phone looks connected to Wi-Fi at the given address, both
            // through WifiManager and through ConnectivityManager.
            wifi.setWifiEnabled(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wifi).setConnectionInfo(info);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
            shadowOf(cm).setActiveNetworkInfo(connected);
            if (mic != null) {
                // The microphone feature is declared only when a file is given, so without --mic
                // the app sees no microphone.
                shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.microphone", true);
                feedMicrophone(new RandomAccessFile(mic, "r"));
            }
            if (speaker != null) Speaker.sink = new FileOutputStream(speaker);
            DeviceP2pShadow.unconfirmed = Boolean.getBoolean("start.unconfirmed");
            // Answers to Wi-Fi join requests go into the events printed with the next report.
            WifiNetworkShadow.report = events::add;
            // The air defaults to a folder under OUT, which no other phone shares.
            DeviceP2pShadow.turnOn(app, new File(System.getProperty("start.air", out + "/air")), System.getProperty("start.name"), InetAddress.getByName(ip));
            if (System.getProperty("start.battery") != null) BatteryAndSensors.battery(app, Integer.parseInt(System.getProperty("start.battery")));
            if (System.getProperty("start.temperature") != null)
                BatteryAndSensors.sensor(app, Sensor.TYPE_AMBIENT_TEMPERATURE, "Ambient temperature", Float.parseFloat(System.getProperty("start.temperature")));
            if (System.getProperty("start.humidity") != null)
                BatteryAndSensors.sensor(app, Sensor.TYPE_RELATIVE_HUMIDITY, "Relative humidity", Float.parseFloat(System.getProperty("start.humidity")));
            new File(out).mkdirs();
            if (Boolean.getBoolean("start.tv")) WatchNextList.television(app, events::add);
            // Robolectric records started services without running them: here the harness is the system.
            service = Robolectric.buildService(ControllerService.class).create().get();
            // Binding to the service hands back the binder of the instance built above, so the app
            // talks to the same service that settle delivers start commands to.
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ControllerService.class), service.onBind(null));
            shadowOf((android.app.Application) app).setUnbindServiceCallsOnServiceDisconnected(false);
            // Preferences are copied in before the activity is built, so the app reads them on its
            // first start.
            store(System.getProperty("start.data"), true);
            String shortcut = System.getProperty("start.shortcut");
            // A --shortcut file holds an intent URI, as watch saves it, which is parsed back into
            // the launch intent.
            Intent launch = shortcut == null ? new Intent(app, WiFiBabyMonitor.class)
                    : Intent.parseUri(new String(Files.readAllBytes(Paths.get(shortcut)), StandardCharsets.UTF_8).trim(), 0);
            // The launcher activity is the bottom of the stack; setup takes it through create,
            // start and resume.
            screens.push(Robolectric.buildActivity(WiFiBabyMonitor.class, launch).setup());
            activity = screens.peek().get();
            // One second lets startup tasks and the first frame run before the start report.
            settle(1);
            report("start");
        }

        public void act(String action) throws Exception {
            int colon = action.indexOf(':');
            // The verb is what comes before the first colon and the argument is everything after
            // it: type:name=Hi gives type and name=Hi, and back gives back with an empty argument.
            String verb = colon < 0 ? action : action.substring(0, colon), arg = colon < 0 ? "" : action.substring(colon + 1);
            switch (verb) {
                case "tap": find(arg).performClick(); break;
                case "tapText": {
                    View v = findText(arg);
                    // A view that findText returned as a list row is not clicked directly.
                    if (!(v.getParent() instanceof AdapterView)) v.performClick();
                    else { // a row of a list: the list reports the tap on the row
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        // The position and id come from the list itself, so its item listener gets
                        // the values a real tap would give.
                        list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
                    }
                    break;
                }
                case "type": {
                    // An '=' right after the colon (eq 0) types into the newest dialog's field;
                    // otherwise the text before '=' is a view id.
                    int eq = arg.indexOf('=');
                    ((EditText) (eq == 0 ? field() : find(arg.substring(0, eq)))).setText(arg.substring(eq + 1));
                    break;
                }
                case "back": {
                    List<Dialog> dialogs = dialogs();
                    // Back goes to the topmost dialog if there is one, otherwise to the shown
                    // activity.
                    if (!dialogs.isEmpty()) dialogs.get(0).onBackPressed();
                    else activity.onBackPressed();
                    break;
                }
                case "wait": settle(Double.parseDouble(arg)); break;
                // The item runs through the menu of the first shown Toolbar in the window, with
                // its id looked up as tap's is.
                case "menu":
                    ((Toolbar) first(activity.getWindow().getDecorView(), v -> v instanceof Toolbar)).getMenu().performIdentifierAction(id(arg), 0);
                    break;
                case "key": {
                    // key:VOLUME_UP gives KEYCODE_VOLUME_UP; a down event and an up event are
                    // sent, as one press.
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                }
                // Guarded by away, so a second home or resume does not drive the lifecycle twice.
                case "home": if (!away) screens.peek().userLeaving().pause().stop(); away = true; break;
                case "resume": if (away) screens.peek().restart().start().resume(); away = false; break;
                case "tapWatchNext": WatchNextList.tap(RuntimeEnvironment.getApplication()); break;
                default: throw new IllegalArgumentException("unknown action " + action);
            }
        }

        /**
         * Lets the app's own threads run in real time. The main thread's clock moves with real time, and what
         * is due on it runs; a burst of more than 500 tasks waits for the next turn, so that a loop that posts
         * itself can't stop the harness.
         */
        public void settle(double secs) throws Exception {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Real time is measured from here, and the loop body runs at least once, so settle(0)
            // still runs the tasks that are due.
            long end = System.currentTimeMillis() + (long) (secs * 1000), last = System.currentTimeMillis();
            do {
                // Started services go to the one ControllerService built in the constructor, each
                // with a new start id; intents for other services are taken off the queue and
                // ignored.
                for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                    if (ControllerService.class.getName().equals(i.getComponent().getClassName())) service.onStartCommand(i, 0, ++startId);
                // Each started activity is shown or printed by open.
                for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) open(i);
                // A finished top activity is destroyed and the one beneath it resumes unless the
                // app is away. The bottom screen is never popped, so the launcher activity stays.
                if (screens.size() > 1 && activity.isFinishing()) {
                    screens.pop().pause().stop().destroy();
                    activity = screens.peek().get();
                    if (!away) screens.peek().restart().start().resume();
                }
                watch();
                long now = System.currentTimeMillis();
                // The system clock moves by the real time since the last turn, so delayed posts
                // fall due as they would on a phone.
                ShadowSystemClock.advanceBy(now - last, TimeUnit.MILLISECONDS);
                last = now;
                for (int n = 0; n < 500 && !main.isIdle(); n++) main.runOneTask();
                // With this 20 ms pause, one second of settle makes at most 50 turns.
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            } while (System.currentTimeMillis() < end);
        }

        /** The open dialogs, newest (topmost) first, but for those of the activities beneath the shown one. */
        List<Dialog> dialogs() {
            List<Dialog> dialogs = new ArrayList<>();
            // Each dialog is inserted at index 0, so the list comes out in the reverse of the
            // order ShadowDialog gives.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // The context is unwrapped down to the activity that owns the dialog; a dialog
                // whose context leads to no activity is never counted as beneath.
                Context c = d.getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
                boolean beneath = false;
                // Beneath means owned by a stacked activity other than the shown one.
                for (ActivityController<? extends Activity> s : screens) beneath |= c == s.get() && c != activity;
                // Dismissed dialogs and dialogs without a window are left out.
                if (d.isShowing() && d.getWindow() != null && !beneath) dialogs.add(0, d);
            }
            return dialogs;
        }

        /** The dialogs' windows, topmost first, then the screen. */
        List<View> roots() {
            List<View> roots = new ArrayList<>();
            for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
            roots.add(activity.getWindow().getDecorView());
            return roots;
        }

        int id(String name) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            // An id the app lacks is looked up among the platform's ids, so dialogs built by the
            // platform can be tapped by names such as button1.
            return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
        }

        View find(String name) {
            int id = id(name);
            for (View root : roots()) {
                // Roots are searched topmost first, so a dialog's view wins over a screen view
                // with the same id; hidden matches are passed over.
                View v = root.findViewById(id);
                if (v != null && v.isShown()) return v;
            }
            throw new IllegalStateException("no view with id " + name + " on the screen");
        }

        /** The text field of the newest dialog that has one, for fields without an id. */
        View field() {
            List<View> roots = roots();
            for (int i = 0; i < roots.size() - 1; i++) { // the dialogs, newest first; the screen is last
                View f = first(roots.get(i), v -> v instanceof EditText);
                if (f != null) return f;
            }
            throw new IllegalStateException("no text field on the screen");
        }

        /** The shown view that shows the text, or the clickable view or the list's row that holds it. */
        View findText(String text) {
            for (View root : roots()) {
                // The whole text must match exactly, through textOf, so texts that views draw
                // themselves can be found too.
                View v = first(root, w -> text.equals(textOf(w)));
                if (v == null) continue;
                // Climbs from the view to the first clickable ancestor or list row, stopping where
                // the parent is no longer a View.
                View p = v;
                while (p != null && !p.isClickable() && !(p.getParent() instanceof AdapterView) && p.getParent() instanceof View) p = (View) p.getParent();
                // If the climb found neither, the view holding the text is returned: a label
                // inside a clickable row gives the row, a bare label gives itself.
                return p != null && (p.isClickable() || p.getParent() instanceof AdapterView) ? p : v;
            }
            throw new IllegalStateException("no view shows the text " + text);
        }

        /** The first shown view, depth first, that matches. */
        static View first(View v, Predicate<View> match) {
            // A hidden view prunes its whole subtree.
            if (!v.isShown()) return null;
            if (match.test(v)) return v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View f = first(((ViewGroup) v).getChildAt(i), match);
                    if (f != null) return f;
                }
            return null;
        }

        /**
         * Saves a PNG of the screen and of each open dialog, prints their texts (and the ids of buttons without
         * text), and returns what it printed.
         */
        public String report(String after) throws IOException {
            StringBuilder texts = new StringBuilder("== after " + after + "\n");
            int n = 0;
            List<View> shown = new ArrayList<>();
            // When away nothing is drawn, but the shot number still advances.
            if (away) texts.append("home screen: the app runs in the background\n");
            else {
                shown = roots();
                shown.add(0, shown.remove(shown.size() - 1)); // the screen first, then the dialogs
            }
            for (View root : shown) {
                // With shot 3 and two dialogs, the files are shot-03.png, shot-03-1.png and
                // shot-03-2.png.
                String name = String.format("%s/shot-%02d%s.png", out, shot, n == 0 ? "" : "-" + n);
                // A root that has not been laid out yet is drawn at 480 by 800.
                int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
                // Measured and laid out at exactly that size before drawing, so each dialog window
                // is drawn at its own size.
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream png = new FileOutputStream(name)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); }
                // The screen is told apart from the dialogs by the identity of its decor view.
                texts.append(root == activity.getWindow().getDecorView() ? "screen " + activity.getClass().getSimpleName() + " " : "dialog ").append(name).append('\n');
                printTexts(root, "  ", texts);
                n++;
            }
            shot++;
            // The events gathered since the previous report are printed once and then cleared.
            for (String event : events) texts.append(event).append('\n');
            events.clear();
            System.out.print(texts);
            return texts.toString();
        }

        static void printTexts(View v, String indent, StringBuilder texts) {
            // Views that are invisible or gone are skipped along with all their children.
            if (v.getVisibility() != View.VISIBLE) return;
            String text = textOf(v);
            if (text != null && !text.isEmpty()) {
                // Only ids above zero are named, so a view with no id prints its text alone.
                String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
                texts.append(indent).append(id).append(text).append(v.isEnabled() ? "" : " (disabled)").append('\n');
            } else if (v.getId() > 0 && v.isClickable()) // a button that draws a picture: its id
                texts.append(indent).append(v.getResources().getResourceEntryName(v.getId())).append('\n');
            // Children keep the same indent, so the output is a flat list, not a tree.
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), indent, texts);
        }

        /** A TextView's text, or the text that the app's AutoResizeTextView or battery view draws itself. */
        static String textOf(View v) {
            if (v instanceof TextView) return ((TextView) v).getText().toString();
            // A level of 0.756 prints as 76%; a negative level, which means the peer has not sent
            // one, prints nothing.
            if (v instanceof ViewRemoteDeviceBatteryLevel) // its label and the peer's level, once the peer sent it
                return AppSettings.remoteBatteryLevel < 0 ? null
                        : v.getResources().getString(R.string.MAIN_Battery_Baby) + " " + Math.round(AppSettings.remoteBatteryLevel * 100) + "%";
            // The class is matched by name up the hierarchy, so subclasses count too, and its
            // private text field is read; if the read fails, there is no text.
            for (Class<?> c = v.getClass(); c != View.class; c = c.getSuperclass())
                if (c.getName().equals("com.torvofen.AutoResizeTextView"))
                    try {
                        java.lang.reflect.Field f = c.getDeclaredField("text");
                        f.setAccessible(true);
                        return (String) f.get(v);
                    } catch (ReflectiveOperationException e) {
                        return null;
                    }
            return null;
        }

        /**
         * Shows an activity that the app starts: one of its own is created on top of the shown one, or brought to
         * the front if it runs already; an intent for another app is printed, as handed on.
         */
        void open(Intent intent) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // An intent that resolves to no activity is printed as if it were for another app.
            ComponentName target = intent.resolveActivity(app.getPackageManager());
            if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                events.add("intent for another app: " + describe(intent, "  "));
                return;
            }
            ActivityController<? extends Activity> running = null;
            // Activities are matched by class name; the deque is walked from the top, so a match
            // lower in the stack replaces one found above it.
            for (ActivityController<? extends Activity> s : screens)
                if (s.get().getClass().getName().equals(target.getClassName())) running = s;
            if (running == screens.peek() && !away) { // shown and resumed: it only gets the intent
                running.newIntent(intent);
                return;
            }
            // When away, the top activity is already stopped, so it is not paused again.
            if (!away) screens.peek().pause().stop();
            // A new activity is built and set up on top; a running one is moved to the top, given
            // the intent and restarted.
            if (running == null) screens.push(Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup());
            else {
                screens.remove(running);
                screens.push(running.newIntent(intent).restart().start().resume());
            }
            activity = screens.peek().get();
            // Opening any of the app's activities brings the app back from the home screen.
            away = false;
        }

        static String describe(Intent intent, String indent) {
            StringBuilder s = new StringBuilder("action ").append(intent.getAction());
            if (intent.getData() != null) s.append(", data ").append(intent.getData());
            if (intent.getType() != null) s.append(", type ").append(intent.getType());
            // A selector and Intent extras are described recursively, each level two spaces
            // deeper.
            if (intent.getSelector() != null) s.append('\n').append(indent).append("selector: ").append(describe(intent.getSelector(), indent + "  "));
            Bundle extras = intent.getExtras();
            if (extras != null)
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // Arrays print their elements rather than an identity string.
                    s.append('\n').append(indent).append(key).append(": ").append(value instanceof Intent ? describe((Intent) value, indent + "  ") : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                }
            return s.toString();
        }

        /** Notes what the phone shows beside the screen: new toasts, new or changed notifications, the volume, pinned shortcuts. */
        void watch() throws IOException {
            Context app = RuntimeEnvironment.getApplication();
            List<Toast> shown = shadowOf((Application) app).getShownToasts();
            // toasts counts those already printed, so each toast in the application shadow's
            // growing list is printed once.
            for (; toasts < shown.size(); toasts++) {
                Toast toast = shown.get(toasts);
                StringBuilder text = new StringBuilder();
                // A toast with a custom view prints that view's texts; a plain toast prints the
                // text field held by its shadow.
                if (toast.getView() != null) printTexts(toast.getView(), "  ", text.append('\n'));
                else text.append(ReflectionHelpers.getField(Shadow.extract(toast), "text").toString());
                // The last newline is removed so each toast is one event.
                events.add("toast: " + text.toString().replaceAll("\n$", ""));
            }
            Map<Integer, String> active = new HashMap<>();
            for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Bundle extras = n.getNotification().extras;
                String line = "notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT);
                // A notification is printed when it is new or its title or text changed. A removed
                // one drops out of the map, so posting it again is printed again.
                if (!line.equals(notifications.get(n.getId()))) events.add(line);
                active.put(n.getId(), line);
            }
            notifications.clear();
            notifications.putAll(active);
            AudioManager audio = app.getSystemService(AudioManager.class);
            int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The first call only records the level, since volume starts at -1; after that, a
            // change from 5 to 7 prints volume: 7 along with the stream's maximum.
            if (volume >= 0 && level != volume) events.add("volume: " + level + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume = level;
            for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts())
                if (shortcuts.add(shortcut.getId())) {
                    // Each newly pinned id overwrites shortcut.uri, the file that --shortcut reads
                    // on a later start.
                    Files.write(Paths.get(out, "shortcut.uri"), shortcut.getIntent().toUri(0).getBytes(StandardCharsets.UTF_8));
                    events.add("pinned shortcut: " + shortcut.getShortLabel() + " (its intent saved to " + out + "/shortcut.uri)");
                }
        }

        /** The app's storage: its preferences are read from the folder before the app starts, and written back. */
        static void store(String dir, boolean read) throws IOException {
            if (dir == null) return;
            File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs"), kept = new File(dir, "shared_prefs");
            // Reading copies the folder's files into the app's shared_prefs, and writing copies
            // them back; files found only on the receiving side are kept.
            File from = read ? kept : prefs, to = read ? prefs : kept;
            to.mkdirs();
            File[] files = from.listFiles();
            // A missing source folder lists as null and copies nothing.
            if (files != null) for (File f : files) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        /** The microphone hears the file (a WAV header is skipped), then silence. */
        static void feedMicrophone(RandomAccessFile file) throws IOException {
            byte[] head = new byte[4];
            file.readFully(head);
            // A file that starts with RIFF is taken as WAV and read from byte 44, past its header;
            // any other file is raw PCM read from byte 0.
            file.seek("RIFF".equals(new String(head, "US-ASCII")) ? 44 : 0);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // At 8000 samples a second, 8 samples take a millisecond: a read of 1600
                    // samples sleeps 200 ms, so the app gets audio at about real time.
                    try { Thread.sleep(size / 8); } catch (InterruptedException e) { return 0; }
                    for (int i = 0; i < size; i++) {
                        int lo, hi;
                        try { lo = file.read(); hi = file.read(); } catch (IOException e) { lo = hi = -1; }
                        // Bytes are read little-endian: 0xFE then 0xFF give 0xFFFE, which is -2.
                        // Past the end of the file every sample is 0.
                        data[offset + i] = lo < 0 || hi < 0 ? 0 : (short) ((hi << 8) | lo);
                    }
                    return size;
                }

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Two bytes per sample make 16 bytes a millisecond; past the end of the file
                    // every byte is 0.
                    try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
                    for (int i = 0; i < size; i++) {
                        int b;
                        try { b = file.read(); } catch (IOException e) { b = -1; }
                        data[offset + i] = (byte) Math.max(b, 0);
                    }
                    return size;
                }
            });
        }
    }
}
