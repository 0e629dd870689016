/*
 * Supplies the record type and receives the list or failure.
 */
package com.valvatec.priavcyshield.mvp.search.view;

import com.valvatec.priavcyshield.mvp.bean.RecordBean;

public interface RecordView {
    int getType();

    void onSucess(RecordBean body);

    void onError(Throwable t);
}
