/*
 * Builds a menu popup anchored to a view on first use and shows it. A cascading popup is chosen
 * when the screen's smaller side is at least the cascading_menu_min_width dimension, and a
 * standard one otherwise. The public settings fields are copied into the popup only in getPopup
 * when it is built, so later changes reach the screen only after dismiss clears the cached popup.
 * show can offset the popup over its anchor and sets the epicenter that the popup's animation
 * grows from. dismissForwarder is registered as each popup's dismiss listener.
 */
package popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

import cl.pjud.mobile.R;

public class AnchoredPopup {
    public final Context context;
    public final MenuBuilder menu;
    public final boolean isCompact;
    public final int popupWidth, popupHeight;
    public PopupWindow.OnDismissListener dismissListener;
    public View anchorView;
    public MenuPresenter.Callback anchorListener;
    public boolean overlapAnchor;
    public int gravity = Gravity.START;
    public MenuPopup popup;

    public AnchoredPopup(
            int popupWidth,
            int popupHeight,
            Context context,
            View anchorView,
            MenuBuilder menu,
            boolean isCompact
    ) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.isCompact = isCompact;

        this.popupWidth = popupWidth;
        this.popupHeight = popupHeight;
    }

    public final MenuPopup getPopup() {
        if (popup == null) {
            Point point = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRealSize reports the full display including system bars.
            windowManager.getDefaultDisplay().getRealSize(point);

            // screens at least this wide get the cascading popup
            int minimumDialogWidth = context.getResources().getDimensionPixelSize(R.dimen.cascading_menu_min_width);
            MenuPopup newPopup;

            // Taking the smaller side makes the choice independent of orientation: a 1080x2340
            // display compares 1080 in either rotation.
            if (Math.min(point.x, point.y) >= minimumDialogWidth) {
                newPopup = new CascadingMenuPopup(context, anchorView, popupWidth, popupHeight, isCompact);
            } else {
                newPopup = new StandardMenuPopup(popupWidth, popupHeight, context, anchorView, menu, isCompact);
            }
            // Apply the MenuBuilder
            newPopup.setMenu(menu);
            // dismissForwarder is non-null here because field initializers run during
            // construction, before any call to this method.
            newPopup.setOnDismissListener(dismissForwarder);
            // Apply the anchor value
            newPopup.setAnchorView(anchorView);
            // Apply listeners
            newPopup.setCallback(anchorListener);
            // Apply visual settings
            newPopup.setOverlapAnchor(overlapAnchor);
            newPopup.setGravity(gravity);

            popup = newPopup;
        }

        return popup;
    }

    public final boolean isShowing() {
        // False before the first getPopup and after dismiss.
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        // Dropping the reference makes the next getPopup build a fresh popup that picks up the
        // current field values.
        popup = null;

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public final void show(int x, int y, boolean overlapAnchor, boolean forceShowIcon) {
        MenuPopup popup = getPopup();
        popup.setForceShowIcon(forceShowIcon);

        // This parameter only controls the offsets and epicenter; the overlapAnchor field is what
        // was applied when the popup was built.
        if (overlapAnchor) {
            if ((Gravity.getAbsoluteGravity(
                            gravity, anchorView.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK
            ) == Gravity.RIGHT) {
                // START/END are resolved against the layout direction first; with right gravity an
                // anchor 200px wide and x=50 give an offset of -150.
                x -= anchorView.getWidth();
            }

            popup.setHorizontalOffset(x);
            popup.setVerticalOffset(y);
            float scale = context.getResources().getDisplayMetrics().density;
            // Half of 48dp in pixels: at density 2.0, halfSize is 48, so x=100 and y=40 give
            // epicenter bounds (52, -8, 148, 88).
            int halfSize = (int) (scale * 48.0f / 2.0f);
            popup.epicenterBounds = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
        }

        popup.show();
    }

    public final DismissForwarder dismissForwarder = new DismissForwarder(this);
}
