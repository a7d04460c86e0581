/*
 * Holds one print command as plain mutable fields: a command type plus either raw bytes or one or
 * more bitmaps, with an alignment. Device.drawBitmap fills in type 26 with a single bitmap and
 * queues the bean on the transaction manager.
 */
package bean;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 一条打印指令：原始数据，或位图（类型 26）、位图列表（类型 39）及其对齐方式。
 */
public class PrintBean {
    /**
     * Decides which payload counts; Device uses 26 (its CMD_BITMAP) together with the single
     * bitmap.
     */
    private int cmdType;
    private byte[] data;
    private Bitmap bitmap;
    private List<Bitmap> bitmaps;
    private int align;
    private int transId;

    public int getCmdType() {
        return cmdType;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    /** 0 左对齐，1 居中，2 右对齐 */
    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void setTransId(int transId) {
        this.transId = transId;
    }
}
