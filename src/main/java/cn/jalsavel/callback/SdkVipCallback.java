/*
 * How KSManager calls answer: an error message, or a result string.
 */
package cn.jalsavel.callback;

public interface SdkVipCallback {

    void onFail(String errorMessage);

    void onResult(String resultData);
}
