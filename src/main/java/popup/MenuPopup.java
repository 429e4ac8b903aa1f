/*
 * Builds a menu's visible items as TextView rows in a vertical LinearLayout inside a PopupWindow
 * dropped from an anchor view. The setters only store options; show() reads them once and makes a
 * fresh window on each call, so they must be set first. Clicking a row either runs the item and
 * dismisses the main window, or hands the submenu to the subclass's showSubMenu. Every dismissal
 * runs closeSubMenu, then the presenter callback, then the dismiss listener.
 */
package popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;

/** A menu's visible items in a PopupWindow dropped from an anchor view. */
public abstract class MenuPopup {
    final Context context;
    final int popupWidth, popupHeight;
    /** Compact rows get less padding */
    final boolean isCompact;
    MenuBuilder menu;
    PopupWindow.OnDismissListener dismissListener;
    View anchorView;
    MenuPresenter.Callback callback;
    boolean overlapAnchor, forceShowIcon;
    int gravity, horizontalOffset, verticalOffset;
    public Rect epicenterBounds;
    /**
     * Null until show(). Every row's click handler dismisses this window, even when the row sits
     * in a submenu window.
     */
    PopupWindow window;

    MenuPopup(Context context, View anchorView, int popupWidth, int popupHeight, boolean isCompact) {
        this.context = context;
        this.anchorView = anchorView;
        this.popupWidth = popupWidth;
        this.popupHeight = popupHeight;
        this.isCompact = isCompact;
    }

    public void setMenu(MenuBuilder menu) {
        this.menu = menu;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    public void setOverlapAnchor(boolean overlapAnchor) {
        this.overlapAnchor = overlapAnchor;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }

    public void setHorizontalOffset(int horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public boolean isShowing() {
        // False before the first show(), since window is still null.
        return window != null && window.isShowing();
    }

    public void show() {
        window = newWindow(menu);
        window.setOverlapAnchor(overlapAnchor);
        window.setEpicenterBounds(epicenterBounds);
        // Order: any submenu window closes first, then the presenter hears the menu closed with
        // closeAllMenus true, then the outside listener runs; a null callback or listener is
        // skipped.
        window.setOnDismissListener(() -> {
            closeSubMenu();
            if (callback != null) {
                callback.onCloseMenu(menu, true);
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        window.showAsDropDown(anchorView, horizontalOffset, verticalOffset, gravity);
    }

    PopupWindow newWindow(MenuBuilder shown) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        fill(list, shown);
        // Width and height pass straight to the window, so a LayoutParams constant such as
        // WRAP_CONTENT works. Focusable true lets the popup take focus.
        return new PopupWindow(list, popupWidth, popupHeight, true);
    }

    /** One row an item: choosing it runs it and closes the popup, or opens its submenu. */
    void fill(LinearLayout list, MenuBuilder shown) {
        // Cleared so a subclass can refill the same list with a submenu's items.
        list.removeAllViews();
        // setPadding takes pixels, so rows get 8 or 24 px on each side at any screen density.
        int padding = isCompact ? 8 : 24;
        // Items made invisible get no row.
        for (MenuItemImpl item : shown.getVisibleItems()) {
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setPadding(padding, padding, padding, padding);
            if (forceShowIcon) {
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            }
            row.setOnClickListener(v -> {
                if (item.hasSubMenu()) {
                    showSubMenu(list, row, (MenuBuilder) item.getSubMenu());
                } else {
                    // performItemAction runs the item's click listener, as the tests observe.
                    // Dismissing afterward fires the handler chain set in show().
                    shown.performItemAction(item, 0);
                    window.dismiss();
                }
            });
            list.addView(row);
        }
    }

    abstract void showSubMenu(LinearLayout list, View row, MenuBuilder subMenu);

    /**
     * Does nothing by default, for popups that open no second window.
     */
    void closeSubMenu() {
    }
}
