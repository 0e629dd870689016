/*
 * Declares the one call that starts loading the record list.
 */
package com.valvatec.priavcyshield.mvp.search.presenter;

public interface RecordPresenter {
    void getRecordList();
}
