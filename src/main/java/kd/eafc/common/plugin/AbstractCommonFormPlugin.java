package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.PageUtils;

/**
 * Common base of the archive form plug-ins: click listeners on the custom controls a plug-in
 * names, and the organisations the user may see on the form.
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin {

    /** Permission item "view". */
    protected static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * Keys of the custom controls (labels, custom controls, ...) whose clicks this plug-in handles.
     */
    protected abstract List<String> getListenerCustomKeys();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        if (keys != null && !keys.isEmpty()) {
            this.addClickListeners(keys.toArray(new String[0]));
        }
    }

    /**
     * Ids of the organisations on which the user holds the view permission of this form. When the
     * user may see every organisation the list is empty (no restriction) unless allOrgs asks for
     * the ids the permission service gives.
     *
     * @param allOrgs true to get the organisation ids even when the user may see all of them
     */
    protected List<Long> getPermOrgIds(boolean allOrgs) {
        HasEafcPermOrgResult result = PageUtils.hasPermOrgIds(this.getView().getFormShowParameter().getAppId(),
                this.getView().getFormShowParameter().getFormId(), PERM_ITEM_VIEW);
        if (result == null || (result.hasAllOrgPerm() && !allOrgs)) {
            return new ArrayList<>();
        }
        List<Long> orgIds = result.getHasPermOrgs();
        return orgIds == null ? new ArrayList<>() : orgIds;
    }
}
