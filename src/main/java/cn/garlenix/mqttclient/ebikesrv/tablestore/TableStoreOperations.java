/*
 * Declares synchronous Tablestore calls, one per SDK request type: single-row put, get, update and
 * delete, plus batch get, batch write and range read. Each method takes an SDK request model and
 * returns its matching response directly rather than a future. Callers build requests with the
 * SDK's own classes and depend only on this interface. It holds no state and sets no call order.
 */
package cn.garlenix.mqttclient.ebikesrv.tablestore;

import com.alicloud.openservices.tablestore.model.BatchGetRowRequest;
import com.alicloud.openservices.tablestore.model.BatchGetRowResponse;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.BatchWriteRowResponse;
import com.alicloud.openservices.tablestore.model.DeleteRowRequest;
import com.alicloud.openservices.tablestore.model.DeleteRowResponse;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.PutRowResponse;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;
import com.alicloud.openservices.tablestore.model.UpdateRowResponse;

public interface TableStoreOperations
{
    PutRowResponse putRowSync(PutRowRequest request);
    GetRowResponse getRowSync(GetRowRequest request);
    UpdateRowResponse updateRowSync(UpdateRowRequest request);
    DeleteRowResponse deleteRowSync(DeleteRowRequest request);
    BatchGetRowResponse batchGetRowSync(BatchGetRowRequest request);
    BatchWriteRowResponse batchWriteRowSync(BatchWriteRowRequest request);
    /**
     * A range read can stop early and return a next start key, so callers wanting every row loop
     * until it is null.
     */
    GetRangeResponse getRangeSync(GetRangeRequest request);
}
