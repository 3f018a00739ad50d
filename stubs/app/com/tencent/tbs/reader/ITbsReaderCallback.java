/* Stand-in for the Tencent TBS document reader's callback (licensed SDK, not served). */
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object result);
}
