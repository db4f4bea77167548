/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    /**
     * The ids of the orgs on which the user holds a permission item of an entity, read from the
     * "stub_perm_grant" records (user, org, entity, permitem); null when every org is permitted: a user
     * with no grant at all is an administrator. Grants are kept per entity, so the app names nothing more.
     */
    public static List<Long> getPermOrgIds(long userId, String appId, String entityId, String permItemId) {
        QFilter user = new QFilter("user", "=", userId);
        if (Store.query("stub_perm_grant", user).length == 0) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : Store.query("stub_perm_grant", user, new QFilter("entity", "=", entityId),
                new QFilter("permitem", "=", permItemId))) {
            orgIds.add(grant.getLong("org"));
        }
        return orgIds;
    }
}
