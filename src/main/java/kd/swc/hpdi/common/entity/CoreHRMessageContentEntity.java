/*
 * Wraps one parsed event message as a string-keyed map; getContent returns the map it holds rather
 * than a copy, and toString prints that map.
 */
package kd.swc.hpdi.common.entity;

import java.util.Map;

/**
 * 业务事件消息中的一条消息内容
 */
public class CoreHRMessageContentEntity {

    private final Map<String, Object> content;

    public CoreHRMessageContentEntity(Map<String, Object> content) {
        this.content = content;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
