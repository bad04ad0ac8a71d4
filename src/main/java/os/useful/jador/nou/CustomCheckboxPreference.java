/*
 * A CheckBoxPreference whose title can wrap onto several lines: after each bind, it turns off
 * single-line mode on the title TextView. The constructors only pass their arguments through to
 * the superclass.
 */
package os.useful.jador.nou;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
      super(context);
  }
  public CustomCheckboxPreference(Context context,AttributeSet attrs) {
      super(context,attrs);
  }
  public CustomCheckboxPreference(Context context,AttributeSet attrs,int defStyleAttr) {
      super(context,attrs,defStyleAttr);
  }
  public CustomCheckboxPreference(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes) {
      super(context,attrs,defStyleAttr,defStyleRes);
  }
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);    
    TextView titleView=(TextView)holder.findViewById(android.R.id.title);
    // Skipped when the bound layout has no view with the standard title ID.
    if(titleView!=null) {
      titleView.setSingleLine(false);
    }
  }
}
