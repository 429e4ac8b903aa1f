/*
 * Phone MenuPopup that shows a submenu by refilling the same list, so one window serves every
 * level and choosing a submenu item dismisses it.
 */
package popup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;

/** The phone's popup: a submenu takes the place of its parent's items. */
public final class StandardMenuPopup extends MenuPopup {

    public StandardMenuPopup(int popupWidth, int popupHeight, Context context, View anchorView, MenuBuilder menu,
                             boolean isCompact) {
        super(context, anchorView, popupWidth, popupHeight, isCompact);
        setMenu(menu);
    }

    @Override
    void showSubMenu(LinearLayout list, View row, MenuBuilder subMenu) {
        fill(list, subMenu);
    }
}
