/*
 * Robolectric tests of AnchoredPopup choosing a MenuPopup subclass by screen width: the default
 * configuration yields StandardMenuPopup and an 800dp wide one yields CascadingMenuPopup. A menu
 * with one item and one submenu records clicks and the dismissal in events, so each test checks
 * the action and its order.
 */
package popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import cl.pjud.mobile.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnchoredPopupTest {
    private final List<String> events = new ArrayList<>();
    private View anchor;
    private AnchoredPopup anchoredPopup;

    @Before
    public void start() {
        // In these tests the activity supplies just a context and its progress bar as the anchor
        // view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        anchor = activity.progressBar;
        MenuBuilder menu = new MenuBuilder(activity);
        menu.add("Abrir").setOnMenuItemClickListener(item -> events.add("Abrir"));
        menu.addSubMenu("Más").add("Imprimir").setOnMenuItemClickListener(item -> events.add("Imprimir"));
        anchoredPopup = new AnchoredPopup(200, ViewGroup.LayoutParams.WRAP_CONTENT, activity, anchor, menu, false);
        // Set on the field directly; it records that the dismissal reached AnchoredPopup's
        // listener.
        anchoredPopup.dismissListener = () -> events.add("dismissed");
    }

    private static String row(PopupWindow window, int index) {
        // Rows are the TextView children that MenuPopup.fill adds to the LinearLayout content
        // view.
        return ((TextView) ((LinearLayout) window.getContentView()).getChildAt(index)).getText().toString();
    }

    private static void click(PopupWindow window, int index) {
        ((LinearLayout) window.getContentView()).getChildAt(index).performClick();
    }

    @Test
    public void phoneScreenShowsTheStandardPopupWhereChoosingAnItemRunsItAndCloses() {
        anchoredPopup.show(10, 20, true, true);
        assertTrue(anchoredPopup.popup instanceof StandardMenuPopup);
        PopupWindow window = anchoredPopup.popup.window;
        // PopupWindow keeps its anchor in the private weak reference mAnchor, read by reflection
        // to confirm the window hangs from the anchor.
        assertSame(anchor, ((WeakReference<?>) ReflectionHelpers.getField(window, "mAnchor")).get());
        assertEquals("Abrir", row(window, 0));
        assertEquals("Más", row(window, 1));

        // Clicking the submenu row must refill the same window, which stays open.
        click(window, 1);
        assertEquals("Imprimir", row(window, 0));
        assertTrue(anchoredPopup.isShowing());
        click(window, 0);
        // The item's action must be recorded before the dismiss listener runs, and AnchoredPopup
        // must drop its popup afterward.
        assertEquals(List.of("Imprimir", "dismissed"), events);
        assertFalse(anchoredPopup.isShowing());
        assertNull(anchoredPopup.popup);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void wideScreenOpensASubmenuInASecondPopupBesideTheFirst() {
        anchoredPopup.show(0, 0, false, false);
        CascadingMenuPopup popup = (CascadingMenuPopup) anchoredPopup.popup;
        click(popup.window, 1);
        PopupWindow subWindow = popup.subWindow;
        assertTrue(popup.window.isShowing());
        assertTrue(subWindow.isShowing());
        assertEquals("Imprimir", row(subWindow, 0));
        click(subWindow, 0);
        assertEquals(List.of("Imprimir", "dismissed"), events);
        // Choosing in the submenu dismisses the main window, whose dismiss handler closes the
        // submenu window too.
        assertFalse(popup.window.isShowing() || subWindow.isShowing());
    }
}
