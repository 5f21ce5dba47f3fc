package cn.jalsavel.kssdk.controller;

/** The SDK's controller, as handed out by KSConfig.getController. */
public interface KSController {
}
