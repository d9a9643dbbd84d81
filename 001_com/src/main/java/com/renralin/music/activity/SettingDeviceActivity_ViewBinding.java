/*
 * Binds and releases the switch1 field of SettingDeviceActivity. The constructor looks up
 * R.id.switch1 in source and assigns it as a Switch, failing if the view is missing. unbind nulls
 * the field and the stored target, and a second call throws IllegalStateException.
 */
package com.renralin.music.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renralin.music.R;

public class SettingDeviceActivity_ViewBinding implements Unbinder {
  private SettingDeviceActivity target;

  @UiThread
  public SettingDeviceActivity_ViewBinding(SettingDeviceActivity target, View source) {
    this.target = target;

    target.switch1 = Utils.findRequiredViewAsType(source, R.id.switch1, "field 'switch1'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingDeviceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the field is what lets a repeated unbind be detected at the check
    // above.
    this.target = null;

    target.switch1 = null;
  }
}
