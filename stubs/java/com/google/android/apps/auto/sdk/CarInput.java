// Stand-in for the unofficial Android Auto SDK's car input manager, which no registry serves.
package com.google.android.apps.auto.sdk;

import com.google.android.gms.car.input.CarEditable;

/** Connects the car's input method to one editable view at a time. */
public class CarInput {
  private CarEditable target;

  public boolean isInputActive() { return target != null; }
  public void startInput(CarEditable editable) { target = editable; }
  public void stopInput() { target = null; }
  public CarEditable target() { return target; }
}
