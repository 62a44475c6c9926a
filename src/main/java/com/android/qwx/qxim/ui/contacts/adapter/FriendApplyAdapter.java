/*
 * Binds friend applications into rows showing name, account, avatar, time, an optional message and
 * a status, and routes taps on the user area, the handle button and the send button to
 * FriendApplyListener. One adapter serves both tabs: isReceivedTab changes the wording and decides
 * whether pending rows get a handle button, and updateTabStatus flips it and rebinds every row.
 * Status label and button visibility are worked out from getStatus on each bind.
 */
package com.android.qwx.qxim.ui.contacts.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.FriendApply;
import com.android.qwx.qxim.databinding.ItemFriendApplyBinding;
import com.android.qwx.qxim.utils.ImageLoader;
import com.android.qwx.qxim.utils.TimeUtils;

import java.util.List;

/**
 * 好友申请列表适配器
 * The received tab offers the handle button on pending applies; an accepted apply offers the
 * send-message button on either tab. status: 1 已同意, 2 已拒绝, anything else 待处理.
 */
public class FriendApplyAdapter extends RecyclerView.Adapter<FriendApplyAdapter.ViewHolder> {

    /**
     * Any status other than these two, 0 included, is treated as pending.
     */
    private static final int STATUS_AGREED = 1;
    private static final int STATUS_REJECTED = 2;

    private List<FriendApply> applyList;
    /**
     * Read only while binding, so a change takes effect only after a full rebind.
     */
    private boolean isReceivedTab;
    private FriendApplyListener listener;

    public interface FriendApplyListener {
        void onUserClick(FriendApply apply);

        void onSendMessage(FriendApply apply);

        void onHandleApply(FriendApply apply);
    }

    public FriendApplyAdapter(List<FriendApply> applyList, boolean isReceivedTab, FriendApplyListener listener) {
        this.applyList = applyList;
        this.isReceivedTab = isReceivedTab;
        this.listener = listener;
    }

    /**
     * 切换Tab时调用：true表示接收申请，false表示发送申请
     */
    public void updateTabStatus(boolean isReceived) {
        this.isReceivedTab = isReceived;
        // A full rebind is needed because the text and buttons of every visible row depend on the
        // tab flag.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated through its view binding without being attached; the holder keeps
        // the binding for later binds.
        return new ViewHolder(ItemFriendApplyBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FriendApply apply = applyList.get(position);
        ItemFriendApplyBinding b = holder.binding;
        Context context = b.getRoot().getContext();

        String name = apply.getRealName();
        b.tvRealName.setText(TextUtils.isEmpty(name) ? "未知用户" : name);
        // A null account shows empty text.
        b.tvAccount.setText(apply.getAccount() != null ? apply.getAccount() : "");

        if (!TextUtils.isEmpty(apply.getAvatar())) {
            ImageLoader.loadCircleImage(context, apply.getAvatar(), b.ivAvatar);
        } else {
            b.ivAvatar.setImageResource(R.drawable.default_avatar);
        }

        String info = isReceivedTab ? "申请添加你为好友" : "请求添加对方为好友";
        String time = TimeUtils.formatTime(apply.getCreateTime());
        // An empty formatted time drops the two-space separator, so only the info text shows;
        // otherwise the time follows it after two spaces.
        b.tvApplyInfo.setText(time.isEmpty() ? info : info + "  " + time);

        if (!TextUtils.isEmpty(apply.getRemark())) {
            b.tvRemark.setText("留言：" + apply.getRemark());
            b.tvRemark.setVisibility(View.VISIBLE);
        } else {
            b.tvRemark.setVisibility(View.GONE);
        }

        int status = apply.getStatus();
        // For status 0 on the received tab, canHandle is true, so the handle button shows and the
        // status text is hidden; the same row on the sent tab hides the button and shows the
        // waiting text.
        boolean pending = status != STATUS_AGREED && status != STATUS_REJECTED;
        boolean canHandle = isReceivedTab && pending;

        // Every view state is set in both branches because rows are recycled.
        b.btnHandleApply.setVisibility(canHandle ? View.VISIBLE : View.GONE);
        // Send message depends only on status, so an agreed apply offers it on either tab.
        b.btnSendMessage.setVisibility(status == STATUS_AGREED ? View.VISIBLE : View.GONE);
        // The status text and the handle button never show together; exactly one of them is
        // visible.
        b.tvStatus.setVisibility(canHandle ? View.GONE : View.VISIBLE);
        if (status == STATUS_AGREED) {
            b.tvStatus.setText("已同意");
        } else if (status == STATUS_REJECTED) {
            b.tvStatus.setText("已拒绝");
        } else {
            b.tvStatus.setText(isReceivedTab ? "待处理" : "等待验证");
        }

        // Click handlers are set again on every bind so they capture this row's apply rather than
        // the apply of an earlier, recycled use.
        b.userInfoLayout.setOnClickListener(v -> {
            if (listener != null) listener.onUserClick(apply);
        });
        b.btnHandleApply.setOnClickListener(v -> {
            if (listener != null) listener.onHandleApply(apply);
        });
        b.btnSendMessage.setOnClickListener(v -> {
            if (listener != null) listener.onSendMessage(apply);
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so its size must match what the adapter was last
        // notified of.
        return applyList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemFriendApplyBinding binding;

        ViewHolder(@NonNull ItemFriendApplyBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
