package popup;

import android.widget.PopupWindow;

/** Hands the closing of the shown popup on to its AnchoredPopup. */
public final class DismissForwarder implements PopupWindow.OnDismissListener {
    private final AnchoredPopup anchoredPopup;

    public DismissForwarder(AnchoredPopup anchoredPopup) {
        this.anchoredPopup = anchoredPopup;
    }

    @Override
    public void onDismiss() {
        anchoredPopup.dismiss();
    }
}
