package com.ellavel.batch.processor;

import com.ellavel.batch.core.BatchRuntime;
import com.ellavel.batch.core.api.ItemHeader;
import com.ellavel.batch.core.item.GenericItem;
import com.ellavel.batch.core.item.ItemError;
import com.ellavel.batch.utils.BatchConstants;
import com.ellavel.common.shared.SharedUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import oracle.toplink.essentials.exceptions.TransactionException;

import org.easybatch.core.api.RecordProcessor;
import org.easybatch.integration.quartz.BatchJobScheduler;
import org.easybatch.integration.quartz.BatchJobSchedulerException;

/**
 *
 *  Item processor is a generic framework for processing items
 * 
 * Item processor is responsible for :
 * 
 * 1- updating batch items status
 * 
 * 2- updating batch status
 * 
 * 3- executing business logic related to each item for further 
 *    extension.
 *    
 * Notes:
 * 
 * - any failure within the status updates will lead to stopping 
 *   the scheduler.
 * 
 *
 */
public abstract class ItemProcessor implements RecordProcessor {

    /**
     * Looked up from JNDI on first use and then reused for the life of this processor instance.
     */
    private UserTransaction userTransaction;

    /**
     * Handle item processing and add status flag as final step
     * 
     * @param item
     * @return
     */
    public final Object processRecord(Object item) {

        //cast record to known objects
        GenericItem genericItem = (GenericItem) item;

        //add batch item as started
        addBatchItem(genericItem);

        //call process item to be managed by sub-classes
        item = processItem(genericItem);

        //update status
        updateStatus(genericItem);

        // Returns what processItem returned, not the incoming record. The item row is inserted
        // before processItem runs, so the update in updateStatus finds it by ITEM_KEY and
        // BATCH_ID. getItemKey is called once for the insert and once for the update, so it must
        // return the same key both times.
        return item;

    }

    /**
     * Retrieve the key of item, used to identify the item through identifiers like-
     * MobileNumber, Certificate number, ...etc
     * 
     * @param genericItem
     */
    public abstract String getItemKey(GenericItem genericItem);

    /**
     * Handle item processing requirements
     * 
     * 
     * @param item
     */
    public abstract Object processItem(GenericItem item);

