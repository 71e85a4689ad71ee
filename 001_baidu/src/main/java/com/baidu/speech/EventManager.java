package com.baidu.speech;

/**
 * 事件管理器的抽象接口
 * 
 */
public interface EventManager {

    /**
     * 向事件管理器发送事件
     * 
     * @param name
     *            事件名称
     * @param params
     *            事件参数(JSON格式)
     * @param data
     *            事件内容 (为兼顾性能，有的事件基于内算回调，如果需要永久保存，必须复制一份备份)
     * @param offset
     *            数据偏移
     * @param length
     *            数据长度
     */
    void send(String name, String params, byte[] data, int offset, int length);

    /**
     * 向事件管理器注册事件回调 (几乎所有接口都是异步，结果从该回调中收取)
     * 
     * @param listener
     *            事件回调
     */
    void registerListener(IEventListener listener);

    /**
     * 解除事件注册
     * 
     * @param listener
     *            事件回调
     */
    void unregisterListener(IEventListener listener);
}
