/*
 * Backs a grid of group members: each entry of memberList becomes a member cell, followed by an
 * optional add cell and then an optional remove cell, as chosen by the two constructor flags.
 * getItemCount and getItemViewType share this position layout, and onCreateViewHolder picks one of
 * three holders from the type. Clicks go to one OnMemberClickListener, which may be null until
 * setOnMemberClickListener is called; member cells report the Contact at the clicked position.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Contact;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.List;

/**
 * 群成员网格适配器
 */
public class GroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_ADD_MEMBER = 1;
    private static final int TYPE_REMOVE_MEMBER = 2;
    
    private Context context;
    private List<Contact> memberList;
    private boolean showAddButton;
    private boolean showRemoveButton;
    private OnMemberClickListener listener;
    
    public interface OnMemberClickListener {
        void onMemberClick(Contact member);
        void onAddMemberClick();
        void onRemoveMemberClick();
    }
    
    public GroupMemberAdapter(Context context, List<Contact> memberList, 
                             boolean showAddButton, boolean showRemoveButton) {
        this.context = context;
        // The caller's list is kept by reference, not copied, so the caller's later changes appear
        // after a notify call.
        this.memberList = memberList;
        this.showAddButton = showAddButton;
        this.showRemoveButton = showRemoveButton;
    }
    
    public void setOnMemberClickListener(OnMemberClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public int getItemViewType(int position) {
        if (position < memberList.size()) {
            return TYPE_MEMBER;
        } else {
            // actionIndex counts positions after the members. Example: 5 members with both buttons
            // gives 7 items, where position 5 is index 0 (add) and 6 is index 1 (remove); with
            // only the remove button, position 5 is remove.
            int actionIndex = position - memberList.size();
            int addButtonIndex = showAddButton ? 0 : -1;
            int removeButtonIndex = showRemoveButton ? (showAddButton ? 1 : 0) : -1;
            
            if (showAddButton && actionIndex == addButtonIndex) {
                return TYPE_ADD_MEMBER;
            } else if (showRemoveButton && actionIndex == removeButtonIndex) {
                return TYPE_REMOVE_MEMBER;
            }
        }
        // Positions inside getItemCount never reach this, but any other position falls back to a
        // member cell.
        return TYPE_MEMBER;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD_MEMBER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_add_member, parent, false);
            return new AddMemberViewHolder(view);
        } else if (viewType == TYPE_REMOVE_MEMBER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_remove_member, parent, false);
            return new RemoveMemberViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false);
            return new MemberViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MemberViewHolder) {
            // The size check keeps a member holder past the list end from reading out of range;
            // such a holder keeps its previous content.
            if (position < memberList.size()) {
                Contact member = memberList.get(position);
                ((MemberViewHolder) holder).bind(member);
            }
        } else if (holder instanceof AddMemberViewHolder) {
            ((AddMemberViewHolder) holder).bind();
        } else if (holder instanceof RemoveMemberViewHolder) {
            ((RemoveMemberViewHolder) holder).bind();
        }
    }
    
    @Override
    public int getItemCount() {
        // Must agree with getItemViewType: the members plus one slot for each enabled button.
        int count = memberList.size();
        if (showAddButton) count++;
        if (showRemoveButton) count++;
        return count;
    }
    
    
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImageView;
        TextView nameTextView;
        ImageView roleBadge;
        
        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.iv_member_avatar);
            nameTextView = itemView.findViewById(R.id.tv_member_name);
            roleBadge = itemView.findViewById(R.id.iv_role_badge);
            
            itemView.setOnClickListener(v -> {
                // getAdapterPosition is NO_POSITION while the item is being removed or laid out
                // again, and the size check below skips clicks on a position that is no longer in
                // memberList.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    int position = getAdapterPosition();
                    if (position < memberList.size()) {
                        Contact member = memberList.get(position);
                        listener.onMemberClick(member);
                    }
                }
            });
        }
        
        public void bind(Contact member) {
            nameTextView.setText(member.getDisplayName());

            // 加载头像
            if (member.getAvatar() != null && !member.getAvatar().isEmpty()) {
                // A null or empty avatar sets the default drawable directly; otherwise the same
                // drawable serves as both placeholder and error image.
                ImageLoader.loadImage(context, member.getAvatar(), avatarImageView,
                        R.drawable.ic_avatar_default, R.drawable.ic_avatar_default);
            } else {
                avatarImageView.setImageResource(R.drawable.ic_avatar_default);
            }
        }
    }

    class AddMemberViewHolder extends RecyclerView.ViewHolder {
        public AddMemberViewHolder(@NonNull View itemView) {
            super(itemView);
            // Add and remove cells carry no data: a click only calls the listener if one is set,
            // and their bind does nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddMemberClick();
                }
            });
        }

        public void bind() {
        }
    }

    class RemoveMemberViewHolder extends RecyclerView.ViewHolder {
        public RemoveMemberViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onRemoveMemberClick();
                }
            });
        }

        public void bind() {
        }
    }
}
