package com.baidu.speech;

/**
 * Listener type accepted by SpeechEventManager.setStatisticListener.
 */
public interface IStatisticListener {
}
