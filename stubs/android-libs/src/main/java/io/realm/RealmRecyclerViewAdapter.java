// Stand-in for io.realm.RealmRecyclerViewAdapter of io.realm:android-adapters, which Maven Central does not
// serve; it works on the in-memory Realm stand-in (see Realm.java).
package io.realm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over stored objects; with auto-update it redraws after each commit while it is
 * attached to a RecyclerView.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final boolean autoUpdate;
    private final Runnable listener = new Runnable() {
        @Override
        public void run() {
            // Redraws every row after each commit, even one that leaves this data unchanged, where
            // Realm's adapter reports only the ranges that changed.
            notifyDataSetChanged();
        }
    };
    @Nullable
    private OrderedRealmCollection<T> adapterData;
    private boolean attached;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        listen(adapterData, false);
        attached = false;
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Nullable
    public T getItem(int index) {
        return adapterData == null || index < 0 || index >= adapterData.size() ? null : adapterData.get(index);
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        listen(adapterData, false);
        adapterData = data;
        listen(adapterData, true);
        notifyDataSetChanged();
    }

    private void listen(@Nullable OrderedRealmCollection<T> data, boolean on) {
        if (autoUpdate && attached && data instanceof RealmResults) {
            if (on) {
                ((RealmResults<T>) data).addListener(listener);
            } else {
                ((RealmResults<T>) data).removeListener(listener);
            }
        }
    }
}
