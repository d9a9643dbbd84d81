/*
 * Butter Knife binding for SettingDeviceActivity: it looks up switch1 in the given view and fails
 * if it is missing. unbind clears the field, and a second call throws IllegalStateException.
 */
package com.renralin.activity;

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
    this.target = null;

    target.switch1 = null;
  }
}
