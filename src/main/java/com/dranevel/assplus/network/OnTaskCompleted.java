/*
 * Declares a one-method callback that receives an Integer when a task completes.
 */
package com.dranevel.assplus.network;

public interface OnTaskCompleted {
    void OnTaskCompleted(Integer integer);
}
