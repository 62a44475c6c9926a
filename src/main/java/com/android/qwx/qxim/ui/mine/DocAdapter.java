/*
 * Expansion state is kept on each DocItem rather than in the adapter, so it survives recycling and
 * scrolling. A title tap flips that flag and rebinds only the tapped row.
 */
package com.android.qwx.qxim.ui.mine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.databinding.ItemDocBinding;

import java.util.List;

/**
 * FAQ rows: the title toggles DocItem.expanded, and the HTML content shows only while expanded.
 */
class DocAdapter extends RecyclerView.Adapter<DocAdapter.ViewHolder> {

    private final List<DocItem> items;

    DocAdapter(List<DocItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemDocBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DocItem item = items.get(position);
        holder.binding.tvTitle.setText(item.title);
        // The HTML is parsed on every bind, even for collapsed rows whose content stays hidden.
        holder.binding.tvContent.setText(HtmlCompat.fromHtml(item.contentHtml, HtmlCompat.FROM_HTML_MODE_LEGACY));
        holder.binding.tvContent.setVisibility(item.expanded ? View.VISIBLE : View.GONE);

        holder.binding.tvTitle.setOnClickListener(v -> {
            // The position is read at tap time instead of using the bound position, since items
            // may have moved since binding; NO_POSITION means the row is being removed or laid
            // out, and the tap is ignored.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            DocItem clicked = items.get(pos);
            clicked.expanded = !clicked.expanded;
            // Only this row rebinds, and the rebind shows or hides the content from the flipped
            // flag.
            notifyItemChanged(pos);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemDocBinding binding;

        ViewHolder(@NonNull ItemDocBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
