package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * Page helpers: objects kept in the page cache, child pages remembered by key, list refresh and
 * the org permission of the current user.
 */
public final class PageUtils {

    /**
     * The archive orgs the current user may see for a permission item of an entity, as the host's
     * permission service answers: all of them, or the listed ids.
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String entityId, String permItemId) {
        List<Long> orgIds = PermissionServiceHelper.getPermOrgIds(RequestContext.get().getUserId(), appId, entityId,
                permItemId);
        return new HasEafcPermOrgResult(orgIds == null, orgIds == null ? new ArrayList<>() : orgIds);
    }

    /**
     * Keeps a serialisable object in the page cache as Base64 text.
     */
    public static void putPageCacheSer(IPageCache pageCache, String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialise page cache value " + key, e);
        }
        pageCache.put(key, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    /**
     * The object putPageCacheSer kept under the key, or orElse when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPageCacheSerOrElse(IPageCache pageCache, String key, T orElse) {
        String text = pageCache.get(key);
        if (text == null || text.isEmpty()) {
            return orElse;
        }
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read page cache value " + key, e);
        }
    }

    /**
     * The page id remembered under the key when that page is still open, else null.
     */
    public static String getChildPageIdCacheIfExist(IFormView view, String pageKey) {
        String pageId = view.getPageCache().get(pageKey);
        if (pageId == null || pageId.isEmpty()) {
            return null;
        }
        return view.getView(pageId) == null ? null : pageId;
    }

    /**
     * Remembers the page id of a child page under the key.
     */
    public static void putChildPageIdCache(IFormView view, String pageId, String pageKey) {
        view.getPageCache().put(pageKey, pageId);
    }

    /**
     * Reloads a list.
     */
    public static void refreshList(IListView listView) {
        listView.invokeOperation("refresh");
    }
}
