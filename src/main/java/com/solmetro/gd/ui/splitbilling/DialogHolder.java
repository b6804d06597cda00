/*
 * Base DialogFragment for the split-billing alerts. show(Activity) makes the fragment
 * non-cancelable, records its creation with DialogStateTracker and adds it through a
 * state-loss-tolerant transaction. Subclasses implement onCreateDialog by calling buildDialog,
 * which fills one shared layout from localised keys and wires button handlers that set
 * actionTaken. When the view is destroyed, the tracker is told whether any handler ran. Once
 * shown, the dialog's window callback is wrapped so that a loss of focus calls reattachDecorView,
 * which reads window-manager state by reflection and removes and re-adds the dialog's decor view.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.utils.LocaleUtils;
import com.solmetro.gd.utils.ReflectionUtils;

import java.util.List;

public class DialogHolder extends DialogFragment {

  /**
   * Set to true by a button click only when that button has a non-null listener; it is never reset
   * and is reported to DialogStateTracker on each onDestroyView.
   */
  private boolean actionTaken = false;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the listeners set through the subclasses' setters across
    // configuration changes; a freshly recreated fragment would have null listeners, and its
    // onCreateDialog would throw.
    setRetainInstance(true);
  }

  @Override
  public void onDestroyView() {
    final Dialog dialog = getDialog();
    // Clearing the dismiss message means tearing down the view, for example on rotation, does not
    // dismiss and remove this retained fragment.
    if (dialog != null && getRetainInstance()) {
      dialog.setDismissMessage(null);
    }
    // Runs on every view destruction, including one caused by a configuration change, and passes
    // whether any button handler has run so far.
    DialogStateTracker.getInstance().recordDialogDestruction(this, actionTaken);
    super.onDestroyView();
  }

  public SplitBillingHandler.AlertType getAlertType() {
    return null;
  }

  public final void show(final Activity activity) {
    final FragmentManager activityManager = activity.getFragmentManager();

    // Non-cancelable, so back presses and touches outside cannot close the dialog.
    setCancelable(false);
    // Creation is recorded before the transaction is committed; the matching destruction record
    // comes from onDestroyView.
    DialogStateTracker.getInstance().recordDialogCreation(this);
    show(activityManager, "SplitBillingUITag");
  }

  @Override
  public void show(final FragmentManager manager, final String tag) {
    final FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(this, tag);
    // commitAllowingStateLoss lets the alert be added even after the activity has saved its state,
    // where commit would throw; the addition can then be lost if the activity is restored.
    transaction.commitAllowingStateLoss();
  }

  protected final Dialog buildDialog(final String titleKey,
      final String messageKey,
      final String cancelButtonKey,
      final DialogInterface.OnClickListener negativeListener,
      final String positiveButtonKey,
      final DialogInterface.OnClickListener positiveListener,
      final CompoundButton.OnCheckedChangeListener checkedListener) {

    // Each text, button and the check box is filled only when its key or listener is given. For
    // example, RoamingBlockedDialog passes a null positive key and a null checked listener and so
    // gets only the cancel-side button.
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View dialogLayout = LayoutInflater.from(getActivity())
        .inflate(R.layout.gd_split_billing_alert_dialog, null);
    builder.setView(dialogLayout);

    final Dialog dialog = builder.create();

    if (!TextUtils.isEmpty(titleKey)) {
      TextView titleTv =
          (TextView) dialogLayout.findViewById(R.id.gd_split_billing_title_text);
      titleTv.setVisibility(View.VISIBLE);
      // A title hides the check box here; the check-box step further down runs later and shows it
      // again when a checked listener is given.
      dialogLayout.findViewById(R.id.gd_split_billing_check_box).setVisibility(View.GONE);
      String title = LocaleUtils.getString(titleKey);
      // A "#" marks where the icon goes. For a localised title such as "Pay # now", replaceIndex
      // is 4, and that one character is drawn as the icon; only the first "#" is replaced.
      if (title.contains("#")) {
        int replaceIndex = title.indexOf("#");
        titleTv.setText(
            createIconSpan(replaceIndex, R.drawable.split_billing_black_icon, title),
            TextView.BufferType.SPANNABLE);
      } else {
        titleTv.setText(title);
      }
    }

    if (!TextUtils.isEmpty(messageKey)) {
      TextView messageTv =
          (TextView) dialogLayout.findViewById(R.id.gd_split_billing_content_text);
      String message = LocaleUtils.getString(messageKey);
      if (message.contains("#")) {
        int replaceIndex = message.indexOf("#");
        messageTv.setText(
            createIconSpan(replaceIndex, R.drawable.split_billing_black_icon, message),
            TextView.BufferType.SPANNABLE);
      } else {
        messageTv.setText(message);
      }
    }


    if (!TextUtils.isEmpty(cancelButtonKey)) {
      String negativeButtonText = LocaleUtils.getString(cancelButtonKey);
      Button negativeButton = (Button) dialogLayout
          .findViewById(R.id.gd_split_billing_cancel_button);
      negativeButton.setVisibility(View.VISIBLE);
      // Labels are upper-cased with the device's default locale.
      negativeButton.setText(negativeButtonText.toUpperCase());
      // The layout's own buttons are used instead of AlertDialog's buttons, so a click does not
      // dismiss the dialog unless the given listener does.
      negativeButton.setOnClickListener(createButtonClickListener(negativeListener, dialog));
    }

    if (checkedListener != null) {
      // The check-box text is looked up under a fixed key, the same for every dialog.
      final String checkBoxText = LocaleUtils.getString("Don't show again");
      final CheckBox checkBox = (CheckBox) dialogLayout
          .findViewById(R.id.gd_split_billing_check_box);
      checkBox.setVisibility(View.VISIBLE);
      checkBox.setText(checkBoxText);
      checkBox.setOnCheckedChangeListener(checkedListener);
    }

    if (!TextUtils.isEmpty(positiveButtonKey)) {
      final String positiveButtonText = LocaleUtils.getString(positiveButtonKey);
      Button positiveButton = (Button) dialogLayout
          .findViewById(R.id.gd_split_billing_positive_button);
      positiveButton.setVisibility(View.VISIBLE);
      positiveButton.setText(positiveButtonText.toUpperCase());
      positiveButton.setOnClickListener(createButtonClickListener(positiveListener, dialog));
    }

    // The callback can only be wrapped once the dialog is shown and has a window;
    // wrapWindowCallback reaches it through getDialog().
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialog) {
        wrapWindowCallback();
      }
    });

    return dialog;
  }

  private SpannableStringBuilder createIconSpan(
      final int replaceIndex, final int imageResourceId, final String pendingText) {
    // The drawable's bounds must be set to its intrinsic size, because a drawable's bounds start
    // empty and ImageSpan draws it at its bounds.
    final Drawable icon = getResources().getDrawable(imageResourceId);
    icon.setBounds(0, 0,
        icon.getIntrinsicWidth(),
        icon.getIntrinsicHeight());
    final ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
    final SpannableStringBuilder builder = new SpannableStringBuilder(pendingText);
    // The span covers exactly the "#" character, from replaceIndex to replaceIndex + 1, so the
    // icon takes its place and the text keeps its length.
    builder.setSpan(imageSpan, replaceIndex, replaceIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return builder;
  }

  private View.OnClickListener createButtonClickListener(final DialogInterface.OnClickListener listener,
      final Dialog dialog) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          actionTaken = true;
          // The which argument is always 0 for both buttons, so a listener shared between buttons
          // cannot tell them apart by it.
          listener.onClick(dialog, 0);
        }
      }
    };
  }

  private void wrapWindowCallback() {
    // Runs from onShow, when getDialog() and its window exist; the original callback is kept
    // inside the wrapper and still receives every event.
    final Window dialogWindow = getDialog().getWindow();
    final Window.Callback callback = dialogWindow.getCallback();
    dialogWindow.setCallback(
        new WindowCallbackWrapper(callback) {
          @Override
          public void onWindowFocusLost() {
            reattachDecorView();
          }
        });
  }

  // Re-adds the dialog's decor view so it ends up on top of the other windows again.
  private void reattachDecorView() {
    // Needs the fragment to still be attached, because getActivity() supplies the WindowManager
    // whose state is read.
    final Activity activity = getActivity();
    final WindowManager wm = activity.getWindow().getWindowManager();

    try {
      // Reads the platform's mGlobal field and its mViews and mParams lists, which hold the added
      // views and their layout params at matching indexes; any exception in this block is caught
      // and the view is left as it was.
      final Class<?> windowManagerImplClass = ReflectionUtils.findClass("android.view.WindowManagerImpl");
      final Object windowManagerGlobalInstance =
          ReflectionUtils.getField(windowManagerImplClass, wm, "mGlobal");
      final Class<?> windowManagerGlobalClass = ReflectionUtils.findClass("android.view.WindowManagerGlobal");
      final List<View> views =
          (List<View>) ReflectionUtils.getField(windowManagerGlobalClass, windowManagerGlobalInstance, "mViews");
      final List<WindowManager.LayoutParams> params =
          (List<WindowManager.LayoutParams>) ReflectionUtils.getField(windowManagerGlobalClass, windowManagerGlobalInstance, "mParams");
      final View view = getDialog().getWindow().getDecorView();
      boolean viewIsFound = false;
      WindowManager.LayoutParams layoutParams = null;
      // Matches on equals with the decor view and skips the last index, so a dialog already last
      // in the list is left alone. For example, with views [activity, dialog, popup] the dialog at
      // index 1 is found and params.get(1) is kept.
      for (int i = 0; i < views.size(); i++) {
        final View managerView = views.get(i);
        if (managerView.equals(view) && i != views.size() - 1) {
          layoutParams = params.get(i);
          viewIsFound = true;
        }
      }
      if (viewIsFound) {
        // removeViewImmediate detaches the view at once, so the same view can be added back
        // straight away with its original layout params.
        wm.removeViewImmediate(view);
        wm.addView(view, layoutParams);
      }
    } catch (Exception e) {
    }
  }
}
