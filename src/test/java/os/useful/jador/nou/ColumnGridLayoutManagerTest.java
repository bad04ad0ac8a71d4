/*
 * Checks under Robolectric, on a 1080dp-wide mdpi screen, that ColumnGridLayoutManager changes its
 * span count once the RecyclerView has a width, and that a stored preference keeps the count it
 * was given. attach builds the hierarchy both tests use and keeps view and frame in fields, so a
 * test can detach the view and attach it again.
 */
package os.useful.jador.nou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {
  /**
   * Kept so a test can take the view out of frame and put it back.
   */
  private RecyclerView view;
  private FrameLayout frame;

  /**
   * A 1600-wide RecyclerView whose manager asks for 2 columns, attached before it has a width.
   */
  private ColumnGridLayoutManager attach() {
    Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
    view=new RecyclerView(activity);
    ColumnGridLayoutManager manager=new ColumnGridLayoutManager(activity,2);
    view.setLayoutManager(manager);
    frame=new FrameLayout(activity);
    frame.addView(view,new FrameLayout.LayoutParams(1600,400));
    activity.setContentView(frame);
    // Before any layout pass the view has no width, so the manager still reports the 2 columns it
    // was built with.
    assertEquals(2,manager.getSpanCount());
    // Idling the main looper runs the pending measure and layout, where the manager recomputes its
    // span count from the 1600 width.
    shadowOf(Looper.getMainLooper()).idle();
    return(manager);
  }

  @Test
  public void autoColumnsKeepTheReferenceColumnWidthOnceAfterLayout() {
    ColumnGridLayoutManager manager=attach();
    // Reference 1080 over 2 columns gives 540: 1600/3 is the nearest. Each later computation
    // starts from the 2 columns asked for again, also when the view is attached anew.
    assertEquals(3,manager.getSpanCount());
    // A second pass must give 3 again and not compound from the 3 already set.
    manager.requestLayout();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3,manager.getSpanCount());
    frame.removeView(view);
    // Reattaching with the same width must not move the count away from 3.
    frame.addView(view,new FrameLayout.LayoutParams(1600,400));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3,manager.getSpanCount());
  }

  @Test
  public void withAutoColumnsOffTheRequestedCountStays() {
    // The preference goes into the app-wide default preferences before attach builds the manager,
    // and commit writes it at once, so the manager sees it at its first layout.
    PreferenceManager.getDefaultSharedPreferences(Robolectric.buildActivity(Activity.class).get())
      .edit().putBoolean(DisplayUtils.AUTO_COLUMNS,false).commit();
    assertEquals(2,attach().getSpanCount());
  }
}
