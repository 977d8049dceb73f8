/*
 * Feeds the elements of an in-memory list to the batch engine one at a time, wrapping each in a
 * GenericItem whose header carries a running record number, the source name, the read time and the
 * execution id. The total comes from the list size at construction, and the iterator is created
 * only then, so the list is walked once.
 */
package com.ellavel.batch.reader;

import com.ellavel.batch.core.api.ItemHeader;
import com.ellavel.batch.core.item.GenericItem;
import com.ellavel.batch.core.item.ItemError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.easybatch.core.api.RecordReader;
import org.easybatch.core.api.RecordReaderOpeningException;
import org.easybatch.core.api.RecordReadingException;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.util.Utils;

public class ListItemReader<T> implements RecordReader {

    private Iterator<T>                iterator;
    private long                       currentRecordNumber;
    private long                       totalRecords;
    private String                     executionId;

    public ListItemReader(final List<T> dataSource) {

        //check record will not be null
        Utils.checkNotNull(dataSource, "data source");

        //initialize an iterator
        this.iterator = dataSource.iterator();
        
        //initialize total records
        this.totalRecords = dataSource.size();

    }

    public void open() throws RecordReaderOpeningException {
        // Resets only the counter, not the iterator, so reopening after reads restarts numbering
        // at 1 but continues from the current element.
        currentRecordNumber = 0;
    }

    public boolean hasNextRecord() {
        return iterator.hasNext();
    }

    @SuppressWarnings("unchecked")
    public GenericRecord<T> readNextRecord() throws RecordReadingException {

        // Pre-increment numbers records from 1, so the third read gets 3; the execution id is null
        // unless setExecutionId ran first.
        final ItemHeader header = new ItemHeader(++currentRecordNumber, getDataSourceName(), new Date(),this.executionId);

        // Each item gets its own empty list; ItemProcessor marks an item failed when this list is
        // not empty.
        List<ItemError> errorList = new ArrayList<ItemError>();

        // Callers must check hasNextRecord first, since the iterator throws NoSuchElementException
        // past the end.
        return new GenericItem(header, iterator.next(),errorList);
    }

    public Long getTotalRecords() {
        return this.totalRecords;
    }

    public void close() {
        //Nothing to do
    }

    public String getDataSourceName() {
        return "In-Memory List";
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getExecutionId() {
        return executionId;
    }
    
}
