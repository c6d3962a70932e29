/*
 * A base Window.Callback that passes each call to a wrapped callback, so a subclass overrides only
 * what it needs and keeps the window's original behaviour for the rest. With no wrapped callback,
 * the boolean methods return false, the view and action-mode methods return null, and the void
 * methods do nothing. Touch dispatch is the one method with error handling: an exception from the
 * wrapped callback leads to a single delayed retry, and that retry's result is returned instead.
 */
package app.ui.touch.window

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * The wrapped callback is fixed at construction, and the field is private, so subclasses reach it
 * only through super calls.
 */
abstract class WindowCallbackDelegate(private val callback: Window.Callback?) : Window.Callback {
    
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        return callback?.dispatchGenericMotionEvent(event) ?: false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return callback?.dispatchKeyEvent(event) ?: false
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        return callback?.dispatchKeyShortcutEvent(event) ?: false
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        return callback?.dispatchPopulateAccessibilityEvent(event) ?: false
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return try {
            callback?.dispatchTouchEvent(event) ?: false
        } catch (e: Exception) {
            // Only Exception subclasses are caught here, and the retry dispatches the same
            // MotionEvent object a second time.
            dispatchTouchEventDelayed(event)
        }
    }

    // Retries a failed dispatch once after a short pause
    private fun dispatchTouchEventDelayed(event: MotionEvent): Boolean {
        return try {
            // The calling thread is blocked for 150 ms before the second attempt.
            Thread.sleep(150)
            callback?.dispatchTouchEvent(event) ?: false
        } catch (e: InterruptedException) {
            false
        }
    }

    override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
        return callback?.dispatchTrackballEvent(event) ?: false
    }

    override fun onActionModeFinished(mode: ActionMode) {
        callback?.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode) {
        callback?.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
        callback?.onAttachedToWindow()
    }

    override fun onContentChanged() {
        callback?.onContentChanged()
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return callback?.onCreatePanelMenu(featureId, menu) ?: false
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return callback?.onCreatePanelView(featureId)
    }

    override fun onDetachedFromWindow() {
        callback?.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return callback?.onMenuItemSelected(featureId, item) ?: false
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return callback?.onMenuOpened(featureId, menu) ?: false
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        callback?.onPanelClosed(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return callback?.onPreparePanel(featureId, view, menu) ?: false
    }

    override fun onSearchRequested(): Boolean {
        return callback?.onSearchRequested() ?: false
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
        callback?.onWindowAttributesChanged(attrs)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        callback?.onWindowFocusChanged(hasFocus)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback): ActionMode? {
        // The parameter shadows the field, so this.callback is needed to reach the wrapped
        // Window.Callback.
        return this.callback?.onWindowStartingActionMode(callback)
    }

    override fun onSearchRequested(searchEvent: SearchEvent): Boolean {
        return false
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        return null
    }
}
