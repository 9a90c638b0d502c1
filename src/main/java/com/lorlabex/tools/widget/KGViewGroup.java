package com.lorlabex.tools.widget;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A window of the SDK: a full-screen layout over the game's activity. Each window has a group and
 * an id; showing a window closes an open one with the same id, and a cancelable window closes on
 * the back key.
 */
public class KGViewGroup extends RelativeLayout {

    private static final List<KGViewGroup> OPEN_WINDOWS = new ArrayList<>();

    private final Activity mActivity;
    private boolean mCancelable = true;
    private String mGroup;
    private String mId;

    public KGViewGroup(Activity activity) {
        super(activity);
        mActivity = activity;
        setFocusableInTouchMode(true);
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public void setWindowGroupAndId(String group, String id) {
        mGroup = group;
        mId = id;
    }

    public void show() {
        closeWindow(mId);
        OPEN_WINDOWS.add(this);
        mActivity.addContentView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        requestFocus();
    }

    public void closeCurrentWindow() {
        OPEN_WINDOWS.remove(this);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Closes the open window with this id, if any.
     */
    public static void closeWindow(String id) {
        closeWhere(window -> window.mId != null && window.mId.equals(id));
    }

    /**
     * Closes every open window of this group.
     */
    public static void closeGroup(String group) {
        closeWhere(window -> window.mGroup != null && window.mGroup.equals(group));
    }

    private static void closeWhere(Predicate<KGViewGroup> match) {
        for (KGViewGroup window : new ArrayList<>(OPEN_WINDOWS)) {
            if (match.test(window)) {
                window.closeCurrentWindow();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mCancelable && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            closeCurrentWindow();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onDetached();
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }
}
