/*
 * How company initialisation answers: success, or an error message.
 */
package cn.jalsavel.listener;

public interface KsInitListener {

    void onSuccess();

    void onFail(String errorMessage);
}
