/*
 * Shows a full-screen list of contacts, lets the user pick one or, in multi-select mode, several,
 * and reports the outcome to a ContactManager.ContactSelectCallback. onCreate inflates the layout,
 * then initViews builds the adapter, setupListeners wires search and buttons, and loadContacts
 * fills the list. That order matters because the load and filter callbacks call adapter methods.
 * allContacts holds everything loaded and filteredContacts holds what the current search shows,
 * while the selection lives in selectedContact or selectedIds, apart from both lists. Confirm,
 * cancel and close all end in dismiss, which destroys the ContactManager before the window closes.
 */
package com.android.qwx.qxim.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.ui.dialog.adapter.ContactSelectorAdapter;
import com.android.qwx.qxim.utils.ContactManager;
import com.android.qwx.qxim.utils.ContactManager.ContactInfo;
import com.android.qwx.qxim.utils.UiToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 联系人选择对话框。
 *
 * <p>提供完整的UI来展示和选择联系人（支持单选和多选模式）。
 * 支持搜索、筛选功能，确认后返回选中的联系人。
 */
public class ContactSelectorDialog extends Dialog {
    private Context context;
    private ContactManager contactManager;
    private ContactManager.ContactSelectCallback callback;
    
    private EditText etSearch;
    private ImageButton btnSearch;
    private RecyclerView rvContacts;
    private Button btnCancel;
    private Button btnConfirm;
    
    private ContactSelectorAdapter adapter;
    /**
     * Replaced wholesale by the load callback. It is the source when the search is blank or fails,
     * and it sets the order of multi-select results.
     */
    private List<ContactInfo> allContacts;
    /**
     * Created once and then only cleared and refilled, never reassigned, so the reference given to
     * the adapter in initViews stays the list the dialog edits before each notifyDataSetChanged.
     */
    private List<ContactInfo> filteredContacts;
    /**
     * Single-select choice, replaced on each row tap and not used in multi-select mode.
     */
    private ContactInfo selectedContact;
    /**
     * Passed to both load and search so groups are excluded at the source; in multi-select mode it
     * also blocks adding a group by tap.
     */
    private boolean onlyPerson = false;
    private boolean multiSelect = false;
    /**
     * Multi-select state keyed by contact id; filtering never clears it, so picks survive changes
     * to the search text.
     */
    private LinkedHashSet<String> selectedIds;

    /**
     * 创建一个联系人选择对话框实例（同时加载单聊和群聊）
     *
     * @param context 上下文
     * @param callback 联系人选择回调
     */
    public ContactSelectorDialog(Context context, ContactManager.ContactSelectCallback callback) {
        // Constructors chain from the four-argument form down to this one, so every instance gets
        // the ContactManager and empty collections before the flags are applied.
        super(context, R.style.Dialog_Fullscreen);
        this.context = context;
        this.callback = callback;
        this.contactManager = ContactManager.getInstance(context);
        this.allContacts = new ArrayList<>();
        this.filteredContacts = new ArrayList<>();
        this.selectedIds = new LinkedHashSet<>();
    }

    /**
     * 创建一个联系人选择对话框实例
     *
     * @param context 上下文
     * @param onlyPerson 是否只加载单聊（true=仅单聊，false=同时加载单聊和群聊）
     * @param callback 联系人选择回调
     */
    public ContactSelectorDialog(Context context, boolean onlyPerson, ContactManager.ContactSelectCallback callback) {
        this(context, callback);
        this.onlyPerson = onlyPerson;
    }

    /**
     * Adds the multi-select flag, which is read by setMultiSelect in initViews and again on every
     * row tap and confirm.
     */
    public ContactSelectorDialog(Context context, boolean onlyPerson, boolean multiSelect, ContactManager.ContactSelectCallback callback) {
        this(context, onlyPerson, callback);
        this.multiSelect = multiSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_contact_selector);
        
