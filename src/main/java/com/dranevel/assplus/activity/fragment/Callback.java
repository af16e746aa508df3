/*
 * Single-method callback that hands one string value to execute.
 */
package com.dranevel.assplus.activity.fragment;

public interface Callback {
    public void execute( String value );
}
