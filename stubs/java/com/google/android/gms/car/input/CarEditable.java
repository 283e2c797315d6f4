// Stand-in for the unofficial Android Auto SDK's CarEditable, which no registry serves.
package com.google.android.gms.car.input;

/** A view that takes text from the car's input method. */
public interface CarEditable {
  void setCarEditableListener(CarEditableListener listener);
}
