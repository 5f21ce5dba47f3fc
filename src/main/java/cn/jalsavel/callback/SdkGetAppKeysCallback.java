/*
 * How KSManager.getAppKeys answers: an error message, or the companies found.
 */
package cn.jalsavel.callback;

import cn.jalsavel.model.ModelCompany;

import java.util.List;

public interface SdkGetAppKeysCallback {

    void onFail(String errorMessage);

    void onResult(List<ModelCompany> companys);
}
