/*
 * Robolectric harness that stands in for the launcher and the system for one screen. launch finds
 * the screen among the package's launcher activities, registers the cache and audio services'
 * binders through bindable and opens the activity; settle then pumps the main looper and hands
 * every started service intent to a single instance per class kept in services. Tests drive the
 * screen through choose, useControlBar and stopDuringCacheSync, and call close at the end so
 * static state does not leak into the next test in the JVM. redirect must come before launch,
 * since only services created afterwards see the rewritten urls.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Host for the app on Robolectric: plays Android's part for one screen. Run it with
 * {@code mvn -B -q test -Dtest=AppHost -Dscreen=Podcast39972}: it launches the named launcher
 * activity as a launcher would, starts and binds the services the screen asks for, lets the main
 * looper run, prints the screen's visible text and writes target/&lt;screen&gt;.png.
 * The screens' tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * The Robolectric application; every service and binder here is attached to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service per class, filled by service(); settle drops an entry once its service stopped
     * itself and is not bound.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Classes given binders by bindable; settle keeps their instances even after they stop
     * themselves, as a bound service stays alive.
     */
    private final Set<Class<?>> bound = new HashSet<Class<?>>();
    /**
     * Every controller passed to open, so close can take each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Raised before each onStartCommand, so start ids run 1, 2, 3 across all services.
     */
    private int startId;
    /**
     * Both stay null until redirect; service() checks fromPrefix only when it creates an instance.
     */
    private String fromPrefix;
    private String toPrefix;

    @Test
    public void launch() throws Exception {
        // Falls back to Podcast39972 when no -Dscreen is given.
        String screen = System.getProperty("screen", "Podcast39972");
        Activity activity = launch(screen).get();
        // A null done makes settle run the full two seconds, giving the screen time to load before
        // its text and picture are taken.
        settle(2000, null);
        System.out.println(visibleText(activity));
        File png = new File("target/" + screen + ".png");
        writePng(activity, png);
        System.out.println("Screen written to " + png.getPath());
    }

    /** Starts the launcher activity whose class name ends with the given name. */
    ActivityController<? extends Activity> launch(String screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo target = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            // The leading dot stops a name like 39972 from matching Podcast39972; with several
            // matches the last one wins.
            if (info.activityInfo.name.endsWith("." + screen))
                target = info.activityInfo;
        }
        if (target == null)
            throw new IllegalArgumentException(screen + " is not a launcher activity");
        intent.setClassName(target.packageName, target.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Binders are registered before the activity is built, so a bind made while the screen is
        // created already finds one.
        bindable(AudioCacheService.class, "com.mivorio.dev603083.app843183.AudioCache.action.START", null);
        bindable(AudioService.class, "com.mivorio.dev603083.app843183.audio.action.START", "com.mivorio.dev603083.app843183.audio.action.PLAY");
        // Storage reads as mounted read-write, so StorageUtils reports both reading and
        // downloading as possible.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports 60 s of audio and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.name);
        return open(Robolectric.buildActivity(type, intent));
    }

    /** Creates, starts and resumes the screen; close() takes it down again. */
    <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
        screens.add(screen);
        // setup runs create, start, postCreate and resume, then makes the activity visible.
        return screen.setup();
    }

    /**
     * Takes down what a test would leave behind in this JVM: the screens opened here, the services,
     * the shared broadcast manager (it still holds the screens) and the registered cache maps.
     */
    void close() {
        for (ActivityController<?> screen : screens) {
            // Screens already destroyed, as stopDuringCacheSync leaves them, are skipped.
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        // Services get only onDestroy here; their entries stay in the map.
        for (Service service : services.values())
            service.onDestroy();
        // Clearing the static fields makes the next test build a fresh broadcast manager and cache
        // registry.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByKey", null);
    }

    /** Feed and episode urls starting with from are fetched from to instead (a test's own server). */
    void redirect(String from, String to) {
        // Call before launch: bindable creates the services, and a service that already exists
        // keeps its resources.
        fromPrefix = from;
        toPrefix = to;
    }

    /**
     * Marks uri, the track the service plays from the started screen, DOWNLOADED with no file
     * behind it, restarts the screen and stops it again while the cache sync that the restart
     * starts sits between the track's two updates (NONE, then the playing state). Returns whether
     * that sync still made the second update.
     */
    boolean stopDuringCacheSync(ActivityController<? extends Activity> screen, String uri) throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        CountDownLatch between = new CountDownLatch(1), mirrored = new CountDownLatch(1);
        Semaphore stopped = new Semaphore(0);
        // The replaced listener ignores main-thread calls and other items, so only the sync
        // thread's updates for uri count.
        ReflectionHelpers.setField(cache, "callback", (CacheStatusProvider.CacheStatusListener) (item, state) -> {
            if (Looper.myLooper() == Looper.getMainLooper() || !item.equals(uri))
                return;
            // Once between is open, any later update for uri, whatever its state, counts as the
            // second one.
            if (between.getCount() == 0) {
                mirrored.countDown();
            } else if (state == CacheItem.CacheState.NONE) {
                between.countDown();
                stopped.acquireUninterruptibly();
            }
        });
        screen.pause().stop().restart().resume();
        // Waits, up to 10 s, until the sync thread is parked between its two updates.
        settle(() -> between.getCount() == 0);
        screen.pause().stop();
        // Releases the sync thread only once the screen is stopped, so the second update happens
        // entirely after the stop.
        stopped.release();
        // False when no second update came within 5 s.
        boolean done = mirrored.await(5, TimeUnit.SECONDS);
        screen.destroy();
        return done;
    }

    /**
     * Lets the main looper and the started services run until done returns true (null: for the
     * whole time), or fails after timeoutMs.
     */
    void settle(long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bound intents here too: a bare bind intent is not a start.
                if (started.getAction() == null && started.getExtras() == null)
                    continue;
                // The class comes from the intent's component, so started intents must be
                // explicit.
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // A service that stopped itself and is not bound is gone: the next start makes a new one.
                if (services.containsKey(type) && !bound.contains(type) && shadowOf(services.get(type)).isStoppedBySelf())
                    services.remove(type);
                // The same instance gets every start, as the system delivers starts to a running
                // service.
                service(type).onStartCommand(started, 0, ++startId);
                // Idling after each start runs what that start posted before the next intent is
                // handled.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only after a full pass, once the looper and the started intents have
            // been worked through.
            if (done != null && done.call())
                return;
            if (System.currentTimeMillis() > end) {
                if (done != null)
                    throw new AssertionError("not reached in " + timeoutMs + " ms");
                return;
            }
            // The pause gives the services' own threads time to progress between passes.
            Thread.sleep(20);
        }
    }

    /** settle(timeoutMs, done) for up to 10 s. */
    void settle(Callable<Boolean> done) throws Exception {
        settle(10000, done);
    }

    /** Long-presses the row of the list's recycler and picks the context menu entry with that title. */
    void choose(Activity list, int row, int title) throws Exception {
        // settle(() -> true) returns after one pass, which flushes pending work before the menu is
        // built.
        settle(() -> true);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by displayed title, so the test passes the same string resource
            // the menu uses.
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(menu.getItem(i));
                settle(() -> true);
                return;
            }
            // Titles seen so far go into the failure message.
            titles.append(menu.getItem(i).getTitle()).append("; ");
        }
        throw new AssertionError(list.getString(title) + " not in the menu of row " + row + ": " + titles);
    }

    /**
     * Clicks the list screen's control bar as a user would: with nothing playing Next and Prev move
     * the rows' current mark; Play plays that row; then Next, Prev, Pause, Stop and Repeat go to
     * the audio service, Repeat cycling one track, all tracks, off. The list must show at least two
     * rows.
     */
    void useControlBar(Activity list) throws Exception {
        final AudioService audio = service(AudioService.class);
        final EpisodeListAdapter rows = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // With nothing playing these clicks only move the mark, so each step is checked on the
        // rows without waiting for the service.
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.next).performClick();
        assertEquals(1, currentRow(list));
        list.findViewById(R.id.prev).performClick();
        assertEquals(0, currentRow(list));
        list.findViewById(R.id.play).performClick();
        // Playback is checked by the service's current uri matching the row's, not by what the row
        // displays.
        settle(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals(rows.getItem(0).uri));
        list.findViewById(R.id.next).performClick();
        settle(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals(rows.getItem(1).uri));
        list.findViewById(R.id.prev).performClick();
        settle(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals(rows.getItem(0).uri));
        list.findViewById(R.id.pause).performClick();
        // Method references serve as the done checks for pause and stop.
        settle(audio::isPaused);
        list.findViewById(R.id.stop).performClick();
        settle(audio::isStopped);
        // Three clicks walk the repeat cycle; toasts are checked on the first and last step only.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** The row that shows the current mark, or -1. */
    private int currentRow(Activity list) throws Exception {
        settle(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the rows out
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Returns the adapter position, not the child index, since the first laid-out child
            // need not be row 0.
            if (recycler.getChildAt(i).findViewById(R.id.episode_current).getVisibility() == View.VISIBLE)
                return recycler.getChildAdapterPosition(recycler.getChildAt(i));
        }
        return -1;
    }

    /** The one running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // get() gives the bare instance; onCreate is called by hand below, after its context
            // may be swapped.
            service = Robolectric.buildService(type).get();
            if (fromPrefix != null) {
                final Resources base = app.getResources();
                // A Resources copy over the app's assets, metrics and configuration, changed only
                // in getStringArray.
                final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Each entry has fromPrefix replaced by toPrefix, e.g. fromPrefix +
                        // "/feed" becomes toPrefix + "/feed"; the clone is edited, not the array
                        // super returned.
                        String[] array = super.getStringArray(id).clone();
                        for (int i = 0; i < array.length; i++)
                            array[i] = array[i].replace(fromPrefix, toPrefix);
                        return array;
                    }
                };
                // Replacing mBase before onCreate means the service sees the rewritten arrays from
                // its first call; everything else still goes to the app.
                ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                });
            }
            service.onCreate();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Binding the service with any of these actions (null: none) gives its binder. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // Marked bound first, so settle keeps this instance even after it stops itself.
        bound.add(type);
        for (String action : actions) {
            // Each action gets its own onBind call on the single instance from service(); a null
            // action registers the plain component intent, so a bind with no action resolves too.
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    /** The text of the visible views under view, one a line. */
    static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        // An invisible view hides its whole subtree, visible children included.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Empty TextViews are skipped; buttons, being TextViews, add their labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(visibleText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1, because createBitmap rejects 0, which a view not yet
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
