// Stand-in for the unofficial Android Auto SDK's CarEditableListener, which no registry serves.
package com.google.android.gms.car.input;

/** Told when the selection of a car editable moves. */
public interface CarEditableListener {
  void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd);
}
