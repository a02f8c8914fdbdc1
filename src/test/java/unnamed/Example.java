/*
 * A tap on position 1 goes from the dialog's list to the MenuBuilder callback, which prints the
 * item's title. The report's listener then prints whatever error code and response come back.
 */
package unnamed;

import android.view.ContextThemeWrapper;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.cashbox.AppTestBase;

/**
 * The README's example (not a test): a menu shown in a dialog by MenuDialogHelper, its second item
 * tapped; then ApiRequestTask reports the keeping of an issued app to the stand-in server.
 */
public class Example extends AppTestBase {

    @Test
    public void run() {
        MenuBuilder menu = new MenuBuilder(new ContextThemeWrapper(app, R.style.Theme_AppCompat_Light));
        menu.add("Confirm installs");
        menu.add("Check apps");
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, android.view.MenuItem item) {
                System.out.println("performed: " + item.getTitle());
                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // show gets a null window token; idle lets the dialog appear before it is looked up.
        new MenuDialogHelper(menu).show(null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        signIn("2468");
        // Unlike in ApiRequestTaskTest, the package has no database row here; the listener prints
        // whatever answer comes back.
        new ApiRequestTask(app, (requestCode, errorCode, response, tag) ->
                System.out.println("listener: errorCode " + errorCode + ", response " + response),
                "com.example.game", "GAME-7741", false).execute(new ApiRequest[0]);
        idle();
    }
}
