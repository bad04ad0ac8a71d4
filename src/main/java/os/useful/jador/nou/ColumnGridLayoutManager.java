/*
 * A GridLayoutManager that adjusts its span count once attached to a RecyclerView. When auto
 * columns are enabled, it searches upward from the requested column count for the count whose
 * column width best matches the reference width divided by the requested count. If the view has no
 * width yet, it returns the requested count and registers a one-shot layout listener that
 * recomputes after layout. The view is held weakly and cleared on detach, and computed counts go
 * through super.setSpanCount so the requested count kept in columns is not overwritten.
 */
package os.useful.jador.nou;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int columns;
  protected WeakReference<RecyclerView> recyclerViewRef;
  protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public GlobalLayoutListener(RecyclerView rv) {
      recyclerView=rv;
    }
    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from API 16; older versions have only the
      // deprecated name.
      if(Build.VERSION.SDK_INT<16) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Calls super directly so the computed count does not replace the requested base count
      // stored in columns.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
    }
  }
  public ColumnGridLayoutManager(Context ctx,int columns) {
    super(ctx,columns);
    // Starts empty, so computeSpanCount returns the requested count unchanged until the manager is
    // attached.
    recyclerViewRef=new WeakReference<>(null);
  }
  /**
   * For example, with a reference width of 1080 and 2 columns, the target is 540. For a view 1920
   * wide, the differences are 420 for 2 columns, 100 for 3 and 60 for 4. At 5 the difference is
   * 156, which is larger than the previous one, so the search stops and returns 4.
   */
  protected final int computeSpanCount(int columns) {
    RecyclerView recyclerView=recyclerViewRef.get();
    if(recyclerView==null) {
      return(columns);
    }
    if(recyclerView.getWidth()==0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
      return(columns);
    }
    Context ctx=recyclerView.getContext();
    if(DisplayUtils.isAutoColumnsEnabled(ctx)) {
      int targetColWidth=DisplayUtils.getReferenceWidth(ctx)/columns;
      int recyclerViewWidth=recyclerView.getWidth();
      int bestDiff=Integer.MAX_VALUE;
      int prevDiff=Integer.MAX_VALUE;
      int newDiff=bestDiff;
      int newColumns=columns;
      // try up to 9 column counts, stopping once the difference starts growing
      for(int newColumn=columns;newColumn<columns+9;newColumn++) {
        newDiff=Math.abs((recyclerViewWidth/newColumn)-targetColWidth);
        if(newDiff<bestDiff) {
          bestDiff=newDiff;
          newColumns=newColumn;
        }
        else if(newDiff>prevDiff) {
          break;
        }
        prevDiff=newDiff;
      }
      columns=newColumns;
    }
    return(columns);
  }
  @Override
  public void onAttachedToWindow(RecyclerView rv) {
    super.onAttachedToWindow(rv);
    recyclerViewRef=new WeakReference<>(rv);
    super.setSpanCount(computeSpanCount(columns));
  }
  @Override
  public void onDetachedFromWindow(RecyclerView rv,RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(rv,recycler);
    recyclerViewRef=new WeakReference<>(null); 
  }
  @Override
  public void setSpanCount(int columns) {
    super.setSpanCount(columns);
    // Records the requested count, which later recomputations use as their starting point.
    this.columns=columns;
  }
}
