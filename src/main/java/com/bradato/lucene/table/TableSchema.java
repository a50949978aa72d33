/*
 * Assigns each column name a dense id and a fixed type on first use, and maps ids back to columns
 * when rows are read. addColumn keeps fieldMap and the fields array in step; readField reads an id
 * and hands decoding to that column.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.DataInput;

/**
 * Manages the columns
 */
final class TableSchema {
    
    private final Map<String,TableColumn> fieldMap = new HashMap<>();
    /**
     * Indexed by column id; slots at and beyond fieldCount are null. The array grows by 10 at a
     * time, so adding an 11th column copies length 10 to 20.
     */
    protected TableColumn[] fields = new TableColumn[10];
    protected int fieldCount = 0;

    public TableColumn getColumn(int fieldId) {
        return fields[fieldId];
    }
    
    public void readField(DataInput input, FieldReceiver dest) throws IOException {
        int columnId = input.readVInt();
        fields[columnId].readField(input, dest);
    }
    
    
    public TableColumn addColumn(String name, FieldType type) {
        TableColumn info = fieldMap.get(name);
        if(info == null) {
            info = new TableColumn(name, type, fieldCount);
            if(fields.length == fieldCount) {
                fields = Arrays.copyOf(fields, fields.length+10);
            }
            fieldMap.put(name, info);
            fields[fieldCount] = info;
            fieldCount++;
        }
        else if(info.type != type) {
            // A name keeps the type it was first registered with.
            throw new IllegalStateException("Column Named "+name+" has multiple types: "+info.type+", "+type);
        }
        return info;
    }
}
