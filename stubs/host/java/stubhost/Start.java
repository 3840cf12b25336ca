// The start command's app run (./start), standing in for a device: starts the backend stand-in, opens the
// manifest's launcher activity under Robolectric, types the server settings into its views, prints the screen
// and saves target/start-screen.png; then signs in and does the same for the screen that opens (-main.png).
package stubhost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Start {
    static final String EMAIL = "demo@phantom.test", PASSWORD = "demo-pass-1";
    static final String PNG = System.getProperty("phantom.start.png", "target/start-screen.png");

    public static void main(String[] args) throws Exception {
        System.setProperty("phantom.start.launcher", launcher("src/main/AndroidManifest.xml", "activity", "android.intent.action.MAIN ", "android.intent.category.LAUNCHER "));
        System.setProperty("phantom.start.vpn", launcher("src/main/AndroidManifest.xml", "service", "android.net.VpnService ", ""));
        Result r = JUnitCore.runClasses(Screen.class);
        for (Failure f : r.getFailures()) {
            Throwable t = f.getException();
            while (t.getCause() != null) t = t.getCause();
            System.out.println("START FAILED: " + t);
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The component of [tag] whose intent filter names [action] and [category] (the launcher, the VPN service). */
    static String launcher(String manifest, String tag, String action, String category) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(manifest)).getDocumentElement();
        NodeList acts = root.getElementsByTagName(tag);
        for (int i = 0; i < acts.getLength(); i++) {
            Element a = (Element) acts.item(i);
            String s = "";
            NodeList n = a.getElementsByTagName("*");
            for (int j = 0; j < n.getLength(); j++) s += ((Element) n.item(j)).getAttribute("android:name") + " ";
            if (s.contains(action) && s.contains(category)) {
                String name = a.getAttribute("android:name");
                return name.startsWith(".") ? root.getAttribute("package") + name : name;
            }
        }
        throw new IllegalStateException("no " + tag + " for " + action + "in " + manifest);
    }

    @RunWith(HostRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {
        @Test public void run() throws Exception {
            String name = System.getProperty("phantom.start.launcher");
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the launcher activity " + name + " is not in the build yet (pom.xml build.excluded)");
            }
            Backend.server().addAccount(EMAIL, PASSWORD, null, false);
            System.out.println("Backend stand-in: auth https://127.0.0.1:" + Backend.authPort() + ", tunnel "
                + Backend.tunnelAddress() + ", outside 127.0.0.1:" + Backend.outsidePort());
            System.out.println("Demo account: " + EMAIL + " / " + PASSWORD);
            Activity act = Robolectric.buildActivity(cls).setup().get();
            idle();
            type(act, "input_server_url", Backend.tunnelAddress());
            type(act, "input_auth_proxy_port", String.valueOf(Backend.authPort()));
            type(act, "input_email", EMAIL);
            type(act, "input_password", PASSWORD);
            idle();
            show(act, PNG);
            act.findViewById(act.getResources().getIdentifier("btn_login", "id", act.getPackageName())).performClick();
            android.content.Intent next = null;
            for (int i = 0; i < 30 && next == null; i++) { idle(); next = Shadows.shadowOf(act).getNextStartedActivity(); }
            if (next == null) throw new IllegalStateException("sign-in opened no screen");
            // As a device binds the VPN service the screen asks for, the host hands the screen its binder.
            android.app.Service svc = Robolectric.buildService(Class.forName(System.getProperty("phantom.start.vpn"))
                .asSubclass(android.app.Service.class)).create().get();
            Shadows.shadowOf(act.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(act, svc.getClass()), svc.onBind(new android.content.Intent()));
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle();
            show(main, PNG.replace(".png", "-main.png"));
        }

        /** Prints the screen's texts and saves it as a PNG. */
        static void show(Activity act, String png) throws Exception {
            View root = act.getWindow().getDecorView();
            System.out.println("Screen of " + act.getClass().getSimpleName() + ":");
            print(root);
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screenshot: " + png + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        }

        /** Lets background work (e.g. server discovery) post its results, then runs them. */
        static void idle() throws InterruptedException {
            Thread.sleep(1500);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        /** Types [text] into the field with resource name [id], as a user would, if it is on screen. */
        static void type(Activity act, String id, String text) {
            View v = act.findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName()));
            if (v instanceof TextView && v.isShown()) ((TextView) v).setText(text);
        }

        static void print(View v) {
            if (!v.isShown()) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                CharSequence s = t.getText().length() == 0 ? t.getHint() : t.getTransformationMethod() == null
                    ? t.getText() : t.getTransformationMethod().getTransformation(t.getText(), t);
                if (s != null && s.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + s);
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
