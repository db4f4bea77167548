package kd.eafc.common.util;

import java.util.List;

import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;

/**
 * Look-ups in the left menu tree of the tree-tab workspaces.
 */
public final class VoucherTidyTipUtil {

    /**
     * The node with the given id anywhere in the tree (depth first), or null when there is none or
     * the id is null.
     */
    public static TidyMenuTreeMenuDto getTreeMenuById(List<TidyMenuTreeMenuDto> menus, String id) {
        if (menus == null || id == null) {
            return null;
        }
        for (TidyMenuTreeMenuDto menu : menus) {
            if (id.equals(menu.getId())) {
                return menu;
            }
            TidyMenuTreeMenuDto found = getTreeMenuById(menu.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
