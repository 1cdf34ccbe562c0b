/*
 * Lifecycle hooks run in a fixed order. onCreate asks the subclass for its layout, then wires the
 * toolbar and shows Up only when a target exists. onPostCreate reads the toolbar's colours after
 * the subclass has built its views. onStart posts the delayed runnable on a handler that onDestroy
 * clears. Up finishes a detail screen, or opens the first parent class that loads and finishes
 * this one.
 */
package com.mivorio.dev603083.app843183;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast list and episode screens. onCreate sets the screen's content view and, when
 * the screen asks for it, the layout's R.id.toolbar as the action bar. Once the screen's own
 * onCreate has run, the toolbar's colours go to onToolbarSwatchReady, and some time after the
 * first start onDelayedAdLoad is called once. Home/Up goes from a detail screen back to its list,
 * and from a list to the first reachable parent named by getParentClassNamesArray.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after the first onStart the delayed ad load runs. */
    private static final long DELAYED_AD_LOAD_MS = 3000;

    /**
     * Tells whether a parent screen may be reached; it is reachable only when the named theme is
     * available on this device.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean isReachable(Activity activity, String themeName) {
            // The constant comes first, so a null themeName simply gives false; any name other
            // than material is unreachable.
            if ("material".equals(themeName)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            }
            return false;
        }
    }

    /**
     * Created with the looper of the constructing thread, which is the main thread for an
     * activity, so the delayed run happens on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * onStart runs on every return to the foreground, and this flag keeps it to one post per
     * instance. A recreated activity is a new instance and posts again.
     */
    private boolean delayedAdLoadPosted;
    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Class names of the screens Up may go to from a list, first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Sets this screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True when the status bar takes the toolbar's background colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for an episode screen, whose Up goes back to the list below it. */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gets the toolbar's background and text colours once the screen's views are set up; -1
     * stands for a colour the toolbar does not have.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called once, some time after the screen first starts. The ad service is a stand-in. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up is shown only if finish or a parent intent will handle it; working that
                    // out loads the parent classes by name once per create.
                    actionBar.setDisplayHomeAsUpEnabled(isUpAvailable());
                }
            }
        }
    }

    /** The screens inflate parts of their layout in onCreate, so the colours go out after it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1;
            // Read from the toolbar's own context, so a theme overlay set on the toolbar decides
            // the text colour.
            TypedArray values = toolbar.getContext().obtainStyledAttributes(
                    new int[] { android.R.attr.textColorPrimary });
            int textColor = values.getColor(0, -1);
            // A TypedArray must be recycled after use.
            values.recycle();
            // setStatusBarColor exists from Lollipop on; older devices keep their status bar as it
            // is.
            if (getHandleCustomWindowColor() && backgroundColor != -1
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(backgroundColor);
            }
            onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending run so that onDelayedAdLoad never fires on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without a support action bar, because the toolbar is disabled or absent, the window
            // title is set instead.
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items; the result says
     * whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Both must hold: the default menu result and the screen's own choice, so a showMenu of
        // false hides the menu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                // A detail screen simply closes, going back to the list below it on the back
                // stack.
                finish();
                return true;
            }
            Intent parent = getParentIntent();
            if (parent != null) {
                // The list screen is replaced by its parent. With no parent that resolves, Up
                // falls through to the default handling.
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isUpAvailable() {
        return isDetailActivity() || getParentIntent() != null;
    }

    /** The first parent class of this package, when parents are reachable; else null. */
    private Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        // No names, or a parent that is not reachable, gives null, which also hides the Up arrow.
        if (names == null || names.length == 0 || !isParentReachable()) {
            return null;
        }
        for (String name : names) {
            try {
                // Class.forName needs a fully qualified name. Names that do not load are skipped,
                // so the array's order sets the priority.
                Class<?> parentClass = Class.forName(name);
                Intent intent = new Intent(this, parentClass);
                // CLEAR_TOP brings an existing parent instance forward and closes the screens
                // above it, instead of stacking a second parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            } catch (ClassNotFoundException e) {
                // Not a screen of this app; try the next name.
            }
        }
        return null;
    }
}
