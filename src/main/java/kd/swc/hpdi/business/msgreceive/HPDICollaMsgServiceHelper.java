/*
 * Parses the JSON message content of a business event receive record into one message entity per
 * element. A top-level array is split element by element in order; any other JSON value is treated
 * as a single message.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务事件消息服务帮助类
 */
public class HPDICollaMsgServiceHelper {

    private static final HPDICollaMsgServiceHelper INSTANCE = new HPDICollaMsgServiceHelper();

    /**
     * Target type for Gson, so that each message becomes a string-keyed map.
     */
    private static final Type CONTENT_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    public static HPDICollaMsgServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 把业务事件接收记录的消息内容拆分为一条条消息，保持原顺序
     *
     * @param msgReceive 业务事件接收记录
     * @return 消息内容，一条消息一个实体
     */
    public List<CoreHRMessageContentEntity> splitMsgReceiveLog(DynamicObject msgReceive) {
        List<CoreHRMessageContentEntity> messages = new ArrayList<>(10);
        String msgContent = msgReceive == null ? null : msgReceive.getString("msgcontent");
        // A null record or empty content returns an empty list without any parsing.
        if (SWCStringUtils.isEmpty(msgContent)) {
            return messages;
        }
        JsonElement content = JsonParser.parseString(msgContent);
        JsonArray contentList = content.isJsonArray() ? content.getAsJsonArray() : new JsonArray();
        if (!content.isJsonArray()) {
            contentList.add(content);
        }
        // LONG_OR_DOUBLE makes whole numbers come back as Long instead of Gson's default Double,
        // so an id 1001 stays 1001L rather than 1001.0.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        for (JsonElement message : contentList) {
            messages.add(new CoreHRMessageContentEntity(gson.fromJson(message, CONTENT_TYPE)));
        }
        return messages;
    }
}
