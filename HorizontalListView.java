package ly.img.android.pesdk.ui.widgets;
public class HorizontalListView extends androidx.recyclerview.widget.RecyclerView {
  public HorizontalListView(android.content.Context c) { super(c); }
  public void scrollItemToVisibleArea(Object o) {}
}
