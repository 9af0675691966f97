/*
 * Connects MainActivity's annotated view fields and click handlers to a view tree. The constructor
 * looks up each view by id in the given source, fails if one is missing or has the wrong type, and
 * attaches debouncing click listeners that call findAgain, cloud and qrCode. The three clickable
 * views are kept in fields so that unbind can detach their listeners; unbind also nulls the
 * activity's view fields and may be called only once.
 */
package it.bratetro.winetlauncher;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view2131230804;

  private View view2131230775;

  private View view2131230856;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Without an explicit root, the activity window's decor view is searched, which covers the
    // whole content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.btOpenDevice = Utils.findRequiredViewAsType(source, R.id.btOpenDevice, "field 'btOpenDevice'", Button.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
    target.waitLayout = Utils.findRequiredViewAsType(source, R.id.waitLayout, "field 'waitLayout'", ViewGroup.class);
    target.actionsLayout = Utils.findRequiredViewAsType(source, R.id.actionsLayout, "field 'actionsLayout'", ViewGroup.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.options = Utils.findRequiredViewAsType(source, R.id.options, "field 'options'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.findAgain, "method 'findAgain'");
    view2131230804 = view;
    // The debouncing listener drops further clicks until the current one has been handled, so a
    // quick double tap cannot run findAgain twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.findAgain();
      }
    });
    view = Utils.findRequiredView(source, R.id.cloud, "method 'cloud'");
    view2131230775 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cloud();
      }
    });
    view = Utils.findRequiredView(source, R.id.qrCode, "method 'qrCode'");
    view2131230856 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.qrCode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind call fails here because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btOpenDevice = null;
    target.tvMessage = null;
    target.waitLayout = null;
    target.actionsLayout = null;
    target.progressBar = null;
    target.options = null;

    // Removing the listeners drops their references to the activity, which they hold through
    // target.
    view2131230804.setOnClickListener(null);
    view2131230804 = null;
    view2131230775.setOnClickListener(null);
    view2131230775 = null;
    view2131230856.setOnClickListener(null);
    view2131230856 = null;
  }
}
