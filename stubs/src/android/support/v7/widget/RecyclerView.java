// Stand-in for the recyclerview-v7 RecyclerView: a plain LinearLayout (vertical unless the
// LinearLayoutManager says horizontal) that, on setAdapter and on every notify*, drops its
// children and creates and binds one ViewHolder per item (honouring getItemViewType),
// adding each itemView in order. No recycling and no scrolling of its own.
package android.support.v7.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter<?> adapter;
    private boolean hasFixedSize;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final Runnable reconstruir = new Runnable() {
        @Override
        public void run() {
            reconstruir();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Only stored and reported back; unlike the real RecyclerView, it changes nothing about how
     * this view lays out.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return hasFixedSize;
    }

    /**
     * Reads only the orientation and keeps no reference to the layout manager; reverseLayout and
     * any other LayoutManager are ignored, unlike the real class, which lays out through the given
     * manager.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof LinearLayoutManager) {
            setOrientation(((LinearLayoutManager) layout).getOrientation() == LinearLayoutManager.HORIZONTAL
                    ? HORIZONTAL : VERTICAL);
        }
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.observadores.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observadores.add(this);
        }
        reconstruir();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    void dadosMudaram() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reconstruir();
        } else {
            removeCallbacks(reconstruir);
            post(reconstruir);
        }
    }

    private void reconstruir() {
        for (ViewHolder h : holders) {
            h.posicao = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            criarTodos(adapter);
        }
    }

    private <VH extends ViewHolder> void criarTodos(Adapter<VH> a) {
        int total = a.getItemCount();
        for (int i = 0; i < total; i++) {
            int tipo = a.getItemViewType(i);
            VH holder = a.onCreateViewHolder(this, tipo);
            holder.tipo = tipo;
            holder.posicao = i;
            a.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        final List<RecyclerView> observadores = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView r : new ArrayList<RecyclerView>(observadores)) {
                r.dadosMudaram();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int posicao = NO_POSITION;
        int tipo;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return posicao;
        }

        public final int getItemViewType() {
            return tipo;
        }
    }

    public abstract static class LayoutManager {
    }
}
