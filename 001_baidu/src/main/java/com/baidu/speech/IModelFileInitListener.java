package com.baidu.speech;

/**
 * Listener type accepted by SpeechEventManager.initModelFile(Map, IModelFileInitListener).
 */
public interface IModelFileInitListener {
}
