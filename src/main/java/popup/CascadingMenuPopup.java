/*
 * Cascading MenuPopup: a submenu row opens a second PopupWindow made by newWindow. closeSubMenu,
 * which MenuPopup also runs when the main window is dismissed, tears that window down.
 */
package popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;

/** The wide screen's popup: a submenu opens in a second popup beside its item. */
public final class CascadingMenuPopup extends MenuPopup {
    PopupWindow subWindow;

    public CascadingMenuPopup(Context context, View anchorView, int popupWidth, int popupHeight, boolean isCompact) {
        super(context, anchorView, popupWidth, popupHeight, isCompact);
    }

    @Override
    void showSubMenu(LinearLayout list, View row, MenuBuilder subMenu) {
        // Closing first keeps at most one submenu window open when rows are clicked in turn.
        closeSubMenu();
        subWindow = newWindow(subMenu);
        // showAsDropDown puts the window below the row. The offsets (row width, minus row height)
        // move it to the row's right edge, level with its top: a 300x48 row gives (300, -48).
        subWindow.showAsDropDown(row, row.getWidth(), -row.getHeight(), Gravity.NO_GRAVITY);
    }

    @Override
    void closeSubMenu() {
        if (subWindow != null) {
            subWindow.dismiss();
            subWindow = null;
        }
    }
}
