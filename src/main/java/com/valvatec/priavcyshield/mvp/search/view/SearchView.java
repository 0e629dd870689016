/*
 * Supplies face ids and a created_at string, and receives results through onSucess overloads told
 * apart by body type, plus onError.
 */
package com.valvatec.priavcyshield.mvp.search.view;

import com.valvatec.priavcyshield.mvp.bean.SearchRecordDetailBean;
import com.valvatec.priavcyshield.mvp.bean.SearchResultBean;

import java.util.List;

public interface SearchView {
    List<String> getFace_ids();


    void onSucess(SearchResultBean body);

    void onError(Throwable t);

    String created_at();

    void onSucess(SearchRecordDetailBean body);
}
