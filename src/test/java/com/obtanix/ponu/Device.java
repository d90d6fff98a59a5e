package com.obtanix.ponu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.obtanix.ponu.database.DatabaseHelper;

import dalvik.system.CloseGuard;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The device's part for the tests and the start: networks, the feed stand-in, finished tasks. */
final class Device {

    /** A fresh database for each test (DatabaseHelper's singleton outlives the application) and Wi-Fi. */
    static void reset() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        CloseGuard.setReporter((message, allocationSite) -> { }); // each test drops the open database: not reported
        connect("WIFI");
    }

    /** Names the device's two networks and connects the one of this type name ("WIFI", "MOBILE"), or none. */
    static void connect(String typeName) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        network(cm, ConnectivityManager.TYPE_WIFI, "WIFI", typeName);
        network(cm, ConnectivityManager.TYPE_MOBILE, "MOBILE", typeName);
    }

    private static void network(ConnectivityManager cm, int type, String name, String connected) {
        boolean up = name.equals(connected);
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(cm).setNetworkInfo(type, info);
    }

    /** Runs the main looper until the AsyncTasks and what they post are done. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, round = 0; quiet < 5 && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** PonuActivity's first launch, with its fetch from the feed stand-in finished. */
    static PonuActivity startFetched() throws Exception {
        try (Feeds feeds = new Feeds()) {
            PonuActivity activity = Robolectric.buildActivity(PonuActivity.class).setup().get();
            settle();
            return activity;
        }
    }

    /** Starts the activity that the given one asked for last, with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Article on the story at this page of the category, as a tile or a bookmark opens it. */
    static Article article(int category, int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Article.class)
                .putExtra("catNum", category).putExtra("currPage", page);
        return Robolectric.buildActivity(Article.class, intent).setup().get();
    }

    /** Opens the activity's options menu and chooses the item. */
    static void choose(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /** The view of the page that Article's pager shows. */
    static View page(FragmentActivity article, int position) {
        return article.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** The feed server's stand-in, stubs/feed-server, on 127.0.0.1:80 until closed. */
    static final class Feeds implements AutoCloseable {
        private final Process process;

        Feeds() throws IOException, InterruptedException {
            process = new ProcessBuilder("stubs/feed-server").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            for (int i = 0; i < 200; i++) {
                try (Socket socket = new Socket("127.0.0.1", 80)) {
                    return;
                } catch (IOException notYet) {
                    Thread.sleep(25);
                }
            }
            throw new IOException("the feed server did not start");
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }
}
