/*
 * Reads a script of one command per line from the file named by the calls system property and
 * plays it against a Robolectric page. Keyword lines drive the host side: plugging a disk image,
 * answering a permission, binding CopyService, launching and tapping screens, and seeding files,
 * frames, metadata and a cover server. Any other line is a module call written as
 * Module.method(args). Modules are built once per name and reused, so state carries across calls.
 * After each line the host settles, hands started-service intents to the bound service, and prints
 * new toasts and the open screen.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calrevik.video_compress.VideoCompressModule;
import com.example.audio_notification.Audio;
import com.taobao.weex.WXSDKInstance;
import com.valsavia.usb.Copy2USB;
import com.valsavia.usb.CopyService;
import com.valsavia.usb.FileCopy2USB;
import com.valsavia.usb.R;
import com.valsavia.usb.host.Host;
import com.welroza.library.WallpaperUniModule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The uni-app host's part: one page, each module given its SDK instance over it, and the calls of
 * the file named by -Dcalls made on the main thread as JS makes them. Not a test: it asserts
 * nothing and prints each call and what its callbacks receive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    /**
     * Module instances keyed by the name used in the script, filled lazily by module(); every
     * later call with that name reaches the same instance.
     */
    private final Map<String, Object> modules = new HashMap<>();
    private Activity page;
    private Service service;
    private Activity screen;
    /**
     * Controller of the screen built by launch, kept so printScreen can take it through pause,
     * stop and destroy once it finishes.
     */
    private ActivityController<? extends Activity> screenController;
    /**
     * Toast count already reported, so printToasts prints only when a toast appeared during the
     * current step.
     */
    private int toastsShown;
    /**
     * Substituted for $SERVER; it keeps port 0 until a serve line replaces it, so $SERVER in lines
     * before serve yields a URL with port 0.
     */
    private String server = "http://127.0.0.1:0";

    @Test
    public void run() throws Exception {
        page = Host.page();
        // Lines run in file order; nothing here catches exceptions, so a failing line ends run and
        // skips the rest.
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            // Placeholders are replaced before splitting; NO_WRAP keeps the base64 PNG free of
            // line breaks, so it stays one word.
            line = line.trim().replace("$EXTERNAL", Environment.getExternalStorageDirectory().getAbsolutePath())
                    .replace("$PNG64", Base64.encodeToString(Host.png(64, 64), Base64.NO_WRAP)).replace("$SERVER", server);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Keyword commands read their arguments by position, so a missing word throws
            // ArrayIndexOutOfBoundsException.
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "plug":
                    Host.plug(page, Host.image(new File(words[1]), Integer.parseInt(words[2])), false);
                    break;
                case "unplug":
                    Host.unplug(page);
                    break;
                case "permission":
                    // Any word other than grant counts as a denial.
                    Host.answerPermission(page, "grant".equals(words[1]));
                    break;
                case "service":
                    // CopyService is created directly and its binder registered with the shadow
                    // application, so a later bindService for that component connects to this
                    // instance, which also receives started intents in startServiceCommands.
                    service = Robolectric.buildService(CopyService.class).create().get();
                    IBinder binder = service.onBind(new Intent(page, CopyService.class));
                    shadowOf((Application) RuntimeEnvironment.getApplication())
                            .setComponentNameAndServiceForBindService(new ComponentName(page, CopyService.class), binder);
                    break;
                case "launch":
                    // Each launch consumes one started intent, so two activity starts need two
                    // launch lines.
                    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    System.out.println("  started " + (started == null ? "nothing" : started.getComponent().getClassName()));
                    if (started != null) {
                        // The class is built with the started intent itself, so its extras reach
                        // the screen; setup brings it to resumed and visible.
                        screenController = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                        screen = screenController.get();
                    }
                    break;
                case "tap":
                case "longpress":
                    // The row name is the rest of the line, so names may contain spaces; row
                    // throws when none matches.
                    View row = row(line.substring(words[0].length()).trim());
                    if (words[0].equals("tap")) {
                        row.performClick();
                    } else {
                        row.performLongClick();
                    }
                    break;
                case "click":
                    // The id name is resolved in the page's package; a showing latest dialog that
                    // holds the id wins over the open screen.
                    int id = page.getResources().getIdentifier(words[1], "id", page.getPackageName());
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                            ? dialog.findViewById(id) : screen.findViewById(id);
                    view.performClick();
                    break;
                // Sets et_input in the latest dialog; only the word right after type is used,
                // since the line was split on whitespace.
                case "type":
                    ((EditText) ShadowDialog.getLatestDialog().findViewById(page.getResources()
                            .getIdentifier("et_input", "id", page.getPackageName()))).setText(words[1]);
                    break;
                case "file":
                    // Writes size bytes counting 0, 1, 2 and wrapping every 256, so byte 256 is 0
                    // again; parent folders are created first.
                    byte[] data = new byte[Integer.parseInt(words[2])];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) i;
                    }
                    new File(words[1]).getParentFile().mkdirs();
                    Files.write(new File(words[1]).toPath(), data);
                    break;
                case "frame":
                    // Registers a blank ARGB frame of the given width and height with the shadow
                    // retriever for that path and time.
                    ShadowMediaMetadataRetriever.addFrame(words[1], Long.parseLong(words[2]), Bitmap.createBitmap(
                            Integer.parseInt(words[3]), Integer.parseInt(words[4]), Bitmap.Config.ARGB_8888));
                    break;
                case "meta":
                    // The key is the numeric MediaMetadataRetriever key; the data source is built
                    // from the file URI, the same form in which getMediaInfoJson opens files.
                    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(page, Uri.fromFile(new File(words[1]))),
                            Integer.parseInt(words[2]), words[3]);
                    break;
                case "serve":
                    // Later lines that use $SERVER get the port the server actually bound.
                    server = "http://127.0.0.1:" + Host.serve(Host.png(64, 64)).getAddress().getPort();
                    System.out.println("  serving /cover.png at " + server);
                    break;
                case "broadcast":
                    page.sendBroadcast(new Intent(words[1]));
                    break;
                case "wait":
                    Host.settle(Long.parseLong(words[1]));
                    break;
                default:
                    // Any other first word is taken as a module call.
                    call(line);
            }
            // Every step, wait included, ends this way; services run before printing, so the
            // printed screen and toasts show what they did.
            Host.settle(600);
            startServiceCommands();
            printToasts();
            printScreen();
        }
    }

    /** What the open screen lists, and the text of its open dialog. */
    private void printScreen() {
        if (screen == null) {
            return;
        }
        // A finishing screen is reported once, then destroyed and dropped, so later steps print
        // nothing for it until another launch.
        if (screen.isFinishing()) {
            System.out.println("  screen closed: " + screen.getClass().getSimpleName());
            // the system then destroys the finished screen
            screenController.pause().stop().destroy();
            screen = null;
            return;
        }
        List<String> names = new ArrayList<>();
        for (View row : Host.rows(screen)) {
            names.add(Host.name(row));
        }
        System.out.println("  " + screen.getClass().getSimpleName() + " lists " + names);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When the dialog has both views, tv_progress wins over tv_content; a hidden or absent
        // dialog prints nothing.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_progress) != null
                ? dialog.findViewById(R.id.tv_progress) : dialog.findViewById(R.id.tv_content);
        if (text != null) {
            System.out.println("  dialog: " + text.getText());
        }
    }

    /**
     * Returns the first row in Host.rows order whose Host.name equals the name.
     */
    private View row(String name) {
        for (View row : Host.rows(screen)) {
            if (Host.name(row).equals(name)) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + name);
    }

    private void printToasts() {
        // The shown count only grows, so comparing with the saved count spots new toasts; when
        // several appear in one step only the latest text prints.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast (latest): " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The system's part for a started service: its onStartCommand. */
    private void startServiceCommands() {
        Intent intent;
        // Feeds each queued start intent to onStartCommand with start id 1, settling after each;
        // before a service line the intents stay queued for a later step.
        while (service != null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            Host.settle(300);
        }
    }

    private void call(String line) throws Exception {
        // For Audio.showView({"title":"Song"}, cb) the target is Audio.showView, the module Audio,
        // the method showView, and the arguments are the object and cb.
        String target = line.substring(0, line.indexOf('('));
        String moduleName = target.substring(0, target.indexOf('.'));
        String methodName = target.substring(target.indexOf('.') + 1);
        // The argument list runs to the last closing parenthesis, so parentheses inside JSON stay
        // in the argument.
        List<String> args = split(line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')));
        Object module = module(moduleName);
        // The first public method with that name and argument count is used; parameter types are
        // not compared.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    String arg = args.get(i);
                    Class<?> type = method.getParameterTypes()[i];
                    // A bare cb becomes a Host.Callback labelled with the target and the 1-based
                    // position, such as Audio.showView #2.
                    if (arg.equals("cb")) {
                        values[i] = new Host.Callback(target + " #" + (i + 1));
                    } else if (type == String.class) {
                        // A quoted JSON string arrives unquoted; objects, arrays and numbers
                        // arrive as their JSON text.
                        Object parsed = JSON.parse(arg);
                        values[i] = parsed instanceof String ? parsed : JSON.toJSONString(parsed);
                    } else {
                        // Other parameter types, such as JSONObject or int, are bound by fastjson
                        // from the argument text.
                        values[i] = JSON.parseObject(arg, type);
                    }
                }
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments");
    }

    private Object module(String name) {
        // If the builder throws for an unknown name, computeIfAbsent stores nothing, so the same
        // name fails again on the next call.
        return modules.computeIfAbsent(name, n -> {
            switch (n) {
                case "Copy2USB":
                    return Host.uni(new Copy2USB(), page);
                case "FileCopy2USB":
                    return Host.uni(new FileCopy2USB(), page);
                case "WallpaperUniModule":
                    return Host.uni(new WallpaperUniModule(), page);
                case "VideoCompressModule":
                    return Host.uni(new VideoCompressModule(), page);
                case "Audio":
                    // Audio gets its SDK instance through the field instead of Host.uni.
                    Audio audio = new Audio();
                    audio.mWXSDKInstance = new WXSDKInstance(page);
                    return audio;
                default:
                    throw new IllegalArgumentException("no module " + n);
            }
        });
    }

    /** Splits the arguments at the commas that stand outside JSON brackets and strings. */
    private static List<String> split(String text) {
        // For {"a":[1,2]}, cb, "x,y" the result is three parts, since commas inside brackets or
        // quotes do not split.
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote after a backslash does not end the string; quotes are kept in the part.
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(part.toString().trim());
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        // A blank last part is dropped, so an empty list gives zero arguments and f(a,) gives one.
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts;
    }
}
