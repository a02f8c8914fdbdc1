/*
 * Checks that MenuDialogHelper shows a MenuBuilder as an AlertDialog list whose rows run the menu
 * items, and that both a tap and the back key close the menu as well as the dialog. The @Before
 * method builds a two-item menu and registers a presenter only to learn when the menu closes. It
 * then shows the helper and drains the main looper so the dialog exists, and each test drives that
 * dialog. The fields hold what happened: the titles of clicked items, whether the close callback
 * ran, and the dialog under test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ListMenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogHelperTest {

    private final List<CharSequence> performed = new ArrayList<>();
    private boolean menuClosed;
    private AlertDialog dialog;

    @Before
    public void showMenu() {
        // Wrapping the application in an AppCompat theme gives the appcompat dialog and list-item
        // layouts the theme attributes they resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
        MenuBuilder menu = new MenuBuilder(context);
        // Each listener returns the result of List.add, which is true, so the click counts as
        // handled; the recorded title is what the tests compare against.
        menu.add("First").setOnMenuItemClickListener(item -> performed.add(item.getTitle()));
        menu.add("Second").setOnMenuItemClickListener(item -> performed.add(item.getTitle()));
        // This presenter is used only for its callback: when the menu closes, onCloseMenu runs and
        // sets menuClosed, which the tests read.
        ListMenuPresenter closeWatcher = new ListMenuPresenter(context, R.layout.abc_list_menu_item_layout);
        closeWatcher.setCallback(new MenuPresenter.Callback() {
            @Override
            public void onCloseMenu(MenuBuilder closed, boolean allMenusAreClosing) {
                menuClosed = true;
            }

            @Override
            public boolean onOpenSubMenu(MenuBuilder subMenu) {
                // Returning false leaves submenus to other handlers; this menu has none.
                return false;
            }
        });
        menu.addMenuPresenter(closeWatcher);

        new MenuDialogHelper(menu).show(null);
        // Draining the main looper lets any work that show posted run, so the dialog is up before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only if the helper builds an appcompat AlertDialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tapPerformsTheItemShown() {
        ListView list = dialog.getListView();
        // The adapter must mirror the menu in order, so position 1 is the item titled Second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Second", ((MenuItem) list.getAdapter().getItem(1)).getTitle());

        // This runs the list's item-click listener for position 1, id 1, with no row view; only
        // Second's listener should run, and once.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of("Second"), performed);
        // A tap must close the whole menu, not only the dialog, so both the presenter callback and
        // the dismissal are checked.
        assertTrue(menuClosed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyClosesTheMenuAndTheDialog() {
        // Dialogs start tracking back on key-down and act on the tracked key-up, so the down alone
        // must leave the dialog showing and the up is sent afterwards.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Cancelling with back must still close the menu, yet run no item.
        assertTrue(menuClosed);
        assertFalse(dialog.isShowing());
        assertTrue(performed.isEmpty());
    }
}
