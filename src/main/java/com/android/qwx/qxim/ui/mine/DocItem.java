/*
 * Holds one help entry: a fixed id, title and HTML body, plus a mutable expanded flag.
 */
package com.android.qwx.qxim.ui.mine;

class DocItem {
    final int id;
    final String title;
    final String contentHtml;
    boolean expanded;
    DocItem(int id, String title, String contentHtml, boolean expanded) {
        this.id = id; this.title = title; this.contentHtml = contentHtml; this.expanded = expanded;
    }
}
