// Stand-in for the RecyclerAdapter library (not served here): a RecyclerView adapter over the
// caller's own list (kept by reference, its size read live) that inflates the given layout and
// builds each holder through the holder class's (View) constructor; subclasses bind the rows.
package es.alesagal.recycleradapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;

public abstract class RecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<?> items;
    private final int layoutId;
    private final Class<? extends VH> viewHolderClass;

    public RecyclerAdapter(List<?> items, int layoutId, Class<? extends VH> viewHolderClass) {
        this.items = items;
        this.layoutId = layoutId;
        this.viewHolderClass = viewHolderClass;
    }

    public void setData(List<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        try {
            return viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + viewHolderClass.getName(), e);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
