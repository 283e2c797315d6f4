// Stand-in for the unofficial Android Auto SDK's CarRestrictedEditText, which no registry serves.
package android.support.car.input;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.android.gms.car.input.CarEditableListener;

/** An EditText whose selection the car's input method follows. */
public class CarRestrictedEditText extends EditText {
  private CarEditableListener listener;

  public CarRestrictedEditText(Context context, AttributeSet attrs) { super(context, attrs); }

  public void setCarEditableListener(CarEditableListener l) { listener = l; }
}
