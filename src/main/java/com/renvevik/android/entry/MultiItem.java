/*
 * One row of the multi_item table, read and written through MultiItemStore: the book and page it
 * belongs to, an x and y place, an integer type and a content string. Only x and y can change
 * after construction, through their setters.
 */
package com.renvevik.android.entry;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A reader's own item on a page (text, video, audio, image, link or document), at its place.
 */
@Table(name = "multi_item")
public class MultiItem {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "bookId")
    private int bookId;
    @Column(name = "page")
    private int page;
    @Column(name = "x")
    private int x;
    @Column(name = "y")
    private int y;
    @Column(name = "type")
    private int type;
    @Column(name = "content")
    private String content;

    /**
     * Kept for the database layer, which builds the rows it reads from the table through a
     * no-argument constructor.
     */
    public MultiItem() {
    }

    /**
     * bookId comes first and id second, so swapping the two still compiles and stores the wrong
     * book.
     */
    public MultiItem(int bookId, int id, int page, int x, int y, int type, String content) {
        this.bookId = bookId;
        this.id = id;
        this.page = page;
        this.x = x;
        this.y = y;
        this.type = type;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MultiItem{id=" + id + ", bookId=" + bookId + ", page=" + page + ", x=" + x + ", y=" + y
                + ", type=" + type + ", content=" + content + "}";
    }
}
