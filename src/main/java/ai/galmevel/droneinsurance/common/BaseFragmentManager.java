/*
 * Wraps a native Fragment so React Native can show it as a view. Each createViewInstance call
 * creates the fragment once through createInstance and adds it to the current activity's
 * FragmentManager under a tag made from its class name. It then detaches the fragment's view from
 * the previous wrapping layout, lets the subclass attach its callbacks, and returns a new
 * LinearLayout holding that view. The fragment object outlives each layout, and getFragment shares
 * it with other native code.
 */
package ai.galmevel.droneinsurance.common;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.brivirex.skywatchutils.DebugLog;

/**
 * T is the fragment type a subclass builds in createInstance; React Native receives only the
 * LinearLayout around its view.
 */
public abstract class BaseFragmentManager<T extends Fragment> extends SimpleViewManager<View> {

    // region -- Constants ----------------------------------------------------------------------
    private static final String TAG = BaseFragmentManager.class.getSimpleName();
    // endregion -- Constants -------------------------------------------------------------------

    // region -- Member variables -------------------------------------------------------------------

    @Nullable
    private T mFragment = null;
    /**
     * Last layout returned to React Native; it keeps the fragment's view as its child until the
     * next createViewInstance detaches it.
     */
    @Nullable
    private LinearLayout mWrappingLayout = null;

    // endregion -- Member variables --------------------------------------------------------------

    // region -- Abstract methods ------------------------------------------------------------------

    protected abstract T createInstance();
    /**
     * Runs after initFragment and embedFragment, so getFragment is set and the fragment's
     * onCreateView has run if an activity was available; it receives the same themed context the
     * view is built with.
     */
    protected abstract void setCallbackToFragment(ThemedReactContext context);

    // endregion -- Abstract methods --------------------------------------------------------------

    // region -- Public methods -------------------------------------------------------------------

    @Nullable
    public T getFragment() {
        // Null until the first createViewInstance, then the same object on every later call,
        // because initFragment creates it only once.
        return mFragment;
    }

    /**
     * Synchronized on the manager, so two calls can't interleave their changes to mFragment and
     * mWrappingLayout.
     */
    @Override
    public synchronized View createViewInstance(final ThemedReactContext context) {
        DebugLog.write(TAG, "Create view instance called");

        // The order matters: the fragment must exist before it is embedded, and it must be
        // embedded before its view can be wrapped.
        initFragment();
        embedFragment(context);
        // A view that still has a parent can't be added to another one, because addView would
        // throw, so the old layout must let go of the fragment's view first.
        removeFragmentFromWrappingLayout();
        setCallbackToFragment(context);
        mWrappingLayout = initWrappingLayout(context);

        return mWrappingLayout;
    }

    // endregion -- Public methods ----------------------------------------------------------------

    // region -- Private methods ------------------------------------------------------------------

    private void removeFragmentFromWrappingLayout() {
        DebugLog.write(TAG, "removeFragmentFromWrappingLayout called");

        if (mWrappingLayout != null) {
            DebugLog.write(TAG, "Removing fragment from layout");
            mWrappingLayout.removeAllViews();
            mWrappingLayout = null;
        }
    }

    private LinearLayout initWrappingLayout(final ThemedReactContext context) {
        DebugLog.write(TAG, "Adding fragment to wrapping layout");
        // Needs the fragment's view to exist already; embedFragment runs the add transaction
        // synchronously so onCreateView has run. With no current activity it added nothing, and
        // the layout stays empty.
        if (mFragment.getView() == null) {
            return new LinearLayout(context);
        }
        // MATCH_PARENT on both axes makes the fragment's view fill the wrapping layout.
        mFragment.getView().setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout wrappingLayout;
        wrappingLayout = new LinearLayout(context);
        wrappingLayout.addView(mFragment.getView());

        return wrappingLayout;
    }

    private void initFragment() {
        DebugLog.write(TAG, "InitFragment called");
        if (mFragment == null) {
            DebugLog.write(TAG, "Initializing fragment");
            mFragment = createInstance();
        }
    }

    private void embedFragment(final ThemedReactContext context) {
        DebugLog.write(TAG, "embedFragment called");
        // The tag is the lower-cased simple class name, so CreditCardFragment gives
        // "creditcardfragment", and each fragment class holds one tag in an activity.
        final String fragmentTag = mFragment.getClass().getSimpleName().toLowerCase();

        final Activity currentActivity = context.getCurrentActivity();
        if (currentActivity == null) {
            DebugLog.write(TAG, "Couldn't embed fragment, no parent activity");
            return;
        }

        final Fragment foundFragment = currentActivity.getFragmentManager().findFragmentByTag(fragmentTag);

        // A different fragment already registered under this tag, for example one left by an
        // earlier manager instance, is removed so mFragment can take the tag;
        // executePendingTransactions runs the removal at once, so the lookup below sees it.
        if (foundFragment != null && foundFragment != mFragment) {
            DebugLog.write(TAG, "Removing stale fragment from activity");

            context.getCurrentActivity().getFragmentManager()
                    .beginTransaction()
                    .remove(currentActivity.getFragmentManager()
                            .findFragmentByTag(fragmentTag))
                    .commitAllowingStateLoss();
            context.getCurrentActivity().getFragmentManager().executePendingTransactions();
        }

        // Adds mFragment only when the tag is free, so repeated calls in the same activity don't
        // add it twice. Container id 0 adds it without placing its view in the activity's
        // hierarchy, and the view ends up in the wrapping layout instead. commitAllowingStateLoss
        // permits the commit after the activity has saved its state, and
        // executePendingTransactions makes onCreateView run before initWrappingLayout reads
        // getView.
        if (currentActivity.getFragmentManager().findFragmentByTag(fragmentTag) == null) {
            DebugLog.write(TAG, "Adding fragment to activity");
            context.getCurrentActivity().getFragmentManager().beginTransaction()
                    .add(0, mFragment, fragmentTag)
                    .commitAllowingStateLoss();
            context.getCurrentActivity().getFragmentManager().executePendingTransactions();
        }
    }
    // endregion -- Private methods ---------------------------------------------------------------

}
