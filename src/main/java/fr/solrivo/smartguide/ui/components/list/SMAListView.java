/*
 * Shows a list of SMADataView rows in a RecyclerView, as one column or as a grid. initData must
 * run first: it stores the rows and the Binder, chooses the layout manager and installs the inner
 * adapter. reloadData then only swaps the list and asks that adapter to redraw every row. The
 * adapter uses each row's resourceViewIdx both as its view type and as the layout it inflates, so
 * rows with the same layout share recycled views, and the Binder fills a view each time it is
 * bound.
 */
package fr.solrivo.smartguide.ui.components.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste (ou grille) de SMADataView : chaque ligne gonfle son propre layout (resourceViewIdx) et
 * le Binder la remplit au moment où elle est affichée.
 */
public class SMAListView extends RecyclerView {

    /**
     * Remplit la vue d'une ligne avec ses données.
     */
    public interface Binder {
        void bind(View rowView, SMADataView row);
    }

    /**
     * The inner adapter reads this field on every call, so replacing it and notifying is enough to
     * change what is shown; null becomes an empty list, so getItemCount returns 0.
     */
    private List<SMADataView> rows = new ArrayList<>();
    private Binder binder;

    public SMAListView(Context context) {
        super(context);
    }

    public SMAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param nbColumns nombre de colonnes, une liste simple pour 1
     */
    public void initData(int nbColumns, List<SMADataView> rows, Binder binder) {
        this.rows = rows != null ? rows : new ArrayList<>();
        this.binder = binder;
        // Any nbColumns of 1 or less, zero and negatives included, gives the linear list; 3 gives
        // a three-column grid.
        if (nbColumns > 1)
            setLayoutManager(new GridLayoutManager(getContext(), nbColumns));
        else
            setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reads rows and binder from this view on each call, so later reloadData calls
        // reach it.
        setAdapter(new RowAdapter());
    }

    public void reloadData(List<SMADataView> rows) {
        this.rows = rows != null ? rows : new ArrayList<>();
        // Before initData there is no adapter, so the list is only stored and appears once
        // initData installs one.
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    private class RowAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource id itself, and onCreateViewHolder inflates it
            // directly, so it must be a valid layout id.
            return rows.get(position).resourceViewIdx;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            // ViewHolder is abstract, hence the empty subclass; no child views are cached, so the
            // Binder looks them up on itemView.
            return new ViewHolder(rowView) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Without a binder a row keeps its freshly inflated layout, or whatever an earlier row
            // left in a recycled view.
            if (binder != null)
                binder.bind(holder.itemView, rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
