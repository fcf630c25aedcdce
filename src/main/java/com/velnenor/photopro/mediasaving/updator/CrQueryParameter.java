package com.velnenor.photopro.mediasaving.updator;

/**
 * The parts of one content resolver query. A limit of 0 means no limit.
 */
public class CrQueryParameter {
    public String[] projection;
    public String where;
    public String[] selectionArgs;
    public String sortOrder;
    public int limit;
    public int offset;
}
