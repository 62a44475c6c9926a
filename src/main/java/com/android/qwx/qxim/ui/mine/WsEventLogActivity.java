/*
 * Lists log files named ws_<label>.log from the ws_logs folder under internal storage, newest
 * first by modification time, and offers their labels in a spinner. Picking an entry, pressing
 * refresh or opening the screen reads up to the last 512 KB of the chosen file on a background
 * thread and posts the text to the content view. A shared generation counter is bumped on every
 * reload and every load, and a read shows its result only if no later reload or load has begun.
 */
package com.android.qwx.qxim.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WsEventLogActivity extends AppCompatActivity {

    private Spinner spinnerDate;
    private Button btnRefresh;
    private TextView tvEmpty;
    private TextView tvLogContent;

    /**
     * Kept in the same order as the spinner items, so spinner position i always maps to
     * logFiles.get(i).
     */
    private final ArrayList<File> logFiles = new ArrayList<>();
    /**
     * Changed only on the UI thread; each background read captures its value and compares it on
     * the UI thread before writing text.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_event_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        spinnerDate = findViewById(R.id.spinnerDate);
        btnRefresh = findViewById(R.id.btnRefresh);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvLogContent = findViewById(R.id.tvLogContent);

        btnRefresh.setOnClickListener(v -> reloadLogListAndSelectLatest());

        spinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside the current list, e.g. a stale event after logFiles
                // was cleared.
                if (position < 0 || position >= logFiles.size()) return;
                loadLogFile(logFiles.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        reloadLogListAndSelectLatest();
    }

    private void reloadLogListAndSelectLatest() {
        // Bumped even when the folder turns out empty, so a read still in flight from the previous
        // list cannot fill the cleared view.
        loadGeneration++;
        tvLogContent.setText("");
        tvEmpty.setVisibility(View.GONE);
        logFiles.clear();

        File dir = new File(getFilesDir(), "ws_logs");
        if (!dir.exists() || !dir.isDirectory()) {
            showEmpty();
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            showEmpty();
            return;
        }
        Arrays.asList(files).stream()
                .filter(f -> f != null && f.isFile())
                .filter(f -> {
                    String name = f.getName();
                    return name.startsWith("ws_") && name.endsWith(".log");
                })
                .sorted(Comparator.comparingLong(File::lastModified).reversed())
                .forEach(logFiles::add);

        if (logFiles.isEmpty()) {
            showEmpty();
            return;
        }

        List<String> items = new ArrayList<>();
        for (File f : logFiles) {
            items.add(extractDateLabel(f));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDate.setAdapter(adapter);

        // 默认展示最新
        spinnerDate.setSelection(0);
        // Loads directly instead of relying on the listener; if the listener also fires for
        // position 0, that second load takes a newer generation and only its result is shown.
        loadLogFile(logFiles.get(0));
    }

    private void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    private String extractDateLabel(File file) {
        String name = file.getName();
        // ws_<日期>.log
        try {
            // The filter guarantees the ws_ prefix, so for "ws_abc.log" l = 0 and r = 6, giving
            // "abc"; "ws_.log" gives an empty label, and any other shape falls back to the full
            // name.
            int l = name.indexOf("ws_");
            int r = name.lastIndexOf(".log");
            if (l >= 0 && r > l) {
                return name.substring(l + 3, r);
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    private void loadLogFile(File file) {
        // Pre-increment so this load's number is newer than any earlier reload or load.
        final int gen = ++loadGeneration;
        if (file == null || !file.exists()) {
            tvLogContent.setText("");
            return;
        }
        new Thread(() -> {
            try {
                // Reads outside the UI thread so a large file does not block it.
                String content = readTail(file, 512 * 1024); // 尾部读取 512KB
                runOnUiThread(() -> {
                    if (gen == loadGeneration) tvLogContent.setText(content);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (gen == loadGeneration) tvLogContent.setText("读取失败: " + e.getMessage());
                });
            }
        }).start();
    }

    private static String readTail(File file, int maxBytes) throws Exception {
        long len = file.length();
        if (len <= 0) return "";
        // For a 614400-byte file and maxBytes 524288, start is 90112 and the last 524288 bytes are
        // read; a smaller file is read whole from offset 0.
        long start = Math.max(0, len - maxBytes);

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(start);
            // The cast fits in an int because len - start is at most maxBytes.
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            // Starting mid-file can split a multi-byte UTF-8 character, which String decoding
            // turns into a replacement character at the front.
            return new String(buf, StandardCharsets.UTF_8);
        } finally {
            // Closed in finally so the file handle is released even when seek or readFully throws.
            raf.close();
        }
    }
}
