package android.support.v7.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewTest {

    /** Items starting with "H" are headers (view type 1, a FrameLayout); the others are TextViews. */
    static class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> items;
        int binds;

        TextAdapter(String... items) {
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).startsWith("H") ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = viewType == 1 ? new FrameLayout(parent.getContext()) : new TextView(parent.getContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            binds++;
            holder.itemView.setTag(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static RecyclerView list(RecyclerView.Adapter adapter) {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(adapter);
        layout(rv);
        return rv;
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 400);
    }

    private static String tags(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(rv.getChildAt(i).getTag()).append(rv.getChildAt(i) instanceof TextView ? "" : "*").append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void bindsVisibleItemsByViewTypeAndRebindsWhatWasNotified() {
        TextAdapter adapter = new TextAdapter("H0", "a", "b", "c", "d", "e", "f");
        RecyclerView rv = list(adapter);
        assertEquals("H0* a b c", tags(rv));
        assertEquals(4, adapter.binds);

        adapter.items.set(2, "B");
        adapter.notifyItemChanged(2);
        layout(rv);
        assertEquals("H0* a B c", tags(rv));
        assertEquals(5, adapter.binds);

        adapter.items.add(1, "new");
        adapter.notifyItemInserted(1);
        View a = rv.getChildAt(1);
        assertEquals(2, rv.getChildAdapterPosition(a));
        layout(rv);
        assertEquals("H0* new a B", tags(rv));
        assertEquals(a, rv.getChildAt(2));

        View header = rv.getChildAt(0);
        adapter.items.remove(0);
        adapter.notifyItemRemoved(0);
        assertEquals(RecyclerView.NO_POSITION, rv.getChildAdapterPosition(header));
        layout(rv);
        assertEquals("new a B c", tags(rv));

        adapter.items.set(1, "H1");
        adapter.notifyDataSetChanged();
        layout(rv);
        assertEquals("new H1* B c", tags(rv));
    }

    @Test
    public void scrollsWithinTheItemsAndTellsScrollListeners() {
        final int[] scrolled = new int[1];
        RecyclerView rv = list(new TextAdapter("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled[0] += dy;
            }
        });
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();

        rv.scrollBy(0, 250);
        assertEquals(250, scrolled[0]);
        assertEquals(2, lm.findFirstVisibleItemPosition());
        assertEquals(-50, rv.getChildAt(0).getTop());
        assertEquals(6, lm.findLastVisibleItemPosition());
        assertTrue(rv.getChildCount() <= 5);

        rv.scrollBy(0, 10000);
        assertEquals(600, scrolled[0]);
        assertEquals(9, lm.findLastVisibleItemPosition());
        assertEquals(400, rv.getChildAt(rv.getChildCount() - 1).getBottom());

        rv.scrollToPosition(1);
        layout(rv);
        assertEquals(1, lm.findFirstVisibleItemPosition());
        assertEquals(0, rv.getChildAt(0).getTop());
    }
}
