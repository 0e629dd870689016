/*
 * Declares calls starting a face search and a record-detail lookup.
 */
package com.valvatec.priavcyshield.mvp.search.presenter;

public interface SearchPresenter {
    void search();

    void getRecordDetail();
}