    /**
     * Update status of item.
     * 
     * @param item
     */
    private void updateStatus(GenericItem item) {

        //extract header
        final ItemHeader header = (ItemHeader) item.getHeader();

        //extract erorrs
        final List<ItemError> errorList = item.getErrorList();

        //extract item key
        final String itemKey = getItemKey(item);

        //extract item status
        final Long itemStatus = errorList.isEmpty() ? BatchConstants.ITEM_SUCCESS : BatchConstants.ITEM_FAILED;

        //extract error desc
        final String errorDesc = itemStatus.equals(BatchConstants.ITEM_FAILED) ? errorList.get(0).getError_desc() : null;

        //update batch item
        updateBatchItem(itemKey, itemStatus, header.getExecutionId(),errorDesc);

        //check package flag
        System.out.println("Patch Item package flag: "+item.isPackageFlag());
       
        // Package items overwrite the batch counters with absolute totals taken from the item. All
        // other items add one to the success or failed counter according to the item's status.
        if (!item.isPackageFlag()) {                       
	        //update batch status
	        updateBatchStatus(header.getExecutionId(), itemStatus);
	    }else{
	    	
	    	//update package batch status
	    	updatePackageBatchStatus(header.getExecutionId(),item.getPackageFailCount(),item.getPackageSuccessCount());
	    
	    }
    }
    
    
    private void addBatchItem(GenericItem item) {

        //extract header
        final ItemHeader header = (ItemHeader) item.getHeader();

        //extract item key
        final String itemKey = getItemKey(item);

        //extract execution id
        final String batchId = header.getExecutionId();

        //prepare insert statement
        final String insertStmt = "Insert into "
                + "GN_BTCH_BATCH_ITEMS (ITEM_KEY, ITEM_STATUS, BATCH_ID ,START_DATE) "
                + "Values (?, ?, ?, ?)";

        //handle connection lifecycle
        Connection con = null;

        // Any failure prints the stack trace and stops the scheduler for this execution id. The
        // exception is not rethrown, so processRecord still goes on to processItem.
        try {

            //get new connection
            con = BatchRuntime.getNewConnection();

            //create statment
            final PreparedStatement ps = con.prepareStatement(insertStmt);

            //setting insert parameters
            ps.setObject(1, itemKey);                 //item key
            // Every row starts as ITEM_STARTED with no END_DATE. updateBatchItem sets the final
            // status and END_DATE later.
            ps.setObject(2, BatchConstants.ITEM_STARTED);  //item status
            ps.setObject(3, batchId);                 //batch id
            ps.setObject(4, SharedUtils.getTimestamp());  //start date

            //execute statment
            ps.executeUpdate();

            //close statment
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            BatchJobScheduler scheduler = BatchRuntime.getScheduler(header.getExecutionId());
            try {
                scheduler.stop();
            } catch (BatchJobSchedulerException f) {
                f.printStackTrace();
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * errorDesc is null on success. On failure it is the description of only the first error in
     * the item's list.
     */
    private void updateBatchItem(String itemKey, Long itemStatus, String batchId, String errorDesc) {

        //prepare update statment
        final String updateStmt = "update GN_BTCH_BATCH_ITEMS set ITEM_STATUS = ? , END_DATE = ? , ERROR_DESC = ? "
                + "where ITEM_KEY = ? and BATCH_ID = ? ";

        //handle connection lifecycle
        Connection con = null;

        // A failure here stops the scheduler for batchId and is not rethrown. A zero-row update,
        // for example when the insert failed, raises nothing.
        try {

            //get new connection
            con = BatchRuntime.getNewConnection();

            //create statment
            final PreparedStatement ps = con.prepareStatement(updateStmt);

            //setting update parameters
            ps.setObject(1, itemStatus);                      //item status
            ps.setObject(2, SharedUtils.getTimestamp());      //end date
            ps.setObject(3, errorDesc);                       //error desc
            ps.setObject(4, itemKey);                         //item key
            ps.setObject(5, batchId);                         //batch id

            //execute statment
            ps.executeUpdate();

            //close statment
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            BatchJobScheduler scheduler = BatchRuntime.getScheduler(batchId);
            try {
                scheduler.stop();
            } catch (BatchJobSchedulerException f) {
                f.printStackTrace();
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void updateBatchStatus(String batchId, Long status) {

        //define update batch status statment
        String updateStmt = null;

        //incremnet failed items
        final String incrementFailed = "update GN_BTCH_BATCHES set FAILED_COUNT = (select FAILED_COUNT from GN_BTCH_BATCHES where BATCH_ID = ? ) + 1 where BATCH_ID = ? ";

        //increment success items
        final String incrementSuccess = "update GN_BTCH_BATCHES set SUCCESS_COUNT = (select SUCCESS_COUNT from GN_BTCH_BATCHES where BATCH_ID = ? ) + 1 where BATCH_ID = ? ";

        //check status
        updateStmt = status.equals(BatchConstants.ITEM_SUCCESS) ? incrementSuccess : incrementFailed;

        //connection lifecycle variables
        Connection con = null;

        // Each call opens its own new connection and bumps exactly one counter by one.
        try {

            //get new connection
            con = BatchRuntime.getNewConnection();

            //create statment
            final PreparedStatement ps = con.prepareStatement(updateStmt);

            //state execution parameters
            ps.setObject(1, batchId);
            // The same batchId is bound to both the subquery and the outer WHERE, so the counter
            // is read and written on one batch row.
            ps.setObject(2, batchId);

            //execute statment
            ps.executeUpdate();

            //close statment
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            BatchJobScheduler scheduler = BatchRuntime.getScheduler(batchId);
            try {
                scheduler.stop();
            } catch (BatchJobSchedulerException f) {
                f.printStackTrace();
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    
    private void updatePackageBatchStatus(String batchId, Long failedCount,Long successCount) {

        //set failed, success and total counts of the batch
        final String finalizeBatch = "update GN_BTCH_BATCHES set FAILED_COUNT = ?,"
                                                                + "SUCCESS_COUNT = ?,"
                                                                + "TOTAL_COUNT=? "
                                      + "where BATCH_ID = ? ";

        //connection lifecycle variables
        Connection con = null;

        // Failures stop the scheduler for batchId and are not rethrown to the caller.
        try {

            //get new connection
            con = BatchRuntime.getNewConnection();
            
            
            
            // Unboxing throws NullPointerException if either count is null. It is caught below and
            // stops the scheduler. Example: 3 failed + 7 succeeded gives TOTAL_COUNT 10.
            Long total = failedCount+successCount;
            
            
            //create statment
            final PreparedStatement ps = con.prepareStatement(finalizeBatch);

            //state execution parameters
            ps.setObject(1, failedCount);
            ps.setObject(2, successCount);
            ps.setObject(3, total);
            ps.setObject(4, batchId);
            
            //execute statment
            ps.executeUpdate();

            //close statment
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            BatchJobScheduler scheduler = BatchRuntime.getScheduler(batchId);
            try {
                scheduler.stop();
            } catch (BatchJobSchedulerException f) {
                f.printStackTrace();
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the transaction timeout for the current JTA transaction context.
     * @param timeout the transaction timeout.
     */
    protected final void setTransactionTimeout(int timeout) {
        // Failures are wrapped in TransactionException, which needs no throws clause here. Unlike
        // the other transaction helpers, no stack trace is printed.
        try {
            getUserTransaction().setTransactionTimeout(timeout);
        } catch (Exception e) {
            throw new TransactionException("Cannot set the transaction time-out.", e);
        }
    }

    /**
     * Begins a new JTA transaction.
     * @throws TransactionException if the transaction could not be begun.
     */
    protected final void beginTransaction() throws TransactionException {
        // A NamingException from the JNDI lookup is wrapped here as well.
        try {
            getUserTransaction().begin();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException("Cannot begin a new transaction.", e);
        }
    }

    /**
     * Commits the current JTA transaction.
     * @throws TransactionException if the transaction could not be commited.
     */
    protected final void commitTransaction() throws TransactionException {
        try {
            getUserTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException("Cannot commit the current transaction.", e);
        }
    }

    /**
     * Rollbacks the current JTA transaction.
     * @throws TransactionException if the transaction could not be rollbacked.
     */
    protected final void rollbackTransaction() throws TransactionException {
        try {
            getUserTransaction().rollback();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException("Cannot rollback the current transaction.", e);
        }
    }

    /**
     * Returns the JTA user transaction from a well-known JNDI context.
     * @return the JTA transaction context.
     * @throws NamingException if no JTA transaction context is found.
     */
    private UserTransaction getUserTransaction() throws NamingException {
        // The lookup happens only while nothing is cached yet. A failed lookup caches nothing, so
        // the next call tries again.
        if (userTransaction == null) {
            Context context = new InitialContext();
            userTransaction = (UserTransaction) context.lookup("java:comp/UserTransaction");
        }
        return userTransaction;
    }
}
