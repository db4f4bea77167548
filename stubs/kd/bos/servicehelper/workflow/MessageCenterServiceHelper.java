/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /**
     * Stores the message as a "stub_message" record (receivers as comma-separated user ids) and
     * returns its new id.
     */
    public static Long sendMessage(MessageInfo message) {
        String userIds = message.getUserIds() == null ? ""
                : message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(","));
        DynamicObject stored = Store.seed("stub_message",
                "type", message.getType(),
                "title", message.getTitle(),
                "content", message.getContent(),
                "sendername", message.getSenderName(),
                "tag", message.getTag(),
                "userids", userIds);
        return (Long) stored.getPkValue();
    }
}
