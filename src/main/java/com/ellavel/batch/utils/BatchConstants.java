package com.ellavel.batch.utils;

/**
 * Item codes 4 to 6 follow the batch codes 1 to 3, so a status value never means both a batch
 * state and an item state.
 */
public class BatchConstants
{

	/* Batch status, written to GN_BTCH_BATCHES.STATUS */
	public static final Long BATCH_SCHEDULED = 1L;
	public static final Long BATCH_STARTED = 2L;
	public static final Long BATCH_FINISHED = 3L;

	/* Item status, written to GN_BTCH_BATCH_ITEMS.ITEM_STATUS */
	public static final Long ITEM_STARTED = 4L;
	public static final Long ITEM_SUCCESS = 5L;
	public static final Long ITEM_FAILED = 6L;
}
