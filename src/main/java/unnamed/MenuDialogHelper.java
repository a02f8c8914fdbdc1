/*
 * Shows a menu as an AlertDialog list and keeps the menu and dialog in step. show builds a
 * ListMenuPresenter, registers it with the menu, uses its adapter for the list, and attaches the
 * dialog to the parent window. Item taps run the menu action. Any dismissal closes the menu
 * through the presenter. A back or menu key tracked from down to up closes both. show must run
 * before the listener methods, which use presenter and dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ListMenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;

/**
 * Helps show a menu in a dialog.
 */
class MenuDialogHelper implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
		DialogInterface.OnKeyListener, MenuPresenter.Callback {
	/**
	 * Stays null until show, so dismiss does nothing before then.
	 */
	private AlertDialog dialog;
	ListMenuPresenter presenter;
	private MenuBuilder menu;
	/**
	 * When non-null, receives the close and sub-menu events forwarded below.
	 */
	private MenuPresenter.Callback callback;
	
	public MenuDialogHelper(MenuBuilder menu) {
		this.menu = menu;
	}

	/**
	 * Shows menu popup in a dialog.
	 *
	 * @param token the parent window token.
	 */
	public void show(IBinder token) {

		final MenuBuilder menu = this.menu;
		final AlertDialog.Builder builder = new AlertDialog.Builder(menu.getContext());
		// The presenter uses the builder's themed context so the rows match the dialog theme.
		final ListMenuPresenter presenter = new ListMenuPresenter(builder.getContext(), R.layout.abc_list_menu_item_layout);
		this.presenter = presenter;
		presenter.setCallback(this);
		menu.addMenuPresenter(presenter);
		builder.setAdapter(presenter.getAdapter(), this);

		final View headerView = menu.getHeaderView();
		if (headerView != null) {
			// The menu has supplied a custom header view for us.
			builder.setCustomTitle(headerView);
		} else {
			// Without a custom header view, the menu's icon and title are used.
			builder.setIcon(menu.getHeaderIcon()).setTitle(menu.getHeaderTitle());
		}
		builder.setOnKeyListener(this);

		final AlertDialog dialog = builder.create();
		this.dialog = dialog;
		dialog.setOnDismissListener(this);

		final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// As an attached dialog, the window belongs to the parent window given by token. With a
		// null token, the dialog's default token is kept.
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		if (token != null) {
			lp.token = token;
		}
		lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

		dialog.show();
	}

	   @Override
	    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
	        // Dismisses when the whole menu tree closes or when this menu itself closes. A
	        // sub-menu closing alone leaves the dialog up. The callback is told in every case.
	        if (allMenusAreClosing || menu == this.menu) {
	            dismiss();
	        }
	        if (callback != null) {
                callback.onCloseMenu(menu, allMenusAreClosing);
	        }
	    }

	    @Override
	    public boolean onOpenSubMenu(MenuBuilder subMenu) {
	        // Returns false without a callback, so this helper opens no sub-menus itself.
	        if (callback != null) {
	            return callback.onOpenSubMenu(subMenu);
	        }
	        return false;
	    }
	
	/**
	 * Dismisses the menu dialog.
	 */
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked list position; 0 means no extra action flags.
		menu.performItemAction((MenuItemImpl) presenter.getAdapter().getItem(which), 0);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// However the dialog closes, the presenter is told that all menus are closing.
		presenter.onCloseMenu(menu, true);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only a first, non-repeated key down is tracked. The menu closes on the matching up that
		// was not canceled, so an auto-repeat or an up without its own tracked down does nothing
		// here. Any other key or unhandled event is offered to the menu as a shortcut.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				Window window = this.dialog.getWindow();
				if (window != null) {
					View decor = window.getDecorView();
					if (decor != null) {
						KeyEvent.DispatcherState ds = decor.getKeyDispatcherState();
						if (ds != null) {
							ds.startTracking(event, this);
							return true;
						}
					}
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				Window window = this.dialog.getWindow();
				if (window != null) {
					View decor = window.getDecorView();
					if (decor != null) {
						KeyEvent.DispatcherState ds = decor.getKeyDispatcherState();
						if (ds != null && ds.isTracking(event)) {
							// Closes the whole menu tree before dismissing.
							menu.close(true);
							dialog.dismiss();
							return true;
						}
					}
				}
			}
		}

		// Menu shortcut matching.
		return menu.performShortcut(keyCode, event, 0);
	}


}
