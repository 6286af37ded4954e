package com.selvolix.table;

public interface MkvTableListener {
    public void updatereq(int database_id, byte[] fields);
    public void update(int database_id, int table_id, byte[] fields);
    public void request(String table_name, int table_id);
    public void flush(String table_name);
}
