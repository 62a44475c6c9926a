/*
 * Shows a help-center screen as a vertical RecyclerView of question-and-answer entries, which
 * DocAdapter renders from a list built in memory by mockData. Entries are fixed in code, so adding
 * a topic means adding a DocItem there. The toolbar navigation icon and the home menu item both
 * close the screen.
 */
package com.android.qwx.qxim.ui.mine;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;

import java.util.ArrayList;
import java.util.List;

public class DocActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
            toolbar.setTitle("帮助中心");
        }
        RecyclerView rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new DocAdapter(mockData()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the entries in display order, with ids assigned by hand. The first entry starts
     * expanded and its body is HTML markup, an ordered list with a line break. The second starts
     * collapsed and is plain text. How contentHtml is shown is left to DocAdapter.
     */
    private List<DocItem> mockData() {
        List<DocItem> list = new ArrayList<>();
        list.add(new DocItem(1, "如何开启手机通知",
                "<ol>" +
                "<li>手机系统设置中，当前APP【允许通知】需要开启，通知设置底部有一个【消息推送】点击进去也要开启。</li>" +
                "<li>手机系统设置中，声音提醒需要开启。手机系统设置需非静音/勿扰模式。</li>" +
                "<li>Android系统需核实设备系统声音设置->通知铃声，是否有选到“无”的铃声文件；若是系统版本大于等于17.2的iOS设备，需在iOS手机系统->设置->声音与触感->默认提醒，确认是否有选择提醒铃声。</li>" +
                "<li>Android系统手机收不到消息提醒，还需检查以下几项：<br />①重要通知；②锁屏后通知；③通知过滤规则；④后台网络；⑤自启动；⑥省电策略等。</li>" +
                "<li>安卓手机建议将应用锁定在任务栏，并保持后台联网。</li>" +
                "<li>iOS 系统在 设置->当前APP->通知 查看。</li>" +
                "</ol>",
                true));
        list.add(new DocItem(2, "为什么账号显示为未认证",
                "认证状态为真实的手机号或者邮箱注册的账户才会显示为认证状态。如需更改请联系管理员。",
                false));
        return list;
    }
}
