/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

    /**
     * The user's "name", "phone" and "email" read from the bos_user record in the store; an empty map
     * when there is no such user.
     */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = Store.get("bos_user", userId);
        if (user == null) {
            return info;
        }
        info.put("id", userId);
        info.put("name", user.getString("name"));
        info.put("phone", user.getString("phone"));
        info.put("email", user.getString("email"));
        return info;
    }
}
