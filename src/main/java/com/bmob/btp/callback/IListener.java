package com.bmob.btp.callback;

/**
 * What a transfer request holds: every callback of the library is one.
 */
public interface IListener {

}
