/*
 * Each outcome's lowercase wire string, returned by toString and written under a reply's "result"
 * key.
 */
package com.talvalor.ldc.connector.event.smux;

public enum CommandResult {

    OK("ok"),
    FAILED("failed"),
    ERROR("error");

    String result;

    CommandResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return result;
    }
}
