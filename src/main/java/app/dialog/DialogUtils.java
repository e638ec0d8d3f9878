/*
 * Static helpers that build and show the app's alert dialogs. Builders start from the shared text
 * layout. Every show goes through showIfValid, which skips activities that are finishing and
 * reports whether the dialog appeared, and the methods that return a dialog return null when it
 * did not. Resource-id alerts funnel into showAlertWithOk, where a -1 id becomes null text and a
 * null button label falls back to the default OK string.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.renreria.bamboopapertab.R;

import app.ui2.ActionDialogClickListener;
import app.ui2.BaseActivity;
import app.ui2.DialogClickListener2;
import app.ui2.PurchaseClickListener;
import app.ui2.ResetDialogListener;

import app.billing3.StoreManager;

public final class DialogUtils {

	/**
	 * Walks down the ContextWrapper chain, recursing on each base context until it reaches a
	 * FragmentActivity, and returns null when the chain ends without one. FragmentActivity is
	 * itself a ContextWrapper, so it is tested first. For example, a theme wrapper around an
	 * activity recurses once and returns that activity.
	 */
	public static FragmentActivity unwrapFragmentActivity(Context context) {
		// The loop body runs at most once: it either stops here or hands off to the recursive
		// call.
		while (true) {
			if (!(context instanceof ContextWrapper) || ((context instanceof FragmentActivity))) {
				break;
			}

			if ((context instanceof ContextWrapper)) {
				return unwrapFragmentActivity(((ContextWrapper)context).getBaseContext());
			}
			break;
		}
		if ((context instanceof FragmentActivity)) {
			return (FragmentActivity) context;
		}

		return null;
	}

	/**
	 * Uses style as the dialog theme resource. The default text layout set here can be replaced by
	 * a later setView, as showPromoCodeSuccess does.
	 */
	public static AlertDialog.Builder newStyledBuilder(int style, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, style);
		builder.setView(R.layout.alert_dialog_text);
		return builder;
	}

	public static AlertDialog.Builder newBuilder(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setView(R.layout.alert_dialog_text);

		return builder;
	}

	/**
	 * Shows the dialog unless context is an Activity that is already finishing, and any
	 * non-Activity context is always shown. Returns true only when show() was called.
	 */
	public static boolean showIfValid(final AlertDialog dialog, Context context) {
		boolean res;
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            res = false;
        } else {
            dialog.show();
            res = true;
        }
        return res;
	}

	/**
	 * Shows the dialog without letting it take focus, copies the activity's current system UI
	 * visibility onto the dialog's decor view, then clears the not-focusable flag so the dialog
	 * can take input. Does nothing when the dialog has no window.
	 */
	public static void showFullscreen(final Activity activity, final AlertDialog dialog)
	{
		final Window window = dialog.getWindow();
		if (window == null) {
			return;
		}
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		showIfValid(dialog, activity);

		// The copy still runs when showIfValid skipped showing because the activity is finishing.
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		window.getDecorView().setSystemUiVisibility(flags);
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	/**
	 * Login prompt: the positive button hands off to ActionDialogClickListener, and the negative
	 * one just cancels.
	 */
	public static void showLoginPrompt(Context context) {
		AlertDialog.Builder builder = DialogUtils.newBuilder(context);
		builder.setMessage(R.string.no_renreria_account_description);
		builder.setPositiveButton(R.string.ink_login_button_text, new ActionDialogClickListener(context, 2));
		builder.setNegativeButton(R.string.alert_dialog_cancel, new CancelClickListener());

		AlertDialog dialog = builder.create();
		DialogUtils.showIfValid(dialog, context);
	}

	/**
	 * A -1 in titleId, messageId or okButton means no resource. Title or message then becomes
	 * null, and a missing button label falls back to the default OK text in showAlertWithOk.
	 */
	public static AlertDialog showAlert(final Context context, 
			final int titleId,
			final int messageId,
			final int okButton,
			final DialogInterface.OnClickListener onOk) {

		final String title = (titleId != -1) ? context.getString(titleId) : null;
		final String message = (messageId != -1) ? context.getString(messageId) : null;
		final String okTitle = (okButton != -1) ? context.getString(okButton) : null;

		return showAlertWithOk(context, title, message, okTitle, onOk);
	}

	public static AlertDialog showAlertWithOk(final Context context, 
			final String title,
			final String message,
			final String okTitle,
			final DialogInterface.OnClickListener onOk) {

		final String buttonTitle = okTitle != null ? okTitle : context.getResources().getString(R.string.alert_dialog_ok);

		final AlertDialog.Builder builder = newBuilder(context);

		builder.setTitle(title);
		builder.setMessage(message);
		// onOk is wrapped in ResetDialogListener; showMessage passes null here.
		builder.setPositiveButton(buttonTitle, new ResetDialogListener(onOk, 3));

		final AlertDialog dialog = builder.create();
		final boolean showed = showIfValid(dialog, context);

		return showed ? dialog : null;
	}

	/**
	 * Message-only alert with no title, the default OK label and no OK callback.
	 */
	public static void showMessage(final int id, final Context context) {
		showAlert(context, -1, id, -1, null);
	}

	public static void showPromoCodeSuccess(final Context context, String productName, int iconResId, Boolean hardware, String color, StoreManager.DismissCallback callback) {
		final String message;
		final AlertDialog.Builder builder = newStyledBuilder(R.style.WrapContentDialog, context);
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_promo_code_success, null);

		final ImageView imageView = (ImageView) dialogView.findViewById(R.id.unlock_image);
		final Button confirmButton = (Button) dialogView.findViewById(R.id.unlock_confirm_button);
		final TextView unlockMessage = (TextView) dialogView.findViewById(R.id.unlock_message);
		imageView.setImageResource(iconResId);

		// A null productName selects the multiple-items string. Otherwise hardware picks the text,
		// so hardware is unboxed and must not be null then. For example, hardware true formats the
		// hardware string with color first, then productName.
		if (productName == null) {
			message = context.getResources().getString(R.string.unlock_multiple_items_message);
		} else if (hardware) {
			message = context.getResources().getString(R.string.hardware_unlock_success_message, color, productName);
		} else {
			message = context.getResources().getString(R.string.unlock_success_message, productName);
		}

		unlockMessage.setText(message);
		// Replaces the default text layout from newStyledBuilder with the inflated promo view.
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		// Attached after create() because the listener needs the dialog instance.
		confirmButton.setOnClickListener(new PurchaseClickListener(1, dialog, callback));

		DialogUtils.showIfValid(dialog, context);
	}

	public static AlertDialog showSessionAlert(
			final BaseActivity ctx,
			final Boolean sessionExpired,
			final DialogInterface.OnClickListener closeCallback) {

		final AlertDialog.Builder alert = newBuilder(ctx);

		// Boolean.TRUE.equals treats a null sessionExpired as false, giving the server-error
		// variant, which has no positive button.
		if (Boolean.TRUE.equals(sessionExpired)) {
			alert.setTitle(R.string.cloud_alert_session_expired_title);
			alert.setMessage(R.string.store_alert_session_expired_desc);
			alert.setPositiveButton(R.string.OK, new DialogClickListener2(ctx, 4));
		} else {
			alert.setTitle(R.string.server_error_dialog_title);
			alert.setMessage(R.string.server_error_dialog_message);
		}

		// Both variants get a cancel button wired to closeCallback.
		alert.setNegativeButton(R.string.alert_dialog_cancel, closeCallback);
		final AlertDialog dialog = alert.create();
		final boolean showed = DialogUtils.showIfValid(dialog, ctx);
		return showed ? dialog : null;
	}

}