        initViews();
        setupListeners();
        loadContacts();
    }
    
    /**
     * 初始化视图组件
     */
    private void initViews() {
        etSearch = findViewById(R.id.et_search);
        btnSearch = findViewById(R.id.btn_search);
        rvContacts = findViewById(R.id.rv_contacts);
        btnCancel = findViewById(R.id.btn_cancel);
        btnConfirm = findViewById(R.id.btn_confirm);
        
        // 设置RecyclerView
        rvContacts.setLayoutManager(new LinearLayoutManager(context));
        // Row taps arrive here. In multi-select mode they toggle the id in selectedIds: with
        // nothing selected, tapping person A adds it and enables confirm; tapping A again empties
        // the set, so confirm is disabled and dimmed to 0.5 alpha. The group check applies only
        // when adding, so an id that is already selected can always be removed. In single-select
        // mode the tap just records the contact.
        adapter = new ContactSelectorAdapter(filteredContacts, contact -> {
            if (multiSelect) {
                // Null contacts or ids are ignored because the id is the set key and the confirm
                // loop matches on it.
                if (contact == null || contact.id == null) return;
                // 多选模式：点击切换选中状态
                if (selectedIds.contains(contact.id)) {
                    selectedIds.remove(contact.id);
                } else {
                    // 仅单聊：不允许添加群聊
                    if (onlyPerson && contact.is_group == 1) {
                        UiToast.showShort(context, "仅可选择个人");
                        return;
                    }
                    selectedIds.add(contact.id);
                }
                adapter.setSelectedIds(selectedIds);
                updateConfirmButton();
            } else {
                onContactSelected(contact);
            }
        });
        rvContacts.setAdapter(adapter);
        adapter.setMultiSelect(multiSelect);
    }
    
    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        // 搜索功能
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit runs a filter, so each keystroke can start a separate search through
                // ContactManager.
                String keyword = s.toString().trim();
                filterContacts(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        // 搜索按钮点击
        btnSearch.setOnClickListener(v -> {
            // Runs the same filter as the text watcher on the current field text.
            String keyword = etSearch.getText().toString().trim();
            filterContacts(keyword);
        });
        
        // 取消按钮点击
        btnCancel.setOnClickListener(v -> {
            if (callback != null) {
                callback.onContactSelectCancelled();
            }
            dismiss();
        });
        
        // 确认按钮点击
        btnConfirm.setOnClickListener(v -> {
            if (multiSelect) {
                // Rejects an empty selection with a toast and keeps the dialog open.
                if (selectedIds.isEmpty()) {
                    UiToast.showShort(context, "请选择联系人");
                    return;
                }
                if (callback != null) {
                    // 按列表循环，空安全获取
                    List<ContactInfo> list = new ArrayList<>();
                    // Selected contacts are taken from the full loaded list, in list order, so a
                    // selected id hidden by the current search is still returned.
                    for (ContactInfo ci : allContacts) {
                        if (ci != null && ci.id != null && selectedIds.contains(ci.id)) {
                            list.add(ci);
                        }
                    }
                    callback.onContactsSelected(list);
                }
                // The dialog closes even when callback is null, after any list has been handed
                // over.
                dismiss();
            } else {
                // Single-select confirm keeps the dialog open with a prompt until a row has been
                // tapped.
                if (selectedContact != null) {
                    if (callback != null) {
                        callback.onContactSelected(selectedContact);
                    }
                    dismiss();
                } else {
                    UiToast.showShort(context, "请选择一个联系人");
                }
            }
        });
        
        // 关闭按钮点击
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            if (callback != null) {
                callback.onContactSelectCancelled();
            }
            dismiss();
        });
    }
    
    /**
     * 加载联系人列表
     */
    private void loadContacts() {
        // Loads with onlyPerson so the full list already follows the person-only rule; on failure
        // the error is only logged and the list keeps its previous, initially empty, contents.
        contactManager.getAllContacts(onlyPerson, new ContactManager.OnContactsLoadedListener() {
            @Override
            public void onContactsLoaded(List<ContactInfo> contacts) {
                // The received list replaces allContacts by reference, and its items are then
                // copied into filteredContacts, so later filtering never changes allContacts.
                allContacts = contacts;
                filteredContacts.clear();
                filteredContacts.addAll(allContacts);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onContactsLoadFailed(String error) {
                Log.e("ContactSelectorDialog", "加载联系人失败: " + error);
            }
        });
    }
    
    /**
     * 筛选联系人
     *
     * @param keyword 搜索关键词
     */
    private void filterContacts(String keyword) {
        // A blank keyword is handled locally without calling ContactManager, which restores the
        // full list.
        if (keyword == null || keyword.trim().isEmpty()) {
            // 没有搜索词，显示全部联系人
            filteredContacts.clear();
            filteredContacts.addAll(allContacts);
            adapter.notifyDataSetChanged();
            return;
        }

        // Non-blank keywords go to ContactManager.searchContacts with the same onlyPerson rule;
        // the result replaces what is shown but leaves allContacts and the selection untouched.
        contactManager.searchContacts(keyword, onlyPerson, new ContactManager.OnContactsLoadedListener() {
            @Override
            public void onContactsLoaded(List<ContactInfo> contacts) {
                filteredContacts.clear();
                filteredContacts.addAll(contacts);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onContactsLoadFailed(String error) {
                Log.e("ContactSelectorDialog", "搜索联系人失败: " + error);
                // 搜索失败，显示全部联系人
                filteredContacts.clear();
                filteredContacts.addAll(allContacts);
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * 处理联系人选择
     *
     * @param contact 选中的联系人
     */
    private void onContactSelected(ContactInfo contact) {
        // Records the single choice and passes it to the adapter, then refreshes the confirm
        // button.
        selectedContact = contact;
        adapter.setSelectedContact(contact);
        updateConfirmButton();
    }
    
    /**
     * 更新确认按钮状态
     */
    private void updateConfirmButton() {
        // Enabled state and alpha change together in both modes: 1.0 when something is selected,
        // 0.5 otherwise.
        if (multiSelect) {
            boolean hasSelected = !selectedIds.isEmpty();
            btnConfirm.setEnabled(hasSelected);
            btnConfirm.setAlpha(hasSelected ? 1.0f : 0.5f);
        } else {
            boolean hasSelected = selectedContact != null;
            btnConfirm.setEnabled(hasSelected);
            btnConfirm.setAlpha(hasSelected ? 1.0f : 0.5f);
        }
    }
    
    @Override
    public void dismiss() {
        // Cancel, close and confirm all end here, so the ContactManager is destroyed before the
        // window closes.
        contactManager.destroy();
        super.dismiss();
    }
}
